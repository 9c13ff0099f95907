/*
 * Shows the details of a cloud share opened from a share link: who shared it, when, and the file's
 * name, size and icon or thumbnail. onCreate takes the share id from the link and the sharer's jid
 * from the intent, then shows a non-cancelable loading dialog and the sharer's head image. When
 * the share service connects, the share is fetched through a remote callback. Success fills the
 * views and may load a thumbnail; failure hides the file area and shows a dialog whose dismissal
 * closes the screen. showLoading, hideLoading and onDestroy all manage the one loading dialog held
 * in mDialog.
 */
package com.branoro.cloud.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drasalio.android.utils.DateUtils;
import cn.drasalio.android.utils.FileNameUtil;
import cn.drasalio.android.utils.FileUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.filebrowser.FileIconHelper;
import com.branoro.cloud.android.util.ImagePreviewLoader;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.client.model.ShareItem;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.NormalActionBarItem;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.DialogUtil;
import com.branoro.connect.R;

public class CloudShareInfoActivity extends BasicActivity implements View.OnClickListener {

    private ImageView mIconIV;
    private TextView mNameTV;
    private TextView mCountTV;

    private TextView mFileNameTV;
    private ImageView mFileTypeIV;
    private TextView mFileSizeTV;
    private String mShareId;
    private ShareItem mShareItem;
    private View mShareFileContainer;
    private Dialog mDialog;
    /**
     * Jid of the sharer, used only to load the head image; when it is null that load is skipped.
     */
    private String jid;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // initDefaultData must run before initUI, which reads jid.
        initDefaultData();
        initActionBar();
        initUI();
    }

    private void initDefaultData() {
        Intent intent = getIntent();
        String url = intent.getStringExtra("CloudShareUrl");
        jid = intent.getStringExtra("CloudShareJid");
        if (url != null) {
            // The share id is the text after the last slash; for example "a/b/k7" gives "k7". With
            // no slash, lastIndexOf is -1, so the whole string is kept. A missing extra leaves
            // mShareId null.
            mShareId = url.substring(url.lastIndexOf("/") + 1);
        }
    }

    protected void onServiceConnected(int serviceType) {
        // Only service type 8, the value getNeedServiceType returns, starts the fetch; any other
        // type is ignored.
        switch (serviceType) {
            case 8:
                try {
                    // The request is keyed by the uid from getLastUid and the share id. Its answer
                    // arrives in done, which may run off the main thread, so every view change
                    // below is posted with runOnUiThread.
                    mShareService.getShareInfo(ConnectApplication_.getInstance().getLastUid(), mShareId, new ICallback.Stub() {
                        public void done(Result result) throws RemoteException {
                            // A null error is the only success test. The result is then cast to
                            // ShareItem and may still be null, which hides the loader but leaves
                            // the views unfilled.
                            boolean success = result.getError() == null;
                            if (success) {
                                mShareItem = (ShareItem) result.getResult();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        hideLoading();
                                        if (mShareItem != null) {
                                            mNameTV.setText(mShareItem.nickName);
                                            mCountTV.setText(getResources()
                                                    .getString(R.string.cloud_shared_time_at)
                                                    + DateUtils
                                                    .formatDateString(mShareItem.ctime));
                                            mFileNameTV.setText(mShareItem.name);
                                            mFileSizeTV.setText(FileUtils
                                                    .convertStorage(mShareItem.fileInfo.size));
                                            // Pictures and GIFs are judged by the name in
                                            // fileInfo. Only these try a server thumbnail; other
                                            // files go straight to the extension icon.
                                            boolean isViewPitrueOnLine = FileIconHelper.openPictureValiable(mShareItem.fileInfo.name);
                                            boolean isViewGifOnLine = FileIconHelper.openGifValiable(mShareItem.fileInfo.name);
                                            if (isViewPitrueOnLine || isViewGifOnLine) {
                                                ImagePreviewLoader loader = ImagePreviewLoader
                                                        .getInstance();
                                                // The thumbnail is requested at 100 by 100 from the
                                                // shareThumbnail path on the server, using the share
                                                // id and the file id as text. On error the extension
                                                // icon is shown instead, so a failed load still
                                                // leaves an icon.
                                                loader.loadImage(getServerUri() + "/s/api/shareThumbnail", mShareItem.shareId, mShareItem.fid + "", 100, 100,
                                                        new ImagePreviewLoader.OnImageLoadListener() {

                                                            public void onCompleted(Bitmap bitmap) {
                                                                mFileTypeIV.setImageBitmap(bitmap);
                                                            }

                                                            public void onError() {
                                                                String ext = FileNameUtil.getExtFromFilename(mShareItem.name);
                                                                mFileTypeIV.setImageResource(FileIconHelper.getFileIcon(ext));
                                                            }
                                                        });
                                            } else {
                                                String ext = FileNameUtil.getExtFromFilename(mShareItem.name);
                                                mFileTypeIV.setImageResource(FileIconHelper.getFileIcon(ext));
                                            }
                                        }

                                    }
                                });
                            } else {
                                // Any error result is expected to be a DrasalioException.
                                final DrasalioException exception = (DrasalioException) result.getError();
                                // The code is logged here, then the UI thread hides the loader and
                                // passes it to handleError. The exception is final so the Runnable
                                // can capture it.
                                FxLog.d("cloud", "errorCode=" + exception.getErrorCode());
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        hideLoading();
                                        handleError(exception.getErrorCode());
                                    }
                                });
                            }
                        }
                    });
                } catch (RemoteException e) {
                    // When the remote call itself throws, the loader is hidden and a toast is
                    // shown, but the screen stays open, unlike on the error-result path.
                    hideLoading();
                    showMsgToast(getResources().getString(R.string.cloud_get_shared_file_failed));
                }
        }
    }

    private void handleError(int errorCode) {
        // The file area is hidden first so only the dialog remains. Code 1 and every other code
        // show the same not-exist message.
        mShareFileContainer.setVisibility(View.GONE);
        switch (errorCode) {
            case 1:
                showErrorDialog(getResources().getString(R.string.cloud_shared_file_not_exist));
                break;
            default:
                showErrorDialog(getResources().getString(R.string.cloud_shared_file_not_exist));
        }
    }

    private void showErrorDialog(String message) {
        // The OK button dismisses the dialog, and the dismiss listener finishes the activity, so
        // closing the dialog in any way leaves this screen.
        new MaterialDialog.Builder(this).title(R.string.cloud_dialog_tip)
                .content(message)
                .positiveText(com.branoro.style.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();

    }

    private void initUI() {
        mIconIV = (ImageView) findViewById(com.branoro.core.R.id.icon);
        mNameTV = (TextView) findViewById(R.id.name);
        mCountTV = (TextView) findViewById(R.id.count);
        mFileTypeIV = (ImageView) findViewById(R.id.file_type);
        mFileNameTV = (TextView) findViewById(R.id.file_name);
        mFileSizeTV = (TextView) findViewById(R.id.file_size);
        mShareFileContainer = findViewById(R.id.layout_share_file);
        // Passing false makes the loader cancelable neither by back nor by an outside touch, so it
        // stays until hideLoading runs.
        showLoading(false);
        if (jid != null) {
            ConnectApplicationBean_.getInstance_(this).loadHeadImage(mIconIV, jid, true);
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getSuActionBar();
        actionBar.setTitle(getResources().getString(R.string.cloud_netdisk_share));
        NormalActionBarItem functionItem = actionBar.newActionBarItem(NormalActionBarItem.class);
        functionItem.setDrawable(R.drawable.cloud_ic_option);
        functionItem.getItemView().setVisibility(View.INVISIBLE);
        addActionBarItem(functionItem, 2001);
    }

    @Override
    public int getContentViewID() {
        return R.layout.cloud_share_info;
    }

    @Override
    public int getNeedServiceType() {
        return 8;
    }

    @Override
    public ActionBar.Type getActionBarType() {
        return ActionBar.Type.Back;
    }

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        return false;
    }

    @Override
    public boolean onHandleLeftActionBarItemClick(int id) {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void onClick(View v) {
        // Opens the remote preview for the loaded share item with select_part 1 and zeroed current
        // values, then finishes, so backing out of the preview does not return here.
        Intent intent = new Intent(this, RemoteShareFilePreviewActivity.class);
        intent.putExtra("select_part", 1);
        intent.putExtra("current_name", 0);
        intent.putExtra("current_gid", 0);
        intent.putExtra("current_fid", 0);
        intent.putExtra("current_parent", 0);
        intent.putExtra("extra_share_info", mShareItem);
        startActivity(intent);
        finish();
    }

    public void showLoading(boolean cancel) {
        // Nothing happens once the activity is finishing. A dialog that is already showing is
        // dismissed and replaced by a new one from DialogUtil, while one that exists but is hidden
        // is reused.
        if (!isFinishing()) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
            if (mDialog == null) {
                mDialog = DialogUtil.showDialog(this);
            }
            if (mDialog != null && !(mDialog.isShowing()) && mDialog.getContext() != null) {
                // The cancel flag sets both back-key and outside-touch cancellation before the
                // dialog is shown.
                mDialog.setCancelable(cancel);
                mDialog.setCanceledOnTouchOutside(cancel);
                mDialog.show();
            }
        }
    }

    public void hideLoading() {
        // Only a showing dialog is dismissed and dropped; a hidden one stays referenced, and
        // showLoading reuses it.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from staying attached to the window of a destroyed
        // activity.
        hideLoading();
    }

}
