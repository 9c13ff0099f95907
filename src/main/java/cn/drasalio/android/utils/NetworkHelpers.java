package cn.drasalio.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network the caller may use.
 */
public final class NetworkHelpers {

    private NetworkHelpers() {
    }

    /**
     * @return true when some network is connected
     */
    public static boolean isNetworkAvailable(Context context) {
        return isNetworkAvailable(context, true, true);
    }

    /**
     * @param mobileOk a mobile (cellular) network may be used
     * @param roamingOk a roaming network may be used
     * @return true when a network is connected and its kind is allowed
     */
    public static boolean isNetworkAvailable(Context context, boolean mobileOk, boolean roamingOk) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (!mobileOk && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        if (!roamingOk && info.isRoaming()) {
            return false;
        }
        return true;
    }
}
