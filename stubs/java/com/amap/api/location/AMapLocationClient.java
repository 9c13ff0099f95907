/*
 * Stand-in for the AMap location SDK (com.amap.api.location). The served com.amap.api:location
 * 4.0.1 does not run under Robolectric (its client calls the GpsStatus API, which API 35 refuses,
 * and then reports nothing) and would ask AMap's servers for fixes. This one takes fixes from the
 * platform LocationManager (and addresses from the platform Geocoder). Called members only. startLocation asks the LocationManager for updates from
 * the providers the mode allows (GPS and/or network) at the option's interval; each fix is handed
 * to the listeners on the main thread as an AMapLocation, with its address looked up first (off
 * the main thread) when the option asks for it. A once-only option stops after the first fix.
 * Missing permission (12), no usable provider (13) and a mock fix when mocks are not allowed
 * (15) are reported as errors.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AMapLocationClient {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private ExecutorService geocodeExecutor;
    private AMapLocation lastLocation;
    private boolean started;

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option == null ? new AMapLocationClientOption() : option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public AMapLocation getLastKnownLocation() {
        return lastLocation;
    }

    public void startLocation() {
        if (started) {
            return;
        }
        boolean fine = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            deliverError(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "no location permission");
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<String>();
        AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
        if (mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving && fine) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        List<String> enabled = new ArrayList<String>();
        for (String p : providers) {
            try {
                if (lm != null && lm.isProviderEnabled(p)) {
                    enabled.add(p);
                }
            } catch (RuntimeException ignored) {
                // provider unknown on this device
            }
        }
        if (enabled.isEmpty()) {
            deliverError(AMapLocation.ERROR_CODE_FAILURE_NOWIFIANDAP, "no location provider available");
            return;
        }
        started = true;
        try {
            for (String p : enabled) {
                lm.requestLocationUpdates(p, Math.max(option.getInterval(), 0), 0f, platformListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            started = false;
            lm.removeUpdates(platformListener);
            deliverError(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, e.getMessage());
        }
    }

    public void stopLocation() {
        if (!started) {
            return;
        }
        started = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(platformListener);
        }
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
        if (geocodeExecutor != null) {
            geocodeExecutor.shutdown();
            geocodeExecutor = null;
        }
    }

    private void onFix(Location location) {
        if (!started) {
            return;
        }
        if (option.isOnceLocation()) {
            stopLocation();
        }
        final AMapLocation fix = new AMapLocation(location);
        if (!option.isMockEnable() && location.isFromMockProvider()) {
            fix.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_SIMULATION_LOCATION);
            fix.setErrorInfo("simulated location");
            deliver(fix);
            return;
        }
        if (!option.isNeedAddress()) {
            deliver(fix);
            return;
        }
        if (geocodeExecutor == null) {
            geocodeExecutor = Executors.newSingleThreadExecutor();
        }
        geocodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fillAddress(fix);
                deliver(fix);
            }
        });
    }

    private void fillAddress(AMapLocation fix) {
        if (!Geocoder.isPresent()) {
            return;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            Address a = addresses.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                if (a.getAddressLine(i) != null) {
                    sb.append(a.getAddressLine(i));
                }
            }
            fix.setAddress(sb.toString());
            fix.setProvince(a.getAdminArea());
            fix.setCity(a.getLocality() != null ? a.getLocality() : a.getSubAdminArea());
            fix.setCityCode(a.getPostalCode());
            fix.setDistrict(a.getSubLocality());
            fix.setRoad(a.getThoroughfare());
        } catch (Exception e) {
            // the fix stands without its address
        }
    }

    private void deliverError(int code, String info) {
        AMapLocation error = new AMapLocation("");
        error.setErrorCode(code);
        error.setErrorInfo(info);
        deliver(error);
    }

    private void deliver(final AMapLocation location) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    lastLocation = location;
                }
                for (AMapLocationListener l : new ArrayList<AMapLocationListener>(listeners)) {
                    l.onLocationChanged(location);
                }
            }
        });
    }
}
