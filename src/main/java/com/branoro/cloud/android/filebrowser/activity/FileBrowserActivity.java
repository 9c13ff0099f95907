/*
 * Shows one cloud folder at a time, with pull-to-refresh, tap navigation, long-press multi-select
 * driven by popup top and bottom bars, and an upload menu opened from an action bar item. The
 * current location lives in the inherited gid, fid, parent and name fields. Navigation methods
 * change those fields and call refresh(), and onLoadFinished receives the reloaded cursor, adds
 * extra group rows at the main group's root and updates the footer counts. In select_part 2 the
 * list is organised by groups and most actions check the folder's ACL, while select_part 1 grants
 * upload, folder, move, share, delete and download outright. Group display names are loaded on a
 * worker thread into a static map shared by every instance.
 */
package com.branoro.cloud.android.filebrowser.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.drasalio.android.utils.NetworkHelpers;
import cn.drasalio.android.utils.SDCardUtil;
import cn.drasalio.android.utils.SQLUtility;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.cloud.android.FileReq;
import com.branoro.cloud.android.activity.FileSearchActivity;
import com.branoro.cloud.android.activity.LocalFileBrowserActivity;
import com.branoro.cloud.android.file.FileInfo;
import com.branoro.cloud.android.filebrowser.FileAclRight;
import com.branoro.cloud.android.filebrowser.FileCategoryHelper;
import com.branoro.cloud.android.filesync.FileModel;
import com.branoro.cloud.android.group.GroupModel;
import com.branoro.cloud.android.manager.ThreadManager;
import com.branoro.cloud.android.transport.TransportActivity;
import com.branoro.cloud.android.util.TranslucentHelper;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.note.camera.CameraActivity;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.NormalActionBarItem;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.rest.request.AddIMGroupUserRequest;
import com.branoro.rest.request.SearchGroupRequest;
import com.branoro.rest.result.SearchCloudResult;
import com.branoro.tool.NetWorkUtil;
import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBrowserActivity extends FileBrowserBasicActivity implements PullToRefreshBase.OnRefreshListener<ListView>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Action bar item with id 2001 that opens the upload menu. Navigation code keeps switching its
     * visibility according to the write and upload rights of the folder or file involved.
     */
    NormalActionBarItem functionItem;

    PopupWindow bottomBarPopupWindow;

    private View mHeaderView;
    private View mFooterView;
    private View mEmptyView;

    private ActionBar mActionBar;

    /**
     * 导航条-编辑模式
     */
    PopupWindow topBarPopupWindow;
    private LinearLayout mLinearTopBar;
    private TextView mBtnMultiCancel;
    private TextView mBtnMultiSelect;
    private TextView mTitleMultiSelectCont;

    private LinearLayout mLinearBottomBar;
    private Button mBtnBottomDownload;
    private Button mBtnBottomMove;
    private Button mBtnBottomDelete;
    private Button mBtnBottomShare;
    /**
     * Static, so every instance shares it and it outlives this activity. It maps the key built in
     * initGroupName (parsed group name plus JID) to a display name, and folder names found as keys
     * are shown with that display name as the title. It stays null until a load finds the group
     * chat manager ready.
     */
    public static Map<String, String> groupNameMap;
    private DialogHelper mDialogHelper;
    private TextView mFooterTV;
    private RyConnection connection;
    /**
     * Group chat JID passed on to the upload activity. It comes from the intent, is filled in by
     * the lookup in normalItemClick when a top-level folder of the main group is entered, and is
     * reset to null when backing out of such a folder.
     */
    private String mCurrentUpLoadjid;
    /**
     * When true, a transfer item is added to the action bar, and backing out of a group's
     * top-level folder finishes the activity instead of returning to the group list.
     */
    private boolean mKeyIsFromGroup;
    RyGroupChatManager groupChatManager;

    @Override
    public int getContentViewID() {
        return R.layout.cloud_file_browser_content_view;
    }

    @Override
    public int getNeedServiceType() {
        return 31;
    }

    @Override
    public ActionBar.Type getActionBarType() {
        return ActionBar.Type.Back;
    }

    /**
     * Builds the full-screen upload menu shown as dialog 13 and routes its buttons. As a managed
     * dialog it is created once through onCreateDialog and closed only through dismissDialog(13)
     * at the end of onClick.
     */
    private class DialogHelper implements View.OnClickListener {
        private Dialog mDialog;
        private Activity mActivity;

        public DialogHelper(Activity activity) {
            mActivity = activity;
        }

        public Dialog createDialog() {
            mDialog = new Dialog(mActivity, R.style.Dialog_Fullscreen);
            mDialog.setOwnerActivity(mActivity);

            View view = LayoutInflater.from(mActivity).inflate(R.layout.cloud_upload_file_type, null);
            view.findViewById(com.branoro.core.R.id.cancel).setOnClickListener(this);

            view.findViewById(R.id.photo).setOnClickListener(this);
            view.findViewById(R.id.document).setOnClickListener(this);
            view.findViewById(R.id.video).setOnClickListener(this);
            view.findViewById(R.id.music).setOnClickListener(this);
            view.findViewById(R.id.camera).setOnClickListener(this);

            view.findViewById(R.id.folder).setOnClickListener(this);
            view.findViewById(R.id.application).setOnClickListener(this);
            view.findViewById(R.id.file).setOnClickListener(this);

            mDialog.setContentView(view);
            return mDialog;
        }

        public void prepareDialog() {

        }

        @Override
        public void onClick(View v) {
            // Category buttons rely on startLocalFileActivity returning true only when the network
            // is down. In that case onClick returns early and the menu stays open; otherwise the
            // switch breaks and the menu is dismissed below. Example: tapping photo offline shows
            // the no-network toast and keeps the menu open, while tapping it online with upload
            // right opens the local picker and closes the menu.
            if (SDCardUtil.isSDCardReady()) {// 检测SDCard状态
                switch (v.getId()) {
                    case R.id.photo:
                        if (startLocalFileActivity(FileCategoryHelper.FileCategory.Picture.name())) {
                            return;
                        }
                        break;
                    case R.id.document:
                        if (startLocalFileActivity(FileCategoryHelper.FileCategory.Doc.name())) {
                            return;
                        }
                        break;
                    case R.id.video:
                        if (startLocalFileActivity(FileCategoryHelper.FileCategory.Video.name())) {
                            return;
                        }
                        break;
                    case R.id.music:
                        if (startLocalFileActivity(FileCategoryHelper.FileCategory.Music.name())) {
                            return;
                        }
                        break;
                    case R.id.camera: {
                        if (!NetworkHelpers.isNetworkAvailable(FileBrowserActivity.this)) {
                            showNoNetworkMsgToast();
                            return;
                        }
                        boolean hasRight;
                        // The upload right is checked against the current folder's ACL, not a
                        // particular file, and select_part 1 grants it unconditionally.
                        if (mSelectPart == 1) {
                            hasRight = true;
                        } else {
                            hasRight = FileAclRight.isHasUploadRight(mCurrentDirFid, getFileRight(mCurrentDirFid));
                        }
                        if (hasRight) {
                            Intent intent = new Intent(FileBrowserActivity.this, CameraActivity.class);
                            intent.putExtra("current_gid", mCurrentDirGid);
                            intent.putExtra("current_fid", mCurrentDirFid);
                            startActivity(intent);

                        } else {
                            showMsgToast(getString(R.string.access_deny_upload));
                        }
                    }
                    break;

                    // Creating a folder needs write permission rather than upload permission and,
                    // unlike the other entries, does not test the network first. Dialog 1 is
                    // created by the base class.
                    case R.id.folder:
                        boolean hasWriteRight;
                        if (mSelectPart == 1) {
                            hasWriteRight = true;
                        } else {
                            hasWriteRight = FileAclRight.isHasWriteRight(mCurrentDirFid, getFileRight(mCurrentDirFid));
                        }
                        if (hasWriteRight) {
                            showDialog(1);
                        } else {
                            showMsgToast(getString(R.string.access_deny_create));
                        }
                        break;

                    case R.id.application:
                        if (startLocalFileActivity(FileCategoryHelper.FileCategory.Apk.name())) {
                            return;
                        }
                        break;

                    case R.id.file:
                        if (startLocalFileActivity(FileCategoryHelper.FileCategory.All.name())) {
                            return;
                        }
                        break;

                    default:
                        break;
                }

            } else if (v.getId() != com.branoro.core.R.id.cancel) {
                // Without a ready SD card, every button except cancel shows a toast. In both
                // branches execution falls through to the dismiss below.
                showNoSDcardMsgToast();
            }
            dismissDialog(13);
        }

    }

    // ###################################################################
    // Activity回调
    // ###################################################################
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps depend on their order. initDefaultData fills the location and mode that
        // everything after it reads, initTopBarView creates mActionBar and functionItem which
        // refreshTopBarView touches, and initUIView must build the adapter and empty view before
        // the loader started by refreshUIView delivers results into them. Receivers registered
        // here are unregistered in onDestroy.
        super.onCreate(savedInstanceState);

        // Used by checkGroupMember to compare member JIDs against the signed-in user's JID.
        connection = RyXMPPBean_.getInstance_(this).provideConnection();

        // 设置默认数据
        initDefaultData();

        // 初始化Action bar
        initTopBarView();

        refreshTopBarView();

        // 初始化ContentView
        initUIView();

        // 初始化数据
        refreshUIView();

        // 检查工作状态
        checkOptModel();

        // 注册数据刷新
        doRegisterDownloadReceiver();
        doRegisterWpsEditSaveReceiver();
        doRegisterRefreshReceiver();
    }

    /**
     * Missing extras fall back to 0 for gid, fid and parent, which the rest of the code treats as
     * a root, and to select_part 1. The name and JID extras stay null when absent.
     */
    private void initDefaultData() {
        Intent intent = getIntent();
        mCurrentDirGid = intent.getLongExtra("current_gid", 0L);
        mCurrentDirFid = intent.getLongExtra("current_fid", 0L);
        mCurrentDirParent = intent.getLongExtra("current_parent", 0L);
        mCurrentDirName = intent.getStringExtra("current_name");
        mCurrentUpLoadjid = intent.getStringExtra("current_jid");
        mSelectPart = intent.getIntExtra("select_part", 1);
        mKeyIsFromGroup = intent.getBooleanExtra("is_from_group", false);
    }

    /**
     * In select_part 2 at a root (fid and parent both 0), the last action bar child is hidden and
     * the upload item made invisible. Inside a folder, the item follows the write and upload
     * rights of mCurrentLocalFile, and nothing changes while no file has been tapped yet. Any
     * other select_part shows both without checking rights.
     */
    private void refreshTopBarView() {
        setTitle(mCurrentDirName);
        if (mSelectPart == 2) {
            if (mCurrentDirFid == 0 && mCurrentDirParent == 0) {
                mActionBar.setLeftActionBarVisiable(View.VISIBLE);
                View bar = mActionBar.getChildAt(mActionBar.getChildCount() - 1);
                bar.setVisibility(View.GONE);
                functionItem.getItemView().setVisibility(View.INVISIBLE);
            } else {
                if (mCurrentLocalFile != null) {
                    mActionBar.setLeftActionBarVisiable(View.VISIBLE);
                    if (FileAclRight.isHasWriteRight(mCurrentLocalFile.getFid(), mCurrentLocalFile.getRight())
                            && FileAclRight
                            .isHasUploadRight(mCurrentLocalFile.getFid(), mCurrentLocalFile.getRight())) {
                        functionItem.getItemView().setVisibility(View.VISIBLE);
                    } else {
                        functionItem.getItemView().setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else {
            View bar = mActionBar.getChildAt(mActionBar.getChildCount() - 1);
            bar.setVisibility(View.VISIBLE);
            functionItem.getItemView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * The transfer item (id 2002) is added before the function item. The action bar's last child,
     * read right after the function item is added, starts hidden until refreshTopBarView or
     * navigation shows it again. Later code keeps addressing that bar as the last child, so adding
     * items after this point would change which view it toggles.
     */
    private void initTopBarView() {
        mDialogHelper = new DialogHelper(this);
        mActionBar = getSuActionBar();
        mActionBar.setLeftIcon(getResources().getDrawable(R.drawable.cloud_gd_action_bar_back));
        mActionBar.setLeftActionBarVisiable(View.VISIBLE);

        if (mKeyIsFromGroup){
            NormalActionBarItem transferItem = mActionBar.newActionBarItem(NormalActionBarItem.class);
            transferItem.setDrawable(R.drawable.cloud_actionbar_transfer);
            transferItem.setContentDescription(R.string.home_transport);
            addActionBarItem(transferItem, 2002);
        }

        functionItem = mActionBar.newActionBarItem(NormalActionBarItem.class);
        functionItem.setDrawable(R.drawable.cloud_gd_action_bar_function);
        functionItem.setContentDescription(R.string.upload);
        addActionBarItem(functionItem, 2001);
        View bar = mActionBar.getChildAt(mActionBar.getChildCount() - 1);
        bar.setVisibility(View.GONE);
    }

    /**
     * The list gets a sort/search header and a footer that countFile fills with file and folder
     * totals. Because of these extra rows, header and footer taps yield no cursor item and are
     * ignored in the click handlers.
     */
    private void initUIView() {
        // 初始化ListView
        mEmptyView = findViewById(android.R.id.empty);
        mPullListView = (PullToRefreshListView) findViewById(R.id.file_path_list);
        mPullListView.setOnRefreshListener(this);
        mPullListView.setScrollingWhileRefreshingEnabled(true);
        mPullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        mListView = mPullListView.getRefreshableView();
        mListView.setEmptyView(mEmptyView);

        mHeaderView = LayoutInflater.from(this).inflate(R.layout.cloud_file_browswe_sort_find, null);
        mFooterView = LayoutInflater.from(this).inflate(R.layout.cloud_file_browser_footer, null);
        mFooterTV = (TextView) mFooterView.findViewById(R.id.cloud_file_browser_footer);
        mListView.addHeaderView(mHeaderView);
        mListView.addFooterView(mFooterView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The negative top margin of one dip, converted to pixels, pulls the list up so it
        // overlaps the view above by that amount.
        params.setMargins(0, -ScreenUtil.dip2px(this, 1.0f), 0, 0);
        mPullListView.setLayoutParams(params);
        FrameLayout mHeaderArrowView = (FrameLayout) mHeaderView.findViewById(R.id.file_search);
        // Tag 18 sends a tap on the header's search area through listener to handleFileAction(18),
        // which opens the search screen.
        mHeaderArrowView.setTag(18);
        mHeaderArrowView.setOnClickListener(listener);

        // 数据适配器
        mCursorAdapter = new FileBrowserCursorAdapter(this, null);
        // Started before the adapter is attached. It finishes asynchronously and pushes names into
        // the adapter later, so the first rows may bind before names are known.
        initGroupName(mCursorAdapter);
        mListView.setAdapter(mCursorAdapter);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);

        // 文件列表监听器
        mFileClickListener = new FileClickListener(this);
    }

    /**
     * Runs the group scan on a short worker pool because initJoinGroup makes blocking network
     * requests; only the map publication runs on the UI thread. Each group's key is
     * XMPPUtils.parseName of its name concatenated with its JID. A join attempt is made only for
     * groups whose key is missing from a non-null adapter map, so no attempts happen while the
     * adapter holds no map.
     */
    private void initGroupName(final FileBrowserCursorAdapter mCursorAdapter) {
        groupChatManager = RyXMPPBean_.getInstance_(this).provideGroupChatManager();
        ThreadManager.getInstance().createShortPool().execute(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> map = new HashMap<String, String>();
                // If the manager or its group list is missing, loaded stays false. The existing
                // static map is then kept rather than replaced with an empty one.
                final boolean loaded = groupChatManager != null && groupChatManager.getGroupChats() != null;
                if (loaded) {
                    List<RyGroupChat> lists = JavaUtils.collectionToList(groupChatManager.getGroupChats());
                    for (RyGroupChat group : lists) {
                        String key = XMPPUtils.parseName(group.getName() + group.getJid());
                        if (mCursorAdapter.getGroupNameMap() != null && !mCursorAdapter.getGroupNameMap().containsKey(key))
                            initJoinGroup(group.getJid());
                        map.put(key, group.getName());
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded)
                            groupNameMap = map;
                        // The adapter is updated only when the map differs by equals. This also
                        // lets a map from an earlier load reach a fresh adapter even when this
                        // scan found nothing.
                        if (groupNameMap != null && !groupNameMap.equals(mCursorAdapter.getGroupNameMap()))
                            mCursorAdapter.setGroupNameMap(groupNameMap);
                    }
                });

            }
        });


    }

    /**
     * Runs on the worker thread. When checkGroupMember is false, it searches the group by the
     * local part of its JID. It adds the signed-in user only if the search succeeds with a
     * non-empty list whose first entry is not "-1". Any exception is printed and swallowed, so one
     * failing group does not stop the scan loop.
     */
    private void initJoinGroup(String jid) {
        if (!checkGroupMember(jid)) {
            try {
                SearchGroupRequest request = new SearchGroupRequest(true, XMPPUtils.parseName(jid));
                SearchCloudResult result = cloudBean.searchGroup(request);
                if (result != null && result.isOKey() && result.getResultList() != null && !result.getResultList().isEmpty() && !"-1".equals(result.getResultList().get(0))) {
                    AddIMGroupUserRequest addRequest = new AddIMGroupUserRequest(XMPPUtils.parseName(jid));
                    addRequest.addUser(XMPPUtils.parseName(application.getJid()));
                    cloudBean.addIMGroupUser(addRequest);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the connection's own JID, compared without resource, appears among
     * the members with the owner type. An unknown group, no match, a non-owner match or a
     * RyXMPPException while listing members all give false.
     */
    private boolean checkGroupMember(String jid) {
        RyGroupChat groupChat=groupChatManager.getGroupChat(jid);
        if(groupChat!=null){
        try {
            for (RyGroupChat.Member member : groupChat.getMembers())
        {
            if (XMPPUtils.sameJid(member.getJid(), connection.getJid(), false)) {
                if (member.getType() == RyGroupChat.MemberType.owner)
                return true;
            }
        }
        } catch (RyXMPPException e) {
            e.printStackTrace();
        }
        }
        return false;
    }

    /**
     * Bundles the URI and sort order for loader 0, with this activity as the callbacks. initLoader
     * reuses an existing loader with the same id and ignores the new arguments, so later location
     * changes go through refresh() instead of this method.
     */
    private void refreshUIView() {
        Bundle data = new Bundle();
        data.putParcelable("load_data_uri", getUri());
        data.putString("load_data_order", mCurrentOrderType);
        getLoaderManager().initLoader(0, data, this);
    }

    /**
     * Encodes the current gid, fid, parent and select_part into the content URI, with the other
     * arguments fixed at 1, 1, AUTO and true. onLoadFinished builds a similar URI with NOT_DO and
     * false for its extra group query.
     */
    protected Uri getUri() {
        Uri uri = FileReq.generateUri(mCurrentDirGid, mCurrentDirFid, mCurrentDirParent,
                1, 1, mSelectPart, FileReq.ActionRule.AUTO, true);
        return uri;
    }

    /**
     * Re-applies a multi-select mode that is already in effect at creation, so the popup bars,
     * disabled pull and long-click detachment done in setModle are set up for it.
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

    @Override
    protected void refreshDataStart() {
        showEmptyView();
    }

    /**
     * At the main group's root in select_part 2, group names are reloaded after every successful
     * refresh. Groups that appear later therefore get names and join attempts.
     */
    @Override
    protected void refreshDataSuccess() {
        if (mSelectPart == 2 && mCurrentDirGid == application.getCloudMainGid()
                && mCurrentDirFid == 0 && mCurrentDirParent == 0) {
            initGroupName(mCursorAdapter);
        }
        showEmptyView();
    }

    /** 请求后显示EmptyView */
    protected void showEmptyView() {
        // Both roots and subfolders show the empty view only when the adapter has no rows. The
        // root variant also receives select_part, presumably so that each part can show its own
        // empty state.
        if ((mCurrentDirFid == 0) && (mCurrentDirParent == 0)) {
            showEmptyView2(mEmptyView, mCursorAdapter.getCount() == 0, mSelectPart);
        } else {
            showEmptyView3(mEmptyView, mCursorAdapter.getCount() == 0);
        }

    }

    /**
     * Applies the base mode and then adjusts the UI. NORMAL restores pull-to-refresh and long
     * clicks and hides both bars; hiding the top bar also clears the selection. MULTISELECT does
     * the reverse and then fills the bar counts, which needs the bars created just before.
     */
    @Override
    public void setModle(Modle modle) {
        super.setModle(modle);
        switch (getModle()) {
            case NORMAL:
                // 允许刷新
                mPullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                mListView.setOnItemLongClickListener(this);
                // 退出多选模式，释放资源
                hideTopActionBar();
                hideBottomActionBar();
                break;
            case MULTISELECT: {
                // 多选模式，禁止刷新
                mPullListView.setMode(PullToRefreshBase.Mode.DISABLED);
                // While multi-selecting, long presses are not delivered, so selection is toggled
                // by the single-tap path in onItemClick.
                mListView.setOnItemLongClickListener(null);
                // 顶部工具条
                showTopActionBar();
                // 底部工具条
                showBottomActionBar();
                setActionBarStateCount();
            }
            break;
            default:
                break;
        }

        // Rebinds every row so that rows are redrawn for the new mode.
        mCursorAdapter.notifyDataSetChanged();
    }

    public void hideTopActionBar() {
        clearSelected();
        if (topBarPopupWindow != null) {
            topBarPopupWindow.dismiss();
        }
    }

    /**
     * Creates a fresh popup on each call and places it directly above the list. Example: with the
     * list's top at y 300 and a bar height of 144 pixels, the bar is shown at y 156. The button
     * fields set here are what setActionBarStateCount and mClickListener later use.
     */
    public void showTopActionBar() {
        mLinearTopBar = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cloud_bar_top_action, null);
        mTitleMultiSelectCont = (TextView) mLinearTopBar.findViewById(R.id.gd_action_bar_title);
        int viewHight = (int) getResources().getDimension(R.dimen.gd_action_bar_height);
        topBarPopupWindow = new PopupWindow(mLinearTopBar, ViewGroup.LayoutParams.MATCH_PARENT, viewHight);
        topBarPopupWindow.setAnimationStyle(R.style.AnimTop);
        int[] location = new int[2];
        mPullListView.getLocationOnScreen(location);
        topBarPopupWindow.showAtLocation(getContentView(), Gravity.TOP, location[0], location[1] - viewHight);

        mBtnMultiCancel = (TextView) mLinearTopBar.findViewById(R.id.btn_multi_cancel);
        mBtnMultiSelect = (TextView) mLinearTopBar.findViewById(R.id.btn_multi_select);
        mBtnMultiCancel.setOnClickListener(mClickListener);
        mBtnMultiSelect.setOnClickListener(mClickListener);
    }

    /**
     * The bar is lifted by the navigation bar height so it sits above the system navigation bar
     * instead of under it.
     */
    private void showBottomActionBar() {
        mLinearBottomBar = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cloud_bar_bottom_action, null);
        int bottomBarHight = (int) getResources().getDimension(R.dimen.sl_bottom_bar_height);
        bottomBarPopupWindow = new PopupWindow(mLinearBottomBar, ViewGroup.LayoutParams.MATCH_PARENT, bottomBarHight);
        bottomBarPopupWindow.setAnimationStyle(R.style.AnimBottom);
        bottomBarPopupWindow.showAtLocation(getContentView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                TranslucentHelper.getNavigationBarHeight(this));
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
        if (bottomBarPopupWindow != null) {
            bottomBarPopupWindow.dismiss();
        }
    }

    /**
     * Requires both popup bars to have been created, because it writes to their title and buttons.
     * Example: two plain files selected gives a count of 2 with download, move and delete enabled
     * and share disabled. Share is enabled only for a selection of exactly one.
     */
    public void setActionBarStateCount() {
        ArrayList<Long> select = getSelected();
        int selectSize = select.size();

        mTitleMultiSelectCont.setText(getString(R.string.selected_files_size, selectSize));

        if (selectSize > 0) {
            mBtnBottomDownload.setEnabled(true);
            mBtnBottomMove.setEnabled(true);
            mBtnBottomDelete.setEnabled(true);
        } else {
            mBtnBottomDownload.setEnabled(false);
            mBtnBottomMove.setEnabled(false);
            mBtnBottomDelete.setEnabled(false);
        }

        if (selectSize == 1) {
            mBtnBottomShare.setEnabled(true);
        } else {
            mBtnBottomShare.setEnabled(false);
        }

        // This check runs last. A selection containing a directory always disables download and
        // share; otherwise both keep the count-based settings above.
        if (isSelectContainDir()) {
            mBtnBottomDownload.setEnabled(false);
            mBtnBottomShare.setEnabled(false);
        } else {
            mBtnBottomDownload.setEnabled(selectSize > 0);
            mBtnBottomShare.setEnabled(selectSize == 1);
        }
    }

    /**
     * Handles the top bar buttons (cancel and select all) and the four bottom bar actions. Move,
     * share and delete check rights on the current folder, not on the selected items, and
     * select_part 1 skips those checks.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_multi_cancel:
                    clearSelected();
                    setModle(Modle.NORMAL);
                    break;
                case R.id.btn_multi_select:
                    setSelectAll();
                    setActionBarStateCount();
                    break;
                case R.id.btn_bottom_download:
                    // Any connection other than Wi-Fi asks for confirmation first. After
                    // confirmation, or directly on Wi-Fi, the download starts and the screen
                    // returns to NORMAL, which also clears the selection.
                    if (NetWorkUtil.getNetWorkType(FileBrowserActivity.this) != NetWorkUtil.NETWORK_WIFI) {
                        new MaterialDialog.Builder(FileBrowserActivity.this)
                                .title(com.branoro.core.R.string.tips_dialog)
                                .content(R.string.cloud_not_wifi_download)
                                .positiveText(com.branoro.style.R.string.ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                        doMultiDownload();
                                        setModle(Modle.NORMAL);
                                    }
                                })
                                .negativeText(com.branoro.style.R.string.cancel)
                                .show();
                    } else {
                        doMultiDownload();
                        setModle(Modle.NORMAL);
                    }
                    break;
                case R.id.btn_bottom_move:
                    boolean hasMoveRight;
                    if (mSelectPart == 1) {
                        hasMoveRight = true;
                    } else {
                        hasMoveRight = FileAclRight.isHasMoveRight(mCurrentDirFid, getFileRight(mCurrentDirFid));
                    }
                    if (hasMoveRight) {
                        // 响应移动
                        SFileInfo file = new SFileInfo();
                        // A placeholder directory entry stands for the whole selection, carrying
                        // only the current gid and folder as its parent. The actual move happens
                        // in onActivityResult's 1001 branch with the destination returned there.
                        file.name = "批量文件";
                        file.attr = SFileInfo.FILE_ATTR_DIR;
                        file.gid = mCurrentDirGid;
                        file.parent = mCurrentDirFid;
                        forwardToSelectedFolderActivity(file);
                    } else {
                        showMsgToast(getString(R.string.access_deny_move));
                    }
                    break;
                case R.id.btn_bottom_share:
                    boolean hasShareRight;
                    if (mSelectPart == 1) {
                        hasShareRight = true;
                    } else {
                        hasShareRight = FileAclRight.isHasShareRight(mCurrentDirFid, getFileRight(mCurrentDirFid));
                    }
                    if (hasShareRight) {
                        // 响应分享
                        mCurrentSFileInfo = new SFileInfo(getFileModelByFid(getFirstSelectedFid()));
                        // Only the first selected fid is shared; the share button is enabled only
                        // when exactly one non-directory item is selected. Dialog 9 is created by
                        // the base class.
                        showDialog(9);
                    } else {
                        showMsgToast(getString(R.string.access_deny_share));
                    }
                    break;
                case R.id.btn_bottom_delete:
                    boolean hasDeleteRight;
                    if (mSelectPart == 1) {
                        hasDeleteRight = true;
                    } else {
                        hasDeleteRight = FileAclRight.isHasDeleteRight(mCurrentDirFid, getFileRight(mCurrentDirFid));
                    }
                    if (hasDeleteRight) {
                        // 响应删除
                        showDialog(2);
                    } else {
                        showMsgToast(getString(R.string.access_deny_delete));
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * SD card and network are checked once for the whole batch. After that, each selected fid is
     * checked against that file's own download right, unlike the folder-level checks of the other
     * actions. Files without the right are skipped with a toast each, so three denied files
     * produce three toasts.
     */
    private void doMultiDownload() {
        if (!SDCardUtil.isSDCardReady()) {
            showNoSDcardMsgToast();
        } else if (!NetworkHelpers.isNetworkAvailable(this)) {
            showNoNetworkMsgToast();
        } else {
            ArrayList<Long> list = getSelected();
            for (long fid : list) {
                FileModel fileModel = getFileModelByFid(fid);
                boolean hasDownRight;
                if (mSelectPart == 1) {
                    hasDownRight = true;
                } else {
                    hasDownRight = FileAclRight.isHasDownloadRight(fid, fileModel.getRight());
                }
                if (hasDownRight) {
                    doAddDownloadTask(fileModel.getGid(), fid, fileModel.getParent(), fileModel.getName(), true);
                } else {
                    showMsgToast(getString(R.string.access_deny_download));
                }
            }
        }

    }

    /**
     * The button label is the toggle state: showing the select-none text means everything is
     * selected, so the tap clears the selection. Otherwise every cursor row's fid is added and the
     * label flips. A null cursor leaves both the selection and the label unchanged.
     */
    private void setSelectAll() {
        if (mBtnMultiSelect.getText().toString().trim().equals(getString(R.string.select_no_all))) {
            clearSelected();
            mBtnMultiSelect.setText(R.string.select_all);
        } else {
            // 选择所有
            Cursor cursor = mCursorAdapter.getCursor();
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // 组装
                    FileModel file = new FileModel(cursor);
                    long fid = file.getFid();
                    addSelected(fid);

                    // 移动
                    cursor.moveToNext();
                }

                mBtnMultiSelect.setText(R.string.select_no_all);
            }
        }

        mCursorAdapter.notifyDataSetChanged();
    }

    /**
     * The tapped view must carry an Integer tag. Only tags 17 and 18 do anything; other tags are
     * ignored.
     */
    public View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int quickActionId = (Integer) v.getTag();
            switch (quickActionId) {
                case 17:
                case 18:
                    handleFileAction(quickActionId);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Header and footer rows return no cursor item and fall through. Tapping a real row also makes
     * the upload item visible before the mode-specific handling, which may hide it again.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        if (obj != null && obj instanceof Cursor) {
            Cursor c = (Cursor) obj;
            if (c.getCount() <= 0) {
                c.close();
                return;
            } else {
                functionItem.getItemView().setVisibility(View.VISIBLE);
            }

            // 处理群组下的文件列表
            if (mSelectPart == 2 && c instanceof FileMergeCursor
                    && ((FileMergeCursor) c).isGroupCursor()) {
                // In group listings, positions at or past the main group's position are advanced
                // by one row before the group is read.
                if (c.getPosition() >= ((FileMergeCursor) c).getMainGroupPos()) {
                    c.moveToNext();
                }
                groupItemClick(c);
                return;
            }

            FileModel file = new FileModel(c);

            // 按当前模式处理
            switch (getModle()) {
                case NORMAL:
                    // 设置当前选中的文件对象
                    mCurrentSFileInfo = new SFileInfo(file);
                    // Both stores are needed: mCurrentSFileInfo feeds sharing and search, and
                    // mCurrentLocalFile drives the upload item's visibility during back
                    // navigation.
                    mCurrentLocalFile = file;
                    normalItemClick(file);
                    break;
                case MULTISELECT:
                    // 多选时候
                    long fid = file.getFid();
                    if (getSelected().contains(fid)) {
                        ((ImageView) view.findViewById(R.id.file_multi_operation))
                                .setImageResource(R.drawable.cloud_icon_file_unchecked);
                        // 原有选项，移除
                        removeSelected(fid);
                    } else {
                        ((ImageView) view.findViewById(R.id.file_multi_operation))
                                .setImageResource(R.drawable.cloud_icon_file_checked);
                        // 新增选项，添加
                        addSelected(fid);
                    }
                    setActionBarStateCount();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Switches to the tapped group's gid and keeps the current fid and parent. It shows the top
     * bar child and reloads, which lands in onLoadFinished's non-zero-gid branch.
     */
    private void groupItemClick(Cursor c) {
        GroupModel info = new GroupModel(c);
        mCurrentDirGid = info.getGid();
        mCurrentDirName = info.getName();
        mCurrentGroupRight = info.getRight();
        setTitle(mCurrentDirName);
        View bar = mActionBar.getChildAt(mActionBar.getChildCount() - 1);
        bar.setVisibility(View.VISIBLE);
        mActionBar.setLeftActionBarVisiable(View.VISIBLE);
        refresh();
    }

    /**
     * Enters a directory or hands a file to doItemClick. onItemClick has just made the upload item
     * visible, so a tapped item lacking write or upload right leaves it hidden, and a directory
     * without write right hides it too.
     */
    private void normalItemClick(FileModel file) {
        // 清理编辑状态
        if (mFileOptLayout != null) {
            clearSelected();
            closeFileOperationMenu();
            mFileOptLayout = null;
        }

        if (!FileAclRight.isHasWriteRight(file.getFid(), file.getRight())
                || !FileAclRight.isHasUploadRight(file.getFid(), file.getRight())) {
            functionItem.getItemView().setVisibility(View.INVISIBLE);
        }

        // 处理目录
        int attr = file.getInt("attr");
        if (SFileInfo.isDir(attr)) {
            if (!FileAclRight.isHasWriteRight(file.getFid(), file.getRight())) {
                functionItem.getItemView().setVisibility(View.INVISIBLE);
            }
            clearSelected();
            mCurrentDirName = file.getName();
            mCurrentDirFid = file.getFid();
            mCurrentDirParent = file.getParent();

            // A top-level folder of the main group with no known JID first needs the group JID for
            // uploads. The title and reload are deferred until a background search by the folder's
            // fid returns. If the search finds nothing, the JID stays null and the folder still
            // opens.
            if (mCurrentDirFid != 0 && mCurrentDirParent == 0 && mCurrentUpLoadjid == null && mCurrentDirGid == application.getCloudMainGid()) {
                showLoading();
                ThreadManager.getInstance().createLongPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the long pool because searchGroup is a blocking request. The
                        // location fields were already set on the UI thread, so refresh()
                        // afterwards loads the folder just entered.
                        SearchCloudResult result = cloudBean.searchGroup(new SearchGroupRequest(false, String.valueOf(mCurrentDirFid)));
                        if (result != null && result.getResultList() != null && !result.getResultList().isEmpty()) {
                            String imgid = result.getResultList().get(0);
                            if (application.isTestApp())
                                mCurrentUpLoadjid = imgid + "@groupchat.imtest.company.example";
                            else
                                mCurrentUpLoadjid = imgid + "@groupchat.im.company.example";
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                // Renaming through groupNameMap happens only after the lookup, so
                                // the title shows the group's display name when the folder's name
                                // is a key there.
                                if (FileBrowserActivity.groupNameMap != null && FileBrowserActivity.groupNameMap.containsKey(mCurrentDirName)) {
                                    mCurrentDirName = FileBrowserActivity.groupNameMap.get(mCurrentDirName);
                                }
                                setTitle(mCurrentDirName);
                                mActionBar.setLeftActionBarVisiable(View.VISIBLE);
                                refresh();
                            }
                        });
                    }
                });
            } else {
                if (groupNameMap != null && groupNameMap.containsKey(mCurrentDirName)&&mCurrentDirGid == application.getCloudMainGid()) {
                    mCurrentDirName = groupNameMap.get(mCurrentDirName);
                }
                setTitle(mCurrentDirName);
                mActionBar.setLeftActionBarVisiable(View.VISIBLE);
                refresh();
            }

        }
        // 处理文件
        else {
            // 响应单个文件点击
            clearSelected();
            doItemClick(file);
        }
    }

    /**
     * Long-press leaves any open per-file operation menu, then either starts multi-select with
     * this item as the only selection or toggles the item when already multi-selecting. Returning
     * true consumes the press, so no single click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // 清理编辑状态
        if (mFileOptLayout != null) {
            clearSelected();
            closeFileOperationMenu();
            mFileOptLayout = null;
        }

        Object obj = parent.getItemAtPosition(position);
        if (obj != null && obj instanceof Cursor) {
            Cursor c = (Cursor) obj;
            // At any root in select_part 2 the press is consumed without entering multi-select,
            // because those rows are groups rather than files.
            if (c.getCount() <= 0) {
                c.close();
                return false;
            } else if (mSelectPart == 2 && mCurrentDirFid == 0
                    && mCurrentDirParent == 0) {
                // 在群组总目录下，不进入多选模式
                return true;
            } else if (mSelectPart == 2 && mCurrentDirGid == 0
                    && mCurrentDirFid == 0 && mCurrentDirParent == 0) {
                // 不进入多选模式
                return true;
            } else {
                FileModel file = new FileModel(c);
                long fid = file.getFid();

                switch (getModle()) {
                    case NORMAL:
                        // 清空选择列表
                        clearSelected();
                        // 将当前文件添加到选择列表，并进入多选模式
                        addSelected(fid);
                        setModle(Modle.MULTISELECT);
                        break;
                    case MULTISELECT:
                        if (selectedContainsFid(fid)) {
                            ((ImageView) view.findViewById(R.id.file_multi_operation))
                                    .setImageResource(R.drawable.cloud_icon_file_unchecked);
                            // 原有选项，移除
                            removeSelected(fid);
                        } else {
                            ((ImageView) view.findViewById(R.id.file_multi_operation))
                                    .setImageResource(R.drawable.cloud_icon_file_checked);
                            // 新增选项，添加
                            addSelected(fid);
                        }
                        setActionBarStateCount();
                        break;
                    default:
                        break;
                }
                return true;
            }
        }
        return false;
    }

    /** 文件操作 */
    private void handleFileAction(int quickActionId) {
        // Tag 17 opens dialog 12, which the base class creates; tag 18 starts the search.
        switch (quickActionId) {
            case 17:
                showDialog(12);
                break;
            case 18:
                // 搜索文件
                doSearchFile();
                break;
            default:
                break;
        }
    }

    /**
     * The search starts from mCurrentSFileInfo, the last item tapped in NORMAL mode, and from the
     * current select_part. The folder picked in the search comes back under request code 1002.
     */
    private void doSearchFile() {
        Intent intent = new Intent(this, FileSearchActivity.class);
        FileInfo fileInfo = new FileInfo(mCurrentSFileInfo);
        Bundle bundle = new Bundle();
        bundle.putParcelable("files", fileInfo);
        bundle.putInt("select_part", mSelectPart);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1002);
    }

    /**
     * Id 2001 opens the upload menu as dialog 13, and id 2002 opens transfers, passing on whether
     * the screen was reached from a group. Returning true marks every item click as handled.
     */
    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        switch (item.getItemId()) {
            case 2001:
                // 显示文件功能菜单
                showDialog(13);
                break;
            case 2002:
                Intent mIntentTrans = new Intent(this, TransportActivity.class);
                mIntentTrans.putExtra("is_from_group", mKeyIsFromGroup);
                startActivity(mIntentTrans);
                break;
        }
        return true;
    }

    /**
     * Only dialog 13 is built here; every other id is delegated to the base class. Managed dialogs
     * are cached after creation, so createDialog runs once per activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 13:
                dialog = mDialogHelper.createDialog();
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
            case 13:
                mDialogHelper.prepareDialog();
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }

    }

    /**
     * Returns true only when the network is unavailable, after showing the toast. Whether the
     * picker opened or the right was denied, it returns false, which lets the caller close the
     * menu. The picker receives the full current location and JID so uploads go to this folder.
     */
    private boolean startLocalFileActivity(String category) {
        boolean flag = true;
        if (!NetworkHelpers.isNetworkAvailable(this)) {
            showNoNetworkMsgToast();
        } else {
            boolean hasRight;
            if (mSelectPart == 1) {
                hasRight = true;
            } else {
                hasRight = FileAclRight.isHasUploadRight(mCurrentDirFid, getFileRight(mCurrentDirFid));
            }
            if (hasRight) {
                Intent intent = new Intent(this, LocalFileBrowserActivity.class);
                intent.setAction(LocalFileBrowserActivity.ActionType.ACTION_UPLOAD.toString());
                intent.putExtra("select_part", mSelectPart);
                intent.putExtra("current_name", mCurrentDirName);
                intent.putExtra("current_gid", mCurrentDirGid);
                intent.putExtra("current_fid", mCurrentDirFid);
                intent.putExtra("current_parent", mCurrentDirParent);
                intent.putExtra("current_jid", mCurrentUpLoadjid);
                intent.putExtra("current_category", category);
                startActivity(intent);
            } else {
                showMsgToast(getString(R.string.access_deny_upload));
            }
            flag = false;
        }
        return flag;
    }

    /**
     * Results without RESULT_OK or without data are ignored. Code 1001 performs the pending move
     * and leaves multi-select. Code 1002 jumps to the folder chosen in search and reloads it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1001:
                    // 从文件选项页面回来，执行移动动作
                    long destMoveGid = data.getLongExtra("dest_move_gid", 0);
                    long destMoveParent = data.getLongExtra("dest_move_fid", 0);
                    doMove(destMoveGid, destMoveParent);
                    setModle(Modle.NORMAL);
                    break;
                case 1002:
                    // 搜索页面回来
                    Bundle bundleResult = data.getExtras();
                    FileInfo fileInfo = (FileInfo) bundleResult.getParcelable("open_search_folder");
                    mCurrentDirFid = fileInfo.fid;
                    mCurrentDirGid = fileInfo.gid;
                    mCurrentDirParent = fileInfo.parent;
                    mCurrentDirName = fileInfo.name;
                    // Negative ids from the search result are clamped to 0, turning them into the
                    // root convention. Example: a result with fid -1 and parent 5 opens fid 0 with
                    // parent 5.
                    if (mCurrentDirFid < 0) {
                        mCurrentDirFid = 0;
                    }
                    if (mCurrentDirParent < 0) {
                        mCurrentDirParent = 0;
                    }
                    // 显示菜单标签
                    mActionBar.setLeftActionBarVisiable(View.VISIBLE);
                    View bar = mActionBar.getChildAt(mActionBar.getChildCount() - 1);
                    bar.setVisibility(View.VISIBLE);
                    setTitle(mCurrentDirName);
                    refresh();
                    break;
            }
        }
    }

    /**
     * The pull header's last-updated label is set to the current date and time in abbreviated form
     * before reloading.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        Context context = getApplicationContext();
        String label = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        refresh();
    }

    @Override
    public boolean onHandleLeftActionBarItemClick(int id) {
        onBackPressed();
        return true;
    }

    /**
     * Back first leaves multi-select. In NORMAL mode it climbs one level: select_part 2 steps from
     * a folder to its parent, from a top-level folder to the group root, and from a group root to
     * the group list, while the main group's root closes the screen. select_part 1 steps back
     * until fid and parent are both 0, then finishes.
     */
    @Override
    public void onBackPressed() {

        if (getModle() == Modle.MULTISELECT) {
            // 多选模式，点击回退，退出多选模式
            setModle(Modle.NORMAL);
            clearSelected();
        } else if (getModle() == Modle.NORMAL) {
            // 正常模式（非多选），返回上级目录
            if (mSelectPart == 2) {
                // 当前gid为主群组且在根目录时，关闭页面
                if (mCurrentDirGid == application.getCloudMainGid() && mCurrentDirFid == 0 && mCurrentDirParent == 0) {
                    finish();
                } else {
                    // From a group's root, gid is set to 0 before refresh. onLoadFinished's gid 0
                    // branch then finds the main group row and re-enters it via groupItemClick.
                    if (mCurrentDirFid == 0 && mCurrentDirParent == 0 && mCurrentDirGid > 0) {
                        if (mKeyIsFromGroup) {
                            finish();
                        }
                        mCurrentDirName = getResources().getString(R.string.ui_main_menu_show_group_files);
                        setTitle(mCurrentDirName);
                        mActionBar.setLeftActionBarVisiable(View.VISIBLE);
                        View bar = mActionBar.getChildAt(mActionBar.getChildCount() - 1);
                        bar.setVisibility(View.GONE);
                        functionItem.getItemView().setVisibility(View.INVISIBLE);
                        mCurrentDirGid = 0L;
                        refresh();
                    } else if (mCurrentDirFid > 0 && mCurrentDirParent == 0) {
                        // Leaving a top-level folder drops the JID found for it, so the next
                        // top-level folder triggers a new lookup in normalItemClick.
                        mCurrentUpLoadjid =  null;
                        if (mKeyIsFromGroup) {
                            finish();
                        } else {
                            mCurrentDirFid = 0L;
                            setTitle(getResources().getString(R.string.ui_main_menu_show_group_files));
                            mActionBar.setLeftActionBarVisiable(View.VISIBLE);
                            View bar = mActionBar.getChildAt(mActionBar.getChildCount() - 1);
                            bar.setVisibility(View.GONE);
                            if (mCurrentDirGid == application.getCloudMainGid()) {
                                functionItem.getItemView().setVisibility(View.INVISIBLE);
                            }else {
                                if (mCurrentLocalFile != null && FileAclRight.isHasWriteRight(mCurrentLocalFile.getFid(), mCurrentLocalFile.getRight())
                                        && FileAclRight.isHasUploadRight(mCurrentLocalFile.getFid(), mCurrentLocalFile.getRight())) {
                                    functionItem.getItemView().setVisibility(View.VISIBLE);
                                } else {
                                    functionItem.getItemView().setVisibility(View.INVISIBLE);
                                }
                            }
                            refresh();
                            // Visibility is set again after refresh() and uses mCurrentLocalFile.
                            // Without a file tapped earlier in the session, the item is
                            // hidden.
                            if (mCurrentLocalFile != null && FileAclRight.isHasWriteRight(mCurrentLocalFile.getFid(), mCurrentLocalFile.getRight())
                                    && FileAclRight.isHasUploadRight(mCurrentLocalFile.getFid(), mCurrentLocalFile.getRight())) {
                                functionItem.getItemView().setVisibility(View.VISIBLE);
                            } else {
                                functionItem.getItemView().setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        if (mCurrentLocalFile != null && FileAclRight.isHasWriteRight(mCurrentLocalFile.getFid(), mCurrentLocalFile.getRight())
                                && FileAclRight.isHasUploadRight(mCurrentLocalFile.getFid(), mCurrentLocalFile.getRight())) {
                            functionItem.getItemView().setVisibility(View.VISIBLE);
                        } else {
                            functionItem.getItemView().setVisibility(View.INVISIBLE);
                        }
                        backToParentDir();
                    }
                }
            } else {
                // 如果 mCurrentDirParent == 0 && mCurrentDirFid == 0，则finish
                if (mCurrentDirParent == 0 && mCurrentDirFid == 0) {
                    finish();
                } else {
                    // A top-level folder of select_part 1 goes straight to the root with the
                    // net-files title, without looking up a parent model.
                    if (mCurrentDirParent == 0 && mCurrentDirFid > 0) {
                        mCurrentDirFid = 0L;
                        mCurrentDirName = getResources().getString(R.string.ui_main_menu_show_net_files);
                        refreshTopBarView();
                        refresh();
                    } else {
                        backToParentDir();
                    }
                }
            }
        } else {
            setModle(Modle.NORMAL);
            clearSelected();
        }
    }

    /**
     * Moves to the parent by fid. If the cache has no model for it, the location resets to the
     * virtual root of the current part: the main group for part 2, gid 0 for part 1. Otherwise
     * gid, parent and name come from the cached model. The upload item is only ever hidden here
     * when rights are missing, never shown.
     */
    private void backToParentDir() {
        mCurrentDirFid = mCurrentDirParent;
        FileModel info = getFileModelByFid(mCurrentDirFid);
        if (info == null) {
            // 到达虚根目录
            if (mSelectPart == 2) {
                mCurrentDirGid = application.getCloudMainGid();
                mCurrentDirParent = 0;
                mCurrentDirFid = 0;
                mCurrentDirName = getResources().getString(R.string.ui_main_menu_show_group_files);
            } else {
                mCurrentDirGid = 0;
                mCurrentDirParent = 0;
                mCurrentDirFid = 0;
                mCurrentDirName = getResources().getString(R.string.ui_main_menu_show_net_files);
            }

            refreshTopBarView();

            refresh();
        } else {
            mCurrentDirGid = info.getGid();
            mCurrentDirParent = info.getParent();
            mCurrentDirName = info.getName();

            if (mSelectPart == 2
                    && FileBrowserActivity.groupNameMap != null
                    && FileBrowserActivity.groupNameMap.containsKey(mCurrentDirName)) {
                mCurrentDirName = FileBrowserActivity.groupNameMap.get(mCurrentDirName);
            }

            if (!FileAclRight.isHasWriteRight(info.getFid(), info.getRight())
                    || !FileAclRight.isHasUploadRight(info.getFid(), info.getRight())) {
                functionItem.getItemView().setVisibility(View.INVISIBLE);
            }

            setTitle(mCurrentDirName);
            refresh();
        }
    }

    /**
     * Receivers and both popups are released before super.onDestroy. A popup left showing would
     * outlive the activity's window.
     */
    @Override
    public void onDestroy() {
        // 注销通知
        unRegisterRefreshReceiver();
        unRegisterDownloadReceiver();
        unRegisterWpsEditSaveReceiver();
        if (topBarPopupWindow != null) {
            topBarPopupWindow.dismiss();
        }
        hideBottomActionBar();
        super.onDestroy();
    }

    // 数据加载监听器
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // With gid 0 in select_part 2, only the main group row is wanted. The data is delivered,
        // then groupItemClick reads that row and switches into the group. If no row matches,
        // super.onLoadFinished is not called and the footer count is not updated.
        if (mSelectPart == 2 && mCurrentDirGid == 0) {
            if (data != null && data.getCount() > 0) {
                data.moveToFirst();
                while (!data.isAfterLast()) {
                    int gid = data.getInt(data.getColumnIndex("gid"));
                    if (gid == application.getCloudMainGid()) {
                        super.onLoadFinished(cursorLoader, data);
                        groupItemClick(data);
                        setTitle(R.string.ui_main_menu_show_group_files);
                        return;
                    }
                    data.moveToNext();
                }
            }
        } else {
            // At the main group's root, other groups are appended below its files by querying rows
            // whose gid differs from the main gid and merging the two cursors.
            if (mSelectPart == 2 && mCurrentDirGid == application.getCloudMainGid()
                    && mCurrentDirFid == 0 && mCurrentDirParent == 0) {
                // 这里添加其它群组
                Uri uri = FileReq.generateUri(0L, 0L, 0L, 1, 1,
                        2, FileReq.ActionRule.NOT_DO, false);
                String selection = SQLUtility.getSelectionWithTemplete("%s<>?", "gid");
                Cursor cursor = getContentResolver().query(uri, null, selection,
                        new String[]{String.valueOf(application.getCloudMainGid())}, null);
                // startPos counts leading rows of the extra query until one with the main gid.
                // Since the query already excludes that gid, it normally equals the row count.
                // Example: 5 file rows and 3 other groups give boundaries of 5 and 8.
                int startPos = 0;
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (cursor.getInt(cursor.getColumnIndex("gid")) != application.getCloudMainGid()) {
                            startPos++;
                        } else {
                            break;
                        }
                    }
                }
                FileMergeCursor cursorMerge = new FileMergeCursor(new Cursor[]{data, cursor}, data.getCount(),
                        (data.getCount() + startPos));
                data = cursorMerge;
            }
            super.onLoadFinished(cursorLoader, data);

            // 统计文件数量
            countFile(data);

        }
    }

    /**
     * Counts files and directories by each row's attr and leaves the cursor past its last row. A
     * null cursor gives 0 and 0.
     */
    private void countFile(Cursor cursor) {
        long countFile = 0L;
        long countDir = 0L;
        if (null != cursor) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // 组装
                FileModel file = new FileModel(cursor);

                if (SFileInfo.isDir(file.getAttr())) {
                    countDir++;
                } else {
                    countFile++;
                }
                // 移动
                cursor.moveToNext();
            }
        }
        // For a merged cursor one directory is subtracted. Example: a merged cursor with 3
        // directories and 2 files shows 2 files and 2 directories in the footer.
        if (cursor instanceof FileMergeCursor) {
            countDir--;
        }

        mFooterTV.setText(String.format(getString(R.string.cloud_file_floder), countFile, countDir));
    }
}
