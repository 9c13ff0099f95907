/*
 * Lets the user pick a folder in the cloud file tree, and the intent action chooses what that
 * folder is used for. A move or an upload-destination pick returns the folder ids as the activity
 * result, a save stores a shared item there, and a send uploads files passed in from other apps.
 * getIntentData sets the mode and the starting folder state (gid, fid, parent, name, select part),
 * and initView loads that folder through changeDirectory. Item clicks and back presses rewrite the
 * same folder fields and call changeDirectory again to restart loader 0. onLoadFinished also
 * records the current folder's file names, which the save flow uses to detect name clashes.
 */
package com.branoro.cloud.android.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.FileNameUtil;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.cloud.android.FileReq;
import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.file.FileInfo;
import com.branoro.cloud.android.filebrowser.FileAclRight;
import com.branoro.cloud.android.filebrowser.FileIconHelper;
import com.branoro.cloud.android.filebrowser.activity.FileBrowserActivity;
import com.branoro.cloud.android.filebrowser.activity.FileBrowserBasicActivity;
import com.branoro.cloud.android.filebrowser.activity.FileBrowserCursorAdapter;
import com.branoro.cloud.android.filesync.FileModel;
import com.branoro.cloud.android.group.GroupModel;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.client.model.ShareItem;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.TextActionBarItem;
import com.branoro.connect.R;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RemoteFileBrowserActivity extends FileBrowserBasicActivity implements AdapterView.OnItemClickListener {

	public static final String ACTION_MOVE = "move";
	public static final String ACTION_SAVE = "save";
	public static final String ACTION_SEND = "send";
	public static final String ACTION_UPLOAD = "upload";
	public static final String IS_SELECT_UPLOAD_DESTINATION = "is_select_upload_destination";
	public static final String IS_SELECT_SAVE_DESTINATION = "is_select_save_destination";
	private boolean isSelectUploadDestination;
	private boolean isSelectSaveDestination;
	public static final String DEST_MOVE_GID = "dest_move_gid";
	
	public static final String DEST_MOVE_PARENT = "dest_move_parent";
	public static final String DEST_MOVE_NAME = "dest_move_name";
	public static final String DEST_MOVE_FID = "dest_move_fid";
	
	private ArrayList<String> uploadfiles;

	private static final int ACTION_BAR_CANCEL = 1000;

	private String mMode;
	private ShareItem mShareItem;
	
	private int mFileType;
	private String mFileName;
	private ImageView mImageFileIcon;
	private TextView  mTextViewFileName;
	private LinearLayout mLinearFileInfo;
	private Button mBtnConfim;
	private Button mBtnCancel;

	private static final int LOCKSCREEN_REQUESTCODE = 0;
	private static final int LONGIN_REQUESTCODE = 1;
	private View mEmptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntentData();
		// getIntentData sets a mode for every non-null action and finishes on a null one, so a
		// null mode means the activity is already closing and no views are set up.
		if (mMode == null) {
			return;
		}

		initActionBar();

		initView();

		setupComponentClickListener();
	}

	private void getIntentData() {
		Intent it = getIntent();
		String action = it.getAction();
		if (action == null) {
			finish();
			return;
		}

		// In move mode, browsing starts in the folder that holds the file being moved: its gid and
		// parent fid come from the FileInfo extra.
		if (action.equals(ACTION_MOVE)) {
			mMode = ACTION_MOVE;
			Bundle extras = it.getExtras();
			mSelectPart = extras.getInt("select_part", 1);
			
			FileInfo info = extras.getParcelable("files");
			mFileType = info.attr;
			mFileName = info.name;
			
			mCurrentDirName = extras.getString("current_name");
			mCurrentDirGid = info.gid;
			mCurrentDirFid = info.parent;
			mCurrentDirParent = extras.getLong("current_parent", 0);
		} else if (action.equals(ACTION_UPLOAD)) {
			mMode = ACTION_UPLOAD;
			isSelectUploadDestination = it.getBooleanExtra(
					IS_SELECT_UPLOAD_DESTINATION, false);
			mSelectPart = it.getIntExtra("select_part", 1);
			mCurrentDirName = it.getStringExtra("current_name");
			mCurrentDirFid = it.getLongExtra("current_fid", 0);
			mCurrentDirGid = it.getLongExtra("current_gid", 0);
			mCurrentDirParent = it.getLongExtra("current_parent", 0);
		} else if (action.equals(ACTION_SAVE)){
			mMode = ACTION_SAVE;
			isSelectSaveDestination = it.getBooleanExtra(
					IS_SELECT_SAVE_DESTINATION, false);
			mSelectPart = it.getIntExtra("select_part", 1);
			mCurrentDirName = it.getStringExtra("current_name");
			
			mShareItem = it.getParcelableExtra("extra_share_info");

			mCurrentDirFid = 0;
			mCurrentDirGid = 0;
			mCurrentDirParent = 0;
		} else {
			mMode = ACTION_SEND;
			String currentAccount = getCurrentAccount();
			mSelectPart = 1;
			mCurrentDirName = it.getStringExtra("current_name");
			mCurrentDirFid = 0;
			mCurrentDirGid = 0;
			mCurrentDirParent = 0;
			if (!isLogined(currentAccount)) {
				
			}
			// The upload list is built once, here; the confirm button later reads it without
			// checking it again.
			uploadfiles = getFileModelPathList();

		}

	}
	
	

	private void initActionBar() {
		setLeftActionBar(R.drawable.cloud_gd_action_bar_back);
		TextActionBarItem btnNewFolderBarItem = getSuActionBar().newActionBarItem(TextActionBarItem.class);
		btnNewFolderBarItem.setContentDescription(com.branoro.style.R.string.cancel);
		addActionBarItem(btnNewFolderBarItem, ACTION_BAR_CANCEL);

	}

	private void initView() {
		setTitle(mCurrentDirName);
		
		mEmptyView = findViewById(android.R.id.empty);
		mListView = (ListView) findViewById(R.id.file_path_list);
		mCursorAdapter = new FileBrowserCursorAdapter(this, null);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mCursorAdapter);
		mBtnConfim = (Button) findViewById(R.id.btn_select_confirm);
		mBtnCancel = (Button) findViewById(R.id.btn_select_cancel);
		mLinearFileInfo = (LinearLayout) findViewById(R.id.move_file_info);
		mImageFileIcon = (ImageView) findViewById(R.id.file_icon);
		mTextViewFileName = (TextView) findViewById(R.id.file_name);
		// Every branch hides the file info row. Move mode still fills in its icon (folder icon or
		// extension-based icon) and name.
		if (mMode.equals(ACTION_MOVE)) {
			mLinearFileInfo.setVisibility(View.GONE);
			mBtnConfim.setText(com.branoro.core.R.string.confirm);
			
			String fileExt = FileNameUtil.getExtFromFilename(mFileName);
			if (SFileInfo.isDir(mFileType)) {
				mImageFileIcon.setImageResource(R.drawable.cloud_icon_folder);
			} else {
				int iconResID = FileIconHelper.getFileIcon(fileExt);
				mImageFileIcon.setImageResource(iconResID);
			}
			mTextViewFileName.setText(mFileName);
			
		} else if (isSelectUploadDestination) {
			mLinearFileInfo.setVisibility(View.GONE);
			mBtnConfim.setText(com.branoro.core.R.string.confirm);
		}else if (isSelectSaveDestination) {
			mLinearFileInfo.setVisibility(View.GONE);
			mBtnConfim.setText(com.branoro.style.R.string.ok);
		}else {
			mLinearFileInfo.setVisibility(View.GONE);
			mBtnConfim.setText(com.branoro.style.R.string.ok);
		}
		// Content loads only for a logged-in account; otherwise the list stays empty until a
		// successful login result reaches onActivityResult.
		if (isLogined(getCurrentAccount()))
			changeDirectory();
	}

	/**
	 * Every navigation step funnels through here. It updates the confirm button and restarts
	 * loader 0, so the new URI and sort order replace any load still running.
	 */
	private void changeDirectory() {
		boolean isSelectRootDir = isSelectRootDir();
		if (isSelectRootDir) {
			// Confirm is disabled on the group list, because no folder is selected there.
			mBtnConfim.setEnabled(false);
		} else {
			mBtnConfim.setEnabled(true);
		}
		Uri uri = FileReq.generateUri(mCurrentDirGid, mCurrentDirFid,
				mCurrentDirParent, 1, 1, mSelectPart,
				FileReq.ActionRule.FORCE, true);		
		LoaderManager lm = getLoaderManager();
		Bundle args = new Bundle();
		args.putParcelable("load_data_uri", uri);
		args.putString("load_data_order", mCurrentOrderType);
		lm.restartLoader(0, args, this);
	}

	/**
	 * True only on the top level of select part 2, where all three ids are 0 and the list rows are
	 * groups instead of files, as onItemClick also assumes.
	 */
	public boolean isSelectRootDir() {
		boolean isSelectRootDir = false;
		if (mSelectPart == 2 && mCurrentDirGid == 0
				&& mCurrentDirFid == 0 && mCurrentDirParent == 0) {
			isSelectRootDir = true;
		}
		return isSelectRootDir;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loading text appears only while the adapter has no rows, so a reload of a non-empty
		// folder keeps showing the old rows.
		showEmptyView(mEmptyView, R.id.empty_message,
				mCursorAdapter.getCount() == 0,
				com.branoro.core.R.string.loading);
		return super.onCreateLoader(id, args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		mCursorAdapter.swapCursor(data);
		showEmptyView(mEmptyView, R.id.empty_message,
				mCursorAdapter.getCount() == 0,
				R.string.empty_folder);
		// Runs after the swap, so the name set always describes the cursor the list is now
		// showing.
		requestCurFilesSet(data);
	}
	
	/**
	 * Names of the plain files in the folder now shown. The save flow checks it to warn before
	 * overwriting.
	 */
	private Set<String> mCurFileNameSet = new HashSet<String>();
	
	private void requestCurFilesSet(Cursor cursor) {
		// Cleared on every load so names from the previous folder never trigger a false overwrite
		// warning.
		mCurFileNameSet.clear();
		if (cursor != null) {
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop does not
			// run and the set stays empty.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final FileModel file = new FileModel(cursor);
				// Folders and rows with empty names are skipped; only file names can clash with a
				// saved item.
				if (!SFileInfo.isDir(file.getAttr()) 
					&& !TextUtils.isEmpty(file.getName())) {
						mCurFileNameSet.add(file.getName());
					}
				cursor.moveToNext();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mCursorAdapter.swapCursor(null);
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// Only the cancel item does anything, but every item click is reported as handled.
		switch (item.getItemId()) {
		case ACTION_BAR_CANCEL:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		}
		return true;
	}

	@Override
	public int getContentViewID() {
		return R.layout.cloud_activity_select_dialog;
	}

	@Override
	public int getNeedServiceType() {

		return 15;
	}

	@Override
	public ActionBar.Type getActionBarType() {
		return ActionBar.Type.Back;
	}

	@Override
	public boolean onHandleLeftActionBarItemClick(int id) {

		onBackPressed();

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// A successful login result loads the current folder, which initView skipped while
			// logged out.
			case LONGIN_REQUESTCODE:
				changeDirectory();
				break;
			}

		}
	}

	private void setupComponentClickListener() {
		mBtnConfim.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// In send mode the activity finishes whether or not anything was queued; an empty
				// list only produces a toast first.
				if (mMode.equals(ACTION_SEND)) {
					if (uploadfiles.size() == 0) {
						showMsgToast(getString(R.string.upload_file_path_illegal));
					} else {
						int size = uploadfiles.size();
						String[] fileUploadArray = new String[size];
						for (int i = 0; i < size; i++) {
							fileUploadArray[i] = uploadfiles.get(i);
						}
						// Files go into the folder now shown, identified by its gid and fid.
						doAddUploadTask(mCurrentDirGid, mCurrentDirFid,
								fileUploadArray, false);
					}

					finish();
				} else if (mMode.equals(ACTION_SAVE)) {
					// Save mode acts only when the destination flag was set in the intent;
					// otherwise the confirm button does nothing in this mode.
					if (isSelectSaveDestination) {
						String fileNameToSave = "";
						if (mShareItem != null) {
							fileNameToSave = mShareItem.name;
						}
						// Example: saving "a.pdf" into a folder that already lists a file "a.pdf"
						// asks first, and the positive button saves anyway. With no share item the
						// name is "", which the name set never holds because empty names are
						// skipped.
						if (mCurFileNameSet.contains(fileNameToSave)) {
							new MaterialDialog.Builder(RemoteFileBrowserActivity.this)
							.title(com.branoro.core.R.string.tips_dialog)
							.content(String.format(getString(R.string.cloud_file_exits), fileNameToSave))
							.positiveText(com.branoro.style.R.string.ok)
							.onPositive(new MaterialDialog.SingleButtonCallback(){
								@Override
								public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
									doShareSaveFromIM();
								}
				            }).negativeText(com.branoro.style.R.string.cancel)
							.show();
							
						} else {
							doShareSaveFromIM();							
						}					
					}
				} else {
					// Move and upload-destination picks both end here and return the folder now
					// shown through the DEST_MOVE_* extras.
					Intent it = new Intent();
					it.putExtra(DEST_MOVE_GID, mCurrentDirGid);
					it.putExtra(DEST_MOVE_PARENT, mCurrentDirParent);
					it.putExtra(DEST_MOVE_NAME, mCurrentDirName);
					it.putExtra(DEST_MOVE_FID, mCurrentDirFid);
					setResult(Activity.RESULT_OK, it);
					finish();
				}
			}
		});

		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In select part 1 writing is always allowed. In any other part, the ACL rights of
				// the current fid decide.
				boolean hasWriteRight = false;
				if(mSelectPart == 1){
					hasWriteRight = true;
				}else{
					int right = getFileRight(mCurrentDirFid);
					hasWriteRight = FileAclRight.isHasWriteRight(mCurrentDirFid, right);
				}
				if (hasWriteRight) {
					showDialog(LONGIN_REQUESTCODE);
				} else {
					showMsgToast(getString(R.string.access_deny_create));
				}
			}
		});
		mListView.setOnItemClickListener(this);
	}
	

	/**
	 * A two-step save: first the transfer service checks that the item's size may be uploaded
	 * (current space passed as 0), then the share is saved into the current fid. Both replies come
	 * through binder callbacks, which may run off the main thread, so every toast, dialog and
	 * finish is posted with runOnUiThread.
	 */
	private void doShareSaveFromIM() {
		try {
			long currentSpace = 0;
			long totalSize = mShareItem.fileInfo.size;
			mTransService.allowUpload(currentSpace,
					totalSize, new ICallback.Stub(){
						@Override
						public void done(Result result) throws RemoteException {
							if (result.getError() == null) {
								doShareSave(mShareItem.shareId, mCurrentDirFid, new ICallback.Stub(){
									@Override
									public void done(Result result)
											throws RemoteException {
										final boolean success = result.getError() == null;
										runOnUiThread(new Runnable(){
											@Override
											public void run() {
												if (success) {
													showMsgToast(getString(R.string.cloud_tip_save_success));
													// After a successful remote save, the local file
													// named by the "save_file_path" extra is copied into
													// this folder's local directory. The activity then
													// closes. On failure it stays open so the user can
													// choose again.
													File file = getLocalFile(mCurrentDirFid, mCurrentDirName);
													final String path = file.getAbsolutePath();
													final String fileName = getIntent().getStringExtra("save_file_path");
													if (!TextUtils.isEmpty(fileName)) {													
														copyFile(fileName, path);
													}
														finish();
												} else {
													showMsgToast(getString(R.string.cloud_tip_failure));
												}
											}
										});									
									}});								
							} else {
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										new MaterialDialog.Builder(RemoteFileBrowserActivity.this)
										.title(com.branoro.core.R.string.tips_dialog)
										.content(R.string.cloud_out_of_free_space)
										.positiveText(com.branoro.style.R.string.ok)
										.onPositive(new MaterialDialog.SingleButtonCallback(){
											@Override
											public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
												materialDialog.dismiss();
											}
							            }).show();
									}
								});
							}
						}
			});
		} catch (RemoteException e) {
			Log.e(TAG, "add file upload failed", e);
		}
	}

	/**
	 * The copy is named after the share item, not after the source file, and is placed in destDir.
	 * A missing source file is silently skipped.
	 */
	private void copyFile(String srcPath, String destDir) {		
		File file = new File(srcPath);
		if (file.exists()) {
			try {
				File desPath = new File(destDir);
				if (!desPath.exists()) {
					desPath.mkdirs();
				}
				File desFile = new File(destDir + File.separator + mShareItem.name);
				// The canonical check rejects a share name that resolves outside destDir; "../x",
				// for example, would escape the directory and is only logged.
				if (!desFile.getCanonicalPath().startsWith(
						desPath.getCanonicalPath() + File.separator)) {
					Log.e(TAG, "invalid file name: " + mShareItem.name);
					return;
				}
				desFile.deleteOnExit();
				desFile.createNewFile();
				FileInputStream in = new FileInputStream(file);
				try {
					FileOutputStream out = new FileOutputStream(desFile);
					try {
						FileChannel fileChannelIn = in.getChannel();
						FileChannel fileChannelOut = out.getChannel();
						// transferTo copies the whole source channel in one call. The nested
						// finally blocks close both streams even if the transfer throws.
						fileChannelIn.transferTo(0, fileChannelIn.size(), fileChannelOut);
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects local paths from the incoming share intent: one stream for ACTION_SEND, a list for
	 * ACTION_SEND_MULTIPLE, or the data URI's path for ACTION_VIEW. Stream URIs that FileUtils
	 * cannot turn into a path are skipped. Any other action gives an empty list, which makes
	 * confirm show the illegal path toast.
	 */
	private ArrayList<String> getFileModelPathList() {
		ArrayList<String> mFileModelPathList = new ArrayList<String>();
		Intent intent = getIntent();
		String action = intent.getAction();  
		if(Intent.ACTION_SEND.equals(action)){  
			if(intent.getExtras()==null){  
			 }else{  
				 Bundle extras = intent.getExtras();  
				 if(extras.containsKey(Intent.EXTRA_STREAM)){  
					 Uri uri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);  
					 String filePath = FileUtils.getPath(this, uri);
					 if (filePath != null) {
						 mFileModelPathList.add(filePath);
					 }
				 }
			 }
		}
		else if(Intent.ACTION_SEND_MULTIPLE.equals(action)){  
			Bundle extras = intent.getExtras();  
			 if(extras.containsKey(Intent.EXTRA_STREAM)){  
				 ArrayList<? extends Parcelable> mList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);  
				 for(Parcelable pa:mList){
					 Uri uri = (Uri)pa;  
					 String filePath = FileUtils.getPath(this, uri);
					 if (filePath != null) {
						 mFileModelPathList.add(filePath);
					 }
				 }
			 }
		}
		else if(Intent.ACTION_VIEW.equals(action)){  
			 if(intent.getExtras()==null){  
			 }else{  
				 Uri uri = intent.getData();  
				 mFileModelPathList.add(uri.getPath());
			 }
		} 
		return mFileModelPathList;
	}
	

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Object obj = adapterView.getItemAtPosition(position);

		// The adapter returns its cursor already positioned on the clicked row, so the models
		// below read that row.
		if (obj != null && obj instanceof Cursor) {
			Cursor c = (Cursor) obj;
			if (c.getCount() > 0) {
				// On the group list, a clicked row is a group. Entering it sets only the gid, so
				// fid and parent stay 0 and the group's top level is loaded.
				if (mSelectPart == 2
						&& mCurrentDirGid == 0 && mCurrentDirFid == 0
						&& mCurrentDirParent == 0) {
					GroupModel info = new GroupModel(c);
					mCurrentDirGid = info.getGid();
					mCurrentDirName = info.getName();
					mCurrentGroupRight = info.getRight();
					setTitle(mCurrentDirName);

					changeDirectory();
				} else {
					FileModel info = new FileModel(c);
					int attr = info.getInt("attr");
					// Only folders are navigable; clicks on plain files are ignored.
					if (SFileInfo.isDir(attr)) {
						// is dir
						mCurrentDirName = info.getName();

						mCurrentDirFid = info.getFid();
						mCurrentDirParent = info.getParent();
						mCurrentDirGid = info.getGid();
						setTitle(mCurrentDirName);
						changeDirectory();
					}
				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back steps up one level of the tree and closes the activity at its top. Example in
		// select part 2: inside group 5 with fid 0 and parent 0, back returns to the group list
		// (gid 0). A second back then finishes.
		if (mSelectPart == 2) {
			if (mCurrentDirGid == 0 && mCurrentDirFid == 0
					&& mCurrentDirParent == 0) {
				finish();
			} else if (mCurrentDirFid == 0 && mCurrentDirParent == 0
					&& mCurrentDirGid > 0) {
				mCurrentDirName = getResources().getString(
						R.string.ui_main_menu_show_group_files);
				setTitle(mCurrentDirName);
				mCurrentDirGid = 0;
				changeDirectory();
			} else if (mCurrentDirFid > 0 && mCurrentDirParent == 0) {
				finish();
			} else {
				backToParentDir();
			}

		} else {
			if (mCurrentDirParent == 0 && mCurrentDirFid == 0) {
				finish();
			} else if (mCurrentDirParent == 0 && mCurrentDirFid > 0) {
				mCurrentDirFid = 0;
				mCurrentDirName = getResources().getString(
						R.string.ui_main_menu_show_net_files);
				setTitle(mCurrentDirName);
				changeDirectory();
			} else {
				backToParentDir();
			}
		}

	}

	/**
	 * 返回父目录
	 */
	private void backToParentDir() {
		mCurrentDirFid = mCurrentDirParent;
		FileModel info = getFileModelByFid(mCurrentDirFid);
		mCurrentDirGid = info.getGid();
		mCurrentDirParent = info.getParent();
		mCurrentDirName = info.getName();
		// Folders in the main cloud gid may have display names in groupNameMap, and those replace
		// the stored name in the title.
		if (mCurrentDirGid == application.getCloudMainGid()
				&& FileBrowserActivity.groupNameMap != null
				&& FileBrowserActivity.groupNameMap
						.containsKey(mCurrentDirName)) {
			mCurrentDirName = FileBrowserActivity.groupNameMap
					.get(mCurrentDirName);
		}
		setTitle(mCurrentDirName);
		changeDirectory();
	}

	@Override
	protected void refreshDataStart() {
		// The refresh callbacks show a message only while the list has no rows. It reads loading
		// at the start and empty folder on success or failure.
		showEmptyView(mEmptyView, R.id.empty_message,
				mCursorAdapter.getCount() == 0,
				com.branoro.core.R.string.loading);

	}

	@Override
	protected void refreshDataSuccess() {
		showEmptyView(mEmptyView, R.id.empty_message,
				mCursorAdapter.getCount() == 0,
				R.string.empty_folder);
	}

	@Override
	protected void refreshDataFailed() {
		showEmptyView(mEmptyView, R.id.empty_message,
				mCursorAdapter.getCount() == 0,
				R.string.empty_folder);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
