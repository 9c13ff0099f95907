package testhost;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import standin.StandIns;

/**
 * The device as it is before its app starts: its servers are up (the stand-ins) and it has its
 * identity (Robolectric's phone has no ANDROID_ID). Robolectric calls this in the test's sandbox as
 * it sets up each test, before it creates the application, so that what the app sends as it starts
 * (the out package's Countly start report) reaches the stand-ins that the test reads, with this
 * device's values. META-INF/services names it.
 */
public final class HostBoot implements TestEnvironmentLifecyclePlugin {

    /** This device's ANDROID_ID. */
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    @Override
    public void onSetupApplicationState() {
        StandIns.startAll();
        // Robolectric's settings keep their values outside any content resolver
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, ANDROID_ID);
    }
}
