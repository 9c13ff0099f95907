/*
 * Shifts a GCJ-02 coordinate to BD-09 by scaling its radius from the origin, rotating its angle by
 * small sine and cosine terms, and then adding fixed offsets.
 */
package com.lannonix.unicorn.tools;

/**
 * 坐标转换: GCJ-02 (高德) 到 BD-09 (百度)
 */
public class ChinaMapShift {

    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    public static Location bd_encrypt(Location gcj) {
        double x = gcj.getLng();
        double y = gcj.getLat();
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        // Location takes latitude first, so the sine result plus 0.006 becomes the latitude and
        // the cosine result plus 0.0065 the longitude.
        return new Location(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    public static class Location {
        private double lat;
        private double lng;

        public Location(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
