/*
 * Checks the app's usage reporting against the reports the collector received, read through
 * Seen.countly by report type. After startup it polls until an "app_base_action" report arrives,
 * checks that it is the only one and checks its fields, then checks the install flag in
 * CountlyStore. It then kills a worker thread with an uncaught exception and polls the
 * "erro_msg_report" reports until one describes that exception.
 */
package com.branoro.mideacountlysdk;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import standin.main.Seen;
import testhost.AndroidHost;
import testhost.HostBoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Usage reports of the out package (Countly, started with the app): its first start reports the
 * installation to the collector (a string resource's address) with the device's data, once; a
 * thread that dies of an uncaught exception is reported with its stack trace.
 */
@RunWith(RobolectricTestRunner.class)
public class CountlyOutTest {

    @Test
    public void installAndCrashReported() throws Exception {
        final AndroidHost host = AndroidHost.start();
        // Reports arrive after startup on their own schedule, so the list is polled for up to
        // 10000 ms instead of being read at once, when it could still be empty.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Seen.countly("app_base_action").isEmpty();
            }
        }, 10000);
        List<JsonObject> reports = Seen.countly("app_base_action");
        // Exactly one report, so a first-start report sent twice fails here.
        assertEquals(1, reports.size());
        JsonObject install = reports.get(0);
        assertEquals("安装", install.get("action_type").getAsString());
        assertEquals("成功", install.get("action_result").getAsString());
        assertEquals("com.branoro.connect.out", install.get("app_package").getAsString());
        assertEquals("3.2.7", install.get("app_version").getAsString());
        assertEquals(HostBoot.ANDROID_ID, install.get("device_id").getAsString());
        // The store's install flag reads 1 once the first start has been reported.
        assertEquals(1, new CountlyStore(host.app()).getIsInstall());

        // No handler is set on this thread, so its exception goes uncaught, and the crash report
        // must come from the app's process-wide handling.
        Thread worker = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("worker broke");
            }
        });
        worker.start();
        // join returns once the thread has died, but the report can still arrive later, hence the
        // second wait.
        worker.join();
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return crash() != null;
            }
        }, 10000);
        JsonObject crash = crash();
        // The trace's frame names the anonymous Runnable, e.g. "at
        // com.branoro.mideacountlysdk.CountlyOutTest$2.run(...)", which holds the outer class name
        // as a prefix.
        assertTrue(crash.get("action_erro_describe").getAsString().contains("at " + getClass().getName()));
        assertEquals("com.branoro.connect.out", crash.get("app_package").getAsString());
    }

    /**
     * Returns the first error report whose description names this exception and its message,
     * skipping any other crash reports, or null so the wait keeps polling.
     */
    private static JsonObject crash() {
        for (JsonObject report : Seen.countly("erro_msg_report")) {
            if (report.get("action_erro_describe").getAsString().contains("IllegalStateException: worker broke")) {
                return report;
            }
        }
        return null;
    }
}
