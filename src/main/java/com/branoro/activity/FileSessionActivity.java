/*
 * Shows one file-transfer session, identified by the session extra, and lets the user either open
 * the finished local file or start receiving it. updateView reads the session's state from
 * fileSessionManager and whether the local file exists, and uses them to pick the button label and
 * whether the progress bar shows. clickOpen uses the same existence check to choose between
 * openFile and the background downloadFile. Event callbacks for state and progress changes on this
 * session id feed back into updateView, so the screen follows the transfer until it completes.
 */
package com.branoro.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branoro.bean.ApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.lannonix.unicorn.tools.RyFileUtils;
import com.lannonix.unicorn.tools.RyUriUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSession;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSessionManager;

import java.io.File;
import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_file_session)
public class FileSessionActivity extends MdBaseActivity{
	@ViewById(R.id.button_open_download)
	Button buttonOpen;
	@ViewById(R.id.file_name)
	TextView fileNameText;
	@ViewById(R.id.file_size)
	TextView fileSizeText;
	@ViewById(R.id.file_progress)
	ProgressBar progressBar;
	
	/**
	 * Extras set by the launching intent. session is the key for every fileSessionManager lookup,
	 * and uri supplies the sender address and the hash parameter used when receiving.
	 */
	@Extra
	String session,fileName,jid,mimeType,uri;
    @Extra
    long fileSize;
    @Extra
    boolean isSent,isRecvResult;
    /**
     * Re-read from fileSessionManager on each updateView call. It may be null, and updateView
     * treats null like a completed session.
     */
    RyFileSession fileSession;
    @Bean
    ApplicationBean applicationBean;
	
	@AfterViews
	void afterViews(){
        getCustomActionBar().setTitle(getString(com.branoro.core.R.string.file_view));
        updateView(0);
	}
	
	/**
	 * REUSE runs the body at once when already on the UI thread and posts it otherwise.
	 */
	@UiThread(propagation = UiThread.Propagation.REUSE)
    void updateView(int progress) {
        fileSession = fileSessionManager.getFileSession(session);
        fileNameText.setText(fileName);
        fileSizeText.setText(RyFileUtils.readableFileSize(fileSize));
        // A progress of 0 only refreshes the labels, and the bar keeps its last value.
        if(progress != 0){
            progressBar.setProgress(progress);
        }
        // While the session exists and is unfinished, the button is unclickable and shows the
        // downloading label. Otherwise the final label depends only on whether the local file is
        // present.
        if(fileSession !=null && fileSession.getState() != RyFileSession.State.complete){
        	progressBar.setVisibility(View.VISIBLE);
        	buttonOpen.setText(com.branoro.core.R.string.downloading);
            buttonOpen.setClickable(false);
        } else {
            buttonOpen.setClickable(true);
            progressBar.setVisibility(View.GONE);
        	//已经下载完成
        	if(!isSent && !isRecvResult){
        		buttonOpen.setText(com.branoro.core.R.string.download);
        	}
        	String localFile = fileSessionManager.getSessionLocalFile(session);
        	File file = new File(localFile);
        	if(file.exists()){
        		buttonOpen.setText(com.branoro.core.R.string.open);
        	}else{
        		buttonOpen.setText(com.branoro.core.R.string.download);
        	}
        }
    }
	
	/**
	 * A present local file is opened and an absent one starts a receive. Taps during a download
	 * are blocked because updateView makes the button unclickable.
	 */
	@Click(R.id.button_open_download)
	void clickOpen() {
		try {
			String localFile = fileSessionManager.getSessionLocalFile(session);
			File file = new File(localFile);
			if(file.exists()){
	        	openFile(this, fileSessionManager.getSessionLocalFile(session));
	        }
			else{
				downloadFile();
			}
		} catch (ActivityNotFoundException x) {
		    applicationBean.showToast(com.branoro.core.R.string.can_not_open_file);
		}
	}
	
	public void openFile(Context context, String fullName) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 设置intent的Action属性
		intent.setAction(Intent.ACTION_VIEW);
		// The type may be null when the extension is not known to MimeTypeMap.
		String type = getMimeType(fullName);
		// 设置intent的data和Type属性。
		intent.setDataAndType(Uri.fromFile(new File(fullName)), type);
		// 跳转
		context.startActivity(intent);
	}
	
	public String getMimeType(String url) {    
	    String type = null;    
	    String extension = getFileExtensionFromUrl(url);
	    if (extension != null) {   
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);   
	    }
	    return type;  
	}
	
	/**
	 * Strips a trailing fragment and query, takes the text after the last slash, and returns what
	 * follows its last dot, or an empty string. Example: /sdcard/a/report.v2.pdf?x=1#top becomes
	 * report.v2.pdf and yields pdf. A '#' or '?' at index 0 is kept because both checks require a
	 * position above 0.
	 */
	public String getFileExtensionFromUrl(String url) {
	    if (!TextUtils.isEmpty(url)) {
	        int fragment = url.lastIndexOf('#');
	        if (fragment > 0) {
	            url = url.substring(0, fragment);
	        }
	        int query = url.lastIndexOf('?');
	        if (query > 0) {
	            url = url.substring(0, query);
	        }
	        int filenamePos = url.lastIndexOf('/');
	        String filename =
	                0 <= filenamePos ? url.substring(filenamePos + 1) : url;
	        if (!filename.isEmpty()) {
	            int dotPos = filename.lastIndexOf('.');
	            if (0 <= dotPos) {
	                return filename.substring(dotPos + 1);
	            }
	        }
	    }
	    return "";
	}
	
    @Background
    void downloadFile(){
        // The target directory is the current user's root, derived from the connection's jid.
        File dir = applicationBean.getDirectory().getUserRoot(connection.getJid());
        String hash = RyUriUtils.parseParamValue(uri, "hash");
        String localPath = dir.getPath() + File.separator + fileName;
        // Canonical paths resolve any .. in fileName, so a name such as ../other.txt lands outside
        // dir and the receive is dropped with only a log entry.
        if (!isInsideDirectory(dir, new File(localPath))) {
            FxLog.e("invalid file name: " + fileName);
            return;
        }
        // The sender address comes from uri and the hash from its hash parameter. The file is
        // written to localPath.
        RyFileSession fileSession = fileSessionManager.recvFile(RyUriUtils.parseToJid(uri), localPath, hash, jid, session, fileSize, mimeType);
        try {
            fileSession.start();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }
	
    /**
     * Appending the separator makes the prefix test match whole directory names: with base
     * /data/u1/, the path /data/u12/f is rejected although it starts with /data/u1. An IOException
     * from resolving either path counts as outside.
     */
    private boolean isInsideDirectory(File dir, File target) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Events for other sessions are ignored. A state change re-reads the session so the button and
     * bar follow it.
     */
    public void onEventMainThread(RyFileSessionManager.RyEventFileSessionStateChange event) {
        if (event.getSession().getSessionId().equals(session) ) {
            updateView(0);
        }
    }

    public void onEventMainThread(RyFileSessionManager.RyEventFileSessionProgress event) {
        if (event.getSession().getSessionId().equals(session)  ) {
            long completeSize = event.getSession().getCompleteSize();
            long compareSize = event.getSession().getFileSize();
            // Percent done, using integer division before rounding: 512 of 2048 bytes gives 51200
            // / 2048 = 25.
            int progress = Math.round(completeSize*100 / compareSize);
            updateView(progress);
        }
    }

}
