/*
 * Shows a pull-to-refresh list of cloud files and lets the user browse folders, upload, search,
 * download, move, delete and share. A loader fills the cursor adapter from a URI built from the
 * current gid, fid, parent and select part. Navigation only rewrites those fields and calls
 * refresh(). When the select part is 2 and all three ids are 0, rows are groups rather than files.
 * A long press enters multi-select mode, which shows top and bottom popup toolbars whose buttons
 * act on the selected fids. Uploads go through a full-screen category dialog that opens the local
 * file browser or the camera.
 */
package com.branoro.cloud.android.filebrowser.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.drasalio.android.utils.NetworkHelpers;
import cn.drasalio.android.utils.SDCardUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.cloud.android.FileReq;
import com.branoro.cloud.android.activity.FileSearchActivity;
import com.branoro.cloud.android.activity.LocalFileBrowserActivity;
import com.branoro.cloud.android.file.FileInfo;
import com.branoro.cloud.android.filebrowser.FileAclRight;
import com.branoro.cloud.android.filebrowser.FileCategoryHelper;
import com.branoro.cloud.android.filesync.FileModel;
import com.branoro.cloud.android.group.GroupModel;
import com.branoro.cloud.android.share.ShareInfo;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.note.camera.CameraActivity;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.NormalActionBarItem;
import com.branoro.connect.R;

import java.util.ArrayList;

/**
 * Reacts to pull-to-refresh, tap and long press on the list. When select part is 1, every rights
 * check passes. For any other part, each action asks FileAclRight about the current folder's fid
 * and its rights.
 */
