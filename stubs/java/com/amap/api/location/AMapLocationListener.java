/*
 * Stand-in for the AMap location SDK (com.amap.api.location). The served com.amap.api:location
 * 4.0.1 does not run under Robolectric (its client calls the GpsStatus API, which API 35 refuses,
 * and then reports nothing) and would ask AMap's servers for fixes. This one takes fixes from the
 * platform LocationManager (and addresses from the platform Geocoder). Called members only. Told of each fix, or of an error.
 */
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
