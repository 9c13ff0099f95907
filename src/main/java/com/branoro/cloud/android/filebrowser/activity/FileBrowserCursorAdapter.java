/*
 * Binds rows from either a plain file cursor or a FileMergeCursor into list items that show an
 * icon, a name, the size, the modification time and an operation icon. init resolves the column
 * indexes for whichever cursor arrives, both in the constructor and in swapCursor, and bindView
 * reads them. For a merged cursor, one row is left out of the count and bindView reads rows at or
 * after the main group position one row further on. Rows are drawn either as a bare name-and-icon
 * entry or as a full file row whose operation icon depends on the activity's mode. Thumbnails come
 * from the shared image cache, and a successful asynchronous load rebinds the list.
 */
package com.branoro.cloud.android.filebrowser.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drasalio.android.utils.DateUtils;
import cn.drasalio.android.utils.FileNameUtil;
import cn.drasalio.android.utils.FileUtils;

import com.branoro.cloud.android.CloudBasicHelper;
import com.branoro.cloud.android.filebrowser.FileIconHelper;
import com.branoro.cloud.android.filebrowser.ListItemViewHolder;
import com.branoro.cloud.android.util.ImageCache;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;

import java.util.Map;

public class FileBrowserCursorAdapter extends CursorAdapter {

	private LayoutInflater mInflater;

	private FileBrowserBasicActivity mContext;

	protected RyGroupChatManager groupChatManager;

	/**
	 * 正在滚动中
	 */
	private boolean isScrolling = false;

	/**
	 * 是否为合并游标
	 */
	private boolean isMergeFlag = false;

	/**
	 * Maps a stored file name to the name to display; bindView swaps a file row's name only when
	 * the map holds that key, and a null map means no names are swapped.
	 */
	private Map<String, String> groupNameMap;

	public void setGroupNameMap(Map<String, String> groupNameMap) {
		this.groupNameMap = groupNameMap;
		// Rebinds the visible rows so the new names show at once.
		this.notifyDataSetChanged();
	}

	public Map<String, String> getGroupNameMap() {
		return this.groupNameMap;
	}

	/**
	 * The third argument turns on auto-requery in CursorAdapter.
	 */
	public FileBrowserCursorAdapter(FileBrowserBasicActivity context, Cursor c) {
		super(context, c, true);
		// Must be assigned before init, which reads mSelectPart and mCurrentDirGid from the
		// activity for plain cursors.
		mContext = context;
		init(c);
		mInflater = LayoutInflater.from(mContext);
		mImageCache = CloudBasicHelper.getInstance().getImageCache();
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		// Indexes are recomputed before the base class takes the cursor, so that bindView reads
		// columns of the new cursor's layout.
		init(cursor);
		return super.swapCursor(cursor);
	}

	private void init(Cursor cursor) {
		// A null cursor gives false here, and the index fields then keep their previous values.
		isMergeFlag = cursor instanceof FileMergeCursor;
		if (cursor != null) {
			if (cursor instanceof FileMergeCursor) {
				INDEX_FILE_GID = cursor.getColumnIndexOrThrow("gid");
				// This is the only lookup that may return -1; bindView then finds "fid" by name on
				// whichever sub-cursor is current.
				INDEX_FILE_FID = cursor.getColumnIndex("fid");
				INDEX_FILE_NAME = cursor.getColumnIndexOrThrow("name");
				INDEX_FILE_SIZE = cursor.getColumnIndexOrThrow("size");
				INDEX_FILE_ATTR = cursor.getColumnIndexOrThrow("attr");
				INDEX_FILE_MTIME = cursor.getColumnIndexOrThrow("mtime");
				// MergeCursor answers column lookups from the sub-cursor at its current position,
				// so the cursor is moved to the group cursor's first row to get that cursor's
				// "name" index; this also moves the cursor.
				cursor.moveToPosition(((FileMergeCursor) cursor).getGidPos());
				INDEX_GROUP_NAME = cursor.getColumnIndexOrThrow("name");
			} else {
				// At the root of part 2 only the name column is resolved; the other indexes keep
				// older values, and bindView's first branch reads only the name.
				if (mContext.mSelectPart == 2 && mContext.mCurrentDirGid == 0) {
					INDEX_FILE_NAME = cursor.getColumnIndexOrThrow("name");
				} else {
					INDEX_FILE_GID = cursor.getColumnIndexOrThrow("gid");
					INDEX_FILE_FID = cursor.getColumnIndexOrThrow("fid");
					INDEX_FILE_NAME = cursor.getColumnIndexOrThrow("name");
					INDEX_FILE_SIZE = cursor.getColumnIndexOrThrow("size");
					INDEX_FILE_ATTR = cursor.getColumnIndexOrThrow("attr");
					INDEX_FILE_MTIME = cursor.getColumnIndexOrThrow("mtime");
				}
			}
		}

	}

