/*
 * Shows a cloud file in one of three modes and offers share, move, download, delete, rename and
 * open actions on it. Images and GIFs are decoded from a local path. Office and PDF files of at
 * most 10 MB with no local copy are fetched from the server as pages and shown one at a time.
 * Every other file gets an icon card. Download state comes from a CursorLoader over this fid's
 * transfer tasks plus a check of the expected local path. Server operations go through bound
 * services with a FileOptCallback, whose results return through the OperationDone methods.
 */
package com.branoro.cloud.android.activity;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.FileNameUtil;
import cn.drasalio.android.utils.FileUtils;
import cn.drasalio.android.utils.NetworkHelpers;
import cn.drasalio.android.utils.SDCardUtil;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.branoro.ConnectApplication;
import com.branoro.ConnectApplication_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.FileReq;
import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.file.FileInfo;
import com.branoro.cloud.android.filebrowser.FileAclRight;
import com.branoro.cloud.android.filebrowser.FileIconHelper;
import com.branoro.cloud.android.filebrowser.FileOptListener;
import com.branoro.cloud.android.filebrowser.activity.FileBrowserActivity;
import com.branoro.cloud.android.filebrowser.activity.FileOptCallback;
import com.branoro.cloud.android.filesync.FileModel;
import com.branoro.cloud.android.share.ShareAuth;
import com.branoro.cloud.android.share.ShareInfo;
import com.branoro.cloud.android.trans.TransInfo;
import com.branoro.cloud.android.trans.TransModel;
import com.branoro.cloud.android.util.FileUtil;
import com.branoro.cloud.android.util.HttpUtil;
import com.branoro.cloud.android.util.PathUtil;
import com.branoro.cloud.android.util.PdfCacheManager;
import com.branoro.cloud.android.util.ScTextWatcher;
import com.branoro.cloud.client.exception.DrasalioError;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.ActionGridSheet;
import com.branoro.cloud.widget.CustomDialog;
import com.branoro.cloud.widget.NormalActionBarItem;
import com.branoro.cloud.widget.QuickAction;
import com.branoro.cloud.widget.QuickActionList;
import com.branoro.cloud.widget.QuickActionWidget;
import com.branoro.cloud.widget.ZoomImageView;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.rest.CloudRestClient;
import com.branoro.rest.result.CloudPreFileInfoResult;
import com.branoro.tool.NetWorkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * mFileInfo, read from the launching intent's extras, is the file every action works on, so it
 * must exist before the loader or the bottom bar reads it. mSelectPart and the current directory
 * ids and name come from the same intent. They decide both the rights checks and where on local
 * storage a downloaded copy is looked for.
 */
