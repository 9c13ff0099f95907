/*
 * Connects web-page calls to an external map app and a location helper, choosing the work by the
 * action string in execute. Two actions build a custom-scheme URI and launch the map app by
 * explicit package. "location" asks for a one-shot fix, caches it in preferences and replies.
 * "startUpdatingLocation" and "stopUpdatingLocation" switch continuous updates on and off, and
 * "getPois" forwards a search and returns its raw result string. When a one-shot fix fails,
 * handldFetchLocationFaild replies with the last cached fix. The field mCallbackContext is
 * overwritten on every call, so any asynchronous reply sent through it goes to the most recent
 * caller.
 */
package com.branoro.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.branoro.bean.GaodeMapBean;
import com.branoro.bean.GaodeMapBean_;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.PreferencesUtil;
import com.branoro.core.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MideaMapPlugin extends CordovaPlugin {

    /**
     * Overwritten at the start of every execute call; the error replies and the getPois reply go
     * through it, not through the parameter.
     */
    CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        mCallbackContext = callbackContext;
        final Activity activity = cordova.getWebActivity();
        if(action.equals("navTo")){

            // Label of the host app, sent as sourceApplication; it stays null if the package
            // lookup throws.
            String sourceApplication = null;
            try{
                PackageManager packageManager = activity.getPackageManager();
                ApplicationInfo info = packageManager.getPackageInfo
                        ( activity.getPackageName(), 0).applicationInfo;
                sourceApplication = info.loadLabel(packageManager).toString();
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }

            // Argument order is longitude, latitude, then an optional name, and optDouble gives
            // NaN for a missing or non-numeric entry. The URI lists lat before lon, so [120.1,
            // 30.2, "Office"] produces "poiname=Office&lat=30.2&lon=120.1".
            Double lng = args.optDouble(0);
            Double lat = args.optDouble(1);
            String poiname = "";
            // The name is read only when a third element exists; otherwise the POI name stays
            // empty.
            if(args.length() > 2){
                poiname=args.getString(2);
            }

            try {

                String uriStr = String.format("androidamap://viewMap?sourceApplication=%s&poiname=%s&lat=%s&lon=%s&dev=0",Uri.encode(sourceApplication),Uri.encode(poiname),lat,lng);
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
                it.addCategory(Intent.CATEGORY_DEFAULT);
                // setPackage limits the intent to that one app. If it is not installed,
                // startActivity throws ActivityNotFoundException, which this action handles in the
                // generic catch and reports as an error.
                it.setPackage("com.autonavi.minimap");
                activity.startActivity(it);
            } catch (Exception e) {
                FxLog.e(e.getMessage());
                mCallbackContext.error(activity.getString(R.string.tips_baidumap_fail));
            }
            return true;
        }else if(action.equals("navToWithFrom")){

            String sourceApplication = null;
            try{
                PackageManager packageManager = activity.getPackageManager();
                ApplicationInfo info = packageManager.getPackageInfo
                        ( activity.getPackageName(), 0).applicationInfo;
                sourceApplication = info.loadLabel(packageManager).toString();
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }

            // Arguments are destination longitude and latitude, start longitude and latitude, then
            // an optional destination name. Only the destination name can be overridden; the start
            // name is always the fixed default.
            Double deLng = args.optDouble(0);
            Double deLat = args.optDouble(1);
            Double srLng = args.optDouble(2);
            Double srLat = args.optDouble(3);
            String deName ="目的地";
            String srName = "我的位置";
            if(args.length() > 4){
                deName = args.getString(4);
            }
            try {
                // The format lists the start point before the destination, each with lat before
                // lon, so the argument order differs from the array order.
                String uriStr = String.format("androidamap://route?sourceApplication=%s&slat=%s&slon=%s&sname=%s&dlat=%s&dlon=%s&dname=%s&dev=0&m=0&t=1",Uri.encode(sourceApplication),srLat,srLng,srName,deLat,deLng,Uri.encode(deName));
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
                it.addCategory(Intent.CATEGORY_DEFAULT);
                it.setPackage("com.autonavi.minimap");
                activity.startActivity(it);
            }catch (ActivityNotFoundException e){
                new AlertDialog.Builder( cordova.getActivity()).setMessage("尚未安装高德").setPositiveButton("去安装",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=com.autonavi.minimap");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(it);
                    }
                }).setNegativeButton("取消",null).create().show();
            } catch (Exception e) {
                FxLog.e(e.getMessage());
                mCallbackContext.error(activity.getString(R.string.tips_baidumap_fail));
            }
            return true;
        }else if(action.equals("location")){
            // The reply below uses the final callbackContext parameter rather than the field, so
            // it still reaches this call's caller if execute runs again before the fix arrives.
            GaodeMapBean mapBean = GaodeMapBean_.getInstance_(cordova.getWebActivity());
            mapBean.location(new GaodeMapBean.LocationOnceCallBack() {
                @Override
                public void onResult(double longitude,double latitude,String address,String province,String city,String citycode,String district, String street) {
                    // An empty address counts as a failed fix and takes the cached-location path.
                    if (!TextUtils.isEmpty(address)) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("longitude", longitude);
                            jsonObject.put("latitude", latitude);
                            jsonObject.put("address", address);
                            jsonObject.put("province", province);
                            jsonObject.put("city", city);
                            jsonObject.put("citycode", citycode);
                            jsonObject.put("district", district);
                            jsonObject.put("street", street);
                            // The fix is cached before the reply, so a later failure can serve
                            // this same object through handldFetchLocationFaild.
                            PreferencesUtil.setValue(activity,"MideaMapPluginLocation",jsonObject.toString());
                            if(callbackContext!=null){
                                callbackContext.success(jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handldFetchLocationFaild(activity, callbackContext);
                        }
                    }else{
                        handldFetchLocationFaild(activity, callbackContext);
                    }
                }

                @Override
                public void onFail() {
                    handldFetchLocationFaild(activity, callbackContext);
                }
            });
            return true;
        }else if("startUpdatingLocation".equals(action)){
            try{
                // 2000 is used only when no argument is given. With an argument, optLong yields 0
                // if it is not a number.
                long interval=2000;
                if(args.length()>0){
                    interval = args.optLong(0);
                }
                GaodeMapBean mapBean = GaodeMapBean_.getInstance_(cordova.getWebActivity());
                mapBean.startUpdatingLocation(interval);

                // Success is sent once, right after updates start; individual fixes are not sent
                // back here, and an exception is only logged.
                mCallbackContext.success();
            }catch (Exception e){
                FxLog.e(e.getMessage());
            }
            return true;
        }else if("stopUpdatingLocation".equals(action)){
            try{
                GaodeMapBean mapBean = GaodeMapBean_.getInstance_(cordova.getWebActivity());
                // Stopping sends no reply to the caller.
                mapBean.stopUpdatingLocation();
            }catch (Exception e){
                FxLog.e(e.getMessage());
            }
            return true;
        }else if("getPois".equals(action)){
            try{
                // Argument order is keyword, pageSize, page, lat, lng, city; here latitude comes
                // before longitude, unlike the navigation actions. Missing entries become empty
                // strings, 0 or NaN.
                String keyword = args.optString(0);
                int pageSize = args.optInt(1);
                int page = args.optInt(2);
                double lat = args.optDouble(3);
                double lng = args.optDouble(4);
                String city = args.optString(5);

                GaodeMapBean mapBean = GaodeMapBean_.getInstance_(cordova.getWebActivity());
                mapBean.poiSearch(keyword, pageSize, page, lat, lng, city, new GaodeMapBean.POICallBack() {
                    @Override
                    public void onResult(String result) {
                        // Sent through the field, so an execute call that arrives before the
                        // search returns redirects this result to that later caller.
                        mCallbackContext.success(result);
                    }
                });
            }catch (Exception e){
                FxLog.e(e.getMessage());
            }
            return true;
        }

        // Returning false tells Cordova the action is not handled by this plugin.
        return false;
    }

    // Falls back to the last cached location when a fresh fix is unavailable
    private void handldFetchLocationFaild(Activity activity, CallbackContext callbackContext) {
        // Reads the JSON stored by the last successful fix; an empty value means nothing was
        // cached, so the caller gets an error. If the stored text fails to parse, the exception is
        // printed and no reply is sent.
        String json = PreferencesUtil.getValue(activity,"MideaMapPluginLocation","");
        if(!TextUtils.isEmpty(json)){
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
                if(callbackContext!=null){
                    callbackContext.success(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            if(callbackContext!=null){
                callbackContext.error(cordova.getWebActivity().getString(R.string.tips_plugin_location_fail));
            }
        }
    }

}
