/*
 * Lists every file under the current account's offline root, collected recursively in a background
 * AsyncTask and shown through FileListAdapter. In NORMAL mode a tap opens the file; a long press
 * switches to MULTISELECT with that file selected, which shows a top popup bar (cancel, select all
 * or none, selected count) and a bottom popup bar (delete, send). mSelectedFiles is the selection
 * shared with the adapter, and after each change to it or to the mode the code calls
 * changeBottomBarButtonState and notifyDataSetChanged so that buttons and row icons stay in step.
 * Back or cancel clears the selection and returns to NORMAL.
 */
package com.branoro.cloud.android.offline;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.drasalio.android.utils.FileUtils;
import cn.drasalio.android.utils.SDCardUtil;

import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.util.FileUtil;
import com.branoro.cloud.android.util.PathUtil;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.CustomDialog;
import com.branoro.cloud.widget.TextActionBarItem;
import com.branoro.connect.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Activity listing the offline files of the current account.
 */
public class OffLineFileActivity extends BasicActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	// 选中的文件
	private ArrayList<File> mSelectedFiles = new ArrayList<File>();

	private ActionBar mActionBar;
	// 顶部操作按钮
	private TextView mBtnMultiSelect;
	private TextView mBtnMultiCancel;
	// 底部的操作按钮

	private TextView mBtnOffFileDelete;
	private TextView mBtnOffFileSend;
	// 列表
	private List<File> mOffLineFileListData;
	private FileListAdapter mAdapter;
	// 显示的文件列表
	private ListView mListView;
	// 空文件显示
	private View mEmptyView;
	// 顶部和底部操作条
	private LinearLayout mLinearTopBar;
	private LinearLayout mLinearBottomBar;
	// 顶部和底部popupWindow
	private PopupWindow topBarPopupWindow;
	private PopupWindow bottomBarPopupWindow;
	// 标记查看模式
	private Modle mModle = Modle.NORMAL;
	// 顶部
	private TextView mTitleMultiSelectCont;

	public static enum Modle {
		NORMAL, MULTISELECT;
	}

	private List<File> queryOffLineFilesByPath(String offlinePath,
			Comparator<File> filesort) {
		ArrayList<File> result = new ArrayList<File>();

		File offLineRootFile = new File(offlinePath);

		filterOffLineFiles(offLineRootFile, result);

		return result;
	}

	/**
	 * Depth-first walk that adds plain files and descends into directories, so a file at
	 * root/a/b.txt and one at root/c.txt both end up in the list while the directories themselves
	 * do not.
	 */
	private void filterOffLineFiles(File rootFile, ArrayList<File> result) {
		// 不做用户的过滤，取用户的root目录
		File[] children = rootFile.listFiles();
		// listFiles returns null for a path that is not a readable directory, which ends this
		// branch without adding anything.
		if (children == null || children.length <= 0) {
			return;
		}

		for (File child : children) {
			if (child.isDirectory()) {
				filterOffLineFiles(child, result);
			} else {
				result.add(child);
			}
		}
	}

	public void hideTopActionBar() {
		// Leaving the top bar also drops the selection, so setModle(NORMAL) needs no separate
		// clear.
		clearSelected();
		if (topBarPopupWindow != null)
			topBarPopupWindow.dismiss();

	}

	/**
	 * Each call inflates a new bar and a new PopupWindow and rebinds the cancel and select buttons
	 * to this activity.
	 */
	public void showTopActionBar() {
		// 加载顶部topPopupWindow
		mLinearTopBar = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.cloud_bar_top_action, null);
		mTitleMultiSelectCont = (TextView) mLinearTopBar
				.findViewById(R.id.gd_action_bar_title);

		int viewHight = (int) getResources().getDimension(
				R.dimen.gd_action_bar_height);
		topBarPopupWindow = new PopupWindow(mLinearTopBar,
				ViewGroup.LayoutParams.MATCH_PARENT, viewHight);
		topBarPopupWindow.setAnimationStyle(R.style.AnimTop);

		int[] location = new int[2];
		mListView.getLocationOnScreen(location);

		// The y offset puts the bar just above the list: a list whose top is at 200 px with a 56
		// px bar is shown at y = 144.
		topBarPopupWindow.showAtLocation(getContentView(), Gravity.TOP,
				location[0], location[1] - viewHight);

		mBtnMultiCancel = (TextView) mLinearTopBar
				.findViewById(R.id.btn_multi_cancel);
		mBtnMultiSelect = (TextView) mLinearTopBar
				.findViewById(R.id.btn_multi_select);
		mBtnMultiCancel.setOnClickListener(this);
		mBtnMultiSelect.setOnClickListener(this);
	}

	private void showBottomActionBar() {
		// 加载底部bottomPopupWindow
		mLinearBottomBar = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.cloud_bar_bottom_action_tran, null);
		// The bottom bar is given the height of one list item and is anchored to the bottom centre
		// of the content view.
		int bottomBarHight = (int) getResources().getDimension(
				R.dimen.list_item_height);

		bottomBarPopupWindow = new PopupWindow(mLinearBottomBar,
				ViewGroup.LayoutParams.MATCH_PARENT, bottomBarHight);
		bottomBarPopupWindow.setAnimationStyle(R.style.AnimBottom);
		bottomBarPopupWindow.showAtLocation(getContentView(),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		mBtnOffFileDelete = (TextView) mLinearBottomBar
				.findViewById(R.id.btn_file_delete);

		mBtnOffFileSend = (TextView) mLinearBottomBar
				.findViewById(R.id.btn_file_send);
		mBtnOffFileSend.setVisibility(android.view.View.VISIBLE);
		mBtnOffFileDelete.setOnClickListener(this);
		mBtnOffFileSend.setOnClickListener(this);

	}

	private void hideBottomActionBar() {
		if (bottomBarPopupWindow != null)
			bottomBarPopupWindow.dismiss();
	}

	// 更改底部button状态
	private void changeBottomBarButtonState() {
		int size = getSelected().size();
		// Reads views created by showTopActionBar and showBottomActionBar, so multiselect must
		// have been entered at least once before this runs.
		mTitleMultiSelectCont.setText(this.getString(
				R.string.selected_files_size, size));
		// Send needs exactly one file and delete needs at least one: with 0 selected both are
		// disabled, with 1 both are enabled, with 3 only delete is.
		if (size == 1) {
			mBtnOffFileSend.setEnabled(true);
		} else {
			mBtnOffFileSend.setEnabled(false);
		}

		if (size <= 0) {
			mBtnOffFileDelete.setEnabled(false);
		} else {
			mBtnOffFileDelete.setEnabled(true);
		}
	}

	public Modle getModle() {
		return mModle;
	}

	/**
	 * Sets the mode first, because the adapter reads it during the notifyDataSetChanged at the
	 * end.
	 */
	public void setModle(Modle modle) {
		mModle = modle;
		if (mModle == Modle.MULTISELECT) {
			showTopActionBar();
			showBottomActionBar();
		} else {
			hideTopActionBar();
			hideBottomActionBar();
		}
		changeBottomBarButtonState();
		mAdapter.notifyDataSetChanged();
	}

	
	private void addSelected(File f) {
		// The contains check keeps each path in the list at most once, which lets select-all be
		// pressed repeatedly.
		if (!mSelectedFiles.contains(f)) {
			mSelectedFiles.add(f);
		}
	}

	private void addAllSelected(List<File> fs) {
		for (File f : fs) {
			addSelected(f);
		}
	}

	private void removeSelected(File f) {
		// remove(Object) drops the entry equal to this File; one that is not present is ignored.
		mSelectedFiles.remove(f);
	}

	private void clearSelected() {
		mSelectedFiles.clear();
	}

	private List<File> getSelected() {
		return mSelectedFiles;
	}

	public boolean selectedFilesContainsFile(File file) {
		return mSelectedFiles.contains(file);
	}

	/**
	 * get(0) throws on an empty list; it is reached only through the send button, which is enabled
	 * only when exactly one file is selected.
	 */
	private File getFistSelectFile() {
		File file = getSelected().get(0);
		return file;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bar and the list must exist before loading, since the load's completion writes into
		// mOffLineFileListData and mAdapter.
		initUIBar();
		initView();

		loadOffLineFiles();
	}

	@Override
	public int getContentViewID() {
		return R.layout.cloud_activity_file_manager;
	}

	@Override
	public int getNeedServiceType() {
		return 1;
	}

	@Override
	public ActionBar.Type getActionBarType() {
		return ActionBar.Type.Back;
	}

	private void initUIBar() {
		mActionBar = getSuActionBar();
		mActionBar.setLeftIcon(getResources().getDrawable(
				R.drawable.cloud_gd_action_bar_back));
		mActionBar.setTitle(getString(R.string.title_offline_file));

		final TextActionBarItem mBtnManagerActionBarItem = mActionBar
				.newActionBarItem(TextActionBarItem.class);
		mBtnManagerActionBarItem
				.setContentDescription(getString(R.string.select_all));
		addActionBarItem(mBtnManagerActionBarItem, 0);
		// 试图进行暂时的隐藏
		mActionBar.getChildAt(mActionBar.getChildCount() - 1).setVisibility(
				View.INVISIBLE);
	}

	private void initView() {
		mEmptyView = this.findViewById(android.R.id.empty);
		// 初始化ListView数据
		mListView = (ListView) findViewById(R.id.manager_file_list);

		// This list object is the adapter's backing list for the life of the activity; later code
		// changes its contents but never replaces it.
		mOffLineFileListData = new ArrayList<File>();
		mAdapter = new FileListAdapter(this,
				R.layout.cloud_file_browser_list_item, mOffLineFileListData);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
	}

	private void loadOffLineFiles() {
		// Without external storage ready no load starts, so the list stays empty.
		if (SDCardUtil.isSDCardReady()) {
			String offLineRootPath = PathUtil.getInstance().getRootPath(
					getCurrentAccount());

			LoadOffLineFileTask loadTask = new LoadOffLineFileTask();
			loadTask.execute(offLineRootPath);
		} else {
			showNoSDcardMsgToast();
		}

	}

	private class LoadOffLineFileTask extends
			AsyncTask<String, Integer, Boolean> {

		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after the background step completes.
		 */
		private List<File> mLoadedFiles;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// The contents are replaced in place rather than by a new list so that the adapter
			// keeps seeing the same reference.
			mOffLineFileListData.clear();
			mOffLineFileListData.addAll(mLoadedFiles);

			mAdapter.notifyDataSetChanged();
			// The empty message is shown only when the adapter has no rows after the load.
			showEmptyView(mEmptyView, R.id.empty_message,
					(mAdapter.getCount() == 0), R.string.offline_file_null);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String offlinePath = params[0];
			mLoadedFiles = queryOffLineFilesByPath(offlinePath,
					FileUtils.mDefaultSort);

			return true;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);
		File file = (File) obj;

		if (getModle() == Modle.MULTISELECT) {
			// In MULTISELECT a tap toggles the file and updates only the tapped row's icon, then
			// refreshes the counts and buttons.
			if (selectedFilesContainsFile(file)) {
				((ImageView) view.findViewById(R.id.file_multi_operation))
						.setImageResource(R.drawable.cloud_icon_file_unchecked);
				removeSelected(file);
			} else {
				((ImageView) view.findViewById(R.id.file_multi_operation))
						.setImageResource(R.drawable.cloud_icon_file_checked);
				addSelected(file);
			}
			changeBottomBarButtonState();
		} else {
			// 直接打开文件
			FileUtil.openFile(file, this);
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		File file = (File) obj;
		switch (getModle()) {
		case MULTISELECT:
			if (selectedFilesContainsFile(file)) {
				((ImageView) view.findViewById(R.id.file_multi_operation))
						.setImageResource(R.drawable.cloud_icon_file_unchecked);
				removeSelected(file);
			} else {
				((ImageView) view.findViewById(R.id.file_multi_operation))
						.setImageResource(R.drawable.cloud_icon_file_checked);
				addSelected(file);
			}
			changeBottomBarButtonState();
			break;
		case NORMAL:
			// Starting multiselect with just the pressed file makes the count 1, so both send and
			// delete are enabled at once.
			clearSelected();
			addSelected(file);
			setModle(Modle.MULTISELECT);
			break;
		default:
			break;
		}

		// Returning true consumes the long press, so the item click handler does not also run for
		// the same gesture.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_file_delete:
			Dialog dialogDelete = createDialogFileDelete();
			dialogDelete.show();
			break;
		case R.id.btn_file_send:
			doSendLocalFile();
			break;
		case R.id.btn_multi_cancel:
			clearSelected();
			setModle(Modle.NORMAL);
			break;
		case R.id.btn_multi_select:
			// The current button label decides the action: if it reads the select-none text the
			// selection is cleared, otherwise every listed file is added, and the label flips
			// either way.
			if (mBtnMultiSelect.getText().toString().trim()
					.equals(getString(R.string.select_no_all))) {
				clearSelected();
				mBtnMultiSelect.setText(R.string.select_all);
			} else {
				addAllSelected(mOffLineFileListData);
				mBtnMultiSelect.setText(R.string.select_no_all);
			}
			changeBottomBarButtonState();
			mAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}

	}

	/**
	 * 发送文件
	 */
	private void doSendLocalFile() {
		File file = getFistSelectFile();
		FileUtil.sendFile(this, file);

	}

	/**
	 * 删除文件 显示一个提示是否删除的Dialog
	 */
	private Dialog createDialogFileDelete() {
		return new CustomDialog.Builder(this).setTitle(R.string.file_delete)
				.setMessage(getString(R.string.offline_delete_confirm_message))
				.setPositiveButton(com.branoro.style.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletion runs only from the positive button of the confirmation dialog.
						doDelete();
					}
				})
				.setNegativeButton(com.branoro.style.R.string.cancel,
						null).create();
	}

	/**
	 * 删除文件
	 */
	private void doDelete() {
		List<File> selectFiles = getSelected();
		// Each selected file is deleted from storage and removed from the list; the list removal
		// does not depend on what delete() returns.
		for (File file : selectFiles) {
			file.delete();
			mOffLineFileListData.remove(file);
		}
		mAdapter.notifyDataSetChanged();
		// Cleared after the loop because the loop iterates over mSelectedFiles itself, and
		// clearing it inside the loop would break the iteration.
		clearSelected();
		changeBottomBarButtonState();
	}

	
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// Returning false reports that no action bar item click is handled here.
		return false;
	}

	@Override
	public boolean onHandleLeftActionBarItemClick(int id) {
		onBackPressed();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Popups still showing when the activity is destroyed would outlive its window, so both
		// are dismissed first.
		if (topBarPopupWindow != null)
			topBarPopupWindow.dismiss();
		if (bottomBarPopupWindow != null)
			bottomBarPopupWindow.dismiss();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// In MULTISELECT, back only leaves the mode; the activity finishes on back only in NORMAL.
		if (getModle() == Modle.MULTISELECT) {
			clearSelected();
			setModle(Modle.NORMAL);
		} else
			finish();

	}

}
