/*
 * Pager adapter that shows a list of BannerItem entries as ImageViews, looping endlessly when
 * there is more than one. Each page index maps to an item by modulo, each view carries its item as
 * its tag, pages are rebuilt after notifyDataSetChanged, and images are released when a page is
 * destroyed.
 */
package com.branoro.widget.banner;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.connect.R;

import java.util.ArrayList;
import java.util.List;

public class BannerViewOneAdapter extends PagerAdapter {
	private Context context;
	private List<BannerItem> list;
	private ImageView aImgView;
	private int aIndex = 0;
	private ViewPager aVpage;
	private ImageView dImgView;
	private ViewPager dVpage;
	private int mChildCount = 0;
	/**
	 * Banner entry data; type holds TYPE_WEB or TYPE_H5, and the image comes from ResID, BackResID
	 * or Image_url.
	 */
	public static class BannerItem {
		public static final int TYPE_WEB = 1;
		public static final int TYPE_H5 = 2;
		public BannerItem(){}
		public BannerItem(String _Image_url){
			this.Image_url = _Image_url;
		}
		public String Link_url;
		public String Image_url;
		public ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
		public int ResID;
		public int BackResID;
		public String title;//真实标题--用于分享的标题
		public String extra;// 额外处理逻辑---比如阅读量最高
		public int type;//格式展示----WEB或者H5
		public Object tag;//标记对象可以被添加
	}

	public OnSelectItemListenter onSelectItemListenter;

	public BannerViewOneAdapter(Context context, List<BannerItem> list) {
		this.context = context;
		this.setDataList(list);
	}

	public BannerViewOneAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * A null list becomes empty so getCount returns 0, then pages refresh.
	 */
	public void setDataList(List<BannerItem> list) {
		this.list = list;
		if (this.list == null) {
			this.list = new ArrayList<BannerItem>();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (list == null || list.size() == 0) {
			return 0;
		} else {
			// 多于一项时返回极大值以实现循环滚动
			if(list.size() == 1){
				return list.size();
			}else {
				return Integer.MAX_VALUE;
			}
		}
	}

	/**
	 * Needs a non-empty list; e.g. page 7 with 3 items gives item 1.
	 */
	protected int getCurrentIndex(int pos) {
		return pos % list.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		aVpage = (ViewPager) container;
        aIndex = getCurrentIndex(position);
		aImgView = getView(list.get(aIndex));
		// The BannerItem tag lets click handlers read which entry the view shows.
		aImgView.setTag(list.get(aIndex));
		aVpage.addView(aImgView);
		return aImgView;
	}

	private ImageView getView(BannerItem item) {
		ImageView iv = new ImageView(context);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		iv.setScaleType(item.scaleType);
		// Resource ids of 0 or below are skipped; a non-empty URL is loaded last through the
		// application's image loader, which is also given a drawable resource id.
		if (item.BackResID > 0) {
			iv.setBackgroundResource(item.BackResID);
		}
		if (item.ResID > 0) {
			iv.setImageResource(item.ResID);
		}
		if (item.Image_url != null && !"".equals(item.Image_url)) {
			loadUrlImage(iv, item.Image_url);
		}
		return iv;
	}

	private void loadUrlImage(ImageView iv, String url) {
		ConnectApplicationBean_.getInstance_(context).loadUrlImage(iv,url, R.drawable.mc_abort_head_bg);
	}
	@Override
	public void notifyDataSetChanged() {
		// Counter consumed by getItemPosition, so existing pages report POSITION_NONE and are
		// rebuilt with the new data.
		mChildCount = getCount();
		super.notifyDataSetChanged();
	}
	@Override
	public int getItemPosition(Object object) {
		// E.g. with one item, the first page queried after a refresh gets POSITION_NONE; later
		// queries fall back to the default.
		if (mChildCount > 0) {
			mChildCount--;
			return POSITION_NONE;
		}
		return super.getItemPosition(object);
	}
	@Override
	public void destroyItem(View container, int position, Object object) {
		dVpage = (ViewPager) container;
		if (object instanceof ImageView) {
			dImgView = (ImageView) object;
			// Bitmap and drawing cache are cleared before the view is removed, then System.gc asks
			// the runtime to collect.
			dImgView.setImageBitmap(null);
			dImgView.destroyDrawingCache();
			dVpage.removeView(dImgView);
			dImgView = null;
		}
		System.gc();
	}
	@Override
	public Parcelable saveState() {
		// Returns no state, so nothing about the pages is saved.
		return null;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself, so an identity check is enough.
		return (view == object);
	}

	public void setOnSelectItemListenter(OnSelectItemListenter onSelectItemListenter) {
		this.onSelectItemListenter = onSelectItemListenter;
	}

	public interface OnSelectItemListenter {
		void onselect();
	}

}
