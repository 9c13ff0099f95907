/*
 * Lists file sessions, one row per session. The icon tells the direction, the title is the local
 * file's name, and the subtitle is a state line built from the session's state and sizes,
 * formatted with the platform's file-size formatter. Rows are reused through a ViewHolder in the
 * view's tag, and a null item leaves the row as it was.
 */
package com.branoro.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSession;

import java.io.File;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

/**
 * The file transfers with one contact: the file's name, whether it is sent or received, and its
 * state, with the bytes done while it is under way.
 */
@EBean
public class FileTransferAdapter extends MdBaseAdapter<RyFileSession> {

    @SystemService
    LayoutInflater inflater;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_contact_chooser_list_item, null);
            holder = new ViewHolder();
            holder.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
            holder.subtitle_tv = (TextView) convertView.findViewById(R.id.subtitle_tv);
            holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
            CheckBox checkBox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
            // The checkbox is hidden once at inflation, and a reused row keeps it hidden.
            checkBox.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RyFileSession session = getItem(position);
        if (session != null) {
            Context context = inflater.getContext();
            // Sent sessions show the upload icon and received ones the save icon.
            holder.icon_iv.setImageResource(session.isSend() ? android.R.drawable.ic_menu_upload
                    : android.R.drawable.ic_menu_save);
            String localFile = session.getLocalFile();
            // Only the last path segment is shown, and a session without a local file gets an
            // empty title.
            holder.name_tv.setText(localFile == null ? "" : new File(localFile).getName());
            String state;
            // For example, a transferring session that has done 1,000,000 of 4,000,000 bytes reads
            // roughly "1.0 MB / 4.0 MB". Once complete, it shows the complete label and the total
            // size.
            switch (session.getState()) {
                case waiting:
                    state = context.getString(R.string.file_transfer_waiting);
                    break;
                case transferring:
                    state = Formatter.formatFileSize(context, session.getCompleteSize()) + " / "
                            + Formatter.formatFileSize(context, session.getFileSize());
                    break;
                case complete:
                    state = context.getString(R.string.file_transfer_complete) + "  "
                            + Formatter.formatFileSize(context, session.getFileSize());
                    break;
                // Every state besides waiting, transferring and complete is shown as failed.
                default:
                    state = context.getString(R.string.file_transfer_failed);
                    break;
            }
            holder.subtitle_tv.setText(state);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView name_tv;
        TextView subtitle_tv;
        ImageView icon_iv;
    }
}
