/*
 * Lists the current account's notes from the note content provider through a CursorLoader, and
 * lets the user open, select, delete or send them. A two-value mode drives the screen. In NORMAL,
 * a tap opens a note and a long press enters MULTISELECT. In MULTISELECT, a tap toggles the note
 * in mSelectedNotes, which is keyed by local path, and popup bars at the top and bottom offer
 * cancel, select all, delete and send. mModle changes only through setModle, which swaps the
 * long-click listener, shows or hides the popups and redraws the adapter. The adapter's bindView
 * reads the mode and the selection map to draw each row's icon. Delete and send both act on the
 * selected map and then return to NORMAL.
 */
package com.branoro.cloud.note;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.drasalio.android.utils.DateUtils;
import cn.drasalio.android.utils.FileNameUtil;
import cn.drasalio.android.utils.FileUtils;

import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.filebrowser.FileIconHelper;
import com.branoro.cloud.android.filebrowser.ListItemViewHolder;
import com.branoro.cloud.android.trans.NoteModel;
import com.branoro.cloud.android.util.FileUtil;
import com.branoro.cloud.android.util.IntentBuilder;
import com.branoro.cloud.note.bean.NoteInfo;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.CustomDialog;
import com.branoro.cloud.widget.TextActionBarItem;
import com.branoro.connect.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class NoteListActivity extends BasicActivity implements 
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private ListView mNoteListView;
	private TextActionBarItem mMutilModeItem;
	private NoteAdapter mNoteAdapter;

	private View mEmptyView;


	/**
	 * Null until MULTISELECT is first entered. A new popup is created each time the top bar is
	 * shown, which is why the hide methods check for null.
	 */
	PopupWindow topBarPopupWindow;

	PopupWindow bottomBarPopupWindow;
	private ActionBar mActionBar;
	private LinearLayout mLinearTopBar;
	private TextView mBtnMultiCancel;
	private TextView mBtnMultiSelect;
	private TextView mTitleMultiSelectCont;
	private LinearLayout mLinearBottomBar;
	private TextView mBtnOffFileDelete;
	private TextView mBtnOffFileSend;

	/**
	 * 选择模式
	 */
	public static enum Modle {
		NORMAL, MULTISELECT;
	}
	/**
	 * 当前模式 ，预设为正常模式
	 */
	private Modle mModle = Modle.NORMAL;
	
	/**
	 * 储存已选中文件的容器
	 */
	HashMap<String, NoteInfo> mSelectedNotes = new HashMap<String, NoteInfo>();
	
	/**
	 * A path already present keeps its first NoteInfo; a repeat add does not replace it.
	 */
	protected void addSelected(String notePath , NoteInfo noteinfo) {
		if (!selectedContains(notePath)) {
			mSelectedNotes.put(notePath, noteinfo);
		}
	}

	protected void clearSelected() {
		mSelectedNotes.clear();
	}

	/**
	 * Returns the live map, not a copy, so callers' changes alter the selection itself.
	 */
	protected HashMap<String, NoteInfo> getSelected() {
		return mSelectedNotes;
	}

	protected void removeSelected(String path) {
		mSelectedNotes.remove(path);
	}

	public boolean selectedContains(String path) {
		return getSelected().containsKey(path);
	}

	public Modle getModle() {
		return mModle;
	}

	/**
	 * The mode is stored first because notifyDataSetChanged makes bindView read getModle.
	 * Switching to NORMAL also empties the selection, since hideTopActionBar clears it. In
	 * MULTISELECT, showTopActionBar must run before setActionBarStateCount, because it creates the
	 * title view that the count is written into.
	 */
	public void setModle(Modle modle) {
		mModle = modle;
		switch (getModle()) {
		case NORMAL:
			mNoteListView.setOnItemLongClickListener(this);
			hideTopActionBar();
			hideBottomActionBar();
			break;
		case MULTISELECT:
			mNoteListView.setOnItemLongClickListener(null);
			showTopActionBar();
			showBottomActionBar();
			setActionBarStateCount();
			break;
		}
		mNoteAdapter.notifyDataSetChanged();
	}

	@Override
	public int getContentViewID() {
		return R.layout.cloud_activity_notelist;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUIBar();
		initUIView();
		refreshUIView();
		setModle(Modle.NORMAL);
	}
	
	@Override
	public ActionBar.Type getActionBarType() {
		return ActionBar.Type.Back;
	}
	
	@Override
	public boolean onHandleLeftActionBarItemClick(int id) {
		switch (id) {
		case -1:
			finish();
			break;
		default:
			break;
		}
		return true;
	}
	
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		return false;
	}

	@Override
	public int getNeedServiceType() {
		return 3;
	}

	private void initUIBar() {
		mActionBar = getSuActionBar();
		mActionBar.setLeftIcon(getResources().getDrawable(R.drawable.cloud_gd_action_bar_back));
		
		mMutilModeItem = getSuActionBar().newActionBarItem(TextActionBarItem.class);
		mMutilModeItem.setContentDescription(R.string.clear_notelist);
		addActionBarItem(mMutilModeItem, R.id.clear_notelist);
		// Hides the action bar's last child, the item just added. INVISIBLE keeps its space in the
		// layout.
		mActionBar.getChildAt(mActionBar.getChildCount() - 1).setVisibility(View.INVISIBLE);
				
	}
	
	private void initUIView() {
		setTitle(getString(R.string.title_note_center));

		mEmptyView = findViewById(android.R.id.empty);
		mNoteListView = (ListView) findViewById(R.id.local_note_list);
		mNoteListView.setEmptyView(mEmptyView);
		mNoteListView.setOnItemClickListener(this);
		mNoteListView.setOnItemLongClickListener(this);
		mNoteAdapter = new NoteAdapter(this, null);
		mNoteListView.setAdapter(mNoteAdapter);
	}

	private void refreshUIView() {
		// Loader id 0. initLoader reuses an existing loader with that id instead of starting a new
		// query.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri url = NoteModel.getContentUri();
		// Selects only rows whose account matches the current account, newest first by descending
		// _ID.
		CursorLoader cl = new CursorLoader(this, url, null, 
				String.format("%s=? ", "account"), 
				new String[] { getCurrentAccount() }, 
				"_ID DESC");

		cl.setUpdateThrottle(2 * 1000L); // update at most every two seconds
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor hands the old cursor back without closing it; the loader owns cursor
		// lifetimes. The empty view is updated from the new row count.
		mNoteAdapter.swapCursor(data);
		showEmptyView();
	}

	protected void showEmptyView() {
		showEmptyView(mEmptyView, R.id.empty_message, mNoteAdapter.getCount() == 0, R.string.note_null);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mNoteAdapter.swapCursor(null);
	}
	
	@Override 
	protected void onDestroy() { 
		hideTopActionBar();
		hideBottomActionBar();
		super.onDestroy(); 
		mNoteAdapter.changeCursor(null); 
	} 
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cr = (Cursor) parent.getItemAtPosition(position);
		if (cr.getCount() <= 0) {
			cr.close();
			return;
		}
		NoteInfo mNoteInfo = new NoteInfo(cr);
		switch (getModle()) {
			case NORMAL :
				normalClick(mNoteInfo);
				break;
			case MULTISELECT :
				if (selectedContains(mNoteInfo.lpath)) {
					((ImageView)view.findViewById(R.id.file_multi_operation)).setImageResource(R.drawable.cloud_icon_file_unchecked);
					removeSelected(mNoteInfo.lpath);
				} else {
					((ImageView)view.findViewById(R.id.file_multi_operation)).setImageResource(R.drawable.cloud_icon_file_checked);
					addSelected(mNoteInfo.lpath, mNoteInfo);
				}
				setActionBarStateCount();
				break;
		}
	}
	
	/**
	 * Paths ending in ".txt" open an ACTION_EDIT on the note's content URI; for example, id 7
	 * gives the content URI with "/7" appended. Any other path is opened through
	 * IntentBuilder.viewFile.
	 */
	public void normalClick(NoteInfo mNoteInfo){
		if (mNoteInfo.lpath.endsWith(".txt")) {
			Uri uri = NoteModel.getContentUri();
			uri = ContentUris.withAppendedId(uri, mNoteInfo.id);
			Intent intent = new Intent(Intent.ACTION_EDIT, uri);
			startActivity(intent);
		} else {
			IntentBuilder.viewFile(this, mNoteInfo.lpath);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cr = (Cursor) parent.getItemAtPosition(position);
		if (cr.getCount() <= 0) {
			cr.close();
			return false;
		}
		NoteInfo mNoteInfo = new NoteInfo(cr);
		switch (getModle()) {
			case NORMAL :	
				clearSelected();
				addSelected(mNoteInfo.lpath, mNoteInfo);
				setModle(Modle.MULTISELECT);
				break;
			case MULTISELECT :
				if (selectedContains(mNoteInfo.lpath)) {
					((ImageView)view.findViewById(R.id.file_multi_operation)).setImageResource(R.drawable.cloud_icon_file_unchecked);
					removeSelected(mNoteInfo.lpath);
				}else {
					((ImageView)view.findViewById(R.id.file_multi_operation)).setImageResource(R.drawable.cloud_icon_file_checked);
					addSelected(mNoteInfo.lpath, mNoteInfo);
				}
				break;
		}
		return true;
	}
	
	/**
	 * Each row is built from the note's local file on disk. The adapter is created with no
	 * automatic requery, because the loader supplies fresh cursors.
	 */
	class NoteAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;
		private final FileIconHelper mFileIconHelper;

		public NoteAdapter(Context context, Cursor cursor) {
			super(context, cursor, false);
			mInflater = LayoutInflater.from(context);
			mFileIconHelper = new FileIconHelper(context);
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			return super.swapCursor(newCursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// One holder per inflated row is stored as the view's tag, so bindView can skip
			// repeated findViewById calls.
			View convertView = mInflater.inflate(R.layout.cloud_file_browser_list_item, null);
			ListItemViewHolder fileView = new ListItemViewHolder();
			fileView.mFileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
			fileView.mFileName = (TextView) convertView.findViewById(R.id.file_name);
			fileView.mFileSize = (TextView) convertView.findViewById(R.id.file_size);
			fileView.mFileMTime = (TextView) convertView.findViewById(R.id.file_mtime);
			fileView.mFileOperationBarIcon = (ImageView)convertView.findViewById(R.id.file_multi_operation);
			convertView.setTag(fileView);
			return convertView;
		}

		@Override
		public void bindView(View view, Context cntext, Cursor cursor) {
			ListItemViewHolder fileView = (ListItemViewHolder) view.getTag();
			NoteInfo noteInfo = new NoteInfo(cursor);
			File file = new File(noteInfo.lpath);
			// The right-hand icon is shown in both modes. NORMAL draws an arrow, and MULTISELECT
			// draws a checked or unchecked box from the selection map.
			fileView.mFileOperationBarIcon.setVisibility(View.VISIBLE);
			
			switch (getModle()) {
			case NORMAL: {
				fileView.mFileOperationBarIcon.setImageResource(R.drawable.cloud_arraw);
				break;
			}
			case MULTISELECT: {
				//关闭查看相关文件详细信息功能   文件按钮显示
				fileView.mFileOperationBarIcon.setClickable(false);
				boolean selected = selectedContains(noteInfo.lpath);
				fileView.mFileOperationBarIcon.setImageResource(selected ? R.drawable.cloud_icon_file_checked : R.drawable.cloud_icon_file_unchecked);
				break;
			}
			}
			
			// Name, size, time and icon are set only when the file exists on disk. Otherwise the
			// row shows the note's name with no size, time or icon.
			if (file.isFile()) {
				String filename = file.getName();
				FileNameUtil.getExtFromFilename(filename);
				String name = FileNameUtil.getNameFromFilename(filename);
				fileView.mFileName.setText(name);
				// The file length in bytes is turned into a readable size string by
				// FileUtils.convertStorage.
				fileView.mFileSize.setText(FileUtils.convertStorage(file.length()));
				fileView.mFileSize.setVisibility(View.VISIBLE);
				fileView.mFileMTime.setText(DateUtils.formatDateString(file.lastModified()));
				fileView.mFileMTime.setVisibility(View.VISIBLE);
				mFileIconHelper.setIcon(file, fileView.mFileIcon);
			} else {
				fileView.mFileName.setText(FileNameUtil.getNameFromFilename(file.getName()));
				fileView.mFileSize.setVisibility(View.GONE);
				fileView.mFileMTime.setVisibility(View.GONE);
				fileView.mFileIcon.setImageDrawable(null);
			}
		}
		
	}
	
	/**
	 * actionBar 多选顶部展开bar
	 */

	public void hideTopActionBar() {
		// Clears the selection as well as dismissing the bar, so every path that hides the top bar
		// also empties mSelectedNotes.
		clearSelected();
		if (topBarPopupWindow != null) topBarPopupWindow.dismiss();
	}

	public void showTopActionBar() {
		// The bar's y position is the list's top on screen minus the bar height, so the bar sits
		// just above the list. For example, a list at y=200 with a 120px bar places the popup at
		// y=80.
		mLinearTopBar = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cloud_bar_top_action, null);
		mTitleMultiSelectCont = (TextView) mLinearTopBar.findViewById(R.id.gd_action_bar_title);
		int viewHight = (int) this.getResources().getDimension(R.dimen.gd_action_bar_height);
		topBarPopupWindow = new PopupWindow(mLinearTopBar, ViewGroup.LayoutParams.MATCH_PARENT, viewHight);
		topBarPopupWindow.setAnimationStyle(R.style.AnimTop);

		// 在列表上方显示
		int[] location = new int[2];
		mNoteListView.getLocationOnScreen(location);
		topBarPopupWindow.showAtLocation(getContentView(), Gravity.TOP, location[0], location[1] - viewHight);

		mBtnMultiCancel = (TextView) mLinearTopBar.findViewById(R.id.btn_multi_cancel);
		mBtnMultiSelect = (TextView) mLinearTopBar.findViewById(R.id.btn_multi_select);
		mBtnMultiCancel.setOnClickListener(listener);
		mBtnMultiSelect.setOnClickListener(listener);
	}

	/**
	 * Shared by the buttons on both popup bars, and dispatched by view id.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_multi_cancel:
				clearSelected();
				setModle(Modle.NORMAL);
				break;
			case R.id.btn_multi_select:
				// The button's own label holds the toggle state. If it reads select_no_all,
				// everything is cleared; otherwise every row is selected. In both cases the label
				// is then flipped.
				if (mBtnMultiSelect.getText().toString().trim().equals(getString(R.string.select_no_all))) {
					clearSelected();
					mBtnMultiSelect.setText(R.string.select_all);
				} else {
					addAllSelected();
					mBtnMultiSelect.setText(R.string.select_no_all);
				}
				NoteListActivity.this.setActionBarStateCount();
				mNoteAdapter.notifyDataSetChanged();
				break;
			case R.id.btn_file_delete:
				deleteConfirm();
				break;
			case R.id.btn_file_send:
				sendNotes();
				break;
			}
		}
	};
	
	/**
	 * Walks the adapter's cursor from the first row to past the last, adding each row keyed by its
	 * path. Rows sharing a path are counted once. The label changes only when a cursor exists.
	 */
	private void addAllSelected() {
		if (mBtnMultiSelect.getText().toString().trim().equals(getString(R.string.select_no_all))) {
			clearSelected();
			mBtnMultiSelect.setText(R.string.select_all);
		} else {
			Cursor cursor = mNoteAdapter.getCursor();
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					NoteInfo noteInfo = new NoteInfo(cursor);
					addSelected(noteInfo.lpath, noteInfo);
					cursor.moveToNext();
				}
				mBtnMultiSelect.setText(R.string.select_no_all);
			}
		}
		mNoteAdapter.notifyDataSetChanged();
	}
	
	/**
	 * actionBar 多选底部展开bar
	 */

	private void showBottomActionBar() {
		// The bar's height uses the list item height dimension, and the bar is anchored at the
		// bottom centre of the content view.
		mLinearBottomBar = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cloud_bar_bottom_action_tran, null);
		
		int bottomBarHight = (int) this.getResources().getDimension(R.dimen.list_item_height);
		bottomBarPopupWindow = new PopupWindow(mLinearBottomBar, ViewGroup.LayoutParams.MATCH_PARENT, bottomBarHight);
		bottomBarPopupWindow.setAnimationStyle(R.style.AnimBottom);
		
		bottomBarPopupWindow.showAtLocation(getContentView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		mBtnOffFileDelete = (TextView) mLinearBottomBar.findViewById(R.id.btn_file_delete);
		mBtnOffFileSend = (TextView) mLinearBottomBar.findViewById(R.id.btn_file_send);
		
		// The send button is made visible in code rather than left to the layout's default.
		mBtnOffFileSend.setVisibility(View.VISIBLE);
		
		mBtnOffFileDelete.setOnClickListener(listener);
		mBtnOffFileSend.setOnClickListener(listener);
	}

	private void hideBottomActionBar() {
		if (bottomBarPopupWindow != null) {
			bottomBarPopupWindow.dismiss();
		}
	}
	
	/**
	 * 设置 顶部actionbar Title 状态   文件个数
	 */
	public void setActionBarStateCount() {
		// 设置actionbar数字标识
		HashMap<String, NoteInfo> select = getSelected();
		// The title count is the number of distinct selected paths. For example, three selected
		// notes format selected_files_size with 3.
		int selectSize = select.size();
		mTitleMultiSelectCont.setText(getString(R.string.selected_files_size, selectSize));

		int size = getSelected().size();
		mTitleMultiSelectCont.setText(getString(R.string.selected_files_size, size));
	}
	
	/**
	 * Deletion runs only from the positive button. The negative button has no listener and just
	 * dismisses the dialog.
	 */
	public void deleteConfirm() {
		Dialog dialog = new CustomDialog.Builder(this)
				.setTitle(R.string.file_delete)
				.setMessage(getString(R.string.offline_delete_confirm_message))
				.setPositiveButton(com.branoro.style.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteNotes();
					}
				}).setNegativeButton(com.branoro.style.R.string.cancel, null).create();
		dialog.show();
	}
	
	/**
	 * With no current account, nothing is deleted and both the mode and the selection stay as they
	 * are. Otherwise each selected note is deleted, and the screen returns to NORMAL.
	 */
	public void deleteNotes(){
		if(!TextUtils.isEmpty(getCurrentAccount())){
			Collection<NoteInfo> noteList = getSelected().values();
			Iterator<NoteInfo> i = noteList.iterator();
			while (i.hasNext()) {
				NoteInfo noteInfo = i.next();
				deleteNote(noteInfo);
			}
			clearSelected();
			setModle(Modle.NORMAL);
		}
	}
	
	/**
	 * Removes the provider row by note id first, then deletes the local file at the note's path.
	 */
	public void deleteNote(NoteInfo noteInfo){
		getContentResolver().delete(ContentUris.withAppendedId(NoteModel.getContentUri(), noteInfo.id), null, null);
		FileUtils.delete(noteInfo.lpath);
	}
	
	/**
	 * Builds the file list from the selection keys, which are the local paths, and hands all the
	 * files to FileUtil.sendFile in one call. Like delete, it does nothing without a current
	 * account.
	 */
	public void sendNotes(){
		if(!TextUtils.isEmpty(getCurrentAccount())){
			Set<String> notePathSet = getSelected().keySet();
			Iterator<String> i = notePathSet.iterator();
			ArrayList<File> fileList = new ArrayList<File>();
			while (i.hasNext()) {
				String notePath = i.next();
				File noteFile = new File(notePath);
				fileList.add(noteFile);
			}
			FileUtil.sendFile(this, fileList);
			clearSelected();
			setModle(Modle.NORMAL);
		}
	}
	
	@Override
	public void onBackPressed() {
		BackToParent();
	}
	
	private void BackToParent() {
		if (getModle() == Modle.MULTISELECT) {
			setModle(Modle.NORMAL);
			clearSelected();
		} else
			finish();
	}
}
