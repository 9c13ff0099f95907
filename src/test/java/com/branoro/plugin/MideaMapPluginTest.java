/*
 * Drives the map plugin from the To-do module page. Navigation calls are checked through the
 * intents the host saw leave the app, taking the newest one. Location calls are answered by
 * feeding GPS fixes through Robolectric's ShadowLocationManager, with HostGeocoder giving a
 * coordinate an address. Running updates are read from the last script evaluated in the page's
 * WebView. The order matters: each fix is fed only after a settle following the request, and the
 * kept-address case depends on the named fix made before it.
 */
package com.branoro.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.HostGeocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MideaMapPlugin as a module page calls it: navigation handed to the map app, a one-off location
 * (which needs an address, else the last one kept) and the running location updates the page
 * receives until it stops them.
 */
@RunWith(RobolectricTestRunner.class)
public class MideaMapPluginTest {

    @Test
    public void navigationLocationAndUpdates() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        final H5Page page = H5Page.open(host, main, "To-do");

        page.send("MideaMapPlugin", "navTo", "[113.32, 23.13, \"Head office\"]");
        // step runs the host once, so the plugin's intent has been started before it is read.
        host.step();
        Intent view = last(host);
        assertEquals("com.autonavi.minimap", view.getPackage());
        // The arguments come longitude first, but the URI has lat before lon: [113.32, 23.13]
        // becomes lat=23.13&lon=113.32. The name's space is percent-encoded as %20.
        assertEquals("androidamap://viewMap?sourceApplication=Connect&poiname=Head%20office&lat=23.13&lon=113.32&dev=0",
                view.getData().toString());
        page.send("MideaMapPlugin", "navToWithFrom", "[113.32, 23.13, 113.26, 23.12, \"Head office\"]");
        host.step();
        // The arguments are destination lng and lat, then start lng and lat, then the name:
        // 113.26, 23.12 become slat=23.12&slon=113.26. The start name is fixed text, not an
        // argument.
        assertEquals("androidamap://route?sourceApplication=Connect&slat=23.12&slon=113.26&sname=我的位置"
                + "&dlat=23.13&dlon=113.32&dname=Head%20office&dev=0&m=0&t=1", last(host).getData().toString());

        // a one-off location needs the place's address: none for an unnamed place (nothing kept
        // yet), the address for a named one, and then the kept one when a place has none
        shadowOf(host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The shadow lets the test switch GPS on and deliver fixes itself, in place of a real
        // provider.
        final ShadowLocationManager gps =
                shadowOf((LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page.send("MideaMapPlugin", "location", "[]");
        // The settle lets the plugin ask for location before the fix is fed, so the fix comes
        // after the request.
        host.settle(200);
        gps.simulateLocation(fix(23.13, 113.32));
        // No address is set yet for 23.13, 113.32 and no place has been kept, so this call fails.
        H5Page.Answer nowhere = page.answer();
        assertFalse(String.valueOf(nowhere), nowhere.success);
        assertEquals("\"Could not get your location.\"", nowhere.message);
        // From here the geocoder resolves exactly this coordinate to the given address.
        HostGeocoder.name(23.13, 113.32, "Head office, 1 Pearl River Road");
        page.send("MideaMapPlugin", "location", "[]");
        host.settle(200);
        gps.simulateLocation(fix(23.13, 113.32));
        H5Page.Answer located = page.answer();
        assertTrue(String.valueOf(located), located.success);
        JSONObject place = new JSONObject(located.message);
        assertEquals("Head office, 1 Pearl River Road", place.getString("address"));
        assertEquals(23.13, place.getDouble("latitude"), 1e-9);
        page.send("MideaMapPlugin", "location", "[]");
        host.settle(200);
        // No address is set for 30.0, 120.0, so the answer repeats the kept place, latitude 23.13
        // and not 30.0.
        gps.simulateLocation(fix(30.0, 120.0));
        H5Page.Answer kept = page.answer();
        assertTrue(String.valueOf(kept), kept.success);
        assertEquals(located.message, kept.message);

        // updates: each fix goes to the page's mideaUpdateLocation until the page stops them
        assertTrue(page.call("MideaMapPlugin", "startUpdatingLocation", "[1000]").success);
        // Updates were started with an interval argument of 1000. The settle lets the plugin
        // register before the first fix is fed.
        host.settle(200);
        gps.simulateLocation(fix(23.14, 113.33));
        // Updates reach the page as a mideaUpdateLocation(json) script rather than a
        // callbackFromNative answer, so the wait reads the last evaluated script directly.
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String js = shadowOf(page.webView).getLastEvaluatedJavascript();
                return js != null && js.startsWith("mideaUpdateLocation(");
            }
        }, 5000));
        String js = shadowOf(page.webView).getLastEvaluatedJavascript();
        // Cutting "mideaUpdateLocation(" from the front and the closing ")" from the end leaves
        // the JSON object.
        JSONObject update = new JSONObject(js.substring("mideaUpdateLocation(".length(), js.length() - 1));
        assertEquals(23.14, update.getDouble("latitude"), 1e-9);
        assertEquals(113.33, update.getDouble("longitude"), 1e-9);

        page.send("MideaMapPlugin", "stopUpdatingLocation", "[]");
        host.settle(200);
        gps.simulateLocation(fix(23.15, 113.34));
        // A full second gives any update for the 23.15 fix time to be run in the page before the
        // check.
        host.settle(1000);
        // The last script run is still the 23.14 update, so the 23.15 fix reached no page script
        // after the stop.
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("23.14"));
    }

    /**
     * Builds a GPS fix with 5 m accuracy, stamped with the current time so the fix is current when
     * it is fed.
     */
    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static Intent last(AndroidHost host) {
        // The list's last element is the newest intent to leave the app. On an empty list, get(-1)
        // throws IndexOutOfBoundsException.
        List<Intent> outside = host.outsideIntents();
        return outside.get(outside.size() - 1);
    }
}
