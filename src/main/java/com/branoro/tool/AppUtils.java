package com.branoro.tool;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.branoro.core.R;

/**
 * The app-wide helpers; the app's ConnectUtil extends it and holds the shared implementations of
 * the dialing, department and service-intent helpers, which are reached here under this name.
 */
public class AppUtils {

    /**
     * @see ConnectUtil#doCallAction(String, Context)
     */
    public static void doCallAction(String telNum, Context context) {
        ConnectUtil.doCallAction(telNum, context);
    }

    /**
     * @see ConnectUtil#getDepartment(String)
     */
    public static String getDepartment(String str) {
        return ConnectUtil.getDepartment(str);
    }

    /**
     * @see ConnectUtil#createExplicitFromImplicitIntent(Context, Intent)
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        return ConnectUtil.createExplicitFromImplicitIntent(context, implicitIntent);
    }

    /**
     * Names the device behind an XMPP resource ("android_1a2b" is the Android client, as
     * AndroidUtils builds it): the part before the first underscore tells the kind of client. A
     * resource of an unknown kind is shown as it is.
     */
    public static String getDeviceText(Context context, String resource) {
        if (TextUtils.isEmpty(resource)) {
            return "";
        }
        int end = resource.indexOf('_');
        String kind = (end > 0 ? resource.substring(0, end) : resource).toLowerCase();
        if (kind.startsWith("android")) {
            return context.getString(R.string.device_android);
        } else if (kind.startsWith("iphone") || kind.startsWith("ios") || kind.startsWith("ipad")) {
            return context.getString(R.string.device_iphone);
        } else if (kind.startsWith("pc") || kind.startsWith("windows") || kind.startsWith("mac")) {
            return context.getString(R.string.device_pc);
        }
        return resource;
    }
}
