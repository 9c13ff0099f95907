/*
 * Opens a local file either in a document editor or through a generic view intent, shares one or
 * several files through a send intent, and formats a transfer speed for display. openFile tests
 * the file name with three FileIconHelper checks; a matching file goes straight to WPS when
 * CloudConfig enables it, otherwise a chooser dialog from createEditWpsDlg hands the path to
 * FileEditOptListener. Single-file sharing wraps the file in a list and delegates to the list
 * overload.
 */
package com.branoro.cloud.android.util;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.config.CloudConfig;
import com.branoro.cloud.android.filebrowser.FileIconHelper;
import com.branoro.cloud.android.filebrowser.activity.FileEditOptListener;
import com.branoro.cloud.widget.CustomDialog;
import com.branoro.connect.R;

import java.io.File;
import java.util.ArrayList;

public class FileUtil {

	/**
	 * 查看文件
	 */
	public static void openFile(File file, BasicActivity context) {
		boolean isViewTextOniLine = FileIconHelper.openTextValiabe(file.getName());
		boolean isViewWps = FileIconHelper.openWpsDoc(file.getName());
		boolean isViewDocOnLine = FileIconHelper.openValiable(file.getName());
		// A match on any one of the three checks sends the file down the document path; every
		// other file falls back to the generic view intent.
		if (isViewTextOniLine || isViewWps || isViewDocOnLine) {
			if(CloudConfig.isOpenByWps(context)) {
				WpsUtil.openByWps(context, file.getAbsolutePath(), context.getCurrentAccount(), context.getString(R.string.wps_not_find));
			}else{
				showOpenWpsTypeChooser(context, file.getAbsolutePath());
			}
		} else {
			IntentBuilder.viewFile(context, file.getAbsolutePath());
		}
	}

	/**
	 * 分享文件
	 *
	 * @param file    需要分享的文件
	 */
	public static void sendFile(final Context context, final File file) {
		// A one-element list lets both share overloads use the same intent-building path.
		ArrayList<File> fileList = new ArrayList<File>();
		fileList.add(file);
		sendFile(context, fileList);
	}

	/**
	 * 文件分享
	 */
	public static void sendFile(Context context, ArrayList<File> filelist) {
		Intent intent = IntentBuilder.buildSendFile(filelist);
		// The app name is set as the share subject.
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(com.branoro.core.R.string.app_name));
		context.startActivity(intent);
	}

	/*
    dialog:选择WPS编辑开发商
     */
	private static void showOpenWpsTypeChooser(BasicActivity context, String filePath) {
		CustomDialog dialog =  createEditWpsDlg(context);
		//打开
		TextView btnOpenByWps = (TextView) dialog.findViewById(R.id.dialog_wps);
		btnOpenByWps.setTag(14);
		btnOpenByWps.setVisibility(View.VISIBLE);
		FileEditOptListener mEditClickListener = new FileEditOptListener(context, filePath);
		btnOpenByWps.setOnClickListener(mEditClickListener);
		dialog.show();
	}

	/**
	 * 创建选择文件WPS编辑安卓方
	 */
	private static CustomDialog createEditWpsDlg(BasicActivity context) {
		//添加内容
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View fileShareDialogContentView = inflater.inflate(R.layout.cloud_dialog_file_open, null);

		return new CustomDialog.Builder(context)
				.setTitle(R.string.choose_open_type)
				.setView(fileShareDialogContentView)
				.create();
	}

	/**
	 * Treats speed as Kb/s, with 1024 as the step between units, e.g. 2048 gives "2.0 Mb/s", while
	 * 150000 gives 146.48, which is over 100, so it shows as "146 Mb/s".
	 */
	public static String convertSpeed(int speed) {
		String strSpeed;
		long MB = 1024;
		long GB = MB * 1024;
		if (speed >= GB) {
			float speedF = (float) speed / GB;
			strSpeed = String.format((speedF > 100 ? "%.0f Gb/s"
					: "%.1f Gb/s"), speedF);
		} else if (speed >= MB) {
			float speedF = (float) speed / MB;
			strSpeed = String.format((speedF > 100 ? "%.0f Mb/s"
					: "%.1f Mb/s"), speedF);
		} else {
			// Below 1024 the raw integer is printed with no decimals.
			strSpeed = String.format("%d Kb/s", speed);
		}
		return strSpeed;
	}
}
