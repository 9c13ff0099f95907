/*
 * Forwards page analytics from the web layer to the h5Action call of Countly's shared instance. It
 * overrides the raw-string form of execute, so args arrives as unparsed JSON text and is turned
 * into a JSONArray here. The call always returns true.
 */
package com.veldevia.plugin;

import android.app.Activity;

import com.branoro.CoreInjectApplication;
import com.branoro.bean.RyConfigBean_;
import com.branoro.mideacountlysdk.Countly;

import org.androidannotations.annotations.EBean;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

@EBean
public class MideaUserAnalysis extends CordovaPlugin {
    CoreInjectApplication application;

    @Override
    public boolean execute(String action, String args, CallbackContext callbackContext) throws JSONException {
        Activity activity = cordova.getWebActivity();
        application = (CoreInjectApplication) activity.getApplicationContext();
        if (action.equals("upLoadUserAnalysisData")) {
            JSONArray jsonArray = new JSONArray(args);
            String[] arry = null;
            // An empty array sends nothing. The first six values are passed in the order 0, 2, 1,
            // 3, 4, 5, so the second and third swap places.
            if(jsonArray.length() > 0) {
                arry = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    arry[i] = jsonArray.getString(i);
                }
                // Logged-in users add their uid and the stored user_sessionkey; otherwise both are
                // empty strings.
                if (application.isLogin()) {

                    Countly.sharedInstance().h5Action(arry[0], arry[2], arry[1], arry[3], arry[4], arry[5], application.getCurrentUser().getUid(), RyConfigBean_.getInstance_(activity).getConfiguration().getString("user_sessionkey"));
                } else {
                    Countly.sharedInstance().h5Action(arry[0], arry[2], arry[1], arry[3], arry[4], arry[5], "", "");
                }
            }
        }
        return true;
    }

}
