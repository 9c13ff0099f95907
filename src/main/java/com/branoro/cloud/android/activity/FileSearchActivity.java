/*
 * Runs a name search over the file list and either hands a chosen folder back to the caller or
 * opens a chosen file. Edits to the search field, the keyboard search action and onSearchRequested
 * all lead to addSearchFileAction. That method builds a selection from the "select_part" extra
 * plus a LIKE pattern on the name column, packs it with a URI and sort order into a Bundle, and
 * restarts loader 0. onLoadFinished swaps the resulting cursor into the adapter and refreshes the
 * result-count label. The OnSearching flag makes the "no results" message appear only for loads
 * started by a query.
 */
package com.branoro.cloud.android.activity;

import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.drasalio.android.utils.SQLUtility;

import com.branoro.cloud.android.FileReq;
import com.branoro.cloud.android.file.FileInfo;
import com.branoro.cloud.android.filebrowser.activity.FileBrowserBasicActivity;
import com.branoro.cloud.android.filebrowser.activity.FileBrowserCursorAdapter;
import com.branoro.cloud.android.filebrowser.activity.FileClickListener;
import com.branoro.cloud.android.filesync.FileModel;
import com.branoro.cloud.android.util.ScTextWatcher;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.cloud.widget.TextActionBarItem;
import com.branoro.connect.R;

import java.util.ArrayList;

