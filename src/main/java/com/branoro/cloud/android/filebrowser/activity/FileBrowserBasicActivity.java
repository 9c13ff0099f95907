/*
 * Provides the shared base for cloud file-browser screens: it loads a folder's entries from the
 * file content provider through a restartable CursorLoader into mCursorAdapter, keeps a list of
 * selected file ids, and drives file operations through remote services. Single-file actions
 * (rename, share, download, new folder, copy path) go through numbered managed dialogs and report
 * back via the FileOptListener methods. Delete and move walk a stack of selected ids one service
 * call at a time, with handlers posting progress to the main thread. Receivers that subclasses
 * register and unregister feed sync state, download progress and external edit saves back into the
 * screen, and subclasses supply the three refreshData hooks.
 */
package com.branoro.cloud.android.filebrowser.activity;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drasalio.android.utils.FileNameUtil;
import cn.drasalio.android.utils.FileUtils;
import cn.drasalio.android.utils.NetworkHelpers;
import cn.drasalio.android.utils.SDCardUtil;
import cn.drasalio.android.utils.SQLUtility;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.FileReq;
import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.activity.CloudQrCodeActivity;
import com.branoro.cloud.android.activity.RemoteFileBrowserActivity;
import com.branoro.cloud.android.activity.RemoteFilePreviewActivity;
import com.branoro.cloud.android.activity.ViewDocumentActivity;
import com.branoro.cloud.android.file.FileInfo;
import com.branoro.cloud.android.filebrowser.ExpandAnimation;
import com.branoro.cloud.android.filebrowser.FileAclRight;
import com.branoro.cloud.android.filebrowser.FileIconHelper;
import com.branoro.cloud.android.filebrowser.FileOptListener;
import com.branoro.cloud.android.filesync.FileModel;
import com.branoro.cloud.android.filesync.FileProvider;
import com.branoro.cloud.android.group.GroupModel;
import com.branoro.cloud.android.share.ShareAuth;
import com.branoro.cloud.android.share.ShareInfo;
import com.branoro.cloud.android.trans.TransInfo;
import com.branoro.cloud.android.trans.TransServiceImpl;
import com.branoro.cloud.android.util.HttpUtil;
import com.branoro.cloud.android.util.PathUtil;
import com.branoro.cloud.android.util.ScTextWatcher;
import com.branoro.cloud.client.exception.DrasalioError;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.widget.ActionGridSheet;
import com.branoro.cloud.widget.CustomDialog;
import com.branoro.cloud.widget.CustomProgressDialog;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

/**
 * As LoaderCallbacks it feeds loader 0 into mCursorAdapter; subclasses must implement the three
 * refreshData hooks, which the sync receiver reaches through mRefreshDataHandler.
 */
