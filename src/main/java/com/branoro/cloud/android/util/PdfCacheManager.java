/*
 * Prepares single PDF pages for display by serving them from an on-disk cache or downloading them,
 * and reports progress to a listener on the main thread. Callers send requests through move.
 * ManagerHandler handles each request on a private dispatch thread: it cancels unfinished work and
 * queues a CacheRunnable on a one-thread executor. The runnable reports back through notifyUI, and
 * the dispatch thread drops reports for pages that are no longer current. Reports that survive run
 * as UINotify on the main looper. Call destroy when done to stop the dispatch thread and the
 * executor.
 */
package com.branoro.cloud.android.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.itextpdf.text.pdf.PdfReader;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.MD5Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PdfCacheManager {
    /**
     * Owns the looper that ManagerHandler runs on, so all of its page bookkeeping happens on this
     * one thread.
     */
    private HandlerThread mDispatchThread;

    /**
     * Message codes for ManagerHandler: INIT switches to a page, UI_NOTIFY relays a status, ADD
     * queues the current page, and NEXT queues one page ahead without a listener.
     */
    private final int TASK_INIT = 1;
    private final int TASK_UI_NOTIFY = 2;
    private final int TASK_ADD = 3;
    private final int TASK_NEXT = 4;

    private ManagerHandler mManagerHandler;
    /**
     * Bound to the main looper so that listener callbacks run on the UI thread.
     */
    private Handler mDependentHandler;

    /**
     * Selects which CacheListener callback UINotify invokes.
     */
    private enum Status {
        Success, Fail, Start
    }

    /**
     * Callbacks arrive on the main thread, and only for the page most recently passed to move.
     */
    public interface CacheListener {
        void onStart();

        void onCompleted(File path);

        void onFailed();
    }

    /**
     * total is the last valid page number. url must contain the $page placeholder and the &fd= and
     * &page= parameters that CacheRunnable parses. The thread is started before its looper is
     * handed to ManagerHandler, because getLooper returns null for a thread that was never
     * started.
     */
    public PdfCacheManager(String url, int total) {
        if (mDispatchThread != null)
            throw new IllegalThreadStateException("The dispatch thread was running,don't create it again");

        mDispatchThread = new HandlerThread("PdfCacheDispatchThread");
        mDispatchThread.start();

        mManagerHandler = new ManagerHandler(mDispatchThread.getLooper(), url, total);
        mDependentHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Drops pending page switches and status relays, stops the executor from taking more work,
     * then quits the looper. A download already running still finishes, but its reports can no
     * longer be delivered.
     */
    public void destroy() {
        if (mDispatchThread == null)
            throw new IllegalThreadStateException("The dispatch thread is null,Please create it at first time");
        mManagerHandler.removeAll();
        mDispatchThread.quit();
    }

    /**
     * Asynchronous: this only posts a TASK_INIT, so the switch takes effect when the dispatch
     * thread handles it, in send order with other messages.
     */
    public void move(int currentPage, CacheListener listener) {
        Message message = mManagerHandler.obtainMessage(TASK_INIT);
        message.arg1 = currentPage;
        message.obj = listener;
        message.sendToTarget();
    }

    /**
     * Called from the executor thread. It routes the status through the dispatch thread, tagged
     * with its page, so the status can be checked against the current page before it reaches the
     * UI.
     */
    private void notifyUI(Status status, int notifyPage, File path, CacheListener listener) {
        Message message = mManagerHandler.obtainMessage(TASK_UI_NOTIFY);
        message.arg1 = notifyPage;
        message.obj = new UINotify(status, path, listener);
        message.sendToTarget();
    }

    /**
     * Page fields are read and written only inside handleMessage, which runs on the dispatch
     * thread, so they need no locking.
     */
    private class ManagerHandler extends Handler {
        private int mCurrentPage = 1;
        private int mNextPage = mCurrentPage;
        private int mTotalPage;
        private ExecutorService mExecutorService;
        private List<Future<?>> mTaskList;
        private String mUrl;
        private CacheListener mListener;

        public ManagerHandler(Looper looper, String url, int total) {
            super(looper);
            // One worker thread, so downloads run one at a time in submit order.
            mExecutorService = Executors.newSingleThreadExecutor();
            mTaskList = new ArrayList<>();
            mUrl = url;
            mTotalPage = total;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TASK_INIT:
                    // cancel(true) interrupts a download that is still running; finished futures
                    // are skipped.
                    for (Future<?> future : mTaskList) {
                        if (!future.isDone()) {
                            // cancel work still pending for the previous page
                            future.cancel(true);
                        }
                    }
                    mTaskList.clear();
                    mCurrentPage = msg.arg1;
                    mNextPage = msg.arg1;
                    mListener = (CacheListener) msg.obj;
                    // Queuing the page as a separate message lets it run after any messages
                    // already waiting on the dispatch thread.
                    obtainMessage(TASK_ADD).sendToTarget();
                    break;
                case TASK_UI_NOTIFY:
                    // Reports for any page other than the current one are dropped. For example,
                    // after move(3) then move(7), a late success for page 3 never reaches the UI.
                    if (msg.arg1 == mCurrentPage) {
                        mDependentHandler.post((Runnable) msg.obj);
                    }
                    break;
                case TASK_ADD:
                    // A page beyond mTotalPage is ignored, and no callback is made at all.
                    if (mCurrentPage <= mTotalPage) {
                        mTaskList.add(mExecutorService.submit(new CacheRunnable(mCurrentPage, mTotalPage, mUrl, mListener)));
                    }
                    break;
                case TASK_NEXT:
                    for (Future<?> future : mTaskList) {
                        if (future.isDone()) {
                            future.cancel(true);
                        }
                    }
                    mTaskList.clear();
                    // Advances the prefetch cursor by one page. With 5 pages and mNextPage at 5,
                    // it becomes 6, fails the bound and is set back to 5, so no prefetch is
                    // queued. Prefetches get a null listener and report nothing.
                    mNextPage = mNextPage + 1;
                    if (mNextPage <= mTotalPage) {
                        mTaskList.add(mExecutorService.submit(new CacheRunnable(mNextPage, mTotalPage, mUrl, null)));
                    } else {
                        mNextPage = mTotalPage;
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * shutdown lets the task already running complete but rejects later submits.
         */
        public void removeAll() {
            removeMessages(TASK_INIT);
            removeMessages(TASK_UI_NOTIFY);
            mExecutorService.shutdown();
        }
    }

    /**
     * Posted to the main thread; maps a Status onto the matching CacheListener callback.
     */
    private class UINotify implements Runnable {
        private Status mStatus;
        private File mPath;
        private CacheListener mListener;

        public UINotify(Status status, File path, CacheListener listener) {
            mStatus = status;
            mPath = path;
            mListener = listener;
        }

        @Override
        public void run() {
            // Prefetch tasks carry no listener, so nothing is reported for them.
            if (mListener != null) {
                switch (mStatus) {
                    case Start:
                        mListener.onStart();
                        break;
                    case Success:
                        mListener.onCompleted(mPath);
                        break;
                    case Fail:
                        mListener.onFailed();
                        break;
                }
            }
        }
    }

    /**
     * Runs on the executor thread and obtains one page's file from the cache or the network. It
     * reports Start, then Success or Fail, but only when it was given a listener.
     */
    private class CacheRunnable implements Runnable {
        private int mDownloadPage;
        private int mTotalPage;
        private String mDownloadUrl;
        private CacheListener mListener;
        private boolean isNotifiUi;

        public CacheRunnable(int downloadPage, int totalPage, String downloadUrl, CacheListener listener) {
            mDownloadPage = downloadPage;
            mTotalPage = totalPage;
            // Stores the URL with the page number already substituted; it is null when downloadUrl
            // is empty.
            mDownloadUrl = replaceUrl(downloadUrl, downloadPage);
            mListener = listener;
            if (listener != null)
                isNotifiUi = true;
            else
                isNotifiUi = false;
        }

        @Override
        public void run() {
            if (isNotifiUi)
                notifyUI(Status.Start, mDownloadPage, null, mListener);

            // use the cached page if it is still a valid pdf
            String fdName = mDownloadUrl.substring(mDownloadUrl.indexOf("&fd=") + 4, mDownloadUrl.indexOf("&page="));
            // fdName is the text between &fd= and &page= in the URL, so the URL must have both, in
            // that order. The cache file name hashes that value with the total and the page
            // number, so the same document with a different page count gets separate entries.
            String cacheName = MD5Util.getMd5("midea" + fdName + mTotalPage + mDownloadPage);
            File file = new File(PathUtil.getInstance().getRootPath("PdfCache"), cacheName);
            // A cached file counts only if it opens as a PDF with at least one page. Otherwise it
            // is deleted and fetched again, which also clears a file left half-written by a failed
            // download.
            if (file.exists()) {
                if (check(file.getPath())) {
                    if (isNotifiUi)
                        notifyUI(Status.Success, mDownloadPage, file, mListener);
                    return;
                } else {
                    file.delete();
                }
            }

            // download the pdf page
            if (downloadFile(mDownloadUrl, file)) {
                if (isNotifiUi)
                    notifyUI(Status.Success, mDownloadPage, file, mListener);
            } else {
                if (isNotifiUi)
                    notifyUI(Status.Fail, mDownloadPage, null, mListener);
            }
        }

        /**
         * Returns false on any parse error, which is logged; the reader is closed in every case.
         */
        private boolean check(String file) {
            PdfReader pdfReader = null;
            boolean result = false;
            try {
                pdfReader = new PdfReader(file);
                if (pdfReader.getNumberOfPages() > 0)
                    result = true;
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            } finally {
                if (pdfReader != null)
                    pdfReader.close();
            }
            return result;
        }

        /**
         * Replaces each $page with the decimal page number. For example, with page 3,
         * ...&page=$page becomes ...&page=3.
         */
        private String replaceUrl(String url, int page) {
            String result = null;
            if (!TextUtils.isEmpty(url)) {
                result = url.replace("$page", Integer.toString(page));
            }
            return result;
        }

        /**
         * Returns true only when the whole response body was copied to file. Any exception returns
         * false and leaves the partial file on disk; this includes the exception getInputStream
         * raises for an HTTP error status.
         */
        private boolean downloadFile(String downloadUrl, File file) {
            HttpURLConnection connection = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(downloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Both timeouts are in milliseconds, so each is 60 seconds.
                connection.setConnectTimeout(60 * 1000);
                connection.setReadTimeout(60 * 1000);
                connection.connect();

                BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
                // Copies the body in chunks of up to 1024 bytes until read returns -1 at end of
                // stream.
                byte[] buf = new byte[1024];
                fos = new FileOutputStream(file);
                int len;
                while ((len = bis.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                bis.close();

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // Runs on success and failure alike. A close error is only printed, so the result
                // still depends on the copy alone.
                if (fos != null)
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return true;
        }
    }
}
