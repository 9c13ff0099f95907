/*
 * Callback interface for file operations, one method per operation, each taking an
 * android.os.Message; implementers must provide all seven.
 */
package com.branoro.cloud.android.filebrowser;

import android.os.Message;

public interface FileOptListener {

    void shareLinkOperationDone(Message msg);
    void renameOperationDone(Message msg);
    void moveOperationDone(Message msg);
    void createNewFolderOperationDone(Message msg);

    void addDownloadTaskOperationDone(Message msg);
    void addDirectDownloadTaskOperationDone(Message msg);
    void cancleDirectDownloadOperationDone(Message msg);
}
