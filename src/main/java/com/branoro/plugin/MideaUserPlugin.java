/*
 * Gives the page the logged-in user's profile, a picked contact, login state and login actions.
 * execute refreshes the context, activity, callback and helper beans on every call, then
 * dispatches on the action. Contact picking and login finish asynchronously. The picked contact
 * arrives in onActivityResult, and a successful login arrives as an EventBus event that calls
 * getUserInfo. Both reply through the most recently stored callback. The plugin registers with
 * EventBus in initialize and unregisters in onDestroy.
 */
package com.branoro.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.branoro.CoreInjectApplication;
import com.branoro.bean.LoginBean;
import com.branoro.bean.LoginBean_;
import com.branoro.bean.PluginBean;
import com.branoro.bean.PluginBean_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.helper.IntentBuilder;
import com.branoro.model.UserInfo;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;

import de.greenrobot.event.EventBus;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MideaUserPlugin extends CordovaPlugin {

    /**
     * Callback of the latest execute call, shared by getUserInfo, onActivityResult and the login
     * event handler. A newer call therefore takes over any reply still pending.
     */
    private CallbackContext mCallbackContext;

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int FLAG_CONTACT = 1;

    private Context mContext;

    private Activity mActivity;

    PluginBean pluginBean;

    protected CoreInjectApplication application;

    RyConfiguration configuration;

    LoginBean loginBean;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registration lets the onEventMainThread methods receive login and logout events. It must
        // stay paired with unregister in onDestroy, or the bus keeps a reference to this plugin
        // after it is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // These fields are set only here, not in initialize, so getUserInfo and onActivityResult
        // depend on at least one earlier execute call.
        this.mContext = cordova.getWebActivity().getBaseContext();
        this.mActivity = cordova.getWebActivity();
        this.mCallbackContext = callbackContext;

        this.configuration = RyConfigBean_.getInstance_(mContext).getConfiguration();
        this.pluginBean = PluginBean_.getInstance_(mContext);
        this.application = (CoreInjectApplication)mContext.getApplicationContext();
        this.loginBean = LoginBean_.getInstance_(this.mContext);

        if (action.equals("getUser")) {
            getUserInfo();
            return true;
        } else if (action.equals("getUserMap")) {
            // A null map still produces a success reply, with an empty string as its payload.
            Map<String, String> map = pluginBean.getUserMap();
            if (map != null) {
                callbackContext.success(new JSONObject(map));
            } else {
                callbackContext.success("");
            }
            return true;
        }else if (action.equals("getContact")) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // Registering this plugin makes Cordova deliver the picker's result to
            // onActivityResult below.
            cordova.setActivityResultCallback(this);
            cordova.startActivityForResult(this,intent,FLAG_CONTACT);
            return true;
        }else if (action.equals("mideaFinanceLogin")) {
            JSONObject jsonObject = args.getJSONObject(0);
            String userName = jsonObject.getString("userName");
            String password = jsonObject.getString("password");
            // Nothing is sent back here. A successful login later triggers
            // onEventMainThread(LoginEvent), which replies with the user profile through
            // mCallbackContext, and other login states send nothing.
            loginBean.doLogin(userName, password);
            return true;
        }else if (action.equals("isLogin")) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isLogin", application.isLogin());
            callbackContext.success(jsonObject);
            return true;
        }else if (action.equals("toLogin")) {
            // Opens the login screen without replying; the caller can learn the outcome through
            // isLogin or getUser.
            cordova.getWebActivity().startActivity(IntentBuilder.buildLogin(null,null));
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A cancelled pick or any other non-OK result is ignored and sends no reply; exceptions
        // inside are only logged.
        if(resultCode == Activity.RESULT_OK){
            try{
                switch (requestCode) {
                    case FLAG_CONTACT:

                        Uri contactData = intent.getData();
                        // The cursor covers the chosen contact. getContactPhone reads
                        // HAS_PHONE_NUMBER and _ID from it, so it must already be positioned on
                        // the first row, as moveToFirst ensures.
                        Cursor cursor = mActivity.managedQuery(contactData, null, null, null, null);
                        if(cursor.moveToFirst()){
                            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            String phone = getContactPhone(mActivity,cursor);
                            if(mCallbackContext!=null){
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("name", name);
                                jsonObject.put("phone", phone);
                                mCallbackContext.success(jsonObject);
                            }
                        }
                        break;
                }
            }catch (Exception e){
                FxLog.e(e.getMessage());
            }
        }

    }

    /**
     * When not logged in, the caller gets an error message. When logged in, the profile goes into
     * a JSON object, and any exception is only logged, so the caller then gets no reply.
     */
    private void getUserInfo() {
        try{
            if (application.isLogin()) {
                UserInfo user = application.getCurrentUser();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("uid", user.getUid());
                jsonObject.put("vendorId", user.getVendorId());
                jsonObject.put("mail", user.getMail());
                // The stored head-icon value is turned into a full download URL before it is sent.
                jsonObject.put("userIcon", URL.getDownloadUrl(user.getHeadicon()));
                jsonObject.put("ou", user.getOu());
                jsonObject.put("employeenumber", user.getEmployeenumber());
                jsonObject.put("positionName", user.getPositionName());
                jsonObject.put("cn", user.getCn());
                jsonObject.put("uniqueIdentifier", user.getUniqueIdentifier());
                jsonObject.put("departmentName", user.getDepartmentName());
                jsonObject.put("telephonenumber", user.getTelephonenumber());
                jsonObject.put("gender", user.getGender());
                jsonObject.put("mobile", user.getMobile());

                // Cookie, session key and SSO token are added only when the configuration holds a
                // non-empty user JID.
                if(!TextUtils.isEmpty(configuration.getUserJid())){
                    jsonObject.put("cookie", configuration.getString("user_cookie"));
                    jsonObject.put("sessionkey", configuration.getString("user_sessionkey"));
                    jsonObject.put("ssoToken", configuration.getString("user_ssotoken"));
                }

                if(mCallbackContext!=null){
                    mCallbackContext.success(jsonObject);
                }
            }else{
                if(mCallbackContext!=null){
                    mCallbackContext.error(cordova.getWebActivity().getString(R.string.tips_plugin_userinfo_fail));
                }
            }
        }catch (Exception ex){
            FxLog.e(ex.getMessage());
        }

    }

    /**
     * Looks up phone rows only when HAS_PHONE_NUMBER is above 0, querying the phone table by the
     * contact's id. Only the first phone row is read. The number is appended with a "|" prefix,
     * which is removed at the end, so "|123" becomes "123". With no number the result is an empty
     * string. The phone cursor is closed in finally even when a step throws.
     */
    private String getContactPhone(Context context, Cursor cursor) {
        Cursor phone = null;
        String phoneResult = "";
        try{
            int phoneColumn = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            int phoneNum = cursor.getInt(phoneColumn);
            if (phoneNum > 0) {
                int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                String contactId = cursor.getString(idColumn);
                phone = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
                                + contactId, null, null);

                if (phone.moveToFirst() && !phone.isAfterLast()) {
                    int index = phone
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String phoneNumber = phone.getString(index);
                    if(!TextUtils.isEmpty(phoneNumber)){
                        phoneResult +="|"+phoneNumber;
                    }
                }
            }
        }catch (Exception e){
            FxLog.e(e.getMessage());
        }finally {
            if(phone!=null&&!phone.isClosed()){
                phone.close();
            }
        }

        // Strip the leading separator
        if(!TextUtils.isEmpty(phoneResult)){
            phoneResult = phoneResult.substring(1);
        }

        return phoneResult;
    }

    /**
     * Only a Success state triggers a reply; all other states are ignored.
     */
    public void onEventMainThread(MdEvent.LoginEvent event) {
        switch (event.getState()) {
            case Success:
                getUserInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Logout events are received, but even Success takes no action.
     */
    public void onEventMainThread(MdEvent.LogoutEvent event) {
        switch (event.getState()) {
            case Success:

                break;
        }
    }
}
