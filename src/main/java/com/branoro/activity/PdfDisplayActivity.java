/*
 * Shows a list of PDF URLs one at a time; page is the 1-based position in pdfs, and the next and
 * previous buttons move through it. Each selection goes to downloadUrl on a serial background
 * thread. It derives a cache file under URL.PACKAGEPATH from the URL's query values, reuses the
 * file when PdfReader finds at least one page in it, and downloads it otherwise. display then
 * renders the file in a fresh PDFView on the UI thread. Failures show the reload layout, and a
 * failed download also closes the screen with RESULT_FAIL.
 */
package com.branoro.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.config.URL;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_pdf_display)
public class PdfDisplayActivity extends MdBaseActivity {
    @Extra
    ArrayList<String> pdfs;
    @ViewById
    FrameLayout container;
    @ViewById
    RelativeLayout relayout;
    @ViewById
    TextView tv_pageno;
    @ViewById
    TextView tv_amount;
    @ViewById
    ImageButton bt_pre;
    @ViewById
    ImageButton bt_next;
    /**
     * 1-based index: the current URL is pdfs.get(page - 1).
     */
    int page=1;
    @Bean
    ApplicationBean applicationBean;
    /**
     * Result code set when there is nothing to show or a download fails.
     */
    public static final  int RESULT_FAIL = 100;
    public static final  int QRC = 1024;
    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(R.string.other_file));
        if (pdfs != null) {
            tv_pageno.setText(page+"");
            tv_amount.setText(pdfs.size()+"");
            // A null or empty list closes the screen with RESULT_FAIL before anything is loaded.
            if(!pdfs.isEmpty()){
                downloadUrl(pdfs.get(page-1));
            }else{
                setResult(RESULT_FAIL);
                finish();
            }
        }else{
            setResult(RESULT_FAIL);
            finish();
        }
    }

    @Click(R.id.bt_reload)
    void clickReload(){
        relayout.setVisibility(View.GONE);
        downloadUrl(pdfs.get(page-1));
    }

    @Click(R.id.bt_next)
    void clickNext(){
        // There is no wrap-around: on the last entry only a toast is shown.
        if(page  == pdfs.size()){
            applicationBean.showToast(getString(R.string.pdf_last_page));
        }else{
            page=page+1;
            tv_pageno.setText(page+"");
            downloadUrl(pdfs.get(page - 1));
        }
    }

    @Click(R.id.bt_pre)
    void clickPre(){
        if(page  == 1){
            applicationBean.showToast(getString(R.string.pdf_first_page));
        }else{
            page=page-1;
            tv_pageno.setText(page+"");
            downloadUrl(pdfs.get(page-1));
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void display(File file){
        container.setVisibility(View.VISIBLE);
        try{
            // The previous PDFView is removed before a new one is added, so the container holds
            // one document at a time.
            container.removeAllViews();
            if(file.exists()){
                PDFView pdfView=new PDFView(this,null);
                container.addView(pdfView);
                PDFView.Configurator configurator=pdfView.fromFile(file);
                configurator.onLoad(new OnLoadCompleteListener(){

                            @Override
                            public void loadComplete(int nbPages) {
                                hideLoading();
                                bt_next.setEnabled(true);
                                bt_pre.setEnabled(true);
                            }
                        });
                configurator.load();
                // The paging buttons stay disabled until loadComplete fires, which re-enables them
                // and hides the loading indicator.
                bt_next.setEnabled(false);
                bt_pre.setEnabled(false);
            }
        }catch(Exception e){
            hideLoading();
            FxLog.e(e.getMessage());
            showTvreload();
        }
    }

    private boolean check(String file) {
        boolean isAccess = false;
        PdfReader reader=null;
        try {
            reader = new PdfReader(file);
            // A file counts as usable only when it opens and has at least one page; an IOException
            // yields false.
            isAccess = reader.getNumberOfPages()>0;
        } catch (IOException e) {
            FxLog.e(e.getMessage());
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return isAccess;
    }

    // Serial, so downloads started by quick taps run one after another and the last one shown
    // is the current page.
    @Background(serial = "PdfDisplayActivity")
    void downloadUrl(String fileUrl) {
        showLoading(false);
        // URLs without &sys= are neither cached nor downloaded.
        if(fileUrl.contains("&sys=")){
            int sysindex=fileUrl.indexOf("&sys=");
            int fdindex=fileUrl.indexOf("&fd=");
            int pageindex=fileUrl.indexOf("&page=");
            int mideaindex=fileUrl.indexOf("&midea");
            // The four markers must appear in the order sys, fd, page, midea:
            // "...&sys=a&fd=b&page=3&midea..." yields directory PACKAGEPATH/a/b and file
            // 3-pdfview.pdf.
            String sysName=fileUrl.substring(sysindex+5,fdindex);
            String fdName=fileUrl.substring(fdindex+4,pageindex);
            String pageName=fileUrl.substring(pageindex+6,mideaindex);
            String dirName = "/" + sysName+ "/" + fdName;
            String fileName=pageName;
            File dir=new File(URL.PACKAGEPATH+dirName);
            File file=new File(dir.getAbsolutePath(), fileName+"-pdfview.pdf");
            // Canonical paths resolve ".." and links. Values such as ".." in sys or fd that would
            // land outside PACKAGEPATH make the screen show the reload layout instead.
            if(!isInsideBase(dir) || !isInsideBase(file)){
                showTvreload();
                return;
            }
            if(!dir.exists()){
                dir.mkdirs();
            }
            if(file.exists()){
                // A cached file that fails check is deleted, so the next reload downloads it
                // again.
                if(check(file.getAbsolutePath())){
                    display(file);
                }else{
                    file.delete();
                    showTvreload();
                }
            }else{
                try{
                    java.net.URL url = new java.net.URL(fileUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    try {
                        connection.setRequestMethod("GET");
                        // Connecting and reading each time out after 60 seconds.
                        connection.setConnectTimeout(60*1000);
                        connection.setReadTimeout(60*1000);
                        connection.setDoInput(true);
                        connection.connect();
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                        try {
                            byte[] bs = new byte[1024];
                            int len;
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            try {
                                // The data is copied in 1 KB chunks. The nested finally blocks
                                // close the file, the stream and the connection in that order even
                                // when a step throws.
                                while ((len = bufferedInputStream.read(bs)) != -1) {
                                    fileOutputStream.write(bs, 0, len);
                                }
                            } finally {
                                fileOutputStream.close();
                            }
                        } finally {
                            bufferedInputStream.close();
                        }
                    } finally {
                        connection.disconnect();
                    }
                    if (file != null) {
                        display(file);
                    }
                } catch (Exception  e) {
                    // Any failure here ends the screen with RESULT_FAIL. A partly written file
                    // stays in place and goes through check the next time the same URL is opened.
                    e.printStackTrace();
                    applicationBean.showToast(getString(R.string.pdf_connect_timeout));
                    showTvreload();
                    setResult(RESULT_FAIL);
                    finish();
                }
            }
        }
    }
    private boolean isInsideBase(File target) {
        try {
            String basePath = new File(URL.PACKAGEPATH).getAbsoluteFile().getCanonicalPath();
            String targetPath = target.getAbsoluteFile().getCanonicalPath();
            // The trailing separator keeps a sibling such as base2 from matching base.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            FxLog.e(e.getMessage());
            // Paths that cannot be resolved are treated as outside the base.
            return false;
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showTvreload(){
       hideLoading();
       // Shows the reload layout and hides the viewer; clickReload reverses this and retries the
       // current page.
       relayout.setVisibility(View.VISIBLE);
       container.setVisibility(View.INVISIBLE);
    }
}
