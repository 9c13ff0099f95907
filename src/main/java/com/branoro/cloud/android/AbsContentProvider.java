/*
 * Provider base that keeps its authority in a process-wide static field, set either by attachInfo
 * or by init scanning the package's declared providers. The static call helper first tries
 * ContentResolver.call by reflection. On older platforms or on any failure it packs the method,
 * the arg and a Parcel-marshalled Bundle into ContentValues and inserts them. The receiving insert
 * unpacks them when isCall accepts the URI, and ordinary rows go to the subclass's insertRow.
 */
package com.branoro.cloud.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.JavaCalls;

/**
 * ContentProvider基类：当ContentResolver.call不可用时，call会被转换为一次insert，
 * 由{@link #isCall(Uri)}识别后再分发到{@link #call(String, String, Bundle)}。
 */
abstract class AbsContentProvider extends ContentProvider {
    private static final String LOG_TAG = AbsContentProvider.class.getSimpleName();

    private static final String CALL_METHOD = "call_method";
    private static final String CALL_ARG = "call_arg";
    private static final String CALL_BUNDLE = "call_bundle";

    /**
     * Static, so one value is shared by every subclass loaded in the process; the latest
     * attachInfo, or the first successful init, sets it.
     */
    private static String sAuthority;

    

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Set before super.attachInfo, which runs onCreate, so a subclass's onCreate can already
        // call getAuthority.
        sAuthority = info.authority;
        super.attachInfo(context, info);
    }

    /**
     * 如果不初始化此类，请子类调用该方法。
     * 
     * @param c
     * @param clasz
     */
    public static void init(final Context c, final Class<? extends AbsContentProvider> clasz) {
        // Does nothing once an authority is known; otherwise it searches this package's declared
        // providers for the one whose class name equals clasz's full name, and throws if none
        // matches.
        if (sAuthority == null) {
            ProviderInfo rst = null;
            ProviderInfo[] infoArr = null;
            try {
                PackageInfo pif = c.getPackageManager().getPackageInfo(c.getPackageName(),
                        PackageManager.GET_PROVIDERS);
                infoArr = pif.providers;
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.w(LOG_TAG, "Failed get Package info.", nnfe);
            }

            if (infoArr != null) {
                final String className = clasz.getName();
                for (int i = 0; i < infoArr.length; i++) {
                    if (className.equals(infoArr[i].name)) {
                        rst = infoArr[i];
                        break;
                    }
                }
            }

            if (rst == null) {
                throw new IllegalArgumentException(
                        "Not found the definition for this Provider in AndroidManifest.xml.");
            } else {
                sAuthority = rst.authority;
                Log.i(LOG_TAG, "sAuthority" + sAuthority);
            }

        }
    }

    public static String getAuthority() {
        if (sAuthority == null) {
            throw new RuntimeException("The method must call after class instantiated by framework.");
        }

        return sAuthority;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        // Call requests reach this branch only when the subclass's isCall accepts the URI; the
        // Bundle returned by call is discarded and null is returned instead of a row URI.
        if (isCall(uri)) {
            call(values.getAsString(CALL_METHOD), values.getAsString(CALL_ARG),
                    byteToBundle(values.getAsByteArray(CALL_BUNDLE)));
            return null;
        } else {
            return insertRow(uri, values);
        }
    }

    /**
     * The default rejects every URI, so all inserts go to insertRow until a subclass recognizes
     * its call URI.
     */
    protected boolean isCall(Uri uri) {
        return false;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return null;
    }

    public static Bundle call(ContentResolver resolver, Uri uri, String method, String arg,
            Bundle extras) {
        boolean failed = true;

        Bundle rst = null;
        // SDK 10 and below go straight to the insert path; newer levels try ContentResolver.call
        // through JavaCalls, and anything thrown falls through to the insert.
        if (Build.VERSION.SDK_INT > 10) {
            try {
                rst = (Bundle) JavaCalls.callMethodOrThrow(resolver, "call", uri, method, arg, extras);
                failed = false;
            } catch (Throwable e) {
            }
        }

        // On the insert path rst stays null, so the caller gets no Bundle back even though the
        // provider ran call.
        if (failed) {
            resolver.insert(uri, transforeToContentValues(method, arg, extras));
        }

        return rst;
    }

    private static ContentValues transforeToContentValues(String method, String arg, Bundle extras) {
        ContentValues rst = new ContentValues();
        rst.put(CALL_METHOD, method);
        rst.put(CALL_ARG, arg);

        // A null extras is left out of the values, and byteToBundle on the provider side then
        // yields null.
        if (extras != null) {
            rst.put(CALL_BUNDLE, bundleToByte(extras));
        }

        return rst;
    }

    private static byte[] bundleToByte(Bundle b) {
        if (b == null) {
            return null;
        }

        Parcel p = Parcel.obtain();
        try {
            b.writeToParcel(p, 0);
            return p.marshall();
        } finally {
            p.recycle();
        }
    }

    private static Bundle byteToBundle(byte[] b) {
        if (b == null) {
            return null;
        }

        Parcel p = Parcel.obtain();
        try {
            p.unmarshall(b, 0, b.length);
            // unmarshall leaves the read position at the end of the data, so it is reset to 0
            // before the Bundle is read.
            p.setDataPosition(0);
            return Bundle.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    public abstract Uri insertRow(Uri uri, ContentValues values);
}
