/*
 * Hands file downloads to the system DownloadManager and follows them by id. enqueue builds the
 * request with optional Cookie and User-Agent headers, saves the file into URL.DOWNLOAD_FILES_PATH
 * under a name guessed from the address, and records the returned id. isValidDownloadId tells this
 * bean's downloads apart from others. queryDownloadStatus reads the download's row, opens a
 * finished file with an ACTION_VIEW intent chosen by its MIME type, and drops the id once the
 * download has succeeded or failed.
 */
package com.branoro.bean;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.branoro.common.config.URL;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.FileIntent;

import org.androidannotations.annotations.EBean;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads attachments of web pages through the system DownloadManager into the app's download
 * folder, and opens each one when its download completes.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AttachmentBean extends BaseBean {

    /**
     * Ids returned by DownloadManager.enqueue that have not yet ended. The set is synchronized, so
     * adds and removes from separate threads do not corrupt it.
     */
    private final Set<Long> downloadIds = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * Downloads with the web view's cookies for the address.
     */
    public void downloadFile(String url) {
        // CookieManager returns null when the web view holds no cookie for this address, and
        // enqueue then sends no Cookie header.
        downloadFile(url, CookieManager.getInstance().getCookie(url), null);
    }

    public void downloadFile(String url, String cookie, String contentDisposition) {
        enqueue(url, cookie, null, contentDisposition);
    }

    void enqueue(String url, String cookie, String userAgent, String contentDisposition) {
        // The name is guessed from the Content-Disposition value when there is one, otherwise from
        // the URL. It serves as both the notification title and the file name.
        String fileName = URLUtil.guessFileName(url, contentDisposition, null);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        if (!TextUtils.isEmpty(cookie)) {
            request.addRequestHeader("Cookie", cookie);
        }
        if (!TextUtils.isEmpty(userAgent)) {
            request.addRequestHeader("User-Agent", userAgent);
        }
        request.setTitle(fileName);
        // The notification shows while the download runs and stays after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(new File(URL.DOWNLOAD_FILES_PATH, fileName)));
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadIds.add(manager.enqueue(request));
    }

    /**
     * True for downloads this bean started.
     */
    public boolean isValidDownloadId(long id) {
        return downloadIds.contains(id);
    }

    /**
     * After a download ends: opens the file with a fitting app when it succeeded.
     */
    public void queryDownloadStatus(Activity activity, long id) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        // A null cursor or an empty result ends the call with nothing opened and the id still
        // recorded.
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            // Only success and failure drop the id. A pending, running or paused status keeps it,
            // so a later call for the same id can still act on it.
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                downloadIds.remove(id);
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                // COLUMN_LOCAL_URI holds a file URI. Its path is wrapped as a File so that
                // FileIntent can pick the MIME type from it.
                File file = new File(Uri.parse(localUri).getPath());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), FileIntent.getMIMEType(file));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    FxLog.e(e.getMessage());
                }
            } else if (status == DownloadManager.STATUS_FAILED) {
                downloadIds.remove(id);
                FxLog.e("download " + id + " failed, reason "
                        + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
            }
        } finally {
            // Runs on every way out of the try block, including the early return when no row is
            // found.
            cursor.close();
        }
    }
}
