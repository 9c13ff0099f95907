/*
 * Downloads a text file from the txt_url extra into a txt folder under URL.PACKAGEPATH, naming it
 * after txt_identifier. It then picks the file's encoding from its first bytes and shows the text
 * in a scrollable TextView under the txt_title title. downloadUrl runs on a background thread and
 * calls convertCodeAndGetText on that same thread, which posts the text to display. A download
 * failure deletes the file, sets RESULT_FAIL and closes the screen. A read failure deletes the
 * file and swaps the text for a reload button that retries the same url.
 */
package com.branoro.activity;

import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.branoro.bean.ApplicationBean;
import com.branoro.common.config.URL;
import com.branoro.connect.R;
import com.branoro.tool.NetWorkUtil;
import com.lannonix.unicorn.tools.RyFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_txt_display)
public class TxtDisplayActivity extends MdBaseActivity {
    // txt_identifier：标识符
    // txt_url :txt下载url
    // txt_title :txt标题
    @Extra("txt_url")
    String url;
    @Extra("txt_title")
    String title;
    @Extra("txt_identifier")
    String identifier;
    /**
     * Result code handed to the caller when the download throws.
     */
    public static final int RESULT_FAIL = 100;
    public static final int QRC = 1025;

    @Bean
    ApplicationBean applicationBean;

    @ViewById(R.id.tv)
    TextView tv;
    @ViewById(R.id.tv_reload)
    TextView tv_reload;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(title);
        // Lets the TextView scroll its own content, which display fills with the whole file.
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Without a txt_url extra nothing is downloaded and the view stays empty.
        if (url != null) {
            downloadUrl(url);
        }
    }

    @Click(R.id.tv_reload)
    void clickReload() {
        // Brings back the text view that showTvreload hid, then retries the same url.
        tv_reload.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);
        downloadUrl(url);
    }

    @Background
    void downloadUrl(String url) {
        // Without a network only a toast is shown; the loading indicator is never started on this
        // path.
        if (!NetWorkUtil.isNetworkAvailable(context)) {
            // 网络未连接
            applicationBean.showToast(com.branoro.core.R.string.tips_network_fail);
        } else {
            // 显示加载框
            showLoading(false);
            String addprefix = "/txt";// txt文件夹
            String txtName = identifier;
            File txtDir = new File(URL.PACKAGEPATH + addprefix);
            if (!txtDir.exists()) {
                // 文件夹不存在，则创建文件夹
                txtDir.mkdirs();
            }
            // The name is identifier plus .txt, so a null identifier gives null.txt and a repeated
            // identifier overwrites the earlier download.
            File destinationFile = new File(txtDir.getAbsolutePath(), txtName
                    + ".txt");
            HttpURLConnection httpConn = null;
            BufferedInputStream in = null;
            OutputStream out = null;
            try {
                java.net.URL url_temp = new java.net.URL(url);
                httpConn = (HttpURLConnection) url_temp
                        .openConnection();
                httpConn.setRequestMethod("GET");
                // Connect and read timeouts are 60 seconds each; a timeout throws and takes the
                // catch path.
                httpConn.setConnectTimeout(60 * 1000);
                httpConn.setReadTimeout(60 * 1000);
                httpConn.setDoOutput(false);
                httpConn.connect();
                in = new BufferedInputStream(
                        httpConn.getInputStream());
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte[] bt = new byte[1024];
                int len;
                out = new FileOutputStream(destinationFile);
                while ((len = in.read(bt)) != -1) {
                    out.write(bt, 0, len);
                }
                // Closed here so the file is complete on disk before convertCodeAndGetText reads
                // it back.
                out.close();
                in.close();
                httpConn.disconnect();
                if (destinationFile != null) {
                    convertCodeAndGetText(destinationFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
                applicationBean.showToast(getString(R.string.pdf_connect_timeout));
                // After a failure the partial file is removed, RESULT_FAIL is set for the caller,
                // and the activity finishes.
                setResult(RESULT_FAIL);
                destinationFile.delete();
                showTvreload();
                finish();// 下载出错自动关闭
            } finally {
                // Runs on every path, so an exception between opening and closing still releases
                // the streams and the connection.
                RyFileUtils.closeQuietly(out);
                RyFileUtils.closeQuietly(in);
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }

    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void display(String text) {
        hideLoading();
        tv.setText(text);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showTvreload() {
        hideLoading();
        tv_reload.setVisibility(View.VISIBLE);
        tv.setVisibility(View.GONE);
    }

    /**
     * 按文件头判断编码并读取文本
     *
     */
    public void convertCodeAndGetText(File file) {

        try {
            BufferedReader reader = null;
            InputStream inputStream = new FileInputStream(file);
            BufferedInputStream in = new BufferedInputStream(inputStream);
            // mark(4) keeps enough bytes buffered for reset() after reading three, so the reader
            // then starts from the first byte of the file.
            in.mark(4);
            byte[] first3bytes = new byte[3];
            in.read(first3bytes);// 找到文档的前三个字节并自动判断文档类型。
            in.reset();
            // The leading bytes are compared against byte order marks: EF BB BF selects UTF-8,
            // while FF FE and FE FF select UTF-16 readers.
            if (first3bytes[0] == (byte) 0xEF && first3bytes[1] == (byte) 0xBB
                    && first3bytes[2] == (byte) 0xBF) {// utf-8
                reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            } else if (first3bytes[0] == (byte) 0xFF
                    && first3bytes[1] == (byte) 0xFE) {
                reader = new BufferedReader(
                        new InputStreamReader(in, "unicode"));
            } else if (first3bytes[0] == (byte) 0xFE
                    && first3bytes[1] == (byte) 0xFF) {
                reader = new BufferedReader(new InputStreamReader(in,
                        "utf-16be"));
            } else if (first3bytes[0] == (byte) 0xFF
                    && first3bytes[1] == (byte) 0xFF) {
                reader = new BufferedReader(new InputStreamReader(in,
                        "utf-16le"));
            } else {
                // Any other start, such as a file with no byte order mark, falls back to GBK.
                reader = new BufferedReader(new InputStreamReader(in, "GBK"));
            }
            String str = new String();
            StringBuffer sb = new StringBuffer("");
            // readLine strips \n, \r or \r\n. Every line, the last one included, is rejoined with
            // a single \n.
            while ((str = reader.readLine()) != null) {
                sb.append(str).append("\n");
            }
            reader.close();
            display(sb.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A read failure deletes the downloaded file and shows the reload button in place of
            // the text.
            file.delete();
            showTvreload();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            showTvreload();
        }
    }

}
