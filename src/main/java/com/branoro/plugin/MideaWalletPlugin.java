/*
 * Opens a wallet page in a new instance of the hosting activity and later sends that page's result
 * back to the page that opened it. "openH5Wallet" builds an H5WalletInfo from the first argument,
 * turning a JSON params object into a URL-encoded string. That string becomes the body for POST or
 * is appended to the URL for GET. The action then stores the caller's callback in a static field
 * and starts the activity. "h5WalletResult" comes from the wallet page: it answers the stored
 * callback, answers its own caller, clears the field and asks the hosting activity to exit.
 */
package com.branoro.plugin;

import android.content.Intent;
import android.text.TextUtils;

import com.branoro.common.log.FxLog;
import com.branoro.model.H5WalletInfo;

import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MideaWalletPlugin extends CordovaPlugin {
    /**
     * Static so that the plugin instance in the newly started activity can reach the callback
     * stored by the opening instance. It holds one pending opener, and another openH5Wallet
     * replaces it.
     */
    static CallbackContext openH5WalletContext;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if(action.equals("openH5Wallet")){
            if(args!=null&&args.length()>0){
                final JSONObject jo = args.optJSONObject(0);
                H5WalletInfo info = new H5WalletInfo();
                info.setUrl(jo.optString("url"));
                info.setMethod(jo.optString("method"));
                try {
                    String params = jo.optString("params");
                    // The params string is parsed as a JSON object; keys with an empty name or
                    // empty value are skipped.
                    if(info.getMethod()!=null && !TextUtils.isEmpty(params)){
                        StringBuilder sb = new StringBuilder();
                        JSONObject obj = new JSONObject(params);
                        Iterator<String> itr = obj.keys();
                        while (itr.hasNext()){
                            String key = itr.next();
                            if(!TextUtils.isEmpty(key)){
                                String val = obj.optString(key);
                                if(!TextUtils.isEmpty(val)){
                                    sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(val, "UTF-8")).append("&");
                                }
                            }
                        }
                        // Drops the trailing "&". For example, {"a":"1","b":"x y"} encodes to
                        // "a=1&b=x+y&" and ends as "a=1&b=x+y".
                        String result = sb.substring(0, sb.length()-1);

                        // The method is compared case-insensitively; any method other than post or
                        // get leaves url and params unchanged.
                        if (TextUtils.equals(info.getMethod().toLowerCase(), "post")) {
                            info.setParams(result);
                        } else if (TextUtils.equals(info.getMethod().toLowerCase(), "get")) {
                            info.setUrl(info.getUrl()+"?"+result);
                        }
                    }
                } catch (Exception e){
                    FxLog.e(e.getMessage());
                }
                openH5WalletContext = callbackContext;
                Intent intent = new Intent();
                intent.putExtra("from","web");
                intent.putExtra("H5WalletInfo", info);
                // The component is the web activity's own class, so a fresh instance of it opens
                // carrying the "from" and H5WalletInfo extras.
                intent.setComponent(cordova.getWebActivity().getComponentName());
                cordova.getWebActivity().startActivity(intent);

            }
            return true;
        }else if(action.equals("h5WalletResult")){
            try{
                if(args!=null&&args.length()>0){
                    if(openH5WalletContext!=null){
                        // The first argument is forwarded to the opener. Without arguments, both
                        // the opener and this caller get an error with an empty message.
                        openH5WalletContext.success(args.optJSONObject(0));
                    }
                    callbackContext.success();
                } else {
                    if (openH5WalletContext != null) {
                        openH5WalletContext.error("");
                    }
                    callbackContext.error("");
                }
                // Cleared so a later result cannot answer a call that has already finished.
                openH5WalletContext = null;
            }catch (Exception e){
                FxLog.e(e.getMessage());
            } finally {
                // Runs in finally, so the hosting activity is asked to exit even when sending the
                // result threw.
                MideaCommonListener commonListener = ((MideaCommonListener)cordova.getActivity());
                if(commonListener!=null){
                    commonListener.exit();
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

}
