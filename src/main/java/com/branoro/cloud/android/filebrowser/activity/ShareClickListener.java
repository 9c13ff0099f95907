/*
 * Builds a share message for one share link by joining the current user's name, a localized header
 * formatted with the share name, and the share URL. It also offers helpers that put a given text
 * on the system clipboard and confirm it with a toast, or hand the text to an ACTION_SEND chooser.
 */
package com.branoro.cloud.android.filebrowser.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.branoro.cloud.android.share.ShareInfo;
import com.branoro.cloud.android.user.UserInfo;
import com.branoro.connect.R;

public class ShareClickListener implements View.OnClickListener
{
    private FileBrowserBasicActivity mContext;
    private UserInfo mUserInfo;
    private ShareInfo mShareInfo;
    private String mLinkMsg;

    public ShareClickListener(FileBrowserBasicActivity context,ShareInfo shareinfo,String shareName)
    {
        mContext = context;
        mUserInfo = mContext.getCurrentUserInfo();
        String username = mUserInfo.getmUserName();
        String msgHeader = context.getString(R.string.open_share_text,shareName);
        // Plain concatenation adds no separator between the user name, the header and the URL, so
        // any spacing must come from the string resource.
        mLinkMsg = username+msgHeader+shareinfo.mShareUrl;
        mShareInfo = shareinfo;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        }
    }

    public void CopyLinkInfo(String linkInfo)
    {
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("share", linkInfo);
        cm.setPrimaryClip(mClipData);
        mContext.showMsgToast(mContext.getString(R.string.manager_copylink_success));
    }

    public void SendLinkToOthers(String linkMsg)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_TEXT, linkMsg);
        mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.choose_send_type)));
    }
}
