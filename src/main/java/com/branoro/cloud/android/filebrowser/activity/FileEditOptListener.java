/*
 * Handles a click whose view tag is 14 by opening the stored file path through WpsUtil with the
 * current account, passing a not-installed message; any other tag is ignored.
 */
package com.branoro.cloud.android.filebrowser.activity;

import android.view.View;

import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.util.WpsUtil;
import com.branoro.connect.R;

public class FileEditOptListener implements View.OnClickListener {

	private BasicActivity mContext;

	private String mFilepath;

	public FileEditOptListener(BasicActivity context, String filePath) {
		mContext = context;
		mFilepath = filePath;
	}

	@Override
	public void onClick(View v) {
		int actionId = (Integer) v.getTag();
		switch (actionId) {
		case 14:
			String account = mContext.getCurrentAccount();
			WpsUtil.openByWps(mContext, mFilepath, account,
					mContext.getString(R.string.wps_not_installed));
			break;

		default:
			break;
		}
	}
}
