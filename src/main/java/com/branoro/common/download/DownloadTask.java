package com.branoro.common.download;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one file over HTTP into a folder, reporting progress to its listener.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Long> {

    private final URL url;
    private final File file;
    private final DownloadTaskListener listener;
    private long downloadSize;
    private long totalSize;
    private Throwable error;

    public DownloadTask(Context context, String url, String path, String fileName,
                        DownloadTaskListener listener) throws MalformedURLException {
        this.url = new URL(url);
        this.file = new File(path, fileName);
        this.listener = listener;
    }

    /**
     * Downloaded share in percent, 0 while the size is unknown.
     */
    public long getDownloadPercent() {
        return totalSize > 0 ? downloadSize * 100 / totalSize : 0;
    }

    public String getDownloadFilePath() {
        return file.getPath();
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.preDownload(this);
        }
    }

    @Override
    protected Long doInBackground(Void... params) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            totalSize = connection.getContentLength();
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            long lastPercent = -1;
            while (!isCancelled() && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                downloadSize += len;
                if (getDownloadPercent() != lastPercent) {
                    lastPercent = getDownloadPercent();
                    publishProgress((int) lastPercent);
                }
            }
        } catch (IOException e) {
            error = e;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // nothing left to do
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return downloadSize;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.updateProcess(this);
        }
    }

    @Override
    protected void onPostExecute(Long result) {
        if (listener == null) {
            return;
        }
        if (error != null) {
            listener.errorDownload(this, error);
        } else {
            listener.finishDownload(this);
        }
    }
}