public class FileSearchActivity extends FileBrowserBasicActivity implements
		TextView.OnEditorActionListener, AdapterView.OnItemClickListener {
	protected static final String TAG = FileSearchActivity.class
			.getSimpleName();
	/**
	 * Item id that onHandleActionBarItemClick maps to finish(), so this action bar item simply
	 * closes the search screen.
	 */
	private static final int SEARCH_FILE_SUBMIT = 7001;
	/**
	 * Extra key under which a chosen folder's FileInfo travels back to the caller in the result
	 * intent.
	 */
	public static final String OPEN_SEARCH_FOLDER = "open_search_folder";

	private EditText mEditSearchKey;
	private Button mBtnInputKeyCancel;
	private TextView mLabelSearchResult;
	private TextActionBarItem mSubmitActionBarItem;
	private View mEmptyView;

	/**
	 * Set when a query is issued and cleared by onLoadFinished after it decides the empty message,
	 * or when the search box is emptied; any other load leaves the empty view as it was.
	 */
	private boolean OnSearching;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		initActionBar();
		initViews();
		mFileClickListener = new FileClickListener(this);
		doRegisterDownloadReceiver();
	}

	private void initData() {
		Intent intent = getIntent();
		// Picks the gid filter in addSearchFileAction: 1 means gid = 0, 2 means gid > 0. A missing
		// key reads as 0 and takes the default branch; the intent must still carry extras, since
		// getExtras() is dereferenced directly.
		mSelectPart = intent.getExtras().getInt("select_part");
	}

	public void initActionBar() {
		getSuActionBar().setLeftActionBarVisiable(View.GONE);
		getSuActionBar()
				.setCenterLayout(R.layout.cloud_view_search_container);

		mSubmitActionBarItem = getSuActionBar()
				.newActionBarItem(TextActionBarItem.class);
		mSubmitActionBarItem.setContentDescription(this
				.getString(R.string.btn_str_cancel));
		addActionBarItem(mSubmitActionBarItem, SEARCH_FILE_SUBMIT);
	}

	private void initViews() {
		mEmptyView = findViewById(android.R.id.empty);
		mCursorAdapter = new FileBrowserCursorAdapter(this, null);
		mListView = (ListView) findViewById(R.id.search_file_list);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemClickListener(this);
		mLabelSearchResult = (TextView) findViewById(R.id.search_result_label);
		mEditSearchKey = (EditText) findViewById(R.id.edit_search_key);
		mBtnInputKeyCancel = (Button) findViewById(R.id.search_input_key_cancel);
		mEditSearchKey.setOnEditorActionListener(this);

		ScTextWatcher scTextNameWatcher = new ScTextWatcher(this,
				mEditSearchKey, mBtnInputKeyCancel);
		mEditSearchKey.addTextChangedListener(scTextNameWatcher);
		
		// Reruns the search after every edit so results track typing; emptying the field lands in
		// the empty-key branch, which clears the list.
		mEditSearchKey.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				addSearchFileAction();
			}
		});
		

		// No cursor is attached yet, so the count is 0 and the empty view starts with the prompt
		// to enter a search term.
		showEmptyView(mEmptyView, R.id.empty_message,
				mCursorAdapter.getCount() == 0, R.string.please_input_search_info);
	}

	@Override
	public int getContentViewID() {
		return R.layout.cloud_activity_search;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_input_key_cancel:
			// Setting empty text fires the text watchers, which reset the list and loader through
			// addSearchFileAction.
			mEditSearchKey.setText("");
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean bRet = false;
		// Only the keyboard's search action is consumed; returning false for other actions leaves
		// them to the editor's default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			addSearchFileAction();
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Trims the key; blank input drops the cursor and zeroes the label. Otherwise the placeholders
	 * and their arguments are appended in the same order. For example, select_part 2 and key "re"
	 * give "gid>?" combined with "name LIKE ?" and the arguments ["0", "%re%"].
	 */
	private void addSearchFileAction() {
		String searchKeyString = mEditSearchKey.getText().toString().trim();

		if (TextUtils.isEmpty(searchKeyString)) {
			// Destroying loader 0 keeps a search still in flight from delivering rows after the
			// box was cleared.
			getLoaderManager().destroyLoader(0);
			mCursorAdapter.swapCursor(null);
			mCursorAdapter.notifyDataSetChanged();
			mLabelSearchResult.setText(getString(R.string.search_result_label,
					mCursorAdapter.getCount()));
			OnSearching = false;
		} else {
			OnSearching = true;
			mLabelSearchResult.setVisibility(View.VISIBLE);
			ArrayList<String> selectionArgList = new ArrayList<String>();
			Uri searchUri = FileReq.generateUri(mCurrentDirGid,
					mCurrentDirFid, mCurrentDirParent, 0, 127,
					3, FileReq.ActionRule.NOT_DO, true);

			String selection;
			switch (mSelectPart) {
			case 1:
				selection = SQLUtility.getSelectionWithTemplete(
						"%s=?", "gid");
				selectionArgList.add(String.valueOf(0));
				break;
			case 2:
				selection = SQLUtility.getSelectionWithTemplete(
						"%s>?", "gid");
				selectionArgList.add(String.valueOf(0));
				break;
			default:
				selection = SQLUtility.getSelectionWithTemplete(
						"%s=?", "gid");
				selectionArgList.add(String.valueOf(0));
				// The default branch also swaps the URI, passing 1 instead of 3 as the sixth
				// argument while keeping the gid = 0 filter.
				searchUri = FileReq.generateUri(mCurrentDirGid,
						mCurrentDirFid, mCurrentDirParent, 0,
						127, 1,
						FileReq.ActionRule.NOT_DO, true);
				break;
			}

			// the search key is passed as an argument so quotes in it cannot break the query
			String selectionSearch = SQLUtility.getSelectionWithTemplete(
					"%s LIKE ?", "name");
			// Wrapping the key in % lets it match anywhere in the name; any % or _ the user types
			// also act as LIKE wildcards.
			selectionArgList.add("%" + searchKeyString + "%");
			selection = SQLUtility.and(selection, selectionSearch);

			// The array is sized exactly so toArray fills it instead of allocating a new one.
			final String[] selectionArgs = new String[selectionArgList.size()];
			String[] searchSelectionArgs = SQLUtility.mergeSelectionArg(
					selectionArgList.toArray(selectionArgs), null);
			Bundle bundle = new Bundle();
			bundle.putParcelable("load_data_uri", searchUri);
			bundle.putString("load_data_selection",
					selection);
			bundle.putStringArray("load_data_selection_args",
					searchSelectionArgs);
			
			// Reuses the browser's current sort order so search results are ordered the same way
			// as the folder view.
			bundle.putString("load_data_order",
					mCurrentOrderType);
			
			// The "searching" message stays until onLoadFinished decides between the result list
			// and "no results".
			showEmptyView(mEmptyView, R.id.empty_message, true,
					R.string.searching);
			
			// restartLoader abandons any earlier load under id 0, so only the latest key's results
			// reach onLoadFinished.
			getLoaderManager().restartLoader(0, bundle, this);

		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		// 改变数据源
		mCursorAdapter.swapCursor(data);
		// 设置适配器
		mListView.setAdapter(mCursorAdapter);

		// Only a load triggered by a query may show "no results"; the flag is cleared so later
		// reloads do not repeat it.
		if (OnSearching) {
			showEmptyView(mEmptyView, R.id.empty_message,
					(mCursorAdapter.getCount() == 0), R.string.no_search_data);
			OnSearching = false;
		}

		mLabelSearchResult.setText(getString(R.string.search_result_label,
				mCursorAdapter.getCount()));
	}

	@Override
	public boolean onSearchRequested() {
		addSearchFileAction();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// For a cursor adapter the item is the cursor itself, positioned at the clicked row.
		Object obj = parent.getItemAtPosition(position);
		if (null != obj && obj instanceof Cursor) {
			Cursor c = (Cursor) obj;
			// An empty cursor has no row to read, so it is closed rather than turned into a
			// FileModel.
			if (c.getCount() <= 0) {
				c.close();
			} else {
				FileModel importInfo = new FileModel(c);
				normalItemClick(importInfo);
			}
		}
	}

	/**
	 * Folders end the search: their FileInfo is returned with RESULT_OK under OPEN_SEARCH_FOLDER
	 * and the activity finishes. Files clear the selection and go to doItemClick to be opened.
	 */
	private void normalItemClick(FileModel importInfo) {
		mCurrentSFileInfo = new SFileInfo(importInfo);

		FileInfo f = new FileInfo(mCurrentSFileInfo);

		if (SFileInfo.isDir(mCurrentSFileInfo.getAttr())) {
			Intent intent = new Intent();

			Bundle car = new Bundle();
			car.putParcelable(OPEN_SEARCH_FOLDER, f);
			intent.putExtras(car);

			setResult(RESULT_OK, intent);
			finish();
		} else {
			// 如果是文件的话，点击表示要打开文件。
			clearSelected();
			doItemClick(importInfo);
		}
	}

	@Override
	public int getNeedServiceType() {
		// 文件搜索页
		return 31;
	}

	@Override
	public ActionBar.Type getActionBarType() {
		return ActionBar.Type.UserDefin;
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		switch (item.getItemId()) {
		case SEARCH_FILE_SUBMIT:
			finish();
			break;
		default:
			break;
		}
		// Always reports the click as unhandled, even after finishing.
		return false;
	}

	@Override
	public boolean onHandleLeftActionBarItemClick(int position) {
		switch (position) {
		case -1: // 向上的图标-1
			BackToParent();
			break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts on the ACTION_DOWN event and closes the screen like the up icon; returning
		// true stops the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				BackToParent();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void BackToParent() {
		finish();
	}

	@Override
	protected void refreshDataStart() {
	}

	@Override
	protected void refreshDataSuccess() {
	}

	@Override
	protected void refreshDataFailed() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the receiver registered in onCreate.
		unRegisterDownloadReceiver();
	}
}
