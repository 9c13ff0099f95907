/*
 * Adapter that turns a list of File objects into rows of the file browser list item, reusing
 * recycled rows through a ListItemViewHolder kept as the view tag. Each row shows the file's icon,
 * name, last-modified time and size. The right-hand icon reflects the mode of the hosting
 * OffLineFileActivity: an arrow in NORMAL, and in MULTISELECT a checked or unchecked box depending
 * on whether the activity's selection contains the file. The context must be that activity, since
 * getView casts it.
 */
package com.branoro.cloud.android.offline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drasalio.android.utils.DateUtils;
import cn.drasalio.android.utils.FileUtils;

import com.branoro.cloud.android.filebrowser.FileIconHelper;
import com.branoro.cloud.android.filebrowser.ListItemViewHolder;
import com.branoro.connect.R;

import java.io.File;
import java.util.List;

/**
 * 文件列表适配器，用于实现自定义的文件显示
 */
public class FileListAdapter extends ArrayAdapter<File> {
	private List<File> mFiles;
	private FileIconHelper mFileIconHelper;
	private LayoutInflater mInflater;
	Context offContext;
	
	public FileListAdapter(Context context, int textViewResourceId,
			List<File> objects) {
		super(context, textViewResourceId, objects);
		this.offContext=context;
		// Same list reference handed to super, so edits the activity makes to it show after
		// notifyDataSetChanged.
		mFiles = objects;
		mFileIconHelper = new FileIconHelper(context);
		mInflater = LayoutInflater.from(context);
	}

	/*
	 * 动态生成每个view的样式
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemViewHolder holder ;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cloud_file_browser_list_item, null);
			holder = new ListItemViewHolder();
			// 初始化单个对象
			holder.mFileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.mFileOperationBarIcon = (ImageView) convertView.findViewById(R.id.file_multi_operation);
			holder.mFileName = (TextView) convertView.findViewById(R.id.file_name);
			holder.mFileSize = (TextView) convertView.findViewById(R.id.file_size);
			holder.mFileMTime = (TextView) convertView.findViewById(R.id.file_mtime);
			convertView.setTag(holder);

		} else {
			// A recycled row already holds its views in the tag, so findViewById is not repeated.
			holder = (ListItemViewHolder)convertView.getTag();
		}

		// 具体文件
		File file = mFiles.get(position);
		// icon
		mFileIconHelper.setIcon(file, holder.mFileIcon);
		// 文件名称
		String filename = file.getName();
		holder.mFileName.setText(filename);
		// 文件时间
		holder.mFileMTime.setText(DateUtils.formatDateString(file.lastModified()));
		// 文件大小
		holder.mFileSize.setText(FileUtils.convertStorage(file.length()));
		holder.mFileOperationBarIcon.setVisibility(View.VISIBLE);
		// 多选删除，发送选择
		//根据当前的模式设置不同的模式按钮背景图片
		
		switch (((OffLineFileActivity) offContext).getModle()) {
		case NORMAL:
				holder.mFileOperationBarIcon.setImageResource(R.drawable.cloud_arraw);
			break;
		case MULTISELECT:
			// contains uses File.equals, so a file counts as selected when its path matches.
			boolean containsFile = ((OffLineFileActivity)offContext).selectedFilesContainsFile(file);
			holder.mFileOperationBarIcon.setImageResource(
					containsFile ? R.drawable.cloud_icon_file_checked
							: R.drawable.cloud_icon_file_unchecked);
			break;
		default:
			break;
		}

		return convertView;
	}
}
