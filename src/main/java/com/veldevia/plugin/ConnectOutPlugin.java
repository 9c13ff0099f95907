/*
 * Opens native screens on request from the web layer: Cordova passes each call to execute with an
 * action name and a JSON argument array, and the matching branch starts an activity. Only
 * withdrawPage waits for an answer. It launches the withdraw screen for a result, and
 * onActivityResult later settles the CallbackContext saved in mCallbackContext.
 */
package com.veldevia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.branoro.activity.FeedbackActiviy_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.PluginBean;
import com.branoro.bean.PluginBean_;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.activity.PasswordManageActivity_;
import com.veldevia.activity.MainActivity_;
import com.veldevia.activity.WithdrawActivity_;
import com.veldevia.model.WalletDrawH5Info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EBean
public class ConnectOutPlugin extends CordovaPlugin {
    /**
     * Holds the context of the latest execute call. Every action overwrites it, so the withdraw
     * result goes to whichever context was saved last.
     */
    private CallbackContext mCallbackContext;

    /**
     * Request code that ties the withdraw launch to its branch in onActivityResult.
     */
    private static final int FLAG_GET_WITHDRAW_PAGE = 100;

    @Bean
    PluginBean mPluginBean;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        mCallbackContext = callbackContext;
        // Starts as true, so unknown actions and the other branches report as handled; Cordova
        // treats a false return as an invalid action.
        boolean ret = true;
        Activity activity = cordova.getWebActivity();
        ConnectApplicationBean bean = ConnectApplicationBean_.getInstance_(activity);
        if (action.equals("withdrawPage")) {
            try {
                // Only one argument, an array of objects, is accepted; any other count returns
                // false without a toast. If the first argument is not an array, array is null and
                // the loop throws into the catch below.
                if (null != args && args.length() == 1) {
                    JSONArray array = args.optJSONArray(0);
                    ArrayList<WalletDrawH5Info> arrayList = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (null != object) {
                            WalletDrawH5Info h5Info = new WalletDrawH5Info();
                            // payAmount is required: getString throws when it is missing, which
                            // fails the whole call through the catch. The other fields default to
                            // an empty string.
                            h5Info.setPayAmount(object.getString("payAmount"));
                            h5Info.setCrmEntId(object.optString("crmEntId"));
                            h5Info.setName(object.optString("name"));
                            h5Info.setSetsofbooksId(object.optString("setsofbooksId"));
                            arrayList.add(h5Info);
                        }
                    }
                    cordova.setActivityResultCallback(this);
                    Intent intent = WithdrawActivity_.intent(activity).get().putParcelableArrayListExtra("WalletDrawH5Info", arrayList);
                    cordova.startActivityForResult(this, intent, FLAG_GET_WITHDRAW_PAGE);
                } else {
                    ret = false;
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
                ret = false;
                bean.showToast(R.string.out_get_available_amount_failed);
            }
        } else if (action.equals("feedbackPage")) {
            //跳转至意见反馈页面
            FeedbackActiviy_.intent(activity).start();

        } else if (action.equals("bankCardListPage")) {
            Intent main = new Intent(activity, MainActivity_.class);
            activity.startActivity(main);
        } else if (action.equals("passwordManagerPage")) {
            PasswordManageActivity_.intent(activity).start();
        } else if (action.equals("startH5Module")){
            // Without an object in the first position nothing opens, but the call still returns
            // true.
            if(null!=args&&null!=args.optJSONObject(0)){
                //获取参数
                JSONObject object=args.optJSONObject(0);
                String identity=object.optString("identity");
                String h5Name=object.optString("h5Name");
                String type=object.optString("type");
                // The extra is built only for a non-empty h5Name, but the module page opens either
                // way, with identity as its identifier (empty when absent).
                if(!TextUtils.isEmpty(h5Name)){
                    Map<String,String> map=new HashMap<>();
                    map.put("h5Name",h5Name);
                    map.put("type",type);
                    mPluginBean=PluginBean_.getInstance_(activity);
                    mPluginBean.createExtra(map);
                }
                ModuleWebActivity_.intent(activity)
                        .isFromChainWork(true)
                        .extra("from","main")
                        .extra("identifier",identity)
                        .start();
            }

        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // RESULT_OK for request 100 calls success(). Any other result code for that request, such
        // as RESULT_CANCELED (0), goes to error() as that integer.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FLAG_GET_WITHDRAW_PAGE:
                    mCallbackContext.success();
                    break;
            }
        } else if (requestCode == FLAG_GET_WITHDRAW_PAGE) {
            mCallbackContext.error(resultCode);
        }
    }
}
