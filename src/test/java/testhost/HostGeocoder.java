package testhost;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoding service, which Robolectric does not have (its Geocoder finds nothing):
 * the places a test names with {@link #name}; a point within about 100 m of one is that place.
 * robolectric.properties names the shadow.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    private static final List<Address> PLACES = new ArrayList<Address>();

    /** The address of the place at this point. */
    public static synchronized void name(double latitude, double longitude, String addressLine) {
        Address a = new Address(Locale.getDefault());
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        a.setAddressLine(0, addressLine);
        PLACES.add(a);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<Address>();
        synchronized (HostGeocoder.class) {
            for (Address a : PLACES) {
                if (found.size() < maxResults && Math.abs(a.getLatitude() - latitude) < 0.001
                        && Math.abs(a.getLongitude() - longitude) < 0.001) {
                    found.add(a);
                }
            }
        }
        return found;
    }

    @Resetter
    public static synchronized void reset() {
        PLACES.clear();
    }
}
