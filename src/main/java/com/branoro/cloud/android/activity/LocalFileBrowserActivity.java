/*
 * Lets the user browse local storage and pick files or folders for one of three actions taken from
 * the launching intent's action string: upload, backup or download. All modes share one selection
 * list, mSelectedFiles, and one backing list, mData, which the list adapter renders. openDirectory
 * or the background category task refills mData, and addSelected, removeSelected and clearSelected
 * refresh the title and upload button through updateTitleAndUploadConfirmButton. In upload mode
 * the user may pick a remote destination in another activity, and the upload button asks the
 * transfer service for space, then queues the chosen paths. When the destination group is the main
 * cloud group, it also posts one group-chat notice per file. onCreate must create the lists,
 * comparator and filters before initView, and must call initView before it attaches listeners and
 * runs the first load.
 */
package com.branoro.cloud.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.DateUtils;
import cn.drasalio.android.utils.FileNameUtil;
import cn.drasalio.android.utils.FileUtils;
import cn.drasalio.android.utils.SDCardUtil;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.ApplicationBean_;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.filebrowser.FileCategoryHelper;
import com.branoro.cloud.android.filebrowser.FileIconHelper;
import com.branoro.cloud.android.filebrowser.ListItemViewHolder;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarDrawable;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.NormalActionBarItem;
import com.branoro.cloud.widget.TextActionBarItem;
import com.branoro.connect.R;
import com.branoro.tool.NetWorkUtil;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class LocalFileBrowserActivity extends BasicActivity {
    public final static String KEY_SELECTED_PATH = "selected_path";
    public final static String KEY_SET_DEFAULT = "set_default";
    public final static String BACKUP_DIR_PATHS = "backup_dir_paths";
    private final static String LOG_TAG = LocalFileBrowserActivity.class
            .getSimpleName();
    public static final String EXTRA_DEFAULT_PATH = "default_path";
    /**
     * Request code used when launching RemoteFileBrowserActivity to pick a destination;
     * onActivityResult matches on it to read the chosen folder back.
     */
    private final static int SELECT_UPLOAD_DESTINATION_REQUEST_CODE = 1000;
    /**
     * Managed dialog id passed to showDialog; onCreateDialog builds the new-folder dialog for it
     * and onPrepareDialog resets its text each time it opens.
     */
    public final static int DLG_CREATE_NEW_FOLDER = 1;
    /**
     * Files currently ticked, compared with File.equals so the same path is never held twice. In
     * upload mode only regular files can enter it. Every directory change clears it, except in
     * backup mode, where ticks survive navigation.
     */
    private List<File> mSelectedFiles;
    private FileListAdapter mAdapter;
    /**
     * The very list instance handed to the adapter, so the code mutates it in place and calls
     * notifyDataSetChanged instead of swapping lists.
     */
    private List<File> mData;
    private View mEmptyView;

    private ActionType mCurrentAction;
    private Comparator<File> mDefaultSort;

    private ListView mListView;
    private LayoutInflater mInflater;
    /**
     * Starts at the storage root and is replaced in onCreate by a default path that is a
     * directory. openDirectory updates it, onBackPressed goes up from it and the new-folder dialog
     * creates inside it.
     */
    private File mCurrentDir = new File(SDCardUtil.getSdDirectory());
    // 新建文件夹
    private NormalActionBarItem mNewFolderActionBarItem;
    // 全选
    private TextActionBarItem mSelectAllActionBarItem;

    private String mCurrentCategory;
    private FileCategoryHelper mFileCatlogHelper;
    /**
     * Category that LoadSpecifiedFileTask queries; the task's constructor writes it, so it holds
     * the most recently requested category.
     */
    private FileCategoryHelper.FileCategory mCategory;
    private FileFilter mNormalFileFilter;
    private FileFilter mDirFileFilter;
    private View mFileContentView;
    // 上传的目的文件夹信息
    private String mCurrentUpLoadjid;
    private TextView mSelectUploadDestination;
    /**
     * Upload destination ids and name. In upload mode they are seeded from the launching intent,
     * with ids defaulting to 0 when absent, and they are replaced when the destination picker
     * returns.
     */
    private long mCurrentUploadDestGid;
    private long mCurrentUploadDestFid;
    private long mCurrentUploadDestParent;
    private String mCurrentUploadDestName;
    private Button mExecuteUploadButton;
    private LinearLayout mUploadOperationPan;

   /* -----------------xmppservice--------------*/

    protected RyXMPPBean xmppBean;

    private ApplicationBean applicationBean;

    protected RyConnection connection;
    protected RyChat chat;
    protected RyJidProperty property;
    /**
     * The launching intent's action string must equal one of these constant names, since onCreate
     * converts it with valueOf.
     */
    public enum ActionType {
        ACTION_UPLOAD, ACTION_BACKUP,ACTION_DOWNLOAD
    }

    @Override
    public int getContentViewID() {
        return R.layout.cloud_local_file_browser_content_view;
    }

    @Override
    public int getNeedServiceType() {
        return 5;
    }

    @Override
    public ActionBar.Type getActionBarType() {
        return ActionBar.Type.Back;
    }

    @Override
    public boolean onHandleLeftActionBarItemClick(int id) {
        switch (id) {
            case -1:
                this.onBackPressed();
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationBean = ApplicationBean_.getInstance_(this);
        // An intent without an action closes the screen at once, and the fields set below stay
        // unset.
        if (TextUtils.isEmpty(getIntent().getAction())) {
            finish();
        } else {
            mSelectedFiles = new ArrayList<File>();

            xmppBean = RyXMPPBean_.getInstance_(this);
            chat = xmppBean.provideChat();
            connection = xmppBean.provideConnection();
            property = xmppBean.provideJidProperty();
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // Chat target for the upload notices; it stays null without extras, in which case
            // doUploadFileMessage only shows a toast.
            mCurrentUpLoadjid = bundle != null ? bundle.getString("current_jid") : null;
            if (bundle != null && bundle.containsKey(EXTRA_DEFAULT_PATH)) {
                File folder = new File(bundle.getString(EXTRA_DEFAULT_PATH));
                // A default path that is not an existing directory is ignored, and the storage
                // root stays the start folder.
                if (folder.isDirectory()) {
                    mCurrentDir = folder;
                }
            }
            // valueOf throws IllegalArgumentException for any action that is not exactly
            // ACTION_UPLOAD, ACTION_BACKUP or ACTION_DOWNLOAD.
            mCurrentAction = ActionType.valueOf(intent.getAction());
            mData = new ArrayList<File>();
            // Only upload mode reads the destination and category extras; missing ids default to 0
            // and missing strings stay null.
            if (mCurrentAction.equals(ActionType.ACTION_UPLOAD)) {
                mCurrentUploadDestFid = intent.getLongExtra("current_fid", 0);
                mCurrentUploadDestGid = intent.getLongExtra("current_gid", 0);
                mCurrentUploadDestParent = intent.getLongExtra(
                        "current_parent", 0);
                mCurrentUploadDestName = intent.getStringExtra("current_name");
                mCurrentCategory = intent.getStringExtra("current_category");
            }
            // Folders sort before files. Within each group, names are compared with
            // String.compareTo, which is case-sensitive, so a file named B comes before a file
            // named a. Example: a folder z against a file a returns -1, so the folder is listed
            // first.
            mDefaultSort = new Comparator<File>() {

                @Override
                public int compare(File f1, File f2) {
                    if (f2.isDirectory() && !f1.isDirectory()) {
                        return 1;
                    } else if (f1.isDirectory() && !f2.isDirectory()) {
                        return -1;
                    }

                    return f1.getName().compareTo(f2.getName());
                }

            };
            mFileCatlogHelper = new FileCategoryHelper(this);
            // Drops entries the file system reports as hidden as well as any name starting with a
            // dot; used for upload listings and category searches.
            mNormalFileFilter = new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    // 这里可以进行文件文件的过滤
                    return !pathname.isHidden()
                            && !pathname.getName().startsWith(".");
                }
            };
            // Same rule as the normal filter but keeps folders only; backup and download modes
            // list just folders with it.
            mDirFileFilter = new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    // 这里可以进行文件文件的过滤
                    return !pathname.isHidden()
                            && !pathname.getName().startsWith(".")
                            && pathname.isDirectory();
                }
            };
            // initView must precede setupComponentClickListener, which attaches listeners to the
            // upload views looked up in initView.
            initView();
            setupComponentClickListener();
            // Upload mode starts from the requested category, while backup and download open
            // mCurrentDir directly.
            if (mCurrentAction.equals(ActionType.ACTION_UPLOAD)) {
                initData(mCurrentCategory);
            } else {
                openDirectory(mCurrentDir);
            }
        }
    }

    private void initView() {
        // The list shows mEmptyView by itself whenever the adapter has no rows, which includes the
        // time a category search is running.
        mEmptyView = findViewById(android.R.id.empty);
        mFileContentView = findViewById(R.id.file_content);
        mListView = (ListView) findViewById(R.id.file_list);
        mAdapter = new FileListAdapter(this,
                R.layout.cloud_file_browser_list_item, mData);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mEmptyView);

        // The select-all item is created here but added to the action bar only by
        // showCategoryPage(false).
        mSelectAllActionBarItem = getSuActionBar().newActionBarItem(
                TextActionBarItem.class);
        mSelectAllActionBarItem.setContentDescription(getString(R.string.select_all));
        setLeftActionBar(R.drawable.cloud_gd_action_bar_back);

        mNewFolderActionBarItem = getSuActionBar().newActionBarItem(
                NormalActionBarItem.class);
        mNewFolderActionBarItem.setDrawable(new ActionBarDrawable(this,
                R.drawable.cloud_icon_action_mkdir));
        mNewFolderActionBarItem.setContentDescription(R.string.create_new_folder);

        mInflater = LayoutInflater.from(this);
        mUploadOperationPan = (LinearLayout) findViewById(R.id.layout_upload_buttom);
        // Upload mode hides the bottom panel and disables the button until a file is ticked; the
        // button label carries the selected count, starting at 0.
        switch (mCurrentAction) {
            case ACTION_UPLOAD:
                setTitle(R.string.title_upload);
                mUploadOperationPan.setVisibility(View.GONE);
                mSelectUploadDestination = (TextView) findViewById(R.id.select_upload_destination);
                mExecuteUploadButton = (Button) findViewById(R.id.execute_upload);
                mExecuteUploadButton.setEnabled(false);
                mSelectUploadDestination.setText(getString(R.string.pls_choose_dir, mCurrentUploadDestName));
                mExecuteUploadButton.setText(getString(R.string.upload) + "(0)");
                break;

            default:
                break;
        }
    }

    private void initData(String category) {
        // A null or empty category loads nothing and leaves the list empty. All browses the
        // storage root as a folder tree; any other name must match a FileCategory constant or
        // valueOf throws.
        if (!TextUtils.isEmpty(category)) {

            if (FileCategoryHelper.FileCategory.All.name().equals(category)) {
                openDirectory(new File(SDCardUtil.getSdDirectory()));
                showCategoryPage(false);
            } else {
                loadSpecifiedCategory(FileCategoryHelper.FileCategory.valueOf(category));
            }
        }
    }

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        switch (item.getItemId()) {
            case R.id.localfilebrowser_newfile:
                showDialog(DLG_CREATE_NEW_FOLDER);
                break;
            case R.id.localfilebrowser_selectfile:

                // The select-all item is a toggle whose state is read back from its own content
                // description. If it reads the cancel text, everything is deselected and the label
                // returns to select-all; otherwise all rows are selected and the label flips to
                // cancel.
                if(item.getContentDescription().equals(getString(com.branoro.style.R.string.cancel))){
                    clearSelected();
                    mSelectAllActionBarItem.setContentDescription(R.string.select_all);
                } else {
                    // Only rows currently in mData are added, and in upload mode addAllSelected
                    // skips folders.
                    addAllSelected(mData);
                    mSelectAllActionBarItem.setContentDescription(com.branoro.style.R.string.cancel);
                }
                // Redraws all rows so their check icons match the new selection.
                mAdapter.notifyDataSetChanged();

                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Backup keeps its ticked folders while moving up; other modes start each folder with an
        // empty selection.
        if (!mCurrentAction.equals(ActionType.ACTION_BACKUP)) {
            clearSelected();
        }
        // File.equals compares path strings, so moving up stops only when the path equals the
        // storage root as written. At the root, or when mCurrentDir is null or a file, the screen
        // closes instead.
        if (mCurrentDir != null && !mCurrentDir.isFile()
                && !mCurrentDir.equals(new File(SDCardUtil.getSdDirectory()))) {
            openDirectory(mCurrentDir.getParentFile());
            updateTitleAndUploadConfirmButton();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the current destination unchanged; a returned result replaces
        // all four destination values, with missing ids read as 0.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_UPLOAD_DESTINATION_REQUEST_CODE:
                    if (data != null) {
                        mCurrentUploadDestFid = data.getLongExtra(
                                "dest_move_fid", 0);
                        mCurrentUploadDestParent = data.getLongExtra(
                                "dest_move_parent", 0);
                        mCurrentUploadDestGid = data.getLongExtra(
                                "dest_move_gid", 0);
                        mCurrentUploadDestName = data
                                .getStringExtra("dest_move_name");

                        mSelectUploadDestination.setText(getString(
                                R.string.pls_choose_dir,
                                mCurrentUploadDestName));
                    }
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Binds each File to a row; mFiles is the same list as mData, so row positions follow mData.
     */
    private class FileListAdapter extends ArrayAdapter<File> {
        private FileIconHelper mFileIconHelper;
        private List<File> mFiles;

        public FileListAdapter(Context context, int resource, List<File> files) {
            super(context, resource, files);
            this.mFiles = files;
            mFileIconHelper = new FileIconHelper(context);
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            View view;
            ListItemViewHolder holder;
            // Rows are recycled. A fresh row is inflated and its views are cached in a
            // ListItemViewHolder tag, while a recycled row reuses its cached holder, so every
            // field below is set on each bind to overwrite what the previous file left.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.cloud_file_browser_list_item,
                        null);
                holder = new ListItemViewHolder();
                holder.mFileIcon = (ImageView) view
                        .findViewById(R.id.file_icon);
                holder.mFileOperationBarIcon = (ImageView) view
                        .findViewById(R.id.file_multi_operation);
                holder.mFileName = (TextView) view
                        .findViewById(R.id.file_name);
                holder.mFileSize = (TextView) view
                        .findViewById(R.id.file_size);
                holder.mFileMTime = (TextView) view
                        .findViewById(R.id.file_mtime);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ListItemViewHolder) view.getTag();
            }

            final File file = mFiles.get(position);
            // The checked state is recomputed from mSelectedFiles on every bind rather than kept
            // in the row.
            boolean checked = selectedFilesContainsFile(file);

            if (file.isDirectory()) {
                holder.mFileIcon.setImageResource(R.drawable.cloud_icon_folder);
                holder.mFileName.setText(file.getName());
            } else {
                mFileIconHelper.setIcon(file, holder.mFileIcon);
                holder.mFileName.setText(file.getName());
            }
            int iconDrawable = R.drawable.cloud_icon_file_checked;
            int noCheckedDrawable = R.drawable.cloud_icon_file_unchecked;
            // Backup shows a check icon on every row, upload shows it only on regular files so
            // folders cannot be ticked from it, and download hides it.
            switch (mCurrentAction) {
                case ACTION_BACKUP:
                    holder.mFileOperationBarIcon
                            .setImageResource(!checked ? noCheckedDrawable
                                    : iconDrawable);
                    break;
                case ACTION_UPLOAD:
                    holder.mFileOperationBarIcon
                            .setImageResource(!checked ? noCheckedDrawable
                                    : iconDrawable);
                    if (file.isDirectory()) {
                        holder.mFileOperationBarIcon.setVisibility(View.GONE);
                    } else {
                        holder.mFileOperationBarIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                case ACTION_DOWNLOAD:
                    holder.mFileOperationBarIcon.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
            holder.mFileMTime.setText(DateUtils.formatDateString(file
                    .lastModified()));

            // Folders show no size; files show their length formatted by FileUtils.convertStorage.
            holder.mFileSize.setText((file.isDirectory() ? ""
                    : FileUtils.convertStorage(file.length())));

            // A new listener is set on each bind so it captures this row's file, not the file a
            // recycled row showed before.
            holder.mFileOperationBarIcon
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Backup mode is single choice: ticking a file clears every other tick
                            // and redraws the list before adding it, while unticking just removes
                            // it. Upload mode adds without clearing, so many files can be ticked.
                            boolean singleChoice = mCurrentAction
                                    .equals(ActionType.ACTION_BACKUP);
                            if (selectedFilesContainsFile(file)) {
                                ((ImageView) view)
                                        .setImageResource(R.drawable.cloud_icon_file_unchecked);
                                removeSelected(file);
                            } else {
                                ((ImageView) view)
                                        .setImageResource(R.drawable.cloud_icon_file_checked);
                                if (singleChoice) {
                                    clearSelected();
                                    mAdapter.notifyDataSetChanged();
                                }
                                addSelected(file);
                            }
                        }
                    });
            return view;
        }
    }

    private void showCategoryPage(boolean isVisiable) {
        // false shows the file list and content view together with the back and select-all items;
        // true hides them, clears the selection and restores the back drawable.
        mListView.setVisibility(isVisiable ? View.GONE : View.VISIBLE);
        mFileContentView.setVisibility(isVisiable ? View.GONE : View.VISIBLE);
        ActionBar actionBar = getSuActionBar();
        actionBar.setLeftActionBarVisiable(isVisiable ? View.GONE : View.VISIBLE);
        // Removing the item first keeps it from being added twice when the list page is shown
        // again.
        removeActionBarItem(mSelectAllActionBarItem);
        if (isVisiable) {
            setLeftActionBar(R.drawable.cloud_gd_action_bar_back);
            clearSelected();
        } else {
            mSelectAllActionBarItem.setContentDescription(R.string.select_all);
            addActionBarItem(mSelectAllActionBarItem, R.id.localfilebrowser_selectfile);
        }

    }

    private void setupComponentClickListener() {

        // Upload listeners are attached only in upload mode, since the upload button and
        // destination views are looked up only in that mode.
        if (mCurrentAction.equals(ActionType.ACTION_UPLOAD)){
            mExecuteUploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Off Wi-Fi, the upload waits for the user to confirm in a dialog, and
                    // cancelling the dialog skips it.
                    if (NetWorkUtil.getNetWorkType(LocalFileBrowserActivity.this) != NetWorkUtil.NETWORK_WIFI) {
                        // 使用流量
                        new MaterialDialog.Builder(LocalFileBrowserActivity.this)
                                .title(com.branoro.core.R.string.tips_dialog)
                                .content(R.string.cloud_not_wifi_upload)
                                .positiveText(com.branoro.style.R.string.ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        doUploadFiles();
                                    }
                                })
                                .negativeText(com.branoro.style.R.string.cancel)
                                .show();
                    } else {
                        doUploadFiles();
                    }

                }
            });
            mSelectUploadDestination.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LocalFileBrowserActivity.this, RemoteFileBrowserActivity.class);
                    intent.setAction("upload");
                    // The flag is true only when nothing is ticked yet.
                    intent.putExtra("is_select_upload_destination", getSelected().size() == 0);
                    intent.putExtra("current_name", mCurrentUploadDestName);
                    intent.putExtra("current_gid", mCurrentUploadDestGid);
                    intent.putExtra("current_fid", mCurrentUploadDestFid);
                    intent.putExtra("current_parent", mCurrentUploadDestParent);
                    intent.putExtra("select_part", getIntent().getIntExtra("select_part", 3));
                    startActivityForResult(intent, SELECT_UPLOAD_DESTINATION_REQUEST_CODE);
                }
            });
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Folders open in every mode. A tap on a file toggles its tick only in upload
                // mode, and it updates the icon in the tapped row directly instead of redrawing
                // the list.
                File selectFile = mData.get(position);
                if (selectFile.isDirectory()) {
                    openDirectory(selectFile);
                } else {
                    if (mCurrentAction.equals(ActionType.ACTION_UPLOAD)) {

                        ImageView operationIcon = (ImageView) view.findViewById(R.id.file_multi_operation);
                        if (selectedFilesContainsFile(selectFile)) {
                            operationIcon
                                    .setImageResource(R.drawable.cloud_icon_file_unchecked);
                            removeSelected(selectFile);
                        } else {
                            operationIcon
                                    .setImageResource(R.drawable.cloud_icon_file_checked);
                            addSelected(selectFile);
                        }
                    }
                }
            }
        });
    }

    /**
     * 上传文件
     */
    private void doUploadFiles() {
        // Chat notices go out before the space check, one per ticked file, and only when the
        // destination group equals the application's main cloud group gid.
        if (mSelectedFiles != null && mSelectedFiles.size() > 0) {
            //刚点击发起上传发送系统消息
            if (mCurrentUploadDestGid == application.getCloudMainGid()) {
                for (File selectFile : mSelectedFiles) {
                    doUploadFileMessage(selectFile);
                }
            }
        }
        try {
            // Sums the byte lengths of the ticked files for the space check; for example, files of
            // 1,000 and 2,500 bytes give 3,500.
            long totalUploadSize = getTotalSize();
            // The reply comes through an ICallback binder stub, so done may run on a binder
            // thread; this is why the error dialog below is posted with runOnUiThread.
            mTransService.allowUpload(mCurrentUploadDestGid, totalUploadSize,
                    new ICallback.Stub() {
                        @Override
                        public void done(com.branoro.cloud.android.Result result) throws RemoteException {
                            // A null error means the upload is allowed: the ticked paths are
                            // queued and the screen closes, and with nothing ticked it still
                            // closes without queuing. Any error is shown as an out-of-space
                            // message, whatever its cause.
                            if (result.getError() == null) {
                                String[] uploadFilesPaths = getSelectedFilesPaths();
                                if (uploadFilesPaths != null
                                        && uploadFilesPaths.length > 0) {
                                    uploadFile(uploadFilesPaths);
                                }

                                finish();
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new MaterialDialog.Builder(LocalFileBrowserActivity.this)
                                                .title(com.branoro.core.R.string.tips_dialog)
                                                .content(R.string.cloud_out_of_free_space)
                                                .positiveText(com.branoro.style.R.string.ok)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                });

                            }
                        }
                    });
        } catch (RemoteException e1) {
            // A failed service call is only logged, and the screen stays open with its selection.
            Log.e(LOG_TAG, "add file upload failed", e1);
        }
    }

    private void doUploadFileMessage(File selectFile) {
       /*上传消息字段：
        actionType: 3
        title: 文件名称
        subTitle: 上传到: 上传目的文件夹
        size: 文件大小
        action: openLocal
        url: 空
        destName: 目的文件夹名称
        destFid: 目的文件夹fid
        widgetExtra: 文件后缀
        jid: 当前用户jid
        */
        try {
            // Field values follow the layout listed above: size uses the same formatting as the
            // list rows, and widgetExtra holds the extension found by FileNameUtil.
            HashMap<String, String> messageMap = new HashMap<String, String>();
            messageMap.put("actionType", "3");

            messageMap.put("jid", connection.getJid());

            messageMap.put("title", selectFile.getName());

            // With no destination name the subtitle is empty rather than containing null.
            String upLoadtoDestPath = mCurrentUploadDestName == null ? "" : "上传到:  " + mCurrentUploadDestName;
            messageMap.put("subTitle", upLoadtoDestPath);
            messageMap.put("size", FileUtils.convertStorage(selectFile.length()));
            messageMap.put("destName", mCurrentUploadDestName);
            messageMap.put("destFid", String.valueOf(mCurrentUploadDestFid));
            messageMap.put("widgetExtra", FileNameUtil.getExtFromFilename(selectFile.getName()));
            messageMap.put("action", "openLocal");
            messageMap.put("url", "");

            try {
                // The notice is sent only as a group message to mCurrentUpLoadjid; a null jid, or
                // one whose property type is not groupchat, gets a toast instead.
                if (mCurrentUpLoadjid != null) {
                    final List<RyChat.RichObject> richObjects = new ArrayList<>();
                    richObjects.add(new RyChat.RichText("[网盘文件上传]"));
                    if (property.getType(mCurrentUpLoadjid) == RyJidProperty.Type.groupchat) {
                        chat.groupChat(mCurrentUpLoadjid, richObjects, messageMap);

                    } else {
                        showMsgToast("只有在群里可用");
                    }
                } else {
                    showMsgToast("发送消息失败");
                }
            } catch (RyXMPPException e) {
                // XMPP failures are printed and other exceptions are logged below, so a failed
                // notice does not interrupt doUploadFiles.
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "add file upload failed", e);
        }
    }

    private long getTotalSize() {
        long totalUploadSize = 0;
        List<File> selectedFiles = getSelected();
        for (File f : selectedFiles) {
            // File.length gives 0 for a file that no longer exists, so such a file adds nothing to
            // the total.
            totalUploadSize += f.length();
        }
        return totalUploadSize;
    }

    private void addSelected(File f) {
        // A duplicate is ignored, and in that case the title is not refreshed.
        if (!mSelectedFiles.contains(f)) {
            mSelectedFiles.add(f);
            updateTitleAndUploadConfirmButton();
        }
    }

    private void addAllSelected(List<File> fs) {
        for (File f : fs) {
            // Backup and download add every row; upload adds only regular files.
            switch (mCurrentAction) {
                case ACTION_BACKUP:
                    addSelected(f);
                    break;
                case ACTION_UPLOAD:
                    if (f.isFile()) {
                        addSelected(f);
                    }
                    break;
                default:
                    addSelected(f);
                    break;
            }
        }
    }

    private void removeSelected(File f) {
        // Removing a file that is not selected changes nothing, but the title and button are still
        // refreshed.
        mSelectedFiles.remove(f);
        updateTitleAndUploadConfirmButton();
    }

    private void clearSelected() {
        mSelectedFiles.clear();
        updateTitleAndUploadConfirmButton();
    }

    private List<File> getSelected() {
        // Returns the live list rather than a copy, so callers see later changes.
        return mSelectedFiles;
    }

    private boolean selectedFilesContainsFile(File file) {
        return mSelectedFiles.contains(file);
    }

    private String[] getSelectedFilesPaths() {
        // Paths come out in the order the files were ticked; an empty selection yields an empty
        // array.
        String[] selectedFilePaths = new String[mSelectedFiles.size()];
        for (int i = 0, count = mSelectedFiles.size(); i < count; i++) {
            selectedFilePaths[i] = mSelectedFiles.get(i).getAbsolutePath();
        }
        return selectedFilePaths;
    }

    private void updateTitleAndUploadConfirmButton() {
        // Backup always shows its fixed title and download changes nothing. Upload hides the panel
        // and disables the button at zero; otherwise it shows the count, so 2 ticked files give
        // the selected-count title with 2 and the label upload(2).
        switch (mCurrentAction) {
            case ACTION_BACKUP:
                setTitle(R.string.title_backup);
                break;

            case ACTION_UPLOAD:
                if (mSelectedFiles.size() == 0) {
                    setTitle(R.string.title_upload);
                    mExecuteUploadButton.setEnabled(false);
                    mUploadOperationPan.setVisibility(View.GONE);
                } else {
                    setTitle(getString(R.string.selected_files_size, mSelectedFiles.size()));
                    mExecuteUploadButton.setEnabled(true);
                    mUploadOperationPan.setVisibility(View.VISIBLE);
                }
                mExecuteUploadButton.setText(getString(R.string.upload) + "(" + mSelectedFiles.size() + ")");
                break;
            default:
                break;
        }
    }

    private void openDirectory(File file) {

        // A path that is not a directory, including a missing path, is ignored, leaving the list
        // and mCurrentDir as they were.
        if (file.isDirectory()) {
            if (!mCurrentAction.equals(ActionType.ACTION_BACKUP)) {
                clearSelected();
            }
            mData.clear();
            // Upload lists files and folders; backup and download list folders only.
            FileFilter fileFilter = mNormalFileFilter;
            switch (mCurrentAction) {
                case ACTION_BACKUP:
                    fileFilter = mDirFileFilter;
                    break;
                case ACTION_UPLOAD:
                    fileFilter = mNormalFileFilter;
                    break;
                case ACTION_DOWNLOAD:
                    fileFilter = mDirFileFilter;
                    break;

            }

            // listFiles returns null for directories that cannot be read, so the null check leaves
            // such a folder empty in the list.
            File[] children = file.listFiles(fileFilter);
            // listFiles returns null for directories that cannot be read
            if (children != null) {
                mData.addAll(Arrays.asList(children));
            }
            // Sorting after the list is filled keeps folders on top whatever order listFiles
            // returns.
            Collections.sort(mData, mDefaultSort);
            mAdapter.notifyDataSetChanged();
            mCurrentDir = file;
            if (file.equals(new File(SDCardUtil.getSdDirectory()))) {
                setLeftActionBar(R.drawable.cloud_gd_action_bar_back);
            } else {
                setLeftActionBar(R.drawable.cloud_gd_action_bar_back);
            }
            // Refreshes the title, since the selection may have been cleared above.
            updateTitleAndUploadConfirmButton();
        }
    }

    private void loadSpecifiedCategory(FileCategoryHelper.FileCategory fc) {
        // The list is emptied and redrawn at once, so old rows are not shown while the search
        // runs.
        showCategoryPage(false);
        mData.clear();
        mAdapter.notifyDataSetChanged();
        new LoadSpecifiedFileTask(fc).execute();
    }

    private class LoadSpecifiedFileTask extends
            AsyncTask<Void, Integer, Boolean> {
        private List<File> mResult;

        public LoadSpecifiedFileTask(FileCategoryHelper.FileCategory fc) {
            // Stores the category in the activity field mCategory, which doInBackground reads.
            mCategory = fc;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The empty view shows a searching message until onPostExecute switches it to the
            // searched message.
            showEmptyView(mEmptyView, R.id.empty_message, true,
                    R.string.searching);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showEmptyView(mEmptyView, R.id.empty_message, true,
                    R.string.searched);
            // mResult stays null when the query threw, so the list is left empty.
            if (mResult != null) {
                mData.clear();
                mData.addAll(mResult);
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // This runs on a background thread and only builds a sorted result. mData is filled
            // and the adapter notified in onPostExecute.
            try {
                List<File> files = mFileCatlogHelper.queryFilesByCategory(
                        mCategory, mNormalFileFilter, null);
                List<File> sorted = new ArrayList<File>(files);
                Collections.sort(sorted, mDefaultSort);
                mResult = sorted;
            } catch (Exception e) {
                Log.e(LOG_TAG, "load category failed", e);
            }
            // Returns true even after a failure; onPostExecute ignores the flag and relies on
            // mResult.
            return true;
        }
    }

    private void uploadFile(String[] filePaths) {
        try {
            // Nothing is queued when either service is unbound, and the success toast appears only
            // after addUploadTask returns without a RemoteException.
            if (mTransService != null && mAccountService != null) {
                mTransService.addUploadTask(
                        mAccountService.getCurrentAccount(),
                        mCurrentUploadDestGid, mCurrentUploadDestFid,
                        filePaths, false, true, new ICallback.Stub() {
                            @Override
                            public void done(com.branoro.cloud.android.Result result)
                                    throws RemoteException {
                            }
                        });
                showMsgToast(getString(R.string.message_add_task_success));
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "add file upload failed", e);
        }
    }




    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DLG_CREATE_NEW_FOLDER:
                // The activity's managed-dialog mechanism builds this dialog once per id, while
                // per-showing state is reset in onPrepareDialog.
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View newFolderDialogContentView = inflater.inflate(
                        R.layout.cloud_dialog_edit, null);

                dialog = new MaterialDialog.Builder(this)
                        .title(R.string.create_new_folder)
                        .customView(newFolderDialogContentView, false)
                        .positiveText(com.branoro.core.R.string.confirm)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                EditText edtFileName = (EditText) newFolderDialogContentView.findViewById(R.id.file_name);
                                String newFolderName = edtFileName.getEditableText().toString()
                                        .trim();
                                // The name is trimmed first, so a blank name is refused with a
                                // toast.
                                if (TextUtils.isEmpty(newFolderName)) {
                                    showMsgToast(getString(R.string.folder_name_null));
                                } else {
                                    File newFolder = new File(mCurrentDir,
                                            newFolderName);
                                    // mkdir fails when the folder already exists or its parent is
                                    // missing; on success the browser moves into the new, empty
                                    // folder.
                                    if (newFolder.mkdir() == false) {
                                        showMsgToast(getString(
                                                R.string.new_folder_failed,
                                                newFolder.getName()));
                                    } else {
                                        openDirectory(newFolder);
                                    }
                                }                            }
                        })
                        .negativeText(com.branoro.style.R.string.cancel)
                        .build();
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
            case DLG_CREATE_NEW_FOLDER:
                EditText fileName = (EditText) dialog
                        .findViewById(R.id.file_name);
                // Each showing refills the field with the default folder name and selects all of
                // it, so typing replaces it.
                fileName.setText(R.string.create_new_folder);
                fileName.setSelection(0, fileName.getEditableText().length());
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }
}
