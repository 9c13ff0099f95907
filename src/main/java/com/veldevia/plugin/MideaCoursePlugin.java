/*
 * Opens course screens on request from the web layer. courseDownLoad starts the download screen
 * for a course decoded from JSON with Gson. coursePlayerOnline chooses between the media player
 * and a web page, and prefers a locally stored copy over the remote URL. execute returns true for
 * every action, and onActivityResult does nothing.
 */
package com.veldevia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.common.log.FxLog;
import com.veldevia.activity.DownLoadActivity_;
import com.veldevia.activity.VideoPlayActivity_;
import com.veldevia.bean.DownloadBean;
import com.veldevia.bean.DownloadBean_;
import com.veldevia.model.CourseInfo;

import org.androidannotations.annotations.EBean;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EBean
public class MideaCoursePlugin extends CordovaPlugin {
    private CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        mCallbackContext = callbackContext;

        Activity activity = cordova.getWebActivity();
        DownloadBean downloadBean = DownloadBean_.getInstance_(activity);
        // 下载课程
        if (action.equals("courseDownLoad")) {
            // The shown flag is set before launching, so repeated calls while it stays set open no
            // second download screen.
            if (!downloadBean.isDownloadActivityShown()) {
                downloadBean.setDownloadActivityShown(true);
                Gson gson = new Gson();
                String jsonStr = args.optString(0);
                CourseInfo courseInfo = gson.fromJson(jsonStr, CourseInfo.class);
                DownLoadActivity_.intent(activity).courseInfo(courseInfo).start();
            }
        } else if (action.equals("coursePlayerOnline")) {
            try {
                JSONObject json = args.getJSONObject(0);
                String fileId = json.optString("fileID");
                String url = json.optString("url");
                String type = json.optString("type");
                String title = json.optString("filename");
                // Lowercasing makes the match case-insensitive: a type of "Video/MP4" becomes
                // "video/mp4" and goes to the player. A missing type becomes empty and falls to
                // the web branch.
                type = !TextUtils.isEmpty(type) ? type.toLowerCase() : "";
                if (type.contains("video") || type.contains("audio")) {
                    // Plays the downloaded file when exitCourseFile reports one for this fileID,
                    // and otherwise streams the given url.
                    String filePath = downloadBean.exitCourseFile(fileId) ? downloadBean.getFilePath(fileId) : url;
                    VideoPlayActivity_.intent(activity).url(filePath).start();
                } else {
                    String localUrl = downloadBean.getLocalUrl(fileId);
                    ModuleWebActivity_.intent(activity).title(title).url(!TextUtils.isEmpty(localUrl) ? localUrl : url).from("web").start();
                }
            } catch (Exception e) {
                // A missing or non-object first argument throws from getJSONObject and is only
                // logged, so no screen opens.
                FxLog.e(e.getMessage());
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }
}