public abstract class FileBrowserBasicActivity extends BasicActivity implements LoaderManager.LoaderCallbacks<Cursor>,
    FileOptListener {
    protected static final String TAG = FileBrowserBasicActivity.class.getSimpleName();

    /**
     * Account name passed to PathUtil for the cache, picture and temp roots; it holds this
     * placeholder until onServiceConnected reads the real account for service type 1.
     */
    private String mCurrentAccount = "noUser";

    /**
     * Current browsing mode; delete, move and new-folder completion set it back to NORMAL, and it
     * survives recreation through onSaveInstanceState.
     */
    public enum Modle {
        NORMAL, MULTISELECT
    }

    /**
     * SQL ORDER BY clause passed as load_data_order by refresh and doSortFile. It is static, so a
     * change made from one screen carries over to every instance. The default sorts by attr
     * descending, then by mtime descending, both with LOCALIZED collation.
     */
    public static String mCurrentOrderType = "attr COLLATE LOCALIZED DESC,mtime COLLATE LOCALIZED DESC";

    /**
     * Right returned by getFileRight when a fid is 0 or has no provider row.
     */
    public int mCurrentGroupRight = 255;
    public String mCurrentDirName;
    /**
     * Group, id and parent of the folder being shown; they build the provider URIs in refresh,
     * doSortFile and getFileModelByFid, and the refresh receiver ignores broadcasts for any other
     * fid.
     */
    public long mCurrentDirGid = 0;
    public long mCurrentDirFid = 0;
    public long mCurrentDirParent = 0;

    /**
     * File the operation panel and dialogs act on; showFileMultiOperationPan replaces it, and
     * rename, share and the download dialogs read its gid, fid, parent and name.
     */
    protected SFileInfo mCurrentSFileInfo = new SFileInfo();
    protected FileModel mCurrentLocalFile;
    protected FileClickListener mFileClickListener;

    /**
     * Fids of selected items in selection order; addSelected keeps it free of duplicates, and
     * doDelete and doMove copy it onto their stacks.
     */
    protected ArrayList<Long> mSelectedFilesFid = new ArrayList<Long>();

    private Modle mModle = Modle.NORMAL;
    /**
     * Put into every load URI and forwarded to the preview and folder-chooser activities; the
     * new-folder dialog keeps the current mode when it equals 2.
     */
    public int mSelectPart = 3;
    public int mShareLinkType = 1;
    public int mDownloadType = 1;

    // Cursor adapter for controlling ListView results.
    protected FileBrowserCursorAdapter mCursorAdapter;
    /**
     * Pull-to-refresh wrapper whose spinner the refresh receiver stops once a sync state other
     * than 0 arrives.
     */
    protected PullToRefreshListView mPullListView;
    protected ListView mListView;
    
    public Modle getModle(){
        return mModle;
    }

    public void setModle(Modle modle){
        this.mModle = modle;
    }

    public int getSelectPart(){
        return this.mSelectPart;
    }

    /**
     * Row layout whose operation bar is currently expanded, or null when none is;
     * showFileMultiOperationPan swaps it and the show and close methods animate it.
     */
    public View mFileOptLayout;
    public ImageView mFileOptView;
    /**
     * Latest expand or collapse animation; replaced on every show or close that actually runs.
     */
    private Animation mOperationAnimation;
    
    //set
    public void setShareType (int typeSharelinkNone) {
        this.mShareLinkType = typeSharelinkNone;
    }
    
    protected void setDownloadType (int downloadType) {
        this.mDownloadType = downloadType;
    }

    /**
     * 选中项为空或包含文件夹时返回true
     */
    protected boolean isSelectContainDir() {
    // Each selected fid costs one provider query, and the loop stops at the first folder it finds.
    if (!getSelected().isEmpty()) {
    	for (Long fid : getSelected()) {
    	    FileModel fm = getFileModelByFid(fid);
    	    if (SFileInfo.isDir(fm.getAttr())) {
    		return true;
    	    }
    	}
    	return false;
        }
        return true;
    }

    /**
     * Skips fids already present, so selecting the same item twice leaves one entry.
     */
    protected void addSelected(Long fid) {
        if (!selectedContainsFid(fid)) {
            this.mSelectedFilesFid.add(fid);
        }
    }
    
    protected void clearSelected() {
        this.mSelectedFilesFid.clear();
    }

    protected ArrayList<Long> getSelected() {
        return this.mSelectedFilesFid;
    }

    /**
     * Because fid is a Long, this calls ArrayList.remove(Object) and drops the matching value
     * rather than the element at that index; an absent fid leaves the list unchanged.
     */
    protected void removeSelected(Long fid) {
        this.mSelectedFilesFid.remove(fid);
    }

    public boolean selectedContainsFid(Long fid) {
        return getSelected().contains(fid);
    }

    /**
     * With a non-empty selection this is the fid selected first; an empty selection yields 0.
     */
    public Long getFirstSelectedFid() {
        Long fid = 0L;
        if (getSelected() == null) {
            fid = mCurrentSFileInfo.fid;
        } else if (getSelected().size() > 0) {
            fid = Long.valueOf(getSelected().get(0));
        }
        return fid;
    }

    /**
     * Queries the provider for the group row matching gid and returns null when none matches; the
     * cursor is closed before returning in both cases.
     */
    public GroupModel getGroupModelByGid(Long gid) {
        Uri uri = FileReq.generateUri(0, gid, 0, 0, 0, 2, FileReq.ActionRule.NOT_DO, false);
        String selection = SQLUtility.and("", SQLUtility.getSelection("gid"));
        String[] selectionArgs = new String[] { String.valueOf(gid) };
        Cursor cursor = this.getContentResolver().query(uri, null, selection, selectionArgs, null);
        GroupModel groupModel = null;
        if (cursor.moveToFirst()) {
            groupModel = new GroupModel(cursor);
        }
        cursor.close();
        return groupModel;
    }

    /**
     * Returns an empty string, not null, when the group row is missing.
     */
    public String getGroupNameByGid(Long gid) {
        String groupName = "";
        GroupModel groupModel = getGroupModelByGid(gid);
        if (groupModel != null) {
            groupName = groupModel.getName();
        }
        return groupName;
    }

    /**
     * Reads one file row through a URI built from the current folder's gid and parent plus the
     * requested fid, and returns null when the cursor is empty. Each call is a synchronous
     * provider query on the calling thread.
     */
    public FileModel getFileModelByFid(Long fid) {
        Uri uri = FileReq.generateUri(mCurrentDirGid, fid, mCurrentDirParent, 0, 0, 1,
            FileReq.ActionRule.NOT_DO, false);
        Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
        FileModel fileModel = null;
        if (cursor.moveToFirst()) {
            fileModel = new FileModel(cursor);
        }
        cursor.close();
        return fileModel;
    }

    /**
     * Example: fid 0 returns mCurrentGroupRight without querying; a fid with a row returns that
     * row's right; a fid with no row also falls back to mCurrentGroupRight.
     */
    public int getFileRight(long fid) {
        int right = 0;
        if (fid != 0) {
            FileModel fm = getFileModelByFid(fid);
            if (fm != null) {
                right = fm.getRight();
            } else {
                right = mCurrentGroupRight;
            }
        } else {
            right = mCurrentGroupRight;
        }
        return right;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Builds the loader entirely from the Bundle made by refresh or doSortFile: URI, optional
        // selection and arguments, and order. Those two callers set no selection, so those keys
        // read as null and the provider receives none.
        CursorLoader cl = new CursorLoader(this, (Uri) args.getParcelable("load_data_uri"),
            null, args.getString("load_data_selection"), args.getStringArray(
                "load_data_selection_args"), args.getString("load_data_order"));
        // Limits re-queries to at most one every 2000 ms when the provider reports changes, so a
        // burst of sync notifications does not reload the list repeatedly.
        cl.setUpdateThrottle(2 * 1000);
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in. (The framework will take care of
        // closing the
        // old cursor once we return.)
        mCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mCursorAdapter.swapCursor(null);
    }

    /**
     * The filter comes from FileProvider, so the receiver sees sync broadcasts; pair it with
     * unRegisterRefreshReceiver, since unregistering a receiver that was never registered throws.
     */
    protected void doRegisterRefreshReceiver() {
        IntentFilter refreshCallBackIntentFilter = FileProvider.getSyncBroadcastFilter();
        registerReceiver(mRefreshCallBackReveiver, refreshCallBackIntentFilter);
    }

    protected void unRegisterRefreshReceiver() {
        unregisterReceiver(mRefreshCallBackReveiver);
    }
    
    /**
     * Redraws rows from the existing cursor without running a new query; does nothing before the
     * adapter exists. Message 100 on mRefreshDataHandler also lands here.
     */
    protected void notifyDataChanged(){
        if(mCursorAdapter!=null){
            mCursorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns sync broadcasts for the displayed folder into refresh-handler messages: state 0 maps
     * to 101 (start), any other state to 102 (success) when no error extra is present or to 103
     * (failed) when one is.
     */
    private final BroadcastReceiver mRefreshCallBackReveiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long fid = FileReq.parserFid(intent.getData());
            // Broadcasts about any folder other than the one shown are ignored.
            if (fid == mCurrentDirFid) {
                // A missing state extra reads as -1 and therefore takes the default branch.
                int state = intent.getIntExtra("state", -1);
                Serializable error = intent.getSerializableExtra("error");
                Log.i("mRefreshCallBackReveiver", String.format("State:%d;data:%s", state, intent.getData().toString()));

                switch (state) {
                    case 0: {
                        // Removing pending copies first collapses a burst of identical broadcasts
                        // into one queued message.
                        mRefreshDataHandler.removeMessages(101);
                        mRefreshDataHandler.sendEmptyMessage(101);
                        break;
                    }
                    default: {
                        if (error == null) {
                            mRefreshDataHandler.removeMessages(102);
                            mRefreshDataHandler.sendEmptyMessage(102);
                        } else {
                            mRefreshDataHandler.removeMessages(103);
                            mRefreshDataHandler.sendEmptyMessage(103);
                            if (error instanceof Exception) {
                                // Only Exception errors reach handleActionException; other
                                // Serializable values still trigger the failed hook but nothing
                                // more.
                                handleActionException((Exception) error);
                            }
                        }
                        // Stops the pull-to-refresh spinner for finished states only; state 0
                        // leaves it running.
                        mPullListView.onRefreshComplete();
                        break;
                    }
                }
            }
        }
    };

    /**
     * 显示对文件操作的菜单
     * 
     * @param v  FileBrowserCursorAdapter.FileItemViewHolder的顶层布局
     * @param localFile 文件信息
     * @param optView 文件操作切换按钮
     */
    public void showFileMultiOperationPan(View v, FileModel localFile, ImageView optView) {
        // Either argument missing leaves the panel and selection untouched.
        if (v == null || localFile == null) {
            return;
        }
        // 设置上一个按钮
        if (mFileOptView != null) {
            // Resets the previously tapped toggle's image before the new toggle is remembered.
            mFileOptView.setImageResource(R.drawable.cloud_icon_show_file_multi_operation_press);
        }
        mFileOptView = optView;

        // 已有展开的操作栏时先将其收起
        if (mFileOptLayout != null) {
            // An open panel is collapsed and forgotten first. Since the field is null afterwards,
            // the check below holds for any non-null v, so the tapped row always becomes the
            // current file and the sole selection.
            clearSelected();
            closeFileOperationMenu();
            mFileOptLayout = null;
        }
        
        // 如果两个不相等，就展开操作栏
        if (mFileOptLayout != v) {
            mFileOptLayout = v;
            // The panel's file becomes both mCurrentSFileInfo and the only selected fid, which is
            // what rename, share and download read.
            mCurrentSFileInfo = new SFileInfo(localFile);
            mCurrentLocalFile = localFile;
            clearSelected();
            addSelected(localFile.getFid());
            showFileOperationMenu();
        }
    }
    /**
     * 管理文件操作菜单展开/收起
     */
    public void manageFileOperationMenu() {
        // Requires a panel set earlier by showFileMultiOperationPan, because the layout is read
        // without a null check.
        if (mFileOptLayout.getVisibility() == View.GONE) {
            showFileOperationMenu();
        } else {
            closeFileOperationMenu();
        }
    }

    /**
     * 展开文件操作区域
     */
    public void showFileOperationMenu() {
        // Acts only when the panel is GONE, so a second call while it is shown does nothing; the
        // animation gets the list item height in pixels.
        if (mFileOptLayout != null && mFileOptLayout.getVisibility() == View.GONE) {
            int height = getResources().getDimensionPixelSize(R.dimen.list_item_height);
            mOperationAnimation = new ExpandAnimation(mFileOptLayout, 300, true, height, false);
            mFileOptLayout.startAnimation(mOperationAnimation);
            mFileOptView.setImageResource(R.drawable.cloud_icon_show_file_multi_operation_press);
        }
    }

    /**
     * 收起文件操作区域
     */
    public void closeFileOperationMenu() {
        // Mirror of showFileOperationMenu: runs only while the panel is VISIBLE, with the third
        // ExpandAnimation argument false instead of true.
        if (mFileOptLayout != null && mFileOptLayout.getVisibility() == View.VISIBLE) {
            int height = getResources().getDimensionPixelSize(R.dimen.list_item_height);
            mOperationAnimation = new ExpandAnimation(mFileOptLayout, 300, false, height, false);
            mFileOptLayout.startAnimation(mOperationAnimation);
            mFileOptView.setImageResource(R.drawable.cloud_icon_show_file_multi_operation_press);
        }
    }

    /**
     * Opens the chooser with action move and waits for its result under request code 1001; it
     * receives the file, the select part and the current folder's parent and name.
     */
    public void forwardToSelectedFolderActivity(SFileInfo sFileInfo) {
        Intent intent = new Intent(this, RemoteFileBrowserActivity.class);
        intent.setAction("move");
        FileInfo fileInfo = new FileInfo(sFileInfo);
        
        Bundle bundle = new Bundle();
        bundle.putInt("select_part", mSelectPart);
        bundle.putParcelable("files", fileInfo);  
        bundle.putLong("current_parent", mCurrentDirParent);
        bundle.putString("current_name", mCurrentDirName);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1001);
    }

    /**
     * 获取选中的当前文件/文件夹到存储到ClipBoard
     */
    public void doCopyFilePath(SFileInfo info) {
        // Builds a readable path from the provider's folder names, then prefixes the group or
        // personal label depending on whether the current folder has a positive gid. Example:
        // b.txt in folder docs of a group becomes the group label, then /docs/b.txt.
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        Long fid = info.getFid();
        String name = info.getName();
        String filepath = getFileRemotePath(fid,name);
        if (mCurrentDirGid > 0) {
            filepath = getString(R.string.ui_main_menu_show_group_files) + "/"+filepath;
        } else{
            filepath = getString(R.string.ui_main_menu_show_net_files) + "/"+filepath;
        }
        ClipData clip = ClipData.newPlainText("filepath", filepath);
        cm.setPrimaryClip(clip);
        showMsgToast(getString(R.string.manager_copypath_success));
    }

    /**
     * 点击文件事件处理方法
     * @param file 点击文件
     */
    public void doItemClick(FileModel file) {
        // Picture and GIF checks use only the file name; the picture branch wins when both match.
        boolean isViewPitrueOnLine = (FileIconHelper.openPictureValiable(file.getName()));
        boolean isViewGifOnLine = (FileIconHelper.openGifValiable(file.getName()));
        SFileInfo mFileInfo = new SFileInfo(file);
        
        // Without the pre-read right nothing opens and only a toast is shown.
        if (FileAclRight.isHasPreReadRight(mFileInfo.fid, mFileInfo.right)) {
            if (isViewPitrueOnLine) {
                doViewPictrueOnLine(mFileInfo, "no");
            } else if(isViewGifOnLine) {
                doViewPictrueOnLine(mFileInfo, "yes");
            } else {
                previewFile(mFileInfo);
            }
        } else {
            showMsgToast(getString(R.string.access_deny_open));
        }
    }

    /**
     * 在线查看文档文件
     */
    public void doViewDocOnLine(SFileInfo info) {
        // Needs external storage ready before opening the document viewer, which receives gid, fid
        // and name as extras.
        if (SDCardUtil.isSDCardReady()) {
            Intent intent = new Intent(this, ViewDocumentActivity.class);
            intent.putExtra("current_gid", info.gid);
            intent.putExtra("current_fid", info.fid);
            intent.putExtra("current_name", info.name);
            startActivity(intent);
        } else {
            showNoSDcardMsgToast();
        }
    }

    /**
     * 查看图片或GIF
     * 
     * @param source
     *            “no”表示缩略图，“yes”表示GIF
     */
    public void doViewPictrueOnLine(SFileInfo mSFileInfo, String source) {
        // Thumbnail size is the full display size in pixels, so both the cache file and the server
        // request depend on screen size and orientation.
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        String parentPath = PathUtil.getInstance().getPicRootPath(mCurrentAccount);

        String fileExt = FileNameUtil.getExtFromFilename(mSFileInfo.getName());
        // Cache name combines fid and screen size: fid 42 on a 1080 by 1920 display gives
        // 42_1080_1920, a dot and the extension taken from the file name. A different size misses
        // the cache and fetches again.
        String tmpFileName = mSFileInfo.fid + "_" + screenWidth + "_" + screenHeight + "."
            + fileExt;
        File cacheThumb = new File(parentPath, tmpFileName);

        // A cached thumbnail opens straight away; otherwise the service writes one to this same
        // path and it opens on success.
        if (cacheThumb.exists()) {
            openPicLocal(cacheThumb.getAbsolutePath(), mSFileInfo);
        } else {
            doViewPictrue(mSFileInfo, screenWidth, screenHeight, source, cacheThumb.getAbsolutePath());
        }
    }

    /**
     * Same extras as previewFile plus the local path in the bundle, which is the only difference
     * between the two launches.
     */
    private void openPicLocal(String localPath, SFileInfo mSFileInfo) {
        try {
            FileInfo fileInfo = new FileInfo(mSFileInfo);
            Intent intent=new Intent(this,RemoteFilePreviewActivity.class);
            intent.putExtra("select_part", mSelectPart);
            intent.putExtra("current_name", mCurrentDirName);
            intent.putExtra("current_gid", mCurrentDirGid);
            intent.putExtra("current_fid", mCurrentDirFid);
            intent.putExtra("current_parent", mCurrentDirParent);
            Bundle bundle = new Bundle();
            bundle.putString("path", localPath);
            bundle.putParcelable("files", fileInfo);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Launches the preview with no local path; exceptions while building or starting the intent
     * are only printed.
     */
    private void previewFile(SFileInfo mSFileInfo) {
        try {
            FileInfo fileInfo = new FileInfo(mSFileInfo);
            Intent intent=new Intent(this,RemoteFilePreviewActivity.class);
            intent.putExtra("select_part", mSelectPart);
            intent.putExtra("current_name", mCurrentDirName);
            intent.putExtra("current_gid", mCurrentDirGid);
            intent.putExtra("current_fid", mCurrentDirFid);
            intent.putExtra("current_parent", mCurrentDirParent);
            Bundle bundle = new Bundle();
            bundle.putParcelable("files", fileInfo);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the view service for a fixed-size thumbnail written to localpath. The callback may run
     * on a binder thread, so both outcomes are posted with runOnUiThread before touching views.
     */
    public void doViewPictrue(SFileInfo sFileInfo, int width, int height, String source, final String localpath) {
        try {
            final SFileInfo mSFileInfo = sFileInfo;
            mViewService.getFixedThumbnail(getCurrentAccount(), sFileInfo.gid, sFileInfo.fid, width, height, source,
                localpath, new ICallback.Stub() {
                    @Override
                    public void done(Result result) throws RemoteException {
                        // Any non-null error counts as failure and shows the preview-failed toast.
                        boolean success = result.getError() == null ? true : false;
                        if (success) {
                            FileBrowserBasicActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    openPicLocal(localpath, mSFileInfo);
                                }
                            });
                        } else {
                            FileBrowserBasicActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMsgToast(getString(R.string.cloud_tip_preview_fail));
                                }
                            });
                        }

                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 进行内部共享
     * @param sFileInfo 分享文件信息
     * @param shareAuth 分享权限
     */
    public void doCreateShare(SFileInfo sFileInfo, ShareAuth shareAuth) {
        try {
            // A new FileOptCallback is built per request with the file name and an integer
            // argument; a RemoteException from the share service is only printed.
            FileOptCallback mFileOptCallback = new FileOptCallback(
                this, sFileInfo.getName(), 11);
            mShareService.createShare(getCurrentAccount(), sFileInfo.getGid(), sFileInfo.getFid(),
                shareAuth, mFileOptCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request as refresh except for ActionRule.FORCE; restarting loader 0 drops the old query
     * so the new order takes effect.
     */
    public void doSortFile() {
        Uri uri = FileReq.generateUri(mCurrentDirGid, mCurrentDirFid, mCurrentDirParent, 
            1, 1, mSelectPart, FileReq.ActionRule.FORCE, true);
        LoaderManager lm = getLoaderManager();
        Bundle data = new Bundle();
        data.putParcelable("load_data_uri", uri);
        data.putString("load_data_order", mCurrentOrderType);
        lm.restartLoader(0, data, this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Maps managed dialog ids to builders, and ids not listed fall through to the superclass.
        // showDialog(4) from downloadFile lands here as the download confirmation.
        Dialog dialog = null;
        switch (id) {
            case 1:
                dialog = createNewFolderDlg();
                break;
            case 2:
                dialog = createDeleteDlg();
                break;
            case 3:
                dialog = createDownloadUserChoosenDlg();
                break;
            case 4:
                dialog = createDownloadUserConfirmDlg();
                break;
            case 8:
                dialog = createRenameDlg();
                break;
            case 9:
                dialog = createSharedByDrasalioDlg();
                break;
            case 10:
                dialog = createMoreFunctionDlg();
                break;
            case 12:
                dialog = createFileSortDlg();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog, so it refreshes contents the once-built
        // dialog would otherwise keep from its last use.
        switch (id) {
            case 1:
                EditText text = (EditText) dialog.findViewById(R.id.file_name);
                text.setText(R.string.create_new_folder);
                // Selects the whole default name so typing replaces it.
                text.setSelection(0, text.getEditableText().length());
                break;
            case 8:
                // The field is filled from the first selected file, while the OK handler in
                // createRenameDlg renames mCurrentSFileInfo; showFileMultiOperationPan sets both
                // to the same file.
                Long fid = getFirstSelectedFid();
                FileModel fileModel = getFileModelByFid(fid);
                SFileInfo fileInfo = new SFileInfo(fileModel);

                String name = fileInfo.getName();
                EditText renameEditText = (EditText) dialog.findViewById(R.id.file_name);
                renameEditText.setText(name);
                renameEditText.requestFocusFromTouch();

                if (name != null) {
                    if (SFileInfo.isDir(fileInfo.attr)) {
                        renameEditText.setSelection(0, name.length());
                    } else {
                        // Files get only their base name selected so the extension survives
                        // typing. Examples: report.pdf has index 6 and selects report; .profile
                        // has index 0 and only puts the cursor at the start; README has -1 and
                        // selects everything.
                        int index = name.lastIndexOf(".");
                        if (index > 0) {
                            renameEditText.setSelection(0, index);
                        } else if (index == 0) {
                            renameEditText.setSelection(0);
                        } else {
                            renameEditText.setSelection(0, name.length());
                        }
                    }
                } else {
                    // A missing name returns here, so super.onPrepareDialog is not called for this
                    // showing.
                    return;
                }
                break;
            case 10: {
                Button btnFilePathCopy = (Button) dialog.findViewById(R.id.btn_copy);
                Button btnFileRename = (Button) dialog.findViewById(R.id.btn_rename);
                Button btnFileMove = (Button) dialog.findViewById(R.id.btn_move);
                
                // All three buttons share mFileClickListener, so these integer tags are what tells
                // them apart.
                btnFilePathCopy.setTag(12);
                btnFileRename.setTag(10);
                btnFileMove.setTag(9);
                
                btnFilePathCopy.setOnClickListener(mFileClickListener);
                btnFileRename.setOnClickListener(mFileClickListener);
                btnFileMove.setOnClickListener(mFileClickListener);
                break;
            }
            case 12: {
                // Sort buttons are told apart by tag in the same way as the more-function buttons.
                TextView btnSoryByName = (TextView) dialog.findViewById(R.id.btn_sort_by_name);
                TextView btnSortBySize = (TextView) dialog.findViewById(R.id.btn_sort_by_size);
                TextView btnSoryByTime = (TextView) dialog.findViewById(R.id.btn_sort_by_time);
                btnSoryByName.setTag(29);
                btnSortBySize.setTag(30);
                btnSoryByTime.setTag(31);
                btnSoryByName.setOnClickListener(mFileClickListener);
                btnSortBySize.setOnClickListener(mFileClickListener);
                btnSoryByTime.setOnClickListener(mFileClickListener);
                break;
            }
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * 添加直接下载任务（针对在线查看文件）
     */
    protected void doAddDirectDownloadTask(long gid, long fid, long parent, String name) {
        try {
            // The target folder is the parent of the local mirror path from getLocalFile, built
            // from the account root and the remote folder chain.
            File localFile = getLocalFile(fid,name);
            TransInfo transinfo = new TransInfo(gid, fid, name, mCurrentSFileInfo.isDir());
            FileOptCallback mFileOptCallback = new FileOptCallback(this, name, 1);
            // Unlike doAddDownloadTask this passes true as the sixth argument and a different
            // callback integer; the TransInfo takes its dir flag from mCurrentSFileInfo, not from
            // the fid argument.
            mTransService.addDownloadTask(getCurrentAccount(), gid, fid, 
                new TransInfo[] { transinfo }, localFile.getParentFile().getAbsolutePath(), true, mFileOptCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Confirmation shown by downloadFile(true); confirming sets download type 2 and queues the
     * direct download of mCurrentSFileInfo.
     */
    private Dialog createDownloadUserConfirmDlg() {
        CustomDialog.Builder b = new CustomDialog.Builder(this)
                .setTitle(R.string.download_file_dlg_title)
                .setMessage(getString(R.string.file_need_download_to_open))
                .setPositiveButton(R.string.download_and_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setDownloadType(2);
                        doAddDirectDownloadTask(mCurrentSFileInfo.getGid(),
                                mCurrentSFileInfo.getFid(), mCurrentSFileInfo.getParent(), mCurrentSFileInfo.getName());
                    }
                }).setNegativeButton(com.branoro.style.R.string.cancel, null);
        return b.create();
    }
    
    /**
     * 下载至固定文件夹
     * @param gid 组ID
     * @param fid 文件ID
     * @param parent 父目录
     * @param name 文件名
     */
    protected void doAddDownloadTask(long gid, long fid, long parent, String name, boolean showToast) {
        // Queues a download into the file's local mirror folder; gid and fid come from the
        // arguments but the dir flag comes from mCurrentSFileInfo. Any exception while queuing is
        // caught and printed.
        TransInfo transinfo = new TransInfo(gid, fid, name, mCurrentSFileInfo.isDir());
        try {
            File localFile = getLocalFile(fid,name);
            FileOptCallback mFileOptCallback = new FileOptCallback(this, name, 2);
            mTransService.addDownloadTask(getCurrentAccount(), gid, fid,
                new TransInfo[] { transinfo }, localFile.getParentFile().getAbsolutePath(), false, mFileOptCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shown when the file already exists locally; confirming removes the old copy and queues a
     * fresh download with download type 1.
     */
    private Dialog createDownloadUserChoosenDlg() {
        CustomDialog.Builder b = new CustomDialog.Builder(this)
            .setTitle(R.string.file_already_exist_dlg_title)
            .setMessage(getString(R.string.file_already_exist_dlg_message))
            .setPositiveButton(com.branoro.core.R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                     //先将文件删除，然后再下载
                    setDownloadType(1);
                    // The local copy is located the same way doAddDownloadTask will locate it, so
                    // the removal and the new download refer to one path.
                    File file = getLocalFile(mCurrentSFileInfo.getFid(),mCurrentSFileInfo.getName());
                    if (file.exists()) {
                        file.delete();
                    }
                    doAddDownloadTask(mCurrentSFileInfo.getGid(), mCurrentSFileInfo.getFid(),
                            mCurrentSFileInfo.getParent(), mCurrentSFileInfo.getName(), true);
                }
            }).setNegativeButton(com.branoro.style.R.string.cancel, null);
        return b.create();
    }
    
    /**
     * 下载并打开当前文件
     * @param withConfirm true表示先弹出确认对话框
     */
    protected void downloadFile(boolean withConfirm) {
        // With confirmation the user sees dialog 4; without it the direct download starts at once
        // from mCurrentSFileInfo's fields.
        if (withConfirm) {
            showDialog(4);
        } else {
            setDownloadType(2);
            doAddDirectDownloadTask(mCurrentSFileInfo.gid, mCurrentSFileInfo.fid, mCurrentSFileInfo.parent, mCurrentSFileInfo.name);
        }
    }
    
    /**
     * Message codes shared by mDeleteHandler and mMoveHandler.
     */
    private static final int MESSAGE_ACTION_START = 1;
    private static final int MESSAGE_ACTION_FAIL = 3;
    private static final int MESSAGE_ACTION_SUCCESS = 4;
    private static final int MESSAGE_ACTION_CANCEL = 5;
    private static final int MESSAGE_ACTION_END = 6;

    private CustomProgressDialog mCustomProgressDialog;
    /**
     * Delete batch state: the total at start, failures so far, a cancel flag set from the progress
     * dialog, and the stack of fids still to send. Files deleted is derived as total minus
     * remaining minus failed.
     */
    private int mDeleteTaskCount = 0;
    private int mDeleteFailCount = 0;
    private boolean mCancelDeleteFlag = false;
    /**
     * A stack, so fids are deleted in reverse selection order.
     */
    private Stack<Long> mDeleteTaskStack = new Stack<Long>();
    /**
     * Runs on the main thread, so the service callback posts progress here instead of touching the
     * dialog itself.
     */
    Handler mDeleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ACTION_START: {
                    // The dialog is created once and reused across batches; only its max, progress
                    // and message are reset.
                    if (mCustomProgressDialog == null) {
                        mCustomProgressDialog = new CustomProgressDialog(FileBrowserBasicActivity.this, 
                            getString(R.string.message_title_delete_file), getString(R.string.message_delete_file_start));
                        mCustomProgressDialog.setMax(mDeleteTaskCount);
                    } else {
                        mCustomProgressDialog.setMax(mDeleteTaskCount);
                    }
                    // At start nothing has been popped yet, so this shows 0 of the total.
                    int sindex = mDeleteTaskCount - mDeleteTaskStack.size();
                    String smessage = getString(R.string.message_delete_file_ongoing, sindex, mDeleteTaskCount);
                    mCustomProgressDialog.setMessage(smessage);
                    mCustomProgressDialog.setProgress(0);
                    mCustomProgressDialog.setCancelable(true);
                    // Cancelling the dialog only sets a flag; the delete already sent still
                    // finishes, and the batch stops when its callback sees the flag.
                    mCustomProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mCancelDeleteFlag = true;
                        }
                    });
                    mCustomProgressDialog.show();
                    // Starts the first delete once the dialog is up.
                    deleteFiles();
                    break;
                }
                case MESSAGE_ACTION_FAIL: {
                    // Failures are counted so the final toast reports only successful deletions.
                    mDeleteFailCount++;
                    if (mCustomProgressDialog != null) {
                        // Progress is the number of fids popped so far; for example 5 selected
                        // with 2 still stacked shows 3 of 5.
                        int index = mDeleteTaskCount - mDeleteTaskStack.size();
                        mCustomProgressDialog.setProgress(index);
                        String message = getString(R.string.message_delete_file_ongoing, index, mDeleteTaskCount);
                        mCustomProgressDialog.setMessage(message);
                    }
                    break;
                }
                case MESSAGE_ACTION_SUCCESS:
                    if (mCustomProgressDialog != null) {
                        int index = mDeleteTaskCount - mDeleteTaskStack.size();
                        mCustomProgressDialog.setProgress(index);
                        String message = getString(R.string.message_delete_file_ongoing, index, mDeleteTaskCount);
                        mCustomProgressDialog.setMessage(message);
                    }
                    break;
                case MESSAGE_ACTION_CANCEL: {
                    if (mCustomProgressDialog != null) {
                        mCustomProgressDialog.dismiss();
                    }
                    setModle(Modle.NORMAL);
                    // Example: 5 selected, cancelled with 2 still stacked and 1 failure, reports 2
                    // files deleted.
                    showMsgToast(getString(R.string.message_file_deleted, mDeleteTaskCount - mDeleteTaskStack.size() - mDeleteFailCount));
                    break;
                }
                case MESSAGE_ACTION_END: {
                    if (mCustomProgressDialog != null) {
                        mCustomProgressDialog.dismiss();
                    }
                    setModle(Modle.NORMAL);
                    showMsgToast(getString(R.string.message_file_deleted, mDeleteTaskCount - mDeleteTaskStack.size() - mDeleteFailCount));
                    break;
                }
            }
            // Runs for every message, but only a FAIL message carrying a Throwable as obj adds an
            // error toast.
            handleErrorMsg(msg);
        }
    };
    
    /**
     * Sends one delete per call; the next call comes from mIDeleteCallback after the result, or
     * straight away when the call throws, so requests run one at a time. An empty stack ends the
     * batch.
     */
    public void deleteFiles() {
        if (mDeleteTaskStack.isEmpty()) {
            mDeleteHandler.sendEmptyMessage(MESSAGE_ACTION_END);
        } else {
            long fid = mDeleteTaskStack.pop();
            try {// 执行删除
                mActionService.delete(getCurrentAccount(), mCurrentDirGid, fid, mIDeleteCallback);
            } catch (RemoteException e) {
                // A RemoteException counts as one failure and the loop moves on to the next fid
                // synchronously.
                mDeleteHandler.obtainMessage(MESSAGE_ACTION_FAIL, e).sendToTarget();
                deleteFiles();
            }
        }
    }

    /**
     * Reports the result, then either stops the batch on cancel or continues with the next fid.
     * Both messages go to the same handler in that order, so the progress update is handled before
     * the cancel toast.
     */
    private ICallback mIDeleteCallback = new ICallback.Stub() {
        @Override
        public void done(Result result) throws RemoteException {
            if (result.getError() != null) {
                mDeleteHandler.obtainMessage(MESSAGE_ACTION_FAIL, result.getError()).sendToTarget();
            } else {
                mDeleteHandler.sendEmptyMessage(MESSAGE_ACTION_SUCCESS);
            }
            if (mCancelDeleteFlag) {
                mDeleteHandler.sendEmptyMessage(MESSAGE_ACTION_CANCEL);
            } else {
                deleteFiles();
            }
        }
    };
    
    /**
     * Without a network nothing is queued. Otherwise it snapshots the current selection, so later
     * selection changes do not affect a running batch, and resets the counters before starting.
     */
    protected void doDelete() {
        if (NetworkHelpers.isNetworkAvailable(this)) {
            mCancelDeleteFlag = false;
            mDeleteFailCount = 0;
            mDeleteTaskStack.clear();
            mDeleteTaskStack.addAll(getSelected());
            mDeleteTaskCount = mDeleteTaskStack.size();
            mDeleteHandler.sendEmptyMessage(MESSAGE_ACTION_START);
        } else {
            showNoNetworkMsgToast();
        }
    }
    
    /**
     * Hooks run on the main thread through mRefreshDataHandler for messages 102, 103 and 101
     * respectively.
     */
    protected abstract void refreshDataSuccess();
    protected abstract void refreshDataFailed();
    protected abstract void refreshDataStart();
    
    /**
     * Reloads the current folder through loader 0 with ActionRule.AUTO and the shared sort order;
     * restartLoader replaces any query already running.
     */
    protected void refresh(){
        Uri uri = FileReq.generateUri(mCurrentDirGid, mCurrentDirFid, mCurrentDirParent, 1,
            1, mSelectPart, FileReq.ActionRule.AUTO, true);
        LoaderManager lm = getLoaderManager();
        Bundle data = new Bundle();
        data.putParcelable("load_data_uri", uri);
        data.putString("load_data_order", mCurrentOrderType);
        lm.restartLoader(0, data, this);
    }

    /**
     * Handles 100 by redrawing and 101 to 103 by calling the subclass hooks; the refresh receiver
     * is what sends 101 to 103.
     */
    private Handler mRefreshDataHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 100:{
                    notifyDataChanged();
                    break;
                }
                case 101:{
                    refreshDataStart();
                    break;
                }
                case 102:{
                    refreshDataSuccess();
                    break;
                }
                case 103:{
                    refreshDataFailed();
                    break;
                }
                default:{
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    };
    
    /**
     * Same batch pattern as doDelete, with the destination group and parent stored in fields for
     * moveFiles to read.
     */
    protected void doMove(long destMoveGid, long destMoveParent) {
        if (NetworkHelpers.isNetworkAvailable(this)) {
            mCancelMoveFlag = false;
            mMoveFailCount = 0;
            mMoveDestGid = destMoveGid;
            mMoveDestParent = destMoveParent;
            mMoveTaskStack.clear();
            mMoveTaskStack.addAll(getSelected());
            mMoveTaskCount = mMoveTaskStack.size();
            mMoveHandler.sendEmptyMessage(MESSAGE_ACTION_START);
        } else {
            showNoNetworkMsgToast();
        }
    }

    /**
     * Move batch state mirroring the delete fields, plus the destination every popped fid is moved
     * to.
     */
    private long mMoveDestGid;
    private long mMoveDestParent;
    private CustomProgressDialog mCustomProgressMoveDialog;
    private int mMoveTaskCount = 0;
    private int mMoveFailCount = 0;
    private boolean mCancelMoveFlag = false;
    private Stack<Long> mMoveTaskStack = new Stack<Long>();
    /**
     * Like mDeleteHandler, except its start message leaves the dialog text unchanged and it
     * consults handleErrorMsg only at the end.
     */
    Handler mMoveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ACTION_START: {
                    if (mCustomProgressMoveDialog == null) {
                        mCustomProgressMoveDialog = new CustomProgressDialog(FileBrowserBasicActivity.this,
                            getString(R.string.message_title_move_file),
                            getString(R.string.message_move_file_start));
                        mCustomProgressMoveDialog.setMax(mMoveTaskCount);
                    } else {
                        mCustomProgressMoveDialog.setMax(mMoveTaskCount);
                    }
                    mCustomProgressMoveDialog.setProgress(0);
                    mCustomProgressMoveDialog.setCancelable(true);
                    mCustomProgressMoveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mCancelMoveFlag = true;
                        }
                    });
                    mCustomProgressMoveDialog.show();
                    moveFiles();
                    break;
                }
                case MESSAGE_ACTION_FAIL: {
                    mMoveFailCount++;
                    if (mCustomProgressMoveDialog != null) {
                        int index = mMoveTaskCount - mMoveTaskStack.size();
                        mCustomProgressMoveDialog.setProgress(index);
                        String message = getString(R.string.message_move_file_ongoing, index, mMoveTaskCount);
                        mCustomProgressMoveDialog.setMessage(message);
                    }
                    break;
                }
                case MESSAGE_ACTION_SUCCESS:
                    if (mCustomProgressMoveDialog != null) {
                        int index = mMoveTaskCount - mMoveTaskStack.size();
                        mCustomProgressMoveDialog.setProgress(index);
                        String message = getString(R.string.message_move_file_ongoing, index, mMoveTaskCount);
                        mCustomProgressMoveDialog.setMessage(message);
                    }
                    break;
                case MESSAGE_ACTION_CANCEL: {
                    if (mCustomProgressMoveDialog != null) {
                        mCustomProgressMoveDialog.dismiss();
                    }
                    setModle(Modle.NORMAL);
                    showMsgToast(getString(R.string.message_file_move, mMoveTaskCount - mMoveTaskStack.size() - mMoveFailCount));
                    break;
                }
                case MESSAGE_ACTION_END: {
                    if (mCustomProgressMoveDialog != null) {
                        mCustomProgressMoveDialog.dismiss();
                    }
                    setModle(Modle.NORMAL);
                    // When no file moved, the message goes to handleErrorMsg instead of the count
                    // toast.
                    int movedNum = mMoveTaskCount - mMoveTaskStack.size() - mMoveFailCount;
                    if(movedNum == 0){
                        handleErrorMsg(msg);
                    }else{
                        showMsgToast(getString(R.string.message_file_move, mMoveTaskCount - mMoveTaskStack.size() - mMoveFailCount));
                    }
                    break;
                }
            }
        }
    };

    /**
     * Pops one fid, looks up its row for the source gid and name, and asks the service to move it
     * into mMoveDestGid and mMoveDestParent under the same name; continuation works as in
     * deleteFiles.
     */
    public void moveFiles() {
        if (mMoveTaskStack.isEmpty()) {
            mMoveHandler.sendEmptyMessage(MESSAGE_ACTION_END);
        } else {
            long mMoveFromFid = mMoveTaskStack.pop();
            FileModel info = getFileModelByFid(mMoveFromFid);
            try {
                // 执行移动
                mActionService.move(getCurrentAccount(), info.getGid(), info.getFid(), mMoveDestGid, mMoveDestParent,
                    info.getName(), false, mIMoveCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
                mMoveHandler.obtainMessage(MESSAGE_ACTION_FAIL, e).sendToTarget();
                moveFiles();
            }
        }
    }

    /**
     * Same continuation rule as mIDeleteCallback: report the result, then cancel or move the next
     * fid.
     */
    private ICallback mIMoveCallback = new ICallback.Stub() {
        @Override
        public void done(Result result) throws RemoteException {
            if (result.getError() != null) {
                mMoveHandler.obtainMessage(MESSAGE_ACTION_FAIL, result.getError()).sendToTarget();
            } else {
                mMoveHandler.sendEmptyMessage(MESSAGE_ACTION_SUCCESS);
            }
            if (mCancelMoveFlag) {
                mMoveHandler.sendEmptyMessage(MESSAGE_ACTION_CANCEL);
            } else {
                moveFiles();
            }
        }
    };
    
    /**
     * Creates the folder under the currently shown folder's fid in its group; exceptions are only
     * printed.
     */
    private void doCreateNewFolder(String newFilename) {
        try {
            FileOptCallback mFileOptCallback = new FileOptCallback(this, newFilename, 4);
            mActionService.createDir(getCurrentAccount(), mCurrentDirGid, mCurrentDirFid, newFilename, mFileOptCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes a null callback, so no completion reaches this class; failures while queuing are
     * logged.
     */
    protected void doAddUploadTask(long gid, long parent, String[] uploadFilePathArray, boolean over_write) {
        try {
            mTransService.addUploadTask(getCurrentAccount(), gid, parent, uploadFilePathArray, over_write, true, null);
        } catch (Exception e) {
            Log.e(TAG, "add file upload operation failed", e);
        }
    }
    /**
     * Saves a share into destParent with a callback the caller supplies; failures are logged
     * without the exception.
     */
    protected void doShareSave(String shareId, long destParent, ICallback.Stub callback) {
        try {
            mShareService.shareSave(getCurrentAccount(), shareId, destParent, true, callback);
        } catch (Exception e) {
            Log.e(TAG, "share file save operation failed");
        }
    }

    private void doRename(long gid, long fid, String fileName) {
        try {
            FileOptCallback mFileOptCallback = new FileOptCallback(this, fileName, 9);
            // Reads the account directly from the account service here rather than through
            // getCurrentAccount.
            mActionService.rename(mAccountService.getCurrentAccount(), gid, fid, fileName, mFileOptCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addDirectDownloadTaskOperationDone(Message msg) {
        // arg1 0 resets the download type to 1; arg1 1 opens the progress dialog titled with the
        // file name and keeps the task id so cancelling can remove the task.
        switch (msg.arg1) {
            case 0:
                setDownloadType(1);
                break;
            case 1:
                showOpenProgressDlg(msg.getData().getString("extra_call_back_name"),
                    msg.getData().getInt("extra_call_back_task_id"));
                break;
        }
    }
    
    @Override
    public void cancleDirectDownloadOperationDone(Message msg) {
        switch (msg.arg1) {
            default:
                break;
        }
    }

    @Override
    public void addDownloadTaskOperationDone(Message msg) {
        // Only arg1 1 shows a toast; other values are ignored.
        switch (msg.arg1) {
            case 1:
                showMsgToast(getString(R.string.message_add_task_success));
                break;
        }
    }

    @Override
    public void createNewFolderOperationDone(Message msg) {
        switch (msg.arg1) {
            case 0:
                //服务器创建文件夹失败，提示用户创建失败
                handleErrorMsg(msg);
                break;
        }
    }

    @Override
    public void renameOperationDone(Message msg) {
        // arg1 0 shows the rename-failed message with the file name and then any error detail;
        // arg1 1 shows success.
        switch (msg.arg1) {
            case 0: {
                String fail_message = getString(R.string.rename_failed, msg.getData().getString(
                    "extra_call_back_name"));
                showMsgToast(fail_message);
                handleErrorMsg(msg);
                break;
            }
            case 1:
                showMsgToast(getString(R.string.rename_succeed));
                break;
        }
    }

    @Override
    public void moveOperationDone(Message msg) {
        switch (msg.arg1) {
            case 0:
                //服务器移动失败，提示用户移动失败
                handleErrorMsg(msg);
                break;
        }
    }

    @Override
    public void shareLinkOperationDone(Message msg) {
        switch (msg.arg1) {
            case 0:
                showMsgToast(getString(R.string.message_sharelink_fail));
                break;
            case 1:
                // On success the bundle carries the created ShareInfo under files plus the file
                // name, which handleShareUrl turns into the share sheet.
                ShareInfo shareInfo = msg.getData().getParcelable("files");
                String fileName = msg.getData().getString("extra_call_back_name");
                handleShareUrl(shareInfo, fileName);
                break;
        }
    }

    /**
     * Offers what the preview's share sheet offers (RemoteFilePreviewActivity.shareLinkOperationDone)
     * for the share just made: send the link to a contact, copy it, or show its QR code.
     */
    private void handleShareUrl(final ShareInfo shareInfo, final String fileName) {
        // File details for the sheet come from mCurrentSFileInfo, so they describe the file the
        // panel was opened for.
        final FileInfo fileInfo = new FileInfo(mCurrentSFileInfo);
        // The share URL passes through HttpUtil.changToHttps before any of the three actions use
        // it.
        final String url = HttpUtil.changToHttps(shareInfo.mShareUrl);
        ActionGridSheet.createBuilder(this, getSupportFragmentManager())
            .setCancelButtonTitle(com.branoro.style.R.string.cancel)
            .setOtherButtonTitles(getResources().getStringArray(R.array.share_list))
            .setOtherButtonDrawables(Arrays.asList(R.drawable.cloud_ic_midea_connect, R.drawable.cloud_ic_copy,
                R.drawable.cloud_ic_vrcode))
            .setCancelableOnTouchOutside(true).setListener(new ActionGridSheet.ActionSheetListener() {
                @Override
                public void onDismiss(ActionGridSheet actionSheet, boolean isCancel) {
                }

                @Override
                public void onOtherButtonClick(ActionGridSheet actionSheet, int index) {
                    // Index 0 opens the contact chooser with the link, 1 copies it to the
                    // clipboard, and any other index opens the QR code screen.
                    if (index == 0) {
                        startActivity(ConnectIntentBuilder.buildContactChooserCompere(new com.branoro.model.ShareInfo(
                            fileName, FileUtils.convertStorage(fileInfo.size), "openUrl", null,
                            FileNameUtil.getExtFromFilename(fileName), url, null, "3"), true));
                    } else if (index == 1) {
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("ShareUrl", url));
                        showMsgToast(getString(R.string.manager_copypath_success));
                    } else {
                        startActivity(new Intent(FileBrowserBasicActivity.this, CloudQrCodeActivity.class)
                            .putExtra("extra_share_info", shareInfo).putExtra("extra_file_info", fileInfo));
                    }
                }
            }).build().show();
    }
    
    /**
     * Content only; its buttons get their tags and listener in onPrepareDialog case 10.
     */
    private Dialog createMoreFunctionDlg() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View moreDialogContentView = inflater.inflate(R.layout.cloud_dialog_more_function, null);
        CustomDialog.Builder b = new CustomDialog.Builder(this).setTitle(R.string.file_more).setView(moreDialogContentView);
        return b.create();
    }
    
    /**
     * Confirming creates an internal share of mCurrentSFileInfo with auth type 0, but only when an
     * account is known.
     */
    private Dialog createSharedByDrasalioDlg() {
        CustomDialog.Builder b = new CustomDialog.Builder(this)
            .setTitle(R.string.file_share).setMessage(getString(R.string.cloud_share_file_tip))
            .setPositiveButton(com.branoro.style.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!TextUtils.isEmpty(getCurrentAccount())) {
                        ShareAuth shareAuth = new ShareAuth();
                        shareAuth.type = 0;
                        doCreateShare(mCurrentSFileInfo, shareAuth);
                    } else {
                        showMsgToast(getString(R.string.cloud_share_file_fail));
                    }
                }
            }).setNegativeButton(com.branoro.style.R.string.cancel, null);
        return b.create();
    }

    private Dialog createDeleteDlg() {
        // The message shows server IP and port; confirming starts doDelete for the current
        // selection when an account is known.
        CustomDialog.Builder b = new CustomDialog.Builder(this)
            .setTitle(R.string.file_delete).setMessage(
                getString(R.string.delete_confirm_message, getServerIP() + ":" + getServerPort()))
            .setPositiveButton(com.branoro.style.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!TextUtils.isEmpty(getCurrentAccount())) {
                        doDelete();
                    } else {
                        showMsgToast("删除失败");
                    }
                }
            }).setNegativeButton(com.branoro.style.R.string.cancel, null);
        return b.create();
    }

    /**
     * Built once by the managed-dialog system; the name text is set fresh by onPrepareDialog case
     * 8 on each showing.
     */
    private Dialog createRenameDlg() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View renameDialogContentView = inflater.inflate(R.layout.cloud_dialog_edit, null);
        final EditText mRenameEditText = (EditText) renameDialogContentView.findViewById(R.id.file_name);
        ScTextWatcher scTextRenameWatcher = new ScTextWatcher(this, mRenameEditText, null);
        mRenameEditText.addTextChangedListener(scTextRenameWatcher);
        CustomDialog.Builder builder = new CustomDialog.Builder(this)
            .setTitle(getString(R.string.file_rename))
            .setView(renameDialogContentView)
            .setPositiveButton(com.branoro.style.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A name that is empty after trimming is rejected with a toast; otherwise the
                    // rename targets mCurrentSFileInfo, not the selection.
                    String newName = mRenameEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(newName)) {
                        showMsgToast(getString(R.string.file_name_null));
                    } else {
                        long gid = mCurrentSFileInfo.getGid();
                        long fid = mCurrentSFileInfo.getFid();
                        doRename(gid, fid, newName);
                    }
                }
            })
            .setNegativeButton(com.branoro.style.R.string.cancel, null);
        final Dialog dialog = builder.create();
        // On focus the cursor moves to the end and the soft keyboard is forced open for the dialog
        // window.
        mRenameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mRenameEditText.setSelection(mRenameEditText.getText().length());
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        mRenameEditText.setFocusable(true);
        mRenameEditText.requestFocus(KeyEvent.KEYCODE_ENTER);
        return dialog;
    }

    /**
     * Default text and its selection are set by onPrepareDialog case 1 on each showing.
     */
    private Dialog createNewFolderDlg() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View newFolderDialogContentView = inflater.inflate(R.layout.cloud_dialog_edit, null);
        final EditText mTextForlderName = (EditText) newFolderDialogContentView.findViewById(R.id.file_name);
        ScTextWatcher scTextNewFolderWatcher = new ScTextWatcher(this, mTextForlderName, null);
        mTextForlderName.addTextChangedListener(scTextNewFolderWatcher);

        mTextForlderName.setFocusable(true);
        mTextForlderName.requestFocus();
        CustomDialog.Builder builder = new CustomDialog.Builder(this)
            .setTitle(R.string.create_new_folder)
            .setView(newFolderDialogContentView)
            .setPositiveButton(com.branoro.core.R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditText text = (EditText) newFolderDialogContentView.findViewById(R.id.file_name);
                    String name = text.getEditableText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        showMsgToast(getString(R.string.folder_name_null));
                    } else {
                    	// The mode is reset to NORMAL unless mSelectPart is 2.
                    	if(mSelectPart != 2){
                    		setModle(Modle.NORMAL);
                    	}
                        doCreateNewFolder(name);
                    }
                }
            })
            .setNegativeButton(com.branoro.style.R.string.cancel, null);
        final Dialog dialog = builder.create();

        // Forces the soft keyboard open once the name field gains focus.
        mTextForlderName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        return dialog;
    }

    /**
     * 创建文件排序选择对话框
     */
    private Dialog createFileSortDlg() {
        // Content only; the sort options get tags and the shared listener in onPrepareDialog case
        // 12.
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View fileSortDialogContentView = inflater.inflate(R.layout.cloud_dialog_file_sort_type_choose, null);
        CustomDialog.Builder builder = new CustomDialog.Builder(FileBrowserBasicActivity.this)
                .setTitle(R.string.file_sort_type)
                .setView(fileSortDialogContentView);
        return builder.create();
    }

    /**
     * Progress dialog for a direct download opened from addDirectDownloadTaskOperationDone; null
     * when none is showing.
     */
    private CustomProgressDialog mOpenFileProgressDialog;

    private void showOpenProgressDlg(String filename, final int taskId) {
        // Dismisses any earlier dialog first so only one open-progress dialog exists at a time.
        dissmissOpenProgressDlg();
        final FileOptCallback mFileOptCallback = new FileOptCallback(this, filename, 3);
        mOpenFileProgressDialog = new CustomProgressDialog(this,
            filename, getString(com.branoro.core.R.string.loading));
        // Max is 100, so updateDownloadFileProgress expects a percentage.
        mOpenFileProgressDialog.setMax(100);
        mOpenFileProgressDialog.setCancelable(true);
        // Cancelling removes the transfer task by id through the trans service; failures are only
        // logged.
        mOpenFileProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    mTransService.removeTask(getCurrentAccount(), taskId, true, mFileOptCallback);
                } catch (RemoteException e) {
                    Log.e(TAG, "cancel direct download task failed", e);
                }
            }
        });
        mOpenFileProgressDialog.show();
    }

    /**
     * Ignored when no open-progress dialog exists.
     */
    protected void updateDownloadFileProgress(int currentProgress) {
        if (mOpenFileProgressDialog != null) {
            mOpenFileProgressDialog.setProgress(currentProgress);
        }
    }

    /**
     * Created on first registration and reused afterwards.
     */
    private FileDownloadReceiver mFileDownloadReveiver;

    protected void doRegisterDownloadReceiver() {
        // Lazy creation keeps one receiver instance, so unregistering removes the same object that
        // was registered.
        if (mFileDownloadReveiver == null) {
            mFileDownloadReveiver = new FileDownloadReceiver(this);
        }
        IntentFilter downloadCallBackIntentFilter = new IntentFilter();
        downloadCallBackIntentFilter.addAction(TransServiceImpl.ACTION_TRANS);
        registerReceiver(mFileDownloadReveiver, downloadCallBackIntentFilter);
    }

    /**
     * Skipped when registration never created the receiver.
     */
    protected void unRegisterDownloadReceiver() {
        if (mFileDownloadReveiver != null) {
            unregisterReceiver(mFileDownloadReveiver);
        }
    }

    /**
     * Handles save broadcasts from an external editor: the saved file is copied into the account's
     * temp folder and, when it is the same path that was opened, uploaded over the current
     * folder's copy.
     */
    private BroadcastReceiver mWpsEditSaveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String openfile = intent.getExtras().getString("OpenFile");
            intent.getExtras().getString("ThirdPackage");
            String savepath = intent.getExtras().getString("SavePath");
            if (savepath != null) {
                File srcFile = new File(savepath);
                // Saves inside the app's own data directory are ignored.
                if (isInAppDataDir(srcFile)) {
                    return;
                }
                File tmpFile;
                String tmpPath = PathUtil.getInstance().getTempRootPath(mCurrentAccount);
                tmpPath = tmpPath + "/" + srcFile.getName();
                tmpFile = new File(tmpPath);
                // The upload reads the temp copy, not the editor's path; a failed copy shows a
                // toast and uploads nothing.
                boolean copyResult = FileUtils.copyFiles(srcFile, tmpFile);
                if (!copyResult) {
                    // 缓存路径无法操作
                    showMsgToast("编辑同步保存失败");
                } else if (savepath.equals(openfile)) {
                    // Uploads with overwrite into the current folder, using its fid as parent.
                    doAddUploadTask(mCurrentDirGid, mCurrentDirFid, new String[] { tmpPath }, true);
                }
            }
        }
    };

    /**
     * Compares canonical paths so symbolic links and .. segments are resolved first; the separator
     * suffix stops a sibling such as dataDir2 from matching dataDir. An IOException answers true,
     * which makes the receiver ignore the save.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Listens for the editor's save action; pair with unRegisterWpsEditSaveReceiver.
     */
    protected void doRegisterWpsEditSaveReceiver() {
        IntentFilter wpsEditSaveIntentFilter = new IntentFilter();
        wpsEditSaveIntentFilter.addAction("cn.wps.moffice.file.save");
        registerReceiver(mWpsEditSaveReceiver, wpsEditSaveIntentFilter);
    }

    protected void unRegisterWpsEditSaveReceiver() {
        unregisterReceiver(mWpsEditSaveReceiver);
    }

    /**
     * Clearing the field lets showOpenProgressDlg and updateDownloadFileProgress see that no
     * dialog is open.
     */
    public void dissmissOpenProgressDlg() {
        if (mOpenFileProgressDialog != null) {
            mOpenFileProgressDialog.dismiss();
            mOpenFileProgressDialog = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Appends the saved fids to the existing list, then restores the mode written by
        // onSaveInstanceState.
        long[] selectFiles = savedInstanceState.getLongArray("key_restore_get_selected_file_paths");
        for (int i = 0; i < selectFiles.length; i++) {
            mSelectedFilesFid.add(selectFiles[i]);
        }
        mModle = (Modle) savedInstanceState.getSerializable("key_restore_get_modle");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Bundle stores primitive arrays, so the Long list is unboxed into a long array under the
        // key onRestoreInstanceState reads.
        long[] selectFiles = new long[mSelectedFilesFid.size()];
        for (int i = 0; i < mSelectedFilesFid.size(); i++) {
            selectFiles[i] = mSelectedFilesFid.get(i);
        }
        outState.putLongArray("key_restore_get_selected_file_paths", selectFiles);
        outState.putSerializable("key_restore_get_modle", mModle);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onServiceConnected(int serviceType) {
        // Only service type 1 is handled: the account is cached for the path helpers, and a
        // RemoteException leaves the previous value in place.
        switch (serviceType) {
            case 1:
                try {
                    mCurrentAccount = mAccountService.getCurrentAccount();
                } catch (RemoteException e) {
                    Log.e(TAG, "get current account failed", e);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mCursorAdapter!=null){
            // changeCursor closes the old cursor, unlike swapCursor, so the last loaded cursor is
            // released here.
            mCursorAdapter.changeCursor(null);
        }
    }
    private void handleErrorMsg(Message msg) {
        // Shows a toast only when obj is a Throwable; its message is looked up as an error code
        // and mapped to a localized description.
        if (msg.obj != null && msg.obj instanceof Throwable) {
            Throwable e = (Throwable) msg.obj;
            String message = DrasalioError.getErrorCodeDes(getApplicationContext(),
                e.getMessage());
            showMsgToast(message);
        }
    }

    /**
     * 以文件夹分层递归的方式获取文件的全路径
     * 
     * @return 获取服务器上文件的路径
     */
    public String getFileRemotePath(Long fid,String filePath) {
        // Example: b.txt in folder docs inside root folder A, whose parent is 0. The first call
        // finds docs as parent, builds docs/b.txt and recurses on docs; that call prepends A,
        // giving A/docs/b.txt, and recurses on A, whose parent 0 ends the walk. A missing row also
        // ends it and returns the path built so far.
        FileModel fileModel = getFileModelByFid(fid);
        if (fileModel == null) {
            return filePath;
        }else{
            long mParentId = fileModel.getParent();
            if (mParentId ==  0) {
                return filePath;
            }else{
                FileModel fileModelData = getFileModelByFid(mParentId);
                String parentName = fileModelData.getName();
                filePath = parentName + "/" + filePath;
                return getFileRemotePath(mParentId, filePath);
            }
        }
    }
    
    /**
     * 将传入的name 拼接成本地文件格式
     * @return 目录结构
     */
    public File getLocalFile(Long fid, String name){
        // Joins the account cache root with the remote path, so the local copy mirrors the
        // server's folder layout.
        String cacheRootPath = PathUtil.getInstance().getRootPath(mCurrentAccount);
        String remoteFilePath = getFileRemotePath(fid,name);
        File localFile ;
        // A null remote path leaves just the cache root.
        if (remoteFilePath != null) {
            localFile = new File(cacheRootPath, remoteFilePath);
        } else {
            localFile = new File(cacheRootPath);
        }
        return localFile;
    }
}