public class CloudShareFileActivity extends FileBrowserBasicActivity
        implements PullToRefreshBase.OnRefreshListener<ListView>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private ActionBar mActionBar; //标题栏

    PopupWindow topBarPopupWindow;//顶部选择工具PopupWindow
    private LinearLayout mLinearTopBar;
    private TextView mTitleMultiSelectCont;
    private TextView mBtnMultiCancel;
    private TextView mBtnMultiSelect;

    PopupWindow bottomBarPopupWindow;//底部工具栏PopupWindow
    private LinearLayout mLinearBottomBar;
    private Button mBtnBottomDownload;
    private Button mBtnBottomDelete;
    private Button mBtnBottomMove;
    private Button mBtnBottomShare;

    /**
     * Cached result of isSelectContainDir(), refreshed each time setActionBarStateCount() runs.
     */
    boolean selectContainDir = true;

    /**
     * Shown by the list whenever the adapter is empty; its message switches between loading and
     * empty-folder text.
     */
    private View mEmptyView;
    /**
     * Builds and handles the upload-category dialog (id 13). It is created in initTopBarView.
     */
    private DialogHelper mDialogHelper;

    // 多选模式下顶部和底部工具栏按钮的点击处理
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Share, move and delete first check rights on the current folder, not on each
            // selected item. Download checks rights per file inside doMultiDownload().
            switch (v.getId()) {
                case R.id.btn_bottom_download:
                    doMultiDownload();
                    setModle(FileBrowserBasicActivity.Modle.NORMAL);
                    break;
                case R.id.btn_bottom_share: {
                    boolean hasShareRight;
                    if (mSelectPart == 1) {
                        hasShareRight = true;
                    } else {
                        hasShareRight = FileAclRight.isHasShareRight(mCurrentDirFid, getFileRight(mCurrentDirFid));
                    }
                    if (hasShareRight) {
                        showDialog(9);
                    } else {
                        showMsgToast(getString(R.string.access_deny_share));
                    }
                    break;
                }
                case R.id.btn_bottom_move: {
                    boolean hasMoveRight;
                    if (mSelectPart == 1) {
                        hasMoveRight = true;
                    } else {
                        hasMoveRight = FileAclRight.isHasMoveRight(mCurrentDirFid, getFileRight(mCurrentDirFid));
                    }
                    if (hasMoveRight) {
                        // Folder-typed placeholder standing for the whole selection. It carries
                        // the current group as gid and the current folder as parent, and is handed
                        // to the folder picker.
                        SFileInfo file = new SFileInfo();
                        file.name = "\u6279\u91cf\u6587\u4ef6";
                        file.attr = SFileInfo.FILE_ATTR_DIR;
                        file.gid = mCurrentDirGid;
                        file.parent = mCurrentDirFid;
                        forwardToSelectedFolderActivity(file);
                    } else {
                        showMsgToast(getString(R.string.access_deny_move));
                    }
                    break;
                }
                case R.id.btn_bottom_delete: {
                    boolean hasDeleteRight;
                    if (mSelectPart == 1) {
                        hasDeleteRight = true;
                    } else {
                        hasDeleteRight = FileAclRight.isHasDeleteRight(mCurrentDirFid, getFileRight(mCurrentDirFid));
                    }
                    if (hasDeleteRight) {
                        showDialog(2);
                    } else {
                        showMsgToast(getString(R.string.access_deny_delete));
                    }
                    break;
                }
                // Clears the selection before leaving multi-select, so no fids stay selected in
                // normal mode.
                case R.id.btn_multi_cancel:
                    clearSelected();
                    setModle(FileBrowserBasicActivity.Modle.NORMAL);
                    break;
                // Toggles between select-all and select-none, then recounts so the title and
                // buttons match the new selection.
                case R.id.btn_multi_select:
                    setSelectAll();
                    setActionBarStateCount();
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public int getContentViewID() {
        return R.layout.cloud_share_file_browser_content_view;
    }


    @Override
    public int getNeedServiceType() {
        return 31;
    }


    @Override
    public ActionBar.Type getActionBarType(){
        return ActionBar.Type.Back;
    }


    /**
     * Order matters here. initTopBarView must run before refreshTopBarView, which uses mActionBar.
     * initUIView must run before refreshUIView, because the loader feeds mCursorAdapter.
     * checkOptModel comes last, since setModle touches mPullListView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initDefaultData();
        initTopBarView();
        refreshTopBarView();
        initUIView();
        refreshUIView();
        checkOptModel();

		/* 注册到广播消息 用于下载TASK的消息通知 */
        doRegisterDownloadReceiver();

		/* 注册到广播消息 用于WPS编辑保存后的提示 */
        doRegisterWpsEditSaveReceiver();

		/* 注册到广播消息 用于中间得到后台的返回信息 */
        doRegisterRefreshReceiver();
    }

    /**
     * Missing extras give gid, fid and parent 0, which is a root view, and select part 1.
     */
    private void initDefaultData() {
        final Intent intent = getIntent();
        mCurrentDirGid = intent.getLongExtra("current_gid", 0);
        mCurrentDirFid = intent.getLongExtra("current_fid", 0);
        mCurrentDirParent = intent.getLongExtra("current_parent", 0);
        mCurrentDirName = getResources().getString(
                R.string.ui_main_menu_show_net_files);    /* 当前根目录为网络文件内容 */
        mSelectPart = intent.getIntExtra("select_part", 1);
    }

    /**
     * For part 2 at the group list (gid 0), hides the back arrow and the last action-bar child.
     * Inside a group, it shows the back arrow. Every other part always hides that last child.
     */
    private void refreshTopBarView(){
        setTitle(mCurrentDirName);
        if(mSelectPart == 2){
            if (mCurrentDirGid == 0) {
                mActionBar.setLeftActionBarVisiable(View.INVISIBLE);
                View v = mActionBar.getChildAt(mActionBar.getChildCount()-1);
                v.setVisibility(View.INVISIBLE);
            } else {
                mActionBar.setLeftActionBarVisiable(View.VISIBLE);
            }
        }else{
            View v = mActionBar.getChildAt(mActionBar.getChildCount()-1);
            v.setVisibility(View.INVISIBLE);
        }
    }

    private void initTopBarView() {
        mDialogHelper = new DialogHelper(this);

        // titlebar view
        mActionBar = getSuActionBar();
        mActionBar.setLeftIcon(getResources().getDrawable(
                R.drawable.cloud_gd_action_bar_back));
        mActionBar.setLeftActionBarVisiable(View.VISIBLE);

        // 功能按钮 - 弹出上传类型选择对话框
        NormalActionBarItem rightItemSearch = mActionBar.newActionBarItem(NormalActionBarItem.class);
        rightItemSearch.setDrawable(R.drawable.cloud_gd_action_bar_function);
        rightItemSearch.setContentDescription(R.string.upload);
        addActionBarItem(rightItemSearch, 2001);
    }

    /**
     * The adapter starts with no cursor. The loader started in refreshUIView supplies one. Pulling
     * is allowed only from the top of the list.
     */
    private void initUIView() {
        // 检索视图控件初始化
        mEmptyView = findViewById(android.R.id.empty);
        mPullListView = (PullToRefreshListView) findViewById(R.id.file_path_list);
        mPullListView.setOnRefreshListener(this);
        mPullListView.setScrollingWhileRefreshingEnabled(true);
        mPullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListView = mPullListView.getRefreshableView();
        mListView.setEmptyView(mEmptyView);
        mCursorAdapter = new FileBrowserCursorAdapter(this, null);
        mListView.setAdapter(mCursorAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mFileClickListener = new FileClickListener(this);
    }

    /**
     * Loader id 0 carries the data URI and sort order. initLoader reuses an existing loader with
     * that id rather than starting a new one.
     */
    private void refreshUIView(){
        Bundle args = new Bundle();
        args.putParcelable("load_data_uri", getUri());
        args.putString("load_data_order", mCurrentOrderType);
        getLoaderManager().initLoader(0, args, this);
    }



    /**
     * Encodes the current location and select part into a query URI through FileReq. Any change to
     * the mCurrentDir fields changes the next load.
     */
    protected Uri getUri() {
        Uri uri;

        uri = FileReq.generateUri(
                mCurrentDirGid,
                mCurrentDirFid,
                mCurrentDirParent,
                1,
                1,
                mSelectPart,
                FileReq.ActionRule.AUTO,
                true);

        return uri;
    }

    /**
     * If the base class already reports multi-select on start, re-entering that mode through this
     * class's setModle shows the popup toolbars.
     */
    private void checkOptModel() {
        if (getModle() == Modle.MULTISELECT) {
            setModle(getModle());
        }
    }

    @Override
    protected void refreshDataFailed() {
        showEmptyView();
    }

    /**
     * The loading text appears only while the list is still empty, so a refresh over existing rows
     * keeps them visible.
     */
    @Override
    protected void refreshDataStart() {
        showEmptyView(mEmptyView, R.id.empty_message,
                mCursorAdapter.getCount() == 0, com.branoro.core.R.string.loading);
    }

    @Override
    protected void refreshDataSuccess() {
        showEmptyView();
    }

    protected void showEmptyView() {
        showEmptyView(mEmptyView, R.id.empty_message,
                mCursorAdapter.getCount() == 0, R.string.empty_folder);
    }


    /**
     * In multi-select, pull-to-refresh is disabled and both toolbars pop up. Normal mode hides
     * them, and hideTopActionBar also clears the selection. The adapter is notified last, so rows
     * redraw for the new mode.
     */
    @Override
    public void setModle(FileBrowserBasicActivity.Modle modle) {
        super.setModle(modle);
        switch (getModle()) {
            case NORMAL:
                mPullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                this.hideTopActionBar();
                this.hideBottomActionBar();
                break;
            case MULTISELECT:
                mPullListView.setMode(PullToRefreshBase.Mode.DISABLED);
                this.showTopActionBar();
                this.showBottomActionBar();
                setActionBarStateCount();
                break;
        }
        mCursorAdapter.notifyDataSetChanged();
    }
    /**
     * Clears the selection even when no top popup exists yet.
     */
    public void hideTopActionBar() {
        clearSelected();

        if (topBarPopupWindow != null) {
            topBarPopupWindow.dismiss();
        }
    }
    /**
     * Inflates a new bar and popup on each call. The bar is placed just above the list: if the
     * list's top is at y=300 and the bar is 96 px high, the popup shows at y=204. The select-all
     * label comes fresh from the layout each time.
     */
    public void showTopActionBar() {
        mLinearTopBar = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cloud_bar_top_action, null);
        mTitleMultiSelectCont =(TextView) mLinearTopBar.findViewById(R.id.gd_action_bar_title);

        // 设置控件的高度和宽度
        int viewHight =(int) getResources().getDimension(R.dimen.gd_action_bar_height);
        // 弹出窗口
        topBarPopupWindow = new PopupWindow(mLinearTopBar, LinearLayout.LayoutParams.MATCH_PARENT, viewHight);
        // 设置动画效果
        topBarPopupWindow.setAnimationStyle(R.style.AnimTop);

        int location[] = new int[2];
        mPullListView.getLocationOnScreen(location);
        topBarPopupWindow.showAtLocation(getContentView(), Gravity.TOP, location[0],location[1]-viewHight);
        mBtnMultiCancel = (TextView) mLinearTopBar.findViewById(R.id.btn_multi_cancel);
        mBtnMultiSelect = (TextView) mLinearTopBar.findViewById(R.id.btn_multi_select);
        mBtnMultiCancel.setOnClickListener(mClickListener);
        mBtnMultiSelect.setOnClickListener(mClickListener);
    }
    /**
     * Buttons are looked up and wired on every show. setActionBarStateCount then sets their
     * enabled state.
     */
    private void showBottomActionBar() {
        mLinearBottomBar = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cloud_bar_bottom_action, null);
        // 设置控件的高度和宽度
        int bottomBarHight =(int) getResources().getDimension(R.dimen.sl_bottom_bar_height);
        // 弹出窗口-底部
        bottomBarPopupWindow = new PopupWindow(mLinearBottomBar, LinearLayout.LayoutParams.MATCH_PARENT, bottomBarHight);
        // 设置动画效果
        bottomBarPopupWindow.setAnimationStyle(R.style.AnimBottom);
        bottomBarPopupWindow.showAtLocation(getContentView(), Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL,0, 0);

        mBtnBottomDownload = (Button) mLinearBottomBar.findViewById(R.id.btn_bottom_download);
        mBtnBottomMove = (Button) mLinearBottomBar.findViewById(R.id.btn_bottom_move);
        mBtnBottomShare = (Button) mLinearBottomBar.findViewById(R.id.btn_bottom_share);
        mBtnBottomDelete = (Button) mLinearBottomBar.findViewById(R.id.btn_bottom_delete);
        mBtnBottomDownload.setOnClickListener(mClickListener);
        mBtnBottomMove.setOnClickListener(mClickListener);
        mBtnBottomShare.setOnClickListener(mClickListener);
        mBtnBottomDelete.setOnClickListener(mClickListener);
    }
    private void hideBottomActionBar() {
        if(bottomBarPopupWindow != null){
            bottomBarPopupWindow.dismiss();
        }
    }

    /**
     * Needs both toolbars to have been shown first, because it writes to their views. Worked
     * cases: one plain file enables all four buttons. Three items including a folder enable move
     * and delete but disable download and share. Zero items disable everything.
     */
    public void setActionBarStateCount() {
        ArrayList<Long> selectFids = getSelected();
        int count = selectFids.size();

        mTitleMultiSelectCont.setText(getString(R.string.selected_files_size, count));
        if (count > 0) {
            mBtnBottomDownload.setEnabled(true);
            mBtnBottomMove.setEnabled(true);
            mBtnBottomDelete.setEnabled(true);
        } else {
            mBtnBottomDownload.setEnabled(false);
            mBtnBottomMove.setEnabled(false);
            mBtnBottomDelete.setEnabled(false);
        }

        // Share works on exactly one item. With 0 or 2+ selected it is disabled.
        if (count == 1) {
            mBtnBottomShare.setEnabled(true);
        } else {
            mBtnBottomShare.setEnabled(false);
        }
        // This block runs last. A selection that is empty or holds a folder disables download and
        // share. Otherwise both keep the count checks above.
        selectContainDir = isSelectContainDir();
        if(selectContainDir){
            mBtnBottomDownload.setEnabled(false);
            mBtnBottomShare.setEnabled(false);
        }else{
            mBtnBottomDownload.setEnabled(count > 0);
            mBtnBottomShare.setEnabled(count == 1);
        }
    }

    /**
     * SD card and network are checked once for the whole batch. After that, each selected fid is
     * looked up and queued on its own. Each denied file shows its own toast, and the others still
     * download.
     */
    private void doMultiDownload() {
        if (!SDCardUtil.isSDCardReady()) {
            showNoSDcardMsgToast();
        } else if (!NetworkHelpers.isNetworkAvailable(this)) {
            showNoNetworkMsgToast();
        } else {
            ArrayList<Long> downFids = getSelected();

            for (int i = 0; i < downFids.size(); i++) {
                FileModel fileModel = getFileModelByFid(downFids.get(i));
                SFileInfo file = new SFileInfo(fileModel);

                boolean flag = mSelectPart == 1 ? true : FileAclRight.isHasDownloadRight(file.fid, file.right);
                if (flag) {
                    doAddDownloadTask(file.gid, file.fid, file.parent, file.name, true);
                } else {
                    showMsgToast(getString(R.string.access_deny_download));
                }
            }
        }
    }


    /**
     * The mode is chosen from the button's current label. Select-all walks the adapter's whole
     * cursor and adds each row's fid, which leaves the cursor past its last row. With no cursor,
     * nothing is selected and the label stays the same.
     */
    private void setSelectAll() {
        if (mBtnMultiSelect.getText().toString().trim().equals(
                getString(R.string.select_no_all))) {
            clearSelected();
            mBtnMultiSelect.setText(R.string.select_all);
        } else {
            Cursor curcursor = mCursorAdapter.getCursor();
            if (curcursor != null) {
                curcursor.moveToFirst();

                while (!curcursor.isAfterLast()) {
                    FileModel fm = new FileModel(curcursor);
                    addSelected(fm.getFid());
                    curcursor.moveToNext();
                }

                mBtnMultiSelect.setText(R.string.select_no_all);
            }
        }

        mCursorAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        // Rows are cursors positioned on the tapped item; anything else is ignored.
        final Object obj = adapterView.getItemAtPosition(position);

        if ((obj != null) && (obj instanceof Cursor)) {
            final Cursor c = (Cursor) obj;
            if (c != null) {
                if (c.getCount() <= 0) {
                    c.close();
                } else {
                    // 共享文件点击刷新列表第二层
                    if (mSelectPart == 2 && mCurrentDirGid == 0 && mCurrentDirFid == 0 && mCurrentDirParent == 0) {  /* 当前是群列表 */
                        GroupModel group = new GroupModel(c);
                        mCurrentDirGid = group.getGid();
                        mCurrentDirName = group.getName();
                        mCurrentGroupRight = group.getRight();
                        setTitle(mCurrentDirName);
                        mActionBar.getChildAt(mActionBar.getChildCount()-1).setVisibility(View.VISIBLE);
                        mActionBar.setLeftActionBarVisiable(View.VISIBLE);
                        refresh();
                    }else {
                        // In normal mode, the tapped file is remembered as mCurrentSFileInfo and
                        // mCurrentLocalFile. Search and shareLinkOperationDone read these later.
                        FileModel f1 = new FileModel(c);
                        switch (getModle()) {
                            case NORMAL:
                                mCurrentSFileInfo = new SFileInfo(f1);
                                mCurrentLocalFile = f1;
                                normalItemClick(f1);
                                break;
                            case MULTISELECT:/* 文件夹与文件同时被选中,没有例外 */

                                // Tapping toggles the row's tick icon directly on the view and the
                                // fid in the selection, then the toolbars are recounted.
                                Long f1s = f1.getFid();
                                if (getSelected().contains(f1s)) {
                                    //该文件已选，清除
                                    ((ImageView) view.findViewById(R.id.file_multi_operation))
                                            .setImageResource(R.drawable.cloud_icon_file_unchecked);
                                    removeSelected(f1s);
                                } else {
                                    //该文件未选中，加入选
                                    ((ImageView) view.findViewById(R.id.file_multi_operation))
                                            .setImageResource(R.drawable.cloud_icon_file_checked);
                                    addSelected(f1s);
                                }
                                setActionBarStateCount();
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes any open per-file operation menu first. A folder becomes the new current directory
     * and is reloaded. A file opens dialog 9, the same dialog the share button opens.
     */
    private void normalItemClick(FileModel file) {

        if (mFileOptLayout != null) {
            clearSelected();
            closeFileOperationMenu();
            mFileOptLayout = null;
        }

        // 如果是路径文件夹
        final int attr = file.getInt("attr");
        if (SFileInfo.isDir(attr)) {
            clearSelected();
            mCurrentDirName = file.getName();
            mCurrentDirFid = file.getFid();
            mCurrentDirParent = file.getParent();
            setTitle(mCurrentDirName);
            mActionBar.setLeftActionBarVisiable(View.VISIBLE);
            refresh();
        } else {
            clearSelected();
            showDialog(9);
        }
    }

    /**
     * Returns false when there is no cursor or the cursor is empty, so the click is not consumed.
     * Otherwise it returns true, including on the group list, where a long press does nothing.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                   int position, long id) {
        if (mFileOptLayout != null) {
            clearSelected();
            closeFileOperationMenu();
            mFileOptLayout = null;
        }

        final Object obj = adapterView.getItemAtPosition(position);

        if ((obj != null) && (obj instanceof Cursor)) {
            Cursor c = (Cursor) obj;
            if (c != null) {
                if (c.getCount() <= 0) {
                    c.close();
                    return false;
                } else {
                    // 群列表中不响应长按
                    if (mSelectPart == 2 && mCurrentDirGid == 0 && mCurrentDirFid == 0 && mCurrentDirParent == 0) {
                        return true;
                    }
                    FileModel file = new FileModel(c);
                    final long f1s = file.getFid();
                    switch (getModle()) {
                        case NORMAL:
                            // A long press in normal mode starts multi-select with exactly this
                            // one item selected.
                            clearSelected();//去掉其他已选的文件
                            addSelected(f1s);
                            setModle(FileBrowserBasicActivity.Modle.MULTISELECT);
                            break;
                        case MULTISELECT:/* 文件夹与文件同时被选中,没有例外 */
                            // In MULTISELECT a long press toggles the tick, then updates the
                            // counts and buttons.
                            if (selectedContainsFid(f1s)) {
                                //该文件已选，清除
                                ((ImageView) view.findViewById(R.id.file_multi_operation))
                                        .setImageResource(R.drawable.cloud_icon_file_unchecked);
                                removeSelected(f1s);
                            } else {
                                //该文件未选，加入选择集合
                                ((ImageView) view.findViewById(R.id.file_multi_operation))
                                        .setImageResource(R.drawable.cloud_icon_file_checked);
                                 addSelected(f1s);
                            }
                            setActionBarStateCount();
                            break;
                    }
                }
            } else {
                return true;
            }
        } else {
            return false;
        }

        return true;
    }


    private void handleFileAction(int fileActionID) {

        switch (fileActionID) {
            case 17: //文件上传

                showDialog(12);
                break;
            case 18:        //文件搜索

                doSearchFile();
                break;
        }

    }

    /**
     * Starts search from the last file tapped in normal mode. A result with request code 1002
     * opens the chosen folder in onActivityResult.
     */
    private void doSearchFile() {

        final Intent intent = new Intent(this, FileSearchActivity.class);
        final FileInfo fi = new FileInfo(mCurrentSFileInfo);
        Bundle bundle = new Bundle();
        bundle.putParcelable("files", fi);
        bundle.putInt("select_part", mSelectPart);
        intent.putExtras(bundle);

        startActivityForResult(intent, 1002);

    }

    /**
     * The action item added with id 2001 in initTopBarView opens the upload-category dialog 13.
     */
    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        switch (item.getItemId()) {
            case 2001:
                showDialog(13);
                break;
        default:
            break;
        }
        return true;
    }

    /**
     * With managed dialogs, onCreateDialog builds dialog 13 once. onPrepareDialog runs before each
     * later show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 13: {
                dialog = mDialogHelper.createDialog();
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 13: {
                mDialogHelper.prepareDialog();
                break;
            }
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Holds the dialog it created and handles every button in it. Category buttons open the local
     * browser, camera opens capture, and folder opens dialog 1.
     */
    private class DialogHelper implements View.OnClickListener {

        private Dialog mDialog;

        private Activity mActivity;

        public DialogHelper(Activity context) {
            mActivity = context;
        }

        /**
         * Wires cancel and every category button to this helper's onClick.
         */
        public Dialog createDialog() {
            mDialog = new Dialog(mActivity, R.style.Dialog_Fullscreen);
            mDialog.setOwnerActivity(mActivity);

            // container
            View mContentView = LayoutInflater.from(mActivity).inflate(
                    R.layout.cloud_upload_file_type, null);
            // cancel/confirm button
            mContentView.findViewById(com.branoro.core.R.id.cancel).setOnClickListener(this);
            mContentView.findViewById(R.id.photo).setOnClickListener(this);
            mContentView.findViewById(R.id.document).setOnClickListener(this);
            mContentView.findViewById(R.id.video).setOnClickListener(this);
            mContentView.findViewById(R.id.music).setOnClickListener(this);
            mContentView.findViewById(R.id.camera).setOnClickListener(this);
            mContentView.findViewById(R.id.folder).setOnClickListener(this);
            mContentView.findViewById(R.id.application).setOnClickListener(this);
            mContentView.findViewById(R.id.file).setOnClickListener(this);

            mDialog.setContentView(mContentView);

            return mDialog;
        }

        public void prepareDialog() {

        }

        @Override
        public void onClick(View v) {
            // Without an SD card, any button except cancel only shows a toast. In every path that
            // does not return early, the dialog is dismissed at the end.
            if(SDCardUtil.isSDCardReady()){
                switch (v.getId()){
                    case R.id.photo:
                        // startLocalFileActivity returns true only when there is no network. In
                        // that case the dialog returns early and stays open; otherwise it falls
                        // through to be dismissed.
                        if(startLocalFileActivity(FileCategoryHelper.FileCategory.Picture.name())){
                            return;
                        }
                        break;
                    case R.id.document:
                        if(startLocalFileActivity(FileCategoryHelper.FileCategory.Doc.name())){
                            return;
                        }
                        break;
                    case R.id.video:
                        if(startLocalFileActivity(FileCategoryHelper.FileCategory.Video.name())){
                            return;
                        }
                        break;
                    case R.id.music:
                        if(startLocalFileActivity(FileCategoryHelper.FileCategory.Music.name())){
                            return;
                        }
                        break;
                    case R.id.camera:
                        // With no network the camera button returns at once, so dialog 13 stays
                        // open.
                        if (!NetworkHelpers.isNetworkAvailable(CloudShareFileActivity.this)) {
                            showNoNetworkMsgToast();
                            return;
                        }
                        boolean flag;
                        if (mSelectPart == 1) {
                            flag = true;
                        } else {
                            flag = FileAclRight.isHasUploadRight(mCurrentDirFid, getFileRight(mCurrentDirFid));
                        }

                        if (flag) {
                            // The camera is told the current gid and fid, but not the parent.
                            Intent intent = new Intent(CloudShareFileActivity.this, CameraActivity.class);
                            intent.putExtra("current_gid", mCurrentDirGid);
                            intent.putExtra("current_fid", mCurrentDirFid);
                            startActivity(intent);

                        } else {
                            showMsgToast(getString(R.string.access_deny_upload));
                        }

                        break;
                    case R.id.folder:
                        boolean hasRight;
                        if (mSelectPart == 1) {
                            hasRight = true;
                        } else {
                            // Creating a folder needs write rights on the current folder. Dialog 1
                            // then handles the folder creation.
                            hasRight = FileAclRight.isHasWriteRight(mCurrentDirFid, getFileRight(mCurrentDirFid));
                        }
                        if (hasRight) {
                            showDialog(1);
                        } else {
                            showMsgToast(getString(R.string.access_deny_create));
                        }
                        break;
                    case R.id.application:
                        if(startLocalFileActivity(FileCategoryHelper.FileCategory.Apk.name())){
                            return;
                        }
                        break;
                    case R.id.file:
                        if(startLocalFileActivity(FileCategoryHelper.FileCategory.All.name())){
                            return;
                        }
                        break;
                }
            }else if(v.getId() != com.branoro.core.R.id.cancel){
                showNoSDcardMsgToast();
            }
            dismissDialog(13);
        }

    }

    /**
     * 在上传前需要选择文件的分类，选择分类之后会跳转到LocalFileBrowserActivity
     */
    private boolean startLocalFileActivity(String strCategory){
        // Returns true only when the network check fails. When a right is missing or the browser
        // is launched, it returns false.
        if (!NetworkHelpers.isNetworkAvailable(CloudShareFileActivity.this)) {
            showNoNetworkMsgToast();
        } else {
            boolean flag = false;
            if (mSelectPart == 1) {
                flag = true;
            } else {
                flag = FileAclRight.isHasUploadRight(mCurrentDirFid, getFileRight(mCurrentDirFid));
            }
            if (flag) {
                // The local browser gets the full current location, plus the category name from
                // FileCategoryHelper, so uploads land in this folder.
                Intent intent = new Intent(this, LocalFileBrowserActivity.class);
                intent.setAction(LocalFileBrowserActivity.ActionType.ACTION_UPLOAD.toString());
                intent.putExtra("select_part", mSelectPart);          /* 网络文件进入本地文件浏览 */
                intent.putExtra("current_name", mCurrentDirName);         /* 当前目录名 */
                intent.putExtra("current_gid", mCurrentDirGid);
                intent.putExtra("current_fid", mCurrentDirFid);
                intent.putExtra("current_parent", mCurrentDirParent);
                intent.putExtra("current_category", strCategory);
                startActivity(intent);
            } else {
                showMsgToast(getString(R.string.access_deny_upload));
            }
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results with no data are ignored for every request code.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case 1001:
                // Moves the current selection to the picked destination, then drops back to normal
                // mode.
                long destMoveGid = data.getLongExtra("dest_move_gid", 0);
                long destMoveParent = data.getLongExtra("dest_move_fid", 0);
                doMove(destMoveGid, destMoveParent);
                setModle(Modle.NORMAL);
                break;
            case 1002:
                Bundle bundle = data.getExtras();
                FileInfo fi = (FileInfo) bundle.getParcelable("open_search_folder");
                // Jumps to the folder picked in search. Negative ids are clamped: fid -1 becomes
                // 0, which is the root of that gid.
                mCurrentDirFid = fi.fid;
                mCurrentDirGid = fi.gid;
                mCurrentDirParent = fi.parent;
                mCurrentDirName = fi.name;
                if (mCurrentDirFid < 0) mCurrentDirFid = 0;
                if (mCurrentDirParent < 0) mCurrentDirParent = 0;
                mActionBar.setLeftActionBarVisiable(View.VISIBLE);
                // Shows the back arrow and the last action-bar child, because the opened folder is
                // never the group list.
                mActionBar.getChildAt(mActionBar.getChildCount()-1).setVisibility(View.VISIBLE);
                setTitle(mCurrentDirName);
                refresh();
                break;
            default:
                break;
        }

    }


    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Stamps the pull header with the current date and time before reloading.
        String label = DateUtils.formatDateTime(getApplicationContext(),
                System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);

        // Update the LastUpdatedLabel
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        refresh();
    }

    @Override
    public boolean onHandleLeftActionBarItemClick(int position) {
        onBackPressed();
        return true;
    }


    /**
     * Leaving multi-select takes priority over navigation. Part 2 has four cases: at the group
     * list it finishes; at a group root (gid 5, fid 0, parent 0) it returns to the group list; in
     * a top folder (fid 42, parent 0) it returns to the group root, titled with the group name;
     * deeper, it goes to the parent.
     */
    @Override
    public void onBackPressed() {
        if (getModle() == FileBrowserBasicActivity.Modle.MULTISELECT) {
            //返回时将取消全选，同时列表中的图标刷新为全未选状态
            setModle(FileBrowserBasicActivity.Modle.NORMAL);
            clearSelected();
        } else if (getModle() == FileBrowserBasicActivity.Modle.NORMAL) {
            if (mSelectPart == 2) {/*在共享群列表中*/
                if (mCurrentDirGid == 0 && mCurrentDirFid == 0 && mCurrentDirParent == 0) {
                    finish();
                } else if (mCurrentDirFid == 0 && mCurrentDirParent == 0 && mCurrentDirGid > 0) {
                    mCurrentDirName = getResources().getString(R.string.ui_main_menu_show_group_files);
                    setTitle(mCurrentDirName);
                    mActionBar.setLeftActionBarVisiable(View.INVISIBLE);
                    View v = mActionBar.getChildAt(mActionBar.getChildCount()-1);
                    v.setVisibility(View.INVISIBLE);
                    mCurrentDirGid = 0;
                    refresh();
                } else if (mCurrentDirFid > 0 && mCurrentDirParent == 0) {/*在某个根目录内*/
                    String groupName = getGroupNameByGid(mCurrentDirGid);
                    mCurrentDirFid = 0;
                    setTitle(groupName);
                    refresh();
                } else {
                    backToParentDir();
                }
            } else {
                // For other parts, the root finishes the activity. A top-level folder resets to
                // the root with the default title, and anything deeper climbs one level.
                if (mCurrentDirParent == 0 && mCurrentDirFid == 0) {    /* 网络文件根目录 */
                    finish();
                } else if (mCurrentDirParent == 0 && mCurrentDirFid > 0) {
                    mCurrentDirFid = 0;
                    mCurrentDirName = getResources().getString(R.string.ui_main_menu_show_net_files);
                    setTitle(mCurrentDirName);
                    refresh();
                } else {
                    backToParentDir();
                }
            }
        }else{
            setModle(Modle.NORMAL);
            clearSelected();
        }
    }


    /**
     * The parent becomes the current folder. Its model then supplies the next gid, parent and
     * name, so each back press climbs exactly one level.
     */
    private void backToParentDir() {
        // 返回上一层目录
        mCurrentDirFid = mCurrentDirParent;
        final FileModel fileModel = getFileModelByFid(mCurrentDirFid);
        mCurrentDirGid = fileModel.getGid();
        mCurrentDirParent = fileModel.getParent();
        mCurrentDirName = fileModel.getName();
        setTitle(mCurrentDirName);
        refresh();
    }

    /**
     * Receivers registered in onCreate are removed here. Any popup still showing is dismissed, so
     * it does not outlive the activity's window.
     */
    @Override
    public void onDestroy() {
        unRegisterRefreshReceiver();
        unRegisterDownloadReceiver();
        unRegisterWpsEditSaveReceiver();
        if (topBarPopupWindow != null) {
            topBarPopupWindow.dismiss();
        }
        if (bottomBarPopupWindow != null) {
            bottomBarPopupWindow.dismiss();
        }
        super.onDestroy();
    }



    /**
     * arg1 1 means the link was made. The file name, the size of the last file tapped in normal
     * mode and the share URL go back to the caller, then the activity finishes. arg1 0 only shows
     * a failure toast.
     */
    @Override
    public void shareLinkOperationDone(Message msg) {
        switch (msg.arg1) {
            case 1:
                final Bundle bundle = msg.getData();
                final ShareInfo shareInfo = (ShareInfo) bundle.getParcelable("files");
                final String fileName = bundle.getString("extra_call_back_name");
                Intent data = new Intent();
                data.putExtra("fileName", fileName);
                data.putExtra("fileSize", mCurrentLocalFile.getSize());
                data.putExtra("fileUrl", shareInfo.mShareUrl);
                setResult(RESULT_OK, data);
                finish();
                break;
            case 0:
                showMsgToast(getString(R.string.message_sharelink_fail));
                break;
        }
    }


}
