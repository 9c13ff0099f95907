/*
 * Shows a local image file named by the launching intent: the path comes from the "path" extra and
 * the title from the FileInfo in the "files" extra. The file is decoded to a Bitmap first; a GIF
 * is then displayed in a WebView through a small HTML page, and any other type in a ZoomImageView.
 * A decoding failure shows a toast and finishes, and the Bitmap is recycled in onDestroy.
 */
package com.branoro.cloud.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import cn.drasalio.android.utils.FileNameUtil;

import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.file.FileInfo;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.NormalActionBarItem;
import com.branoro.cloud.widget.ZoomImageView;
import com.branoro.connect.R;

/*************************************************
 * @功能简述: 浏览本地图片文件
 *************************************************/
public class ViewLocalFileActivity extends BasicActivity
{
	private static final int BAR_ITEM_OPEN_IN_BROWSER = 0;

	private ZoomImageView mPicView;

	private WebView mWebView;

	private ActionBar mActionBar;
	
	private Bitmap bm;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    initViewBar();
		
	    initViewUI();
	}

	private void initViewBar()
	{
		// 使用自带浏览器显示的按钮，此界面中隐藏
		mActionBar = getSuActionBar();
		
		NormalActionBarItem mBtnActionBarItem = mActionBar.newActionBarItem(NormalActionBarItem.class);
		mBtnActionBarItem.setDrawable(getResources().getDrawable(R.drawable.cloud_gd_action_bar_open));
		addActionBarItem(mBtnActionBarItem, BAR_ITEM_OPEN_IN_BROWSER);
		// Hides the button just added, assuming it is the action bar's last child, so it keeps its
		// space but cannot be tapped.
		mActionBar.getChildAt(mActionBar.getChildCount()-1).setVisibility(View.INVISIBLE);
	}

	private void initViewUI()
	{
		Intent intent = getIntent();
		Bundle bundle=intent.getExtras();
		String filepath=bundle.getString("path");
		FileInfo mFileInfo=bundle.getParcelable("files");
		setTitle(mFileInfo.name);
		String ext = FileNameUtil.getExtFromFilename(mFileInfo.name);
		
		mWebView=(WebView)findViewById(R.id.webkit);
		mPicView=(ZoomImageView)findViewById(R.id.pic_view);
			
		try
		{
			// decodeFile yields null for an unreadable file, and the getWidth call that follows
			// then throws into the catch below.
			bm = BitmapFactory.decodeFile(filepath);
			int width = bm.getWidth();
			int height = bm.getHeight();
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			
			// gif图片采用WebView显示，其余图片采用ZoomImageView显示
			if("gif".equalsIgnoreCase(ext)){
				mPicView.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
                    // The GIF is centred by placing its top-left corner at 50%/50% and shifting it
                    // back by half its size. For example, a 400x300 image gets margin-top -150px
                    // and margin-left -200px. The path is HTML-escaped so quotes in it cannot
                    // break the src attribute.
                    mWebView.loadDataWithBaseURL("file:///", "<html><img src=\"" + TextUtils.htmlEncode(filepath) + "\" style=\"position:absolute;top:50%;left:50%;margin-top:-" + height/2 + "px;margin-left:-" + width/2 + "px;\"></html>","text/html","utf-8","");
				
			}
			else
			{	
				mPicView.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
				mPicView.setImageBitmap(bm);
				
			}
		}
		catch (Exception e)
		{
			showMsgToast(getString(R.string.web_view_file_failed));
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// bm is null when decoding failed or never ran.
		if(bm != null){
			bm.recycle();
		}
	}
	
	@Override
	public int getContentViewID()
	{
	    return R.layout.cloud_activity_document;
	}
	
	/**返回服务连接类型*/
	@Override
	public int getNeedServiceType()
	{
	    return 16;
	}
	
	@Override
	public ActionBar.Type getActionBarType()
	{
		return ActionBar.Type.Back;
	}
	
	/**响应actionBar条中的点击事件*/
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position)
	{
		return false;
	}

	@Override
	public boolean onHandleLeftActionBarItemClick(int id)
	{
		finish();
		return true;
	}
	

}
