/*
 * Keeps the widgets of one file-list row together with the row's position, so they can be reached
 * again without looking them up, and swaps the operation-bar icon between two drawables. All view
 * fields start null and are filled by whoever builds the row.
 */
package com.branoro.cloud.android.filebrowser;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.connect.R;

public class ListItemViewHolder {
    public ImageView mFileIcon = null;
    public ImageView mFileOperationBarIcon = null;
    public LinearLayout mFileInfoLayout = null;
    public TextView mFileName = null;
    public TextView mFileMTime = null;
    public TextView mFileSize = null;
    public int mPosition;

    /**
     * Does nothing when no operation-bar icon was assigned or when state is null. SHOWING sets the
     * pressed image, and CLICKABLE sets the selector drawable so pressing changes the look.
     */
    public void setOperateBarState(OperateBarState state) {
        if (this.mFileOperationBarIcon != null) {
            if (state == OperateBarState.SHOWING) {
                this.mFileOperationBarIcon.setImageResource(R.drawable.cloud_icon_show_file_multi_operation_press);
            } else if (state == OperateBarState.CLICKABLE) {
                this.mFileOperationBarIcon.setImageResource(R.drawable.cloud_selector_show_file_multi_operation);
            }
        }
    }

    /**
     * Package-private, so only this package can call setOperateBarState.
     */
    enum OperateBarState {
        SHOWING, CLICKABLE
    }
}
