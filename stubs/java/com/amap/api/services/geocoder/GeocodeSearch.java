/*
 * Stand-in for the AMap search SDK (com.amap.api.services). The served com.amap.api:search 9.7.1
 * does not fit this app's calls (no PoiItemDetail, another listener, constructors that throw),
 * and AMap's search servers cannot be reached here. Called members only. Looks the address of a point up with the platform Geocoder,
 * off the main thread, and answers the listener on the main thread: rCode SUCCESS with the
 * address, or SERVICE_UNAVAILABLE (no geocoder, or it failed) with an empty address.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class GeocodeSearch {

    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";

    public static final int SUCCESS = 0;
    public static final int SERVICE_UNAVAILABLE = 27;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = "";
                int code = SERVICE_UNAVAILABLE;
                if (Geocoder.isPresent()) {
                    try {
                        List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(
                                query.getPoint().getLatitude(), query.getPoint().getLongitude(), 1);
                        code = SUCCESS;
                        if (list != null && !list.isEmpty()) {
                            Address a = list.get(0);
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                                if (a.getAddressLine(i) != null) {
                                    sb.append(a.getAddressLine(i));
                                }
                            }
                            address = sb.toString();
                        }
                    } catch (Exception e) {
                        code = SERVICE_UNAVAILABLE;
                    }
                }
                final RegeocodeResult result = new RegeocodeResult(query, new RegeocodeAddress(address));
                final int rCode = code;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRegeocodeSearched(result, rCode);
                        }
                    }
                });
            }
        }, "GeocodeSearch").start();
    }
}
