/*
 * Shows a QR code for a share link passed in the launching intent, together with the shared file's
 * icon, name and size. onCreate sets up the action bar, then reads the ShareInfo and FileInfo
 * extras, then fills the views. That order matters because the view setup reads both extras.
 */
package com.branoro.cloud.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drasalio.android.utils.FileNameUtil;
import cn.drasalio.android.utils.FileUtils;

import com.google.zxing.WriterException;
import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.file.FileInfo;
import com.branoro.cloud.android.filebrowser.FileIconHelper;
import com.branoro.cloud.android.share.ShareInfo;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.NormalActionBarItem;
import com.branoro.common.util.VCardUtil;
import com.branoro.connect.R;

public class CloudQrCodeActivity extends BasicActivity {

    private ImageView mQrcodeIV;
    private TextView mFileNameTV;
    private ImageView mFileTypeIV;
    private TextView mFileSizeTV;
    private FileInfo mFileInfo;
    private ShareInfo mShareInfo;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        initDefaultData();
        initUI();
    }

    private void initDefaultData() {
        Intent intent = getIntent();
        mShareInfo = intent.getParcelableExtra("extra_share_info");
        mFileInfo = intent.getParcelableExtra("extra_file_info");
    }

    private void initUI() {
        mQrcodeIV = (ImageView) findViewById(R.id.qrcode);
        mFileTypeIV = (ImageView) findViewById(R.id.file_type);
        mFileNameTV = (TextView) findViewById(R.id.file_name);
        mFileSizeTV = (TextView) findViewById(R.id.file_size);

        // The QR image is requested at the width that completeWidth derives from 270 and the
        // current resources.
        int needWidth = VCardUtil.completeWidth(270,getResources());
        try {
            mQrcodeIV.setImageBitmap(VCardUtil.create2DCode(mShareInfo.mShareUrl, needWidth));
        } catch (WriterException e) {
            // A failed encode only shows a toast. The QR view stays empty, and the file icon, name
            // and size below are still filled in.
            showMsgToast(getResources().getString(R.string.cloud_new_qrcode_failed));
        }

        // The icon is picked from the extension in the file name, not from the file's content.
        mFileTypeIV.setImageResource(FileIconHelper.getFileIcon(FileNameUtil.getExtFromFilename(mFileInfo.name)));
        mFileNameTV.setText(mFileInfo.name);
        mFileSizeTV.setText(FileUtils.convertStorage(mFileInfo.size));
    }

    private void initActionBar() {
        ActionBar actionBar = getSuActionBar();
        actionBar.setTitle(getString(R.string.cloud_qrcode_scan));
        NormalActionBarItem functionItem = actionBar.newActionBarItem(NormalActionBarItem.class);
        functionItem.setDrawable(R.drawable.cloud_ic_option);
        // INVISIBLE rather than GONE keeps the item's space in the bar while showing nothing.
        functionItem.getItemView().setVisibility(View.INVISIBLE);
        addActionBarItem(functionItem, 2001);
    }

    @Override
    public int getContentViewID() {
        return R.layout.cloud_qrcode_activity;
    }

    @Override
    public int getNeedServiceType() {
        return 0;
    }

    @Override
    public ActionBar.Type getActionBarType() {
        return ActionBar.Type.Back;
    }

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        // Returning false reports that no action bar item click is handled here.
        return false;
    }

    @Override
    public boolean onHandleLeftActionBarItemClick(int id) {
        // The back arrow goes through onBackPressed, which here only finishes this screen.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
