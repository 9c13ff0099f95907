package com.branoro.common.download;

/**
 * Progress of a DownloadTask, reported on the main thread.
 */
public interface DownloadTaskListener {

    void preDownload(DownloadTask task);

    void updateProcess(DownloadTask task);

    void finishDownload(DownloadTask task);

    void errorDownload(DownloadTask task, Throwable error);
}
