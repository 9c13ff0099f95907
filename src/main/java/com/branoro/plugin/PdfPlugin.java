/*
 * Opens document viewers for PDF and text files and reports viewer failures to the page. It
 * extends the user plugin, so any other action falls through to that plugin's execute. "showPdf"
 * collects the "url" of every argument object and starts the PDF viewer with request code 1024.
 * "showTxt" starts the text viewer with code 1025, passing the url, title and identifier of the
 * first object. onActivityResult sends errors through the stored callback, and a viewer that
 * closes normally produces no reply.
 */
package com.branoro.plugin;

import android.content.Intent;

import com.branoro.activity.PdfDisplayActivity_;
import com.branoro.activity.TxtDisplayActivity_;
import com.branoro.common.log.FxLog;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfPlugin extends MideaUserPlugin {

    /**
     * This field is separate from the parent's private field of the same name. It is set here and
     * read by onActivityResult.
     */
    CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.mCallbackContext = callbackContext;

        if(action.equals("showPdf")){
            try {
                ArrayList<String> pdfs = null;
                if(args!=null){
                    // Every element must be a JSON object. getJSONObject throws for anything else,
                    // and the catch turns that into an error reply with result false.
                    pdfs = new ArrayList<>(args.length());

                    for (int i = 0; i < args.length(); i++) {

                        JSONObject jo = args.getJSONObject(i);
                        String pdfurl = jo.optString("url");
                        pdfs.add(pdfurl);
                    }

                }
                // pdfs is null only when args is null; then no viewer starts and no reply is sent.
                if(pdfs!=null){
                    cordova.setActivityResultCallback(this);
                    Intent intent = PdfDisplayActivity_.intent(cordova.getWebActivity()).pdfs(pdfs).get();
                    cordova.startActivityForResult(this, intent, 1024);
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result",false);
                // The exception object itself is stored under msg.
                jsonObject.put("msg", e);
                callbackContext.error(jsonObject);
            }
            return true;
        }else if(action.equals("showTxt")){
            if(args!=null){
                try {
                    JSONObject jo = args.getJSONObject(0);
                    String url = jo.optString("url");
                    String title = jo.optString("title");
                    String identifier = jo.optString("identifier");
                    cordova.setActivityResultCallback(this);
                    // The viewer is started from the web activity, not through Cordova. The
                    // setActivityResultCallback call just before it is what routes the result to
                    // this plugin.
                    TxtDisplayActivity_.intent(cordova.getWebActivity()).identifier(identifier).url(url).title(title).startForResult(1025);
                }catch (Exception e){
                    FxLog.e(e.getMessage());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("result",false);
                    jsonObject.put("msg", e);
                    callbackContext.error(jsonObject);
                }
            }
            return true;
        }

        // The parent's execute refreshes its own fields, handles the user actions and returns
        // false for unknown ones.
        return super.execute(action, args, callbackContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1024: pdf viewer, 1025: txt viewer; result code 100 signals a failure to open
        switch (requestCode) {
            case 1024:
                if(mCallbackContext!=null){
                    if(resultCode== 100){
                        mCallbackContext.error("打开失败");
                    }

                }
                break;
            case 1025:
                if(mCallbackContext!=null){
                    if(resultCode== 100){
                        mCallbackContext.error("打开失败");
                    }

                }
                break;
            default:
                break;
        }
    }
}