	@Override
	public int getCount() {
		if (isMergeFlag) {
			// Pairs with the skip in bindView. For example, with 6 merged rows and a main group
			// position of 2, the count is 5: list positions 0 and 1 read rows 0 and 1, and
			// positions 2 to 4 read rows 3 to 5.
			return super.getCount() - 1;
		}
		return super.getCount();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View convertView = mInflater.inflate(R.layout.cloud_file_browser_list_item, null);
		// The holder is stored as the view's tag so that bindView can reach the child views
		// without looking them up again.
		ListItemViewHolder itemView = new ListItemViewHolder();
		itemView.mFileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
		itemView.mFileName = (TextView) convertView.findViewById(R.id.file_name);
		itemView.mFileInfoLayout = (LinearLayout) convertView.findViewById(R.id.file_info_layout);
		itemView.mFileMTime = (TextView) convertView.findViewById(R.id.file_mtime);
		itemView.mFileSize = (TextView) convertView.findViewById(R.id.file_size);
		itemView.mFileOperationBarIcon = (ImageView) convertView.findViewById(R.id.file_multi_operation);
		convertView.setTag(itemView);
		return convertView;
	}

	/** gid 列id */
	private int INDEX_FILE_GID;
	/** 文件ID列 */
	private int INDEX_FILE_FID;
	/** 文件名称列id */
	private int INDEX_FILE_NAME;

	/** 文件大小 列id */
	private int INDEX_FILE_SIZE;

	/** 文件类型 列id */
	private int INDEX_FILE_ATTR;

	/** 修改时间 列id */
	private int INDEX_FILE_MTIME;