public class RemoteFilePreviewActivity extends BasicActivity implements View.OnClickListener, FileOptListener, QuickActionWidget.OnQuickActionClickListener<QuickAction>, LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = RemoteFilePreviewActivity.class.getSimpleName();

    /**
     * Overwritten in initDefaultData, where a missing extra gives 1. Value 1 skips the ACL checks
     * for share, move, download and delete. Value 2, with a nonzero directory fid and a zero
     * parent, switches local lookups to the group-name map.
     */
    public int mSelectPart = 3;
    public String mCurrentDirName;
    /**
     * Placeholder until initViewUI stores the application uid; onServiceConnected may later
     * replace it with the account service's value. It selects the cache root used by getLocalFile.
     */
    private String mCurrentAccount = "noUser";
    public long mCurrentDirGid = 0;
    public long mCurrentDirFid = 0;
    public long mCurrentDirParent = 0;
    private FileInfo mFileInfo;
    private TextView mPreviewTipsTv;
    private TextView mPreviewOpenTipsTv;
    private LinearLayout mPreviewDefaultLY;
    private FrameLayout mPreviewPhotoLY;
    private ZoomImageView mPicView;
    private WebView mWebView;
    private QuickActionList qucickActionList;
    private TextView mFileName;
    /**
     * Decoded preview image, recycled in onDestroy.
     */
    private Bitmap bm;
    /**
     * Latest transfer-task rows for this fid, delivered by the loader and closed in onLoaderReset.
     * Null until the first load finishes.
     */
    private Cursor cursor;
    /**
     * Only ever set to true, by checkDownloadState; once true, the download button asks for
     * confirmation before downloading again.
     */
    private boolean mHasDownloaded = false;
    private ActionBar mActionBar;
    /**
     * Folder-picker result kept so the overwrite dialog can resend the same move; cleared as soon
     * as that resend is issued.
     */
    private Intent moveOverData = null;
    private ArrayList<Integer> drawables = new ArrayList<>();
    private FrameLayout mPdfLayout;
    private FrameLayout mContainer;
    private TextView mPageTV;
    private Button mPreBtn;
    private Button mNextBtn;
    private PreviewPdfHelper mPdfHelper;

    /**
     * Icons are added in the same order as the share_list titles because the tapped index becomes
     * the share option id: 0 sends the link to a contact, 1 copies it, 2 shows a QR code.
     */
    public RemoteFilePreviewActivity() {
        drawables.add(R.drawable.cloud_ic_midea_connect);
        drawables.add(R.drawable.cloud_ic_copy);
        drawables.add(R.drawable.cloud_ic_vrcode);
    }

    private ActionGridSheet.ActionSheetListener listener = new ActionGridSheet.ActionSheetListener() {
        @Override
        public void onDismiss(ActionGridSheet actionSheet, boolean isCancel) {
        }

        @Override
        public void onOtherButtonClick(ActionGridSheet actionSheet, int index) {
            // Each of the first three sheet buttons creates a share with auth type 0 and passes
            // its index along. That lets shareLinkOperationDone run the matching follow-up once
            // the link exists; any other index only shows a tip.
            switch (index) {
                case 0:
                case 1:
                case 2: {
                    com.branoro.cloud.android.share.ShareAuth shareAuth = new com.branoro.cloud.android.share.ShareAuth();
                    shareAuth.type = 0;
                    doCreateShare(mFileInfo, shareAuth, index);
                }
                break;
                default:
                    showMsgToast(getString(R.string.cloud_tips));
                    break;
            }

        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters: initViewUI loads the mFileInfo that the later steps read. It also runs
        // before initTransData, so its isDownloaded call sees no cursor yet and only checks the
        // expected local file.
        super.onCreate(savedInstanceState);
        initViewBar();
        initViewUI();
        initTransData();
        initBottonBar();
    }

    /**
     * Greys the text of buttons the ACL denies but leaves them clickable. The click handlers run
     * their own rights checks and skip them when mSelectPart is 1, so a grey button can still act
     * there.
     */
    private void initBottonBar() {
        if (!FileAclRight.isHasShareRight(mFileInfo.fid, mFileInfo.right)) {
            ((Button) findViewById(R.id.file_share)).setTextColor(0xA8B2B2B2);
        }
        if (!FileAclRight.isHasMoveRight(mFileInfo.fid, mFileInfo.right)) {
            ((Button) findViewById(R.id.file_move_to_group)).setTextColor(0xA8B2B2B2);
        }
        if (!FileAclRight.isHasDownloadRight(mFileInfo.fid, mFileInfo.right)) {
            ((Button) findViewById(R.id.file_download)).setTextColor(0xA8B2B2B2);
        }
        if (!FileAclRight.isHasDeleteRight(mFileInfo.fid, mFileInfo.right)) {
            ((Button) findViewById(R.id.file_delete)).setTextColor(0xA8B2B2B2);
        }

    }

    /**
     * Adds the overflow item with id 2001, which onHandleActionBarItemClick turns into the
     * rename/open popup.
     */
    private void initViewBar() {
        mActionBar = getSuActionBar();
        final NormalActionBarItem functionItem = mActionBar.newActionBarItem(NormalActionBarItem.class);
        functionItem.setDrawable(R.drawable.cloud_ic_option);
        functionItem.setContentDescription(R.string.file_more);
        addActionBarItem(functionItem, 2001);
    }

    private void initViewUI() {
        ConnectApplication application = (ConnectApplication) getApplication();
        mCurrentAccount = application.getUid();
        Intent intent = getIntent();
        initDefaultData(intent);
        Bundle bundle = intent.getExtras();
        // path is the local image file, used only by the photo preview; files carries the FileInfo
        // parcel.
        String filepath = bundle.getString("path");
        mFileInfo = bundle.getParcelable("files");
        mPreviewPhotoLY  = (FrameLayout) findViewById(R.id.lay_preview);
        mPreviewTipsTv =(TextView) findViewById(R.id.tv_preview_tips);
        mPreviewOpenTipsTv =(TextView) findViewById(R.id.tv_preview_open_tips);
        mPreviewDefaultLY = (LinearLayout) findViewById(R.id.lay_default);
        mPdfLayout = ((FrameLayout) findViewById(R.id.pdf_layout));

        // The mode is chosen from the file name: images and GIFs first, then office or PDF,
        // otherwise the card.
        boolean isViewPitrueOnLine = FileIconHelper.openPictureValiable(mFileInfo.name);
        boolean isViewGifOnLine = FileIconHelper.openGifValiable(mFileInfo.name);
        boolean isViewOffice = FileIconHelper.openValiable(mFileInfo.name);
        boolean isViewPdf = FileIconHelper.openPdfValiabe(mFileInfo.name);

        if (isViewPitrueOnLine || isViewGifOnLine) {
            handlePreviewPhoto(filepath);
        } else if (isViewOffice || isViewPdf) {
            // Office or PDF goes online only when the file is at most 10485760 bytes and no local
            // copy is found. For example, an 8 MB document not yet downloaded goes to
            // handlePreviewOffice, while a 12 MB one gets the card.
            if (mFileInfo.size > 10 * 1024 * 1024 || isDownloaded()) {
                handlePreviewOther();
            } else {
                handlePreviewOffice();
            }
        } else {
            handlePreviewOther();
        }
    }

    /**
     * When a local copy exists, the view switches to the card, replacing any image or PDF preview,
     * and the tips say the file is downloaded and can be opened. Otherwise the tips say preview is
     * not supported.
     */
    private void downLoadStateText(boolean mHasDownloaded) {
      if (mHasDownloaded){
          handlePreviewOther();
          mPreviewTipsTv.setText(R.string.cloud_tips_downloaded);
          mPreviewOpenTipsTv.setText(R.string.cloud_tips_open);
      }else {
          mPreviewTipsTv.setText(R.string.cloud_tips_preview_file_not_support);
          mPreviewOpenTipsTv.setText(R.string.cloud_tips_preview_open);
      }
    }

    /**
     * Runs after each load and after each content change of the transfer cursor. Because
     * mHasDownloaded is only ever raised, a copy deleted later still counts as downloaded on this
     * screen. Any exception leaves the button showing the not-downloaded label.
     */
    private void checkDownloadState() {
        Button button = (Button) findViewById(R.id.file_download);
        try {
            if (isDownloaded()) {
                mHasDownloaded = true;
                button.setText(R.string.cloud_downloaded);
                // Re-enables the button that doMultiDownload disabled when it queued the task.
                findViewById(R.id.file_download).setEnabled(true);
            } else {
                button.setText(R.string.cloud_not_download);
            }
            downLoadStateText(mHasDownloaded);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            e.printStackTrace();
            button.setText(R.string.cloud_not_download);
        }
    }

    /**
     * Either of two sources makes this true. One is a file at the expected local path whose length
     * equals mFileInfo.size. The other is a finished transfer row whose file still exists.
     */
    private boolean isDownloaded() {
        boolean result=false;
        // Group case: the local folder is named after the first groupNameMap key that starts with
        // the current directory name, not after the name itself. Only that first matching key is
        // checked. The method then returns without consulting the cursor.
        if (mSelectPart == 2 && mCurrentDirFid != 0
                && mCurrentDirParent == 0 && FileBrowserActivity.groupNameMap != null) {

            Set<String> set = FileBrowserActivity.groupNameMap.keySet();
            for (Iterator<String> it = set.iterator(); it.hasNext(); ) {
                String imgid = it.next();
                if (!imgid.startsWith(mCurrentDirName))
                    continue;

                File existsFile = new File(getLocalFile(mCurrentDirFid,imgid), mFileInfo.name);

                // An exact byte match with the server size is required; a partial or different
                // file with the same name does not count.
                if (existsFile.exists()
                        && Math.abs(existsFile.length() - mFileInfo.size) == 0) {
                    result=true;
                }
                break;
            }

            return result;
        }

        // Normal case: the expected path is the cache root, then the directory's remote path, then
        // the file name.
        File existsFile = new File(getLocalFile(mCurrentDirFid,mCurrentDirName), mFileInfo.name);

        if (existsFile.exists()
                && Math.abs(existsFile.length() - mFileInfo.size) == 0) {        //如果文件已经存在
            result=true;
        } else if ( cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            cursor.moveToFirst();
            TransModel item = new TransModel(cursor);
            String path = item.getString("local_path")
                    + "/" + item.getString("file_name");
            File file = new File(path);
            if (file.exists() && item.getLong("finished_time") != 0) {
                result=true;
            }
        }
        return result;
    }

    /**
     * Card mode: hides the image and PDF layouts and shows the extension icon, the name and a
     * human-readable size. The generic title set first is replaced at once by the file name.
     */
    private void handlePreviewOther() {
        final String ext = FileNameUtil.getExtFromFilename(mFileInfo.name);
        mPreviewPhotoLY.setVisibility(View.GONE);
        mPreviewDefaultLY.setVisibility(View.VISIBLE);
        mPdfLayout.setVisibility(View.GONE);
        setTitle(getString(R.string.cloud_activity_preview));
        ImageView extIcon = (ImageView) findViewById(R.id.ext_icon);
        extIcon.setImageResource(FileIconHelper.getFileLargeIcon(ext));

        mFileName = (TextView) findViewById(R.id.file_name);
        mFileName.setText(mFileInfo.name);
        setTitle(mFileInfo.name);
        TextView fileSize = (TextView) findViewById(R.id.file_size);
        fileSize.setText(FileUtils.convertStorage(mFileInfo.size));
    }

    /**
     * Missing extras fall back to select part 1, zero ids and a null name.
     */
    private void initDefaultData(Intent intent) {
        mSelectPart = intent.getIntExtra("select_part", 1);
        mCurrentDirGid = intent.getLongExtra("current_gid", 0);
        mCurrentDirFid = intent.getLongExtra("current_fid", 0);
        mCurrentDirParent = intent.getLongExtra("current_parent", 0);
        mCurrentDirName = intent.getStringExtra("current_name");
    }

    /**
     * BitmapFactory.decodeFile returns null when the file can't be decoded. bm.getWidth then
     * throws, and the catch falls back to the card with an error toast.
     */
    private void handlePreviewPhoto(String filepath) {
        String ext = FileNameUtil.getExtFromFilename(mFileInfo.name);
        mPreviewPhotoLY.setVisibility(View.VISIBLE);
        mPreviewDefaultLY.setVisibility(View.GONE);
        mPdfLayout.setVisibility(View.GONE);
        setTitle(mFileInfo.name);
        mWebView = (WebView) findViewById(R.id.webkit);
        mPicView = (ZoomImageView) findViewById(R.id.pic_view);

        try {
            bm = BitmapFactory.decodeFile(filepath);
            int width = bm.getWidth();
            int height = bm.getHeight();
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            // GIFs go through a WebView so they animate. The image is centred with absolute 50%
            // placement and negative margins of half its size. For a 200x100 GIF the margins are
            // -50px top and -100px left, because height / 2 is integer division done before string
            // concatenation.
            if ("gif".equalsIgnoreCase(ext)) {
                String sdPath = "file://" + filepath;
                mPicView.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                mWebView.loadDataWithBaseURL("file://",
                        "<html>"
                                + "<img "
                                + "src=\""
                                + sdPath
                                + "\" "
                                + "style=\"position:absolute;"
                                + "top:50%;"
                                + "left:50%;"
                                + "margin-top:-"
                                + height
                                / 2
                                + "px;"
                                + "margin-left:-"
                                + width / 2 + "px;\">"
                                + "</html>", "text/html", "utf-8", null);
            } else {
                mPicView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                mPicView.setImageBitmap(bm);
            }
        } catch (Exception e) {
            showMsgToast(getString(R.string.web_view_file_failed));
            e.printStackTrace();
            handlePreviewOther();
        }

    }

    /**
     * Online mode: shows the PDF layout and hands both page buttons to PreviewPdfHelper, whose
     * requestNetwork fetches page info on a background thread.
     */
    private void handlePreviewOffice() {
        mPreviewPhotoLY.setVisibility(View.GONE);
        mPreviewDefaultLY.setVisibility(View.GONE);
        mPdfLayout.setVisibility(View.VISIBLE);
        setTitle(getString(R.string.cloud_activity_preview));

        mContainer = (FrameLayout ) findViewById(com.branoro.core.R.id.container);
        mPageTV = ((TextView) findViewById(R.id.page_tv));
        mPreBtn = (Button) findViewById(R.id.left_btn);
        mNextBtn = (Button) findViewById(R.id.right_btn);

        mPdfHelper = new PreviewPdfHelper(this);
        mPreBtn.setOnClickListener(mPdfHelper);
        mNextBtn.setOnClickListener(mPdfHelper);
        mPdfHelper.requestNetwork();
    }

    /**
     * Recycles the bitmap and releases the PDF page cache; either may be absent depending on which
     * mode was chosen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bm != null) {
            bm.recycle();
        }
        if(mPdfHelper != null){
            mPdfHelper.destroy();
        }
    }
    @Override
    public int getContentViewID() {
        return R.layout.cloud_local_file_preview_activity;
    }

    @Override
    public int getNeedServiceType() {
        return 31;
    }

    @Override
    public ActionBar.Type getActionBarType() {
        return ActionBar.Type.Back;
    }

    @Override
    public boolean onHandleLeftActionBarItemClick(int id) {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Computed once for the branches below. Move and delete go ahead only when isHasLockRight
        // returns true; otherwise a toast refuses them.
        boolean isLocked = FileAclRight.isHasLockRight(mFileInfo.fid, mFileInfo.right);
        switch (v.getId()) {
            case R.id.lay_default:
                openFile();
                break;
            case R.id.file_share:
                doShare();
                break;
            case R.id.file_move_to_group:
                /*文件已加锁时禁止移动*/
                if (!isLocked) {
                    showMsgToast("移动失败，文件已加锁");
                    break;
                }
                doMove();
                break;
            case R.id.file_download:
                // A known local copy triggers a confirmation before downloading again; both paths
                // end in doMultiDownloadDialog.
                if (mHasDownloaded) {
                    new MaterialDialog.Builder(this)
                            .title(com.branoro.core.R.string.tips_dialog).content(
                            String.format(getString(
                                    R.string.cloud_file_exits), mFileInfo.name))
                            .positiveText(com.branoro.style.R.string.ok)
                            .onPositive(
                                    new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(
                                                @NonNull MaterialDialog materialDialog,
                                                @NonNull DialogAction dialogAction) {
                                            doMultiDownloadDialog();
                                        }
                                    }).negativeText(com.branoro.style.R.string.cancel)
                            .show();
                    break;
                }
                doMultiDownloadDialog();
                break;
            case R.id.file_delete:
                // Same rights rule as move: part 1 is always allowed, otherwise the ACL decides.
                // The lock check runs before the rights check, so a file failing both shows the
                // lock toast.
                boolean hasDeleteRight = true;
                if (mSelectPart == 1) {
                    hasDeleteRight = true;
                } else {
                    hasDeleteRight = FileAclRight.isHasDeleteRight(mFileInfo.fid, mFileInfo.right);
                }
                /*文件已加锁时禁止删除*/
                if (!isLocked) {
                    showMsgToast("删除失败，文件已加锁");
                    break;
                }
                if (hasDeleteRight) {
                    // Id 2 maps to createDeleteDlg in onCreateDialog.
                    showDialog(2);
                } else {
                    showMsgToast(getString(R.string.access_deny_delete));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the local copy with a system viewer. It first resolves the same path as isDownloaded
     * (the group-map key or the directory name). It then falls back to the path recorded in the
     * transfer row, and finally asks the user to download.
     */
    private void openFile(){

        File file = null;
        if (mSelectPart == 2 && mCurrentDirFid != 0
                && mCurrentDirParent == 0 && FileBrowserActivity.groupNameMap != null) {
            Set<String> set = FileBrowserActivity.groupNameMap.keySet();
            for (Iterator<String> it = set.iterator(); it.hasNext(); ) {
                String imgid = it.next();
                if (!imgid.startsWith(mCurrentDirName))
                    continue;
                file = new File(getLocalFile(mCurrentDirFid,imgid), mFileInfo.name);
                break;
            }
        } else {
            file = new File(getLocalFile(mCurrentDirFid,mCurrentDirName), mFileInfo.name);
        }
        // The MIME type comes from the extension, so an unknown extension leaves the intent with a
        // null type. Failures from startActivity, such as no app for the type, are only printed.
        if (file != null && file.exists() && file.isFile()) {
            Uri uri = Uri.fromFile(file);
            String mime = MimeTypeMap
                    .getSingleton().getMimeTypeFromExtension(
                            FileNameUtil
                                    .getExtFromFilename(file
                                            .getName()));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, mime);
            try {
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(isDownloaded()){
            // Reached when the expected path has no file; the loader's first transfer row supplies
            // the stored location instead.
            cursor.moveToFirst();
            TransModel item = new TransModel(cursor);
            String path = item.getString("local_path")
                    + "/" + item.getString("file_name");
            File downloadedFile = new File(path);
            if (downloadedFile.exists()) {
                FileUtil.openFile(new File(path), RemoteFilePreviewActivity.this);
            }else {
                showMsgToast(getString(R.string.file_not_exists_need_download));
            }
        }else {
            showMsgToast("请下载后重试");
        }
    }

    /**
     * Part 1 skips the ACL; otherwise the move right is required before the folder picker opens.
     */
    private void doMove() {
        boolean hasMoveRight = true;
        if (mSelectPart == 1) {
            hasMoveRight = true;
        } else {
            hasMoveRight = FileAclRight.isHasMoveRight(mFileInfo.fid, mFileInfo.right);
        }
        if (hasMoveRight) {
            forwardToSelectedFolderActivity(mFileInfo);
        } else {
            showMsgToast(getString(R.string.access_deny_move));
        }
    }

    /**
     * Opens the remote browser in move mode with request code 1001. The chosen target returns to
     * onActivityResult as dest_move_gid and dest_move_fid.
     */
    private void forwardToSelectedFolderActivity(FileInfo fileInfo) {
        Intent singleIntent = new Intent(RemoteFilePreviewActivity.this,RemoteFileBrowserActivity.class);
        singleIntent.setAction("move");
        Bundle sourceBundle = new Bundle();
        // 选中的目录
        sourceBundle.putInt("select_part", mSelectPart);
        sourceBundle.putParcelable("files", fileInfo);// 需要移动的文件类
        sourceBundle.putLong("current_parent", mCurrentDirParent);// 当前浏览的目录的父fid
        sourceBundle.putString("current_name", mCurrentDirName);// 当前浏览目录的名称
        singleIntent.putExtras(sourceBundle);
        startActivityForResult(singleIntent, 1001);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; a cancelled picker, or a result without data, does nothing.
        if (resultCode != -1 || data == null)
            return;

        switch (requestCode) {
            case 1001:
                // Stored before the network check so a later overwrite prompt can reuse it.
                moveOverData = data;
                // 目标文件夹的GID
                long destMoveGid = data.getLongExtra("dest_move_gid", 0);
                // 目标文件夹的FID
                long destMoveParent = data.getLongExtra("dest_move_fid", 0);
                if (!NetworkHelpers.isNetworkAvailable(this)) {
                    showNoNetworkMsgToast();
                    return;
                }
                try {
                    // The first attempt passes overwrite false. If moveOperationDone then receives
                    // arg1 0, it opens dialog 14, which repeats the call with overwrite true.
                    FileOptCallback mFileOptCallback = new FileOptCallback(this, mFileInfo.name, 7, 0);
                    mActionService.move(getCurrentAccount(), mFileInfo.gid, mFileInfo.fid, destMoveGid, destMoveParent, mFileInfo.name, false, mFileOptCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                break;

            default:
                break;
        }

    }

    /**
     * Shows the share sheet; the tapped index travels through the listener to doCreateShare.
     */
    private void doShare() {
        boolean hasShareRight = true;
        if (mSelectPart == 1) {
            hasShareRight = true;
        } else {
            hasShareRight = FileAclRight.isHasShareRight(mFileInfo.fid, mFileInfo.right);
        }
        if (hasShareRight) {
            String[] shareList = getResources().getStringArray(
                    R.array.share_list);
            ActionGridSheet sheet = ActionGridSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle(com.branoro.style.R.string.cancel).setOtherButtonTitles(shareList)
                    .setOtherButtonDrawables(drawables)
                    .setCancelableOnTouchOutside(true).setListener(listener).build();
            sheet.show();
        } else {
            showMsgToast(getString(R.string.access_deny_share));
        }
    }

    /**
     * Share creation is asynchronous. The FileOptCallback carries shareOptID so the result message
     * can tell which follow-up the user picked.
     */
    private void doCreateShare(FileInfo fileInfo, ShareAuth shareAuth, int shareOptID) {
        try {
            FileOptCallback mFileOptCallback = new FileOptCallback(this, fileInfo.name, 11, shareOptID);
            mShareService.createShare(getCurrentAccount(), fileInfo.gid, fileInfo.fid, shareAuth, mFileOptCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void shareLinkOperationDone(Message msg) {

        Bundle data = msg.getData();

        // arg1 1 means the link was created. arg1 0 shows an error toast formatted with
        // extra_call_back_name.
        switch (msg.arg1) {
            case 1:

                int shareOptID = data.getInt("share_opt_id", 0);
                ShareInfo shareInfo = data.getParcelable("files");
                switch (shareOptID) {

                    case 1:
                        // ClipData and the content ClipboardManager exist only from API 11, which
                        // is above GINGERBREAD_MR1; older devices just get a tip.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                            ClipboardManager cm = (ClipboardManager) this
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            // The URL passes through changToHttps before being copied; the contact
                            // branch does the same.
                            ClipData clip = ClipData.newPlainText("ShareUrl", HttpUtil.changToHttps(shareInfo.mShareUrl));
                            cm.setPrimaryClip(clip);
                            showMsgToast(getString(R.string.manager_copypath_success));
                        } else {
                            showMsgToast(getString(R.string.cloud_tips_copy));
                        }
                        break;
                    case 0:
                        // Forwards a share card to a contact chooser with the file name, size
                        // text, extension and converted link.
                        startActivity(ConnectIntentBuilder.buildContactChooserCompere(
                                new com.branoro.model.ShareInfo(mFileInfo.name, FileUtils.convertStorage(
                                        mFileInfo.size),
                                        "openUrl", null, FileNameUtil.getExtFromFilename(mFileInfo.name),
                                        HttpUtil.changToHttps(shareInfo.mShareUrl), null, "3"), true));
                        break;
                    case 2:
                        // The QR screen receives both the share parcel and the file parcel.
                        Intent intent = new Intent(this, CloudQrCodeActivity.class);
                        intent.putExtra("extra_share_info", shareInfo);
                        intent.putExtra("extra_file_info", mFileInfo);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                break;

            case 0:
                String errorString = getString(R.string.rename_failed, data.getString("extra_call_back_name"));
                showMsgToast(errorString);
                break;

            default:
                break;
        }

    }

    /**
     * On any connection other than WiFi, the download waits for the user to confirm; on WiFi it
     * starts at once.
     */
    private void doMultiDownloadDialog() {
        if (NetWorkUtil.getNetWorkType(this) != NetWorkUtil.NETWORK_WIFI) {
            new MaterialDialog.Builder(this)
                    .title(com.branoro.core.R.string.tips_dialog)
                    .content(R.string.cloud_not_wifi_download)
                    .positiveText(com.branoro.style.R.string.ok)
                    .onPositive(
                            new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(
                                        @NonNull MaterialDialog materialDialog,
                                        @NonNull DialogAction dialogAction) {
                                    doMultiDownload();
                                }
                            }).negativeText(com.branoro.style.R.string.cancel)
                    .show();

        }else {
            doMultiDownload();
        }
    }

    /**
     * Checks run in order: storage, then network, then rights, and the first failure shows its
     * toast. The button is disabled before queuing so a second tap can't add a duplicate task. It
     * is re-enabled on a queuing error, or by checkDownloadState once a copy is found.
     */
    private void doMultiDownload() {
        if (!SDCardUtil.isSDCardReady()) {
            showNoSDcardMsgToast();
        } else if (!NetworkHelpers.isNetworkAvailable(this)) {
            showNoNetworkMsgToast();
        } else {
            boolean hasDownRight = true;
            if (mSelectPart == 1) {
                hasDownRight = true;
            } else {
                hasDownRight = FileAclRight.isHasDownloadRight(mFileInfo.fid,
                        mFileInfo.right);
            }
            if (hasDownRight) {
                findViewById(R.id.file_download).setEnabled(false);
                doAddDownloadTask(mFileInfo.gid, mFileInfo.fid, mFileInfo.parent,
                        mFileInfo.name, true);
            } else {
                showMsgToast(getString(R.string.access_deny_download));
            }

        }
    }

    /**
     * The task's target folder is the parent of getLocalFile(fid, name), so the file lands at the
     * cache root plus its remote path. For r.pdf (fid 30) in docs (fid 20) in team (fid 10, parent
     * 0), that folder is root/team/docs. The directory flag comes from mFileInfo.attr, not from
     * the arguments.
     */
    protected void doAddDownloadTask(long gid, long fid, long parent,
                                     String name, boolean showToast) {

        TransInfo transinfo = new TransInfo(gid, fid, name,
                SFileInfo.isDir(mFileInfo.attr));
        try {
            File localFile = getLocalFile(fid, name);

            FileOptCallback mFileOptCallback = new FileOptCallback(this, name, 2);
            mTransService.addDownloadTask(getCurrentAccount(), gid, fid, new TransInfo[]{transinfo}, localFile.getParentFile().getAbsolutePath(), false, mFileOptCallback);
        } catch (Exception e) {
            e.printStackTrace();
            findViewById(R.id.file_download).setEnabled(true);
            handleErrorMsg(e);
        }
    }

    /**
     * Local mirror location for a node: the account's cache root joined with the remote path built
     * from the FileModel parent chain. A directory named 个人空间, after trimming, is treated as the
     * root and contributes no path segment.
     */
    private File getLocalFile(Long fid, String currentDirName) {
        String cacheRootPath = PathUtil.getInstance().getRootPath(mCurrentAccount);
        String remoteFilePath = getFileRemotePath(fid,currentDirName);
        if ("个人空间".equals(currentDirName.trim())) {
            remoteFilePath = getFileRemotePath(fid,"");
        }

        File localFile = new File(cacheRootPath, remoteFilePath);

        return localFile;
    }

    /**
     * Builds the path bottom-up. Each step prepends the parent's name and recurses on the parent
     * until it reaches a node with parent 0 or one with no local record. Example: fid 20 named
     * docs has parent 10 named team, and 10 has parent 0, so the call (20, "docs") returns
     * team/docs.
     */
    private String getFileRemotePath(Long fid, String filePath) {
        FileModel fileModel = getFileModelByFid(fid);
        String remotePath;
        if (fileModel == null)
            remotePath = filePath;
        else {
            long mParentId = fileModel.getParent();
            if (mParentId == 0)
                remotePath = filePath;
            else {
                String parentName = getFileModelByFid(mParentId).getName();
                String parentPath = parentName + "/" + filePath;
                remotePath = getFileRemotePath(mParentId, parentPath);
            }
        }
        return remotePath;
    }

    /**
     * Looks up one local file record through the file content provider, using the current gid and
     * parent in the URI. Returns null when no row matches and closes the cursor before returning.
     */
    private FileModel getFileModelByFid(Long fid) {
        Uri uri = FileReq.generateUri(mCurrentDirGid, fid.longValue(), mCurrentDirParent, 0, 0, 1, FileReq.ActionRule.NOT_DO, false);
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        FileModel fileModel = null;
        if (cursor.moveToFirst()) {
            fileModel = new FileModel(cursor);
        }
        cursor.close();

        return fileModel;
    }

    /**
     * Managed dialogs: Activity caches whatever is created for an id. The lock and rename-right
     * checks for id 8 therefore run only until a dialog is first created, and returning null shows
     * nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                dialog = createDeleteDlg();
                break;

            case 8:
                if (!FileAclRight.isHasLockRight(mFileInfo.fid, mFileInfo.right)) {
                    showMsgToast("重命名失败，文件已加锁");
                    break;
                }
                if (FileAclRight.isHasMoveRight(mFileInfo.fid, mFileInfo.right))
                    dialog = createRenameDlg();
                else {
                    showMsgToast("没有重命名权限");
                }
                break;

            case 14:
                dialog = moveOverDlg();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 8:
                // Runs on every show of the cached rename dialog. The field is refilled with the
                // current name minus its last extension, e.g. report.v2.pdf becomes report.v2, and
                // the cursor is placed at the end.
                EditText fileName = ((EditText) dialog
                        .findViewById(R.id.file_name));

                String fileNameStr = mFileInfo.name;
                if (fileNameStr.contains(".")) {
                    fileNameStr = fileNameStr.substring(0,
                            fileNameStr.lastIndexOf("."));
                }
                fileName.setText(fileNameStr);
                fileName.setSelection(fileName.length());
                break;

            default:
                break;
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * The typed base name gets the old extension appended. For a.txt, typing b renames it to
     * b.txt, and typing b.txt gives b.txt.txt. A blank entry only shows a toast.
     */
    private Dialog createRenameDlg() {
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        View renameDialogContentView = inflater.inflate(R.layout.cloud_dialog_edit, null);
        final EditText mRenameEditText = (EditText) renameDialogContentView.findViewById(R.id.file_name);
        final ScTextWatcher scTextRenameWatcher = new ScTextWatcher(this, mRenameEditText, null);

        mRenameEditText.addTextChangedListener(scTextRenameWatcher);

        final Dialog dialog = new CustomDialog.Builder(this)
                .setTitle(getString(R.string.file_rename)).setView(renameDialogContentView)
                .setPositiveButton(com.branoro.style.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String newName = mRenameEditText.getText().toString().trim();
                                String fileName = mFileInfo.name;
                                String prefix = "";
                                if (mFileInfo.name.contains(".")) {
                                    prefix = fileName.substring(fileName.lastIndexOf("."));
                                }
                                if (TextUtils.isEmpty(newName)) {
                                    showMsgToast(getString(R.string.file_name_null));
                                } else {
                                    long gid = mFileInfo.gid;
                                    long fid = mFileInfo.fid;
                                    doRename(gid, fid, newName + prefix);
                                }
                            }
                        }).setNegativeButton(com.branoro.style.R.string.cancel, null).create();

        // On focus, the cursor moves to the end of the text and the dialog window asks for the
        // soft keyboard to stay visible.
        mRenameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mRenameEditText.requestFocus();
                    mRenameEditText.setSelection(mRenameEditText.getText().length());
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        mRenameEditText.setFocusable(true);
        mRenameEditText.requestFocus(66);
        return dialog;
    }

    /**
     * Delete confirmation; the request is sent only when a current account is known.
     */
    private Dialog createDeleteDlg() {

        return new CustomDialog.Builder(this)
                .setTitle(R.string.file_delete)
                .setMessage(getString(R.string.delete_confirm_message))
                .setPositiveButton(com.branoro.style.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (!TextUtils.isEmpty(getCurrentAccount())) {
                                    doDelete();
                                }

                            }
                        }).setNegativeButton(com.branoro.style.R.string.cancel, null).create();
    }

    /**
     * Delete goes through the action service and reports to mIDeleteCallback.
     */
    private void doDelete() {
        // 判断网络
        if (!NetworkHelpers.isNetworkAvailable(this)) {
            showNoNetworkMsgToast();
        } else {
            try {
                mActionService.delete(getCurrentAccount(), mFileInfo.gid, mFileInfo.fid, mIDeleteCallback);
            } catch (RemoteException e) {
                handleErrorMsg(e);
            }
        }
    }

    /**
     * Binder callback: an error is mapped to a message toast. Success closes this screen, since
     * the previewed file no longer exists.
     */
    private ICallback mIDeleteCallback = new ICallback.Stub() {
        @Override
        public void done(Result result) throws RemoteException {
            if(result.getError() != null){
                handleErrorMsg(result.getError());
            }else {
                showMsgToast(getString(R.string.cloud_tips_dele_file_success));
                finish();
            }

        }
    };

    /**
     * The rename result arrives in renameOperationDone through the callback.
     */
    private void doRename(long gid, long fid, String fileName) {
        try {
            FileOptCallback mFileOptCallback = new FileOptCallback(this, fileName, 9);
            mActionService.rename(mAccountService.getCurrentAccount(), gid, fid, fileName, mFileOptCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * arg1 0 opens the overwrite prompt, which resends the move from moveOverData; arg1 1 shows a
     * success toast.
     */
    @Override
    public void moveOperationDone(Message msg) {
        switch (msg.arg1) {
            case 0:
                showDialog(14);
                break;
            case 1:
                showMsgToast(getString(R.string.cloud_tips_move_success));
                break;
            default:
                break;
        }
    }

    @Override
    public void renameOperationDone(Message msg) {
        switch (msg.arg1) {
            case 0: {
                String errorString = getString(R.string.rename_failed, msg
                        .getData().getString("extra_call_back_name"));
                showMsgToast(errorString);
                break;
            }
            case 1: {
                // On success the new name replaces mFileInfo.name, so later path lookups, share
                // cards and rename prefills use it. mFileName exists only in card mode, hence the
                // null check.
                String fileName = msg.peekData().getString("extra_call_rename");
                setTitle(fileName);
                mFileInfo.name = fileName;
                if (mFileName != null) {
                    mFileName.setText(fileName);
                }
                showMsgToast(getString(R.string.rename_succeed));
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void createNewFolderOperationDone(Message msg) {
    }

    @Override
    public void addDownloadTaskOperationDone(Message msg) {
        // Only arg1 1 is handled, with a success toast.
        switch (msg.arg1) {
            case 1:
                showMsgToast(getString(R.string.message_add_task_success));
                break;
            default:
                break;
        }
    }

    @Override
    public void cancleDirectDownloadOperationDone(Message msg) {

    }

    @Override
    public void addDirectDownloadTaskOperationDone(Message msg) {

    }

    @Override
    protected void onServiceConnected(int serviceType) {
        // Service type 1 refreshes mCurrentAccount from the account service, which decides the
        // cache root used by later path lookups.
        switch (serviceType) {
            case 1:
                try {
                    mCurrentAccount = mAccountService.getCurrentAccount();
                } catch (RemoteException e) {
                    Log.e(TAG, "get current account failed", e);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        switch (item.getItemId()) {
            case 2001:
                // The popup is anchored to the action bar's last child view.
                final View view = mActionBar.getChildAt(mActionBar.getChildCount() - 1);
                showMoreOperationAction(view);
                break;
            default:

                break;
        }
        return true;
    }

    /**
     * Built once and reused. The rename entry receives the negated move right as its fourth
     * argument, evaluated only at that first build.
     */
    public void showMoreOperationAction(View v) {
        if (qucickActionList == null) {
            qucickActionList = new QuickActionList(this);

            QuickAction mActionRename = new QuickAction(null, getString(R.string.file_rename), 25,
                    !FileAclRight.isHasMoveRight(mFileInfo.fid, mFileInfo.right));
            QuickAction mActionOpen = new QuickAction(null, getString(R.string.file_open), 26);

            qucickActionList.addQuickAction(mActionRename);
            qucickActionList.addQuickAction(mActionOpen);

            qucickActionList.setOnQuickActionClickListener(this);
        }
        qucickActionList.show(v);
    }

    @Override
    public void onQuickActionClicked(QuickActionWidget<QuickAction> widget,
                                     int position, QuickAction quickAction) {
        int quickActionId = quickAction.getID();

        switch (quickActionId) {
            case 25:
                showDialog(8);
                break;
            // Open prefers the path stored in the transfer row. Without rows, it falls back to
            // openFile when isDownloaded finds the expected local copy.
            case 26:
                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    TransModel item = new TransModel(cursor);
                    String path = item.getString("local_path")
                            + "/" + item.getString("file_name");
                    File file = new File(path);
                    if (file.exists()) {
                        FileUtil.openFile(new File(path),
                                RemoteFilePreviewActivity.this);
                    }else {
                        showMsgToast(getString(R.string.file_not_exists_need_download));
                    }
                }else if(isDownloaded()){
                    openFile();
                } else {
                    showMsgToast(getString(R.string.cloud_tips_file_open));
                }
                break;
            default:

                break;
        }
    }

    /**
     * Loader 0 watches the transfer tasks matching getSelect; results arrive in onLoadFinished.
     */
    private void initTransData() {
        Bundle data = new Bundle();
        data.putParcelable("load_data_uri", TransModel.getContentUri());
        data.putString("load_data_selection", getSelect());
        getLoaderManager().initLoader(0, data, this);
    }

    @NonNull
    private String getSelect() {
        // The selection is built by concatenation with values quoted inline, with no selection
        // args. For fid 42 it reads status in('1405') and task_type = '1' and fid = '42'.
        return new StringBuilder(50)
                .append("status").append(" in('")
                .append(1405).append("')")
                .append(" and ").append("task_type")
                .append(" = '").append(1)
                .append("' and ").append("fid")
                .append(" = '").append(mFileInfo.fid).append("'")
                .toString();
    }

    /**
     * Restarts loader 0 so the selection is rebuilt from the current fid.
     */
    private void refreshTransData() {
        LoaderManager lm = getLoaderManager();
        Bundle data = new Bundle();
        data.putParcelable("load_data_uri", TransModel.getContentUri());
        data.putString("load_data_selection", getSelect());
        lm.restartLoader(0, data, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selection args and sort order are read from the bundle, but neither builder puts them
        // there, so both are null.
        Uri uri = args.getParcelable("load_data_uri");
        CursorLoader cl = new CursorLoader(this, uri, null,
                args.getString("load_data_selection"),
                args.getStringArray("load_data_selection_args"),
                args.getString("load_data_order"));
        // Limits reloads triggered by content changes to one per 2000 ms.
        cl.setUpdateThrottle(2000);
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Registers the observer on each new cursor, so content changes re-run checkDownloadState
        // without waiting for a reload.
        data.registerContentObserver(observer);
        cursor = data;
        checkDownloadState();
    }

    /**
     * The Handler is created during field initialization on the UI thread, so onChange runs there
     * and may touch views.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            checkDownloadState();
        }
    };

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the observer and closes the cursor when the loader resets, leaving the field
        // null.
        if (!cursor.isClosed()) {
            cursor.unregisterContentObserver(observer);
            cursor.close();
            cursor = null;
        }
    }

    /**
     * 统一处理错误消息
     */
    private void handleErrorMsg(Throwable throwable) {
        // The throwable's message is treated as an error code and mapped to a localized
        // description.
        String message = DrasalioError.getErrorCodeDes(getApplicationContext(), throwable.getMessage());
        showMsgToast(message);
    }

    /**
     * Overwrite prompt for id 14. moveOverData is read at click time, so the cached dialog always
     * uses the latest picker result. It resends the move with overwrite true, then clears the data
     * so a second confirm does nothing.
     */
    public Dialog moveOverDlg() {
        return new CustomDialog.Builder(this)
                .setTitle("提示")
                .setMessage("真的要覆盖原文件")
                .setPositiveButton(com.branoro.style.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {

                                if (moveOverData != null) {
                                    long destMoveGid = moveOverData.getLongExtra(
                                            "dest_move_gid", 0);
                                    long destMoveParent = moveOverData
                                            .getLongExtra("dest_move_fid", 0);
                                    try {
                                        FileOptCallback mFileOptCallback = new FileOptCallback(RemoteFilePreviewActivity.this, mFileInfo.name, 7, 0);
                                        mActionService.move(getCurrentAccount(),
                                                mFileInfo.gid, mFileInfo.fid, destMoveGid,
                                                destMoveParent, mFileInfo.name, true, mFileOptCallback);
                                        moveOverData = null;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).setNegativeButton(com.branoro.style.R.string.cancel, null).create();
    }

    /**
     * Online preview state: the server returns the page count and page URLs, PdfCacheManager
     * supplies one page as a local file, and each page is shown in a fresh PDFView. Page numbers
     * are 1-based.
     */
    private class PreviewPdfHelper implements Runnable, PdfCacheManager.CacheListener, View.OnClickListener, OnLoadCompleteListener {

        private int page = 1;
        /**
         * Holds 1 until run reads the server page count.
         */
        private int total = page;
        private String token;
        private String ext;
        private CloudRestClient client;
        private PdfCacheManager pdfCacheManager;
        private Context mContext;

        /**
         * Reads the SSO token and the shared REST client once; the extension is sent with the
         * page-info request.
         */
        public PreviewPdfHelper(Context context) {
            ext = FileNameUtil.getExtFromFilename(mFileInfo.name);
            token = RyConfigBean_.getInstance_(context).getConfiguration().getString("user_ssotoken");
            client = ConnectApplication_.getInstance().getCloudRestClient();
            mContext = context;
        }

        /**
         * Releases any earlier cache manager, then fetches on a new thread because getPrefileInfo
         * is a network call.
         */
        public void requestNetwork() {
            if (pdfCacheManager != null) {
                pdfCacheManager.destroy();
            }
            new Thread(this).start();
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFailed() {
            // On failure it only hides the loading indicator and logs; the layout keeps its
            // previous content.
            hideLoading();
            FxLog.e(getString(R.string.cloud_tips_preview_fail));
        }

        @Override
        public void onCompleted(File file) {
            displayPreviewPdf(file);
            hideLoading();
        }

        @Override
        public void run() {
            if (client == null) {
                return;
            }
            showLoading(false);
            CloudPreFileInfoResult prefileInfo = client.getPrefileInfo(token, ext, mFileInfo.fid);
            total = prefileInfo.getPageCount();
            pdfCacheManager = new PdfCacheManager(CloudPreFileInfoResult.getUrl(prefileInfo.getPages()), total);
            pdfCacheManager.move(page, this);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPageTV.setText(String.format("%d/%d", page, total));
                }
            });
        }

        public void destroy() {
            if (pdfCacheManager != null) {
                pdfCacheManager.destroy();
            }
        }

        @Override
        public void onClick(View v) {
            // Keeps page within 1..total; for example, with total 5 and page 5 the right button
            // does nothing. Each step asks the cache for that page and updates the label.
            switch (v.getId()) {
                case R.id.left_btn:
                    if (page > 1) {
                        page -- ;
                        pdfCacheManager.move(page, this);
                        mPageTV.setText(String.format("%d/%d", page, total));
                    }
                    break;
                case R.id.right_btn:
                    if (page < total) {
                        page ++;
                        pdfCacheManager.move(page, this);
                        mPageTV.setText(String.format("%d/%d", page, total));
                    }
                    break;
            }
        }

        @Override
        public void loadComplete(int nbPages) {
            mPreBtn.setEnabled(true);
            mNextBtn.setEnabled(true);
        }

        /**
         * Replaces the container's content with a new PDFView for this page file. A missing file
         * is ignored and load errors are only logged.
         */
        private void displayPreviewPdf(File file) {
            try {
                if (file.exists()) {
                    mContainer.setVisibility(View.VISIBLE);
                    mContainer.removeAllViews();
                    mPreBtn.setEnabled(false);
                    mNextBtn.setEnabled(false);
                    PDFView pdfView = new PDFView(mContext, null);
                    mContainer.addView(pdfView);
                    PDFView.Configurator configurator = pdfView.fromFile(file);
                    configurator.onLoad(this);
                    configurator.load();
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        }
    }
}
