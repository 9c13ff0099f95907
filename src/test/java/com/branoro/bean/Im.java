package com.branoro.bean;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.ModuleNativeActivity_;
import com.branoro.activity.SignedIn;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import testhost.AndroidHost;

/** The signed-in app as the IM tests meet it: its XMPP stack, its settings, and waiting on them. */
public final class Im {

    private Im() {
    }

    /** From the launcher through login to the main screen, and on until the XMPP connection is up. */
    public static MainActivity_ signIn(AndroidHost host, String user, String password) {
        MainActivity_ main = SignedIn.main(host, user, password);
        final RyConnection c = xmpp(host).provideConnection();
        if (!host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return c.isConnected();
            }
        }, 40000)) {
            throw new AssertionError("no XMPP connection: " + c.getState() + " " + c.getLastError());
        }
        return main;
    }

    /** The intents of the module screens (ModuleNativeActivity_: calls, native plugins) the app opens from now on. */
    public static List<Intent> moduleScreens(AndroidHost host) {
        final List<Intent> intents = new ArrayList<Intent>();
        host.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof ModuleNativeActivity_) {
                    intents.add(activity.getIntent());
                }
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        return intents;
    }

    public static RyXMPPBean xmpp(AndroidHost host) {
        return RyXMPPBean_.getInstance_(host.app());
    }

    public static RyConfiguration config(AndroidHost host) {
        return RyConfigBean_.getInstance_(host.app()).getConfiguration();
    }
}
