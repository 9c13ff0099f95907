/*
 * Connects web-page actions to native contact, department and profile screens, and returns a
 * stored user password. execute reloads the bean, connection and configuration fields on every
 * call. It then does one of four things: launches a chooser activity with request code 0
 * (contacts) or 1 (departments), opens a profile screen, answers at once, or hands the action to
 * the parent plugin. Chooser results come back through onActivityResult, which answers the
 * callback saved by the most recent execute call. A second execute before a chooser returns
 * therefore redirects that answer to the newer callback.
 */
package com.branoro.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.branoro.CoreInjectApplication;
import com.branoro.bean.PluginBean;
import com.branoro.bean.PluginBean_;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.RyConfigBean_;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.common.config.PackageType;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.DESUtils;
import com.branoro.helper.ConnectIntentBuilder;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;
import com.lannonix.unicorn.tools.AlgorithmUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectUserPlugin extends MideaUserPlugin {

    /**
     * Values for the first argument of departmentChoose; only a value equal to FLAG_GET_DEPT_LIST
     * (1) makes buildDeptChooser's second argument true, and any other number gives false.
     */
    private static final int FLAG_GET_USER_LIST = 0;
    private static final int FLAG_GET_DEPT_LIST = 1;

    /**
     * Overwritten by every execute call; onActivityResult and chooseError answer through whichever
     * callback was stored last.
     */
    CallbackContext mCallbackContext;

    RyXMPPBean xmppBean;
    @SuppressWarnings({"unused"})
    PluginBean pluginBean;
    RyConnection connection;
    RyConfigBean configBean;
    RyConfiguration configuration;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        mCallbackContext = callbackContext;
        // These fields are looked up again on each call rather than cached, so later branches
        // always use the current application's beans and connection.
        this.application = ((CoreInjectApplication) cordova.getWebActivity().getApplicationContext());
        this.pluginBean = PluginBean_.getInstance_(cordova.getWebActivity().getBaseContext());
        xmppBean = RyXMPPBean_.getInstance_(cordova.getWebActivity().getBaseContext());
        connection = xmppBean.provideConnection();
        configBean = RyConfigBean_.getInstance_(cordova.getWebActivity().getBaseContext());
        configuration = configBean.getConfiguration();

        if (action.equals("orgChoose")) {
            cordova.setActivityResultCallback(this);
            cordova.startActivityForResult(this, ConnectIntentBuilder.buildContactChooser(true, true, "contactPlugin", null), 0);
        } else if (action.equals("orgMuChoose")) {
            ArrayList<String> jids = null;
            // Each argument is lowercased and suffixed with "@" plus the connection's service
            // name, e.g. "AbC" with service "svc" becomes "abc@svc".
            String serviceName = "@" + connection.getServiceName();
            if (args != null) {
                try {
                    jids = new ArrayList<>(args.length());
                    for (int i = 0; i < args.length(); i++) {
                        jids.add(args.optString(i).toLowerCase() + serviceName);
                    }
                } catch (Exception e) {
                    FxLog.e(e.getMessage());
                }
            }

            cordova.setActivityResultCallback(this);
            // Same chooser call as orgChoose except for the second flag, and it passes the
            // preselected jids, which may be null.
            cordova.startActivityForResult(this, ConnectIntentBuilder.buildContactChooser(true, false, "contactPlugin", jids), 0);
        } else if (action.equals("orgMuChooseNotDel")) {
            ArrayList<String> jids = null;
            String serviceName = "@" + connection.getServiceName();
            if (args != null) {
                try {
                    jids = new ArrayList<>(args.length());
                    for (int i = 0; i < args.length(); i++) {
                        jids.add(args.optString(i).toLowerCase() + serviceName);
                    }
                } catch (Exception e) {
                    FxLog.e(e.getMessage());
                }
            }

            cordova.setActivityResultCallback(this);
            // Identical to orgMuChoose apart from the "contactPluginNotDel" tag given to the
            // chooser.
            cordova.startActivityForResult(this, ConnectIntentBuilder.buildContactChooser(true, false, "contactPluginNotDel", jids), 0);
        } else if (action.equals("getUserMap")) {
            callbackContext.success("");
        } else if (action.equals("departmentChoose")) {
            // getInt throws JSONException when the first argument is missing, and that exception
            // leaves execute; e.g. [1,"g1","g2"] gives type 1 and gids ["g1","g2"], while a single
            // argument leaves gids null.
            int type = args.getInt(0);
            ArrayList<String> gids = null;
            if (args.length() > 1) {
                gids = new ArrayList<>(args.length() - 1);
                for (int i = 1; i < args.length(); i++) {
                    gids.add(args.getString(i));
                }
            }
            cordova.setActivityResultCallback(this);
            cordova.startActivityForResult(this, ConnectIntentBuilder.buildDeptChooser(true, type == FLAG_GET_DEPT_LIST, gids), 1);
        } else if (action.equals("vcard")) {
            if (args != null && args.length() > 0) {
                // Unlike the contact choosers, the jid uses the configured sys_domain and the
                // argument is not lowercased.
                String jid = args.optString(0) + "@" + configuration.getString("sys_domain");
                cordova.getWebActivity().startActivity(ConnectIntentBuilder.buildVCard(jid));
            }
            // the parent plugin is asked as well
            return super.execute(action, args, callbackContext);
        } else if (action.equals("getUserPassword")) {
            try{
                // Three identifiers receive the decrypted stored password. The special identifier
                // or a CONNECT_OUT package receives it DES-encrypted with newlines removed. Any
                // other caller gets an empty success. A missing password, or any exception, gives
                // error("").
                String identifier = pluginBean.getOpenIdentifier();
                String password = configuration.getString("user_password");

                if (TextUtils.equals(identifier, "com.branoro.global.mail")||
                        TextUtils.equals(identifier, "com.branoro.mlearning.in")||
                        TextUtils.equals(identifier, "M-Learning-in-test")){
                    if (!TextUtils.isEmpty(password)) {
                        callbackContext.success(AlgorithmUtils.decryptString(password));
                    }else{
                        callbackContext.error("");
                    }
                //对于美信外网特殊版进行特殊处理.
                }else if (TextUtils.equals(identifier, "com.branoro.msd.meixinCourse")||
                        application.getPackType() == PackageType.CONNECT_OUT){
                    if (!TextUtils.isEmpty(password)) {
                        callbackContext.success(DESUtils.encryptString("KEY_HERE", "KEY_HERE".getBytes(),
                                AlgorithmUtils.decryptString(password)).replaceAll("\\n", ""));
                    }else{
                        callbackContext.error("");
                    }
                }else{
                    callbackContext.success("");
                }
            }catch(Exception e){
                FxLog.e(e.getLocalizedMessage());
                callbackContext.error("");
            }
        } else {
            return super.execute(action, args, callbackContext);
        }
        // Reached only by branches handled here; the vcard and fallback branches return the
        // parent's result instead.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The parent plugin sees every result first, including request codes this class ignores.
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            if (resultCode == Activity.RESULT_OK) {
                // 0 and 1 are the request codes used when the contact and department choosers were
                // launched.
                if (requestCode == 0 || requestCode == 1) {
                    JSONObject jsonObject = new JSONObject();
                    String json = null;
                    Bundle bundle = intent.getExtras();
                    boolean result = intent.getBooleanExtra("EXTRA_CHOOSE_RESULT", false);
                    // The reply is {"result":flag,"array":[...]} when users were returned,
                    // otherwise "array" is an empty string; malformed user JSON throws and ends in
                    // chooseError.
                    if (bundle != null && bundle.containsKey("EXTRA_CHOOSE_USER")) {
                        json = intent.getStringExtra("EXTRA_CHOOSE_USER");
                        jsonObject.put("result", result);
                        jsonObject.put("array", new JSONArray(json));
                    } else {
                        jsonObject.put("result", result);
                        jsonObject.put("array", "");
                    }
                    if (mCallbackContext != null) {
                        mCallbackContext.success(jsonObject);
                    }
                }
            } else if (requestCode == 0 || requestCode == 1) {
                chooseError();
            }
        } catch (JSONException e) {
            FxLog.e(e.getLocalizedMessage());
            chooseError();
        }
    }

    /**
     * Does nothing when no execute call has stored a callback yet.
     */
    private void chooseError() {
        if (mCallbackContext != null) {
            mCallbackContext.error("");
        }
    }

}