	/** 群聊名称列id */
	private int INDEX_GROUP_NAME;

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ListItemViewHolder itemView = (ListItemViewHolder) view.getTag();
		// Steps over the row at the main group position, so that it is never shown.
		if (isMergeFlag && cursor.getPosition() >= ((FileMergeCursor) cursor).getMainGroupPos()) {
			cursor.moveToNext();
		}
		// && binds tighter than ||, so the test reads: (part 2, fid 0, parent 0, plain cursor) or
		// (merged cursor whose current sub-cursor is a group cursor). Such rows show only an icon
		// and a name.
		if (mContext.mSelectPart == 2
				&& mContext.mCurrentDirFid == 0
				&& mContext.mCurrentDirParent == 0
				&& !(cursor instanceof FileMergeCursor)
				|| cursor instanceof FileMergeCursor
				&& ((FileMergeCursor) cursor).isGroupCursor()) {
			String name = cursor.getString(cursor instanceof FileMergeCursor ? INDEX_GROUP_NAME : INDEX_FILE_NAME);
			String fileExt = FileNameUtil.getExtFromFilename(name);
			// A name with no extension, such as "Docs", gets the folder icon; "a.pdf" gets the
			// icon for "pdf".
			if ("".equals(fileExt)) {
				itemView.mFileIcon.setImageResource(R.drawable.cloud_icon_folder);
			} else {
				int iconResID = FileIconHelper.getFileIcon(fileExt);
				itemView.mFileIcon.setImageResource(iconResID);
			}
			itemView.mFileName.setText(name);
			itemView.mFileMTime.setVisibility(View.GONE);
			itemView.mFileSize.setVisibility(View.GONE);
			itemView.mFileOperationBarIcon.setVisibility(View.GONE);
		} else {
			long gid = cursor.getLong(INDEX_FILE_GID);
			// Covers the -1 left by init for a merged cursor that had no "fid" column when init
			// ran.
			long fid = cursor.getLong(INDEX_FILE_FID >= 0 ? INDEX_FILE_FID : cursor.getColumnIndexOrThrow("fid"));
			int type = cursor.getInt(INDEX_FILE_ATTR);
			long size = cursor.getLong(INDEX_FILE_SIZE);
			long mtime = cursor.getLong(INDEX_FILE_MTIME);
			String name = cursor.getString(INDEX_FILE_NAME);
			if (groupNameMap != null && groupNameMap.containsKey(name)) {
				name = groupNameMap.get(name);
			}
			// Views are recycled, so size and time are hidden first and shown again below only for
			// non-directory rows.
			itemView.mFileSize.setVisibility(View.GONE);
			itemView.mFileMTime.setVisibility(View.GONE);
			// The context must be a FileBrowserBasicActivity, or these casts throw.
			switch (((FileBrowserBasicActivity) context).getModle()) {
				case MULTISELECT:
					itemView.mFileOperationBarIcon.setClickable(false);
					boolean selected = ((FileBrowserBasicActivity) context).selectedContainsFid(fid);
					itemView.mFileOperationBarIcon.setImageResource(selected ? R.drawable.cloud_icon_file_checked : R.drawable.cloud_icon_file_unchecked);
					itemView.mFileOperationBarIcon.setVisibility(View.VISIBLE);
					break;
				case NORMAL:
					itemView.mFileOperationBarIcon.setImageResource(R.drawable.cloud_icon_show_file_multi_operation_press);
					boolean fucExpand = ((FileBrowserBasicActivity) context).selectedContainsFid(fid);
					itemView.mFileOperationBarIcon.setSelected(fucExpand);
					// In normal mode only directories outside a merged listing show the icon;
					// INVISIBLE keeps its space, so the row layout does not shift.
					if (SFileInfo.isDir(type) && !isMergeFlag) {
						itemView.mFileOperationBarIcon.setVisibility(View.VISIBLE);
					} else {
						itemView.mFileOperationBarIcon.setVisibility(View.INVISIBLE);
					}
					break;

			}

			if (SFileInfo.isDir(type)) {
				itemView.mFileIcon.setImageResource(R.drawable.cloud_icon_folder);
				itemView.mFileName.setText(name);
				itemView.mFileInfoLayout.setVisibility(View.GONE);
			} else {
				String fileExt = FileNameUtil.getExtFromFilename(name);
				itemView.mFileName.setText(name);
				itemView.mFileSize.setVisibility(View.VISIBLE);
				itemView.mFileSize.setText(FileUtils.convertStorage(size));
				int iconResID = FileIconHelper.getFileIcon(fileExt);
				itemView.mFileIcon.setImageResource(iconResID);

				// When not scrolling, picture and GIF files ask the cache at 96x96 with a
				// listener. While scrolling, any file asks only by fid at 240x240, with no
				// listener. With no drawable, the type icon set above stays.
				if (!isScrolling) {
					if (FileIconHelper.openPictureValiable(name) || FileIconHelper.openGifValiable(name)) {
						Drawable drawable = null;
						if (mImageCache == null) {
							drawable = null;
						} else {
							drawable = mImageCache.getDrawable(gid, fid, mImageCacheCallBackListener, 96, 96, ImageView.ScaleType.FIT_CENTER);
						}
						if (drawable != null) {
							itemView.mFileIcon.setImageDrawable(drawable);
						}
					}
				} else {
					Drawable drawable = null;
					if (mImageCache == null) {
						drawable = null;
					} else {
						drawable = mImageCache.fetchDrawable(fid, 240, 240, ImageView.ScaleType.FIT_CENTER);
					}
					if (drawable != null) {
						itemView.mFileIcon.setImageDrawable(drawable);
					}
				}

				itemView.mFileMTime.setVisibility(View.VISIBLE);
				String time = DateUtils.formatDateString(mtime);
				itemView.mFileMTime.setText(time);
				itemView.mFileInfoLayout.setVisibility(View.VISIBLE);

			}
		}
	}

	/**
	 * Only a successful load triggers a rebind, which asks the cache again for every visible row.
	 */
	private final ImageCache.OnLoadedListener mImageCacheCallBackListener = new ImageCache.OnLoadedListener() {
		@Override
		public void onLoaded(String imageUrl, String mImagePath, boolean isSuccess) {
			if (isSuccess) {
				notifyDataSetChanged();
			}
		}
	};

	/**
	 * Taken from CloudBasicHelper in the constructor; while it is null, bindView shows only type
	 * icons.
	 */
	private ImageCache mImageCache;

}
