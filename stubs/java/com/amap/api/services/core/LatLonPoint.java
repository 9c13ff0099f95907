/*
 * Stand-in for the AMap search SDK (com.amap.api.services). The served com.amap.api:search 9.7.1
 * does not fit this app's calls (no PoiItemDetail, another listener, constructors that throw),
 * and AMap's search servers cannot be reached here. Called members only. A point: latitude and longitude.
 */
package com.amap.api.services.core;

public class LatLonPoint {

    private double latitude;
    private double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
