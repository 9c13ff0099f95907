package com.branoro.plugin;

import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;

import org.apache.cordova.engine.SystemWebViewEngine;

import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * An H5 module's page as the plugin tests use it: opened from the Apps tab, and calling the app's
 * plugins the way its script does, window._cordovaNative.exec(service, action, callbackId, args);
 * the answer is the cordova.callbackFromNative(...) script the host then runs in the page.
 */
public final class H5Page {

    /** What the page got back for one call. */
    public static final class Answer {
        public final boolean success;
        public final int status;
        /** the answer's argument, as JSON text */
        public final String message;

        Answer(boolean success, int status, String message) {
            this.success = success;
            this.status = status;
            this.message = message;
        }

        @Override
        public String toString() {
            return success + " " + status + " " + message;
        }
    }

    public final AndroidHost host;
    public final ModuleWebActivity_ screen;
    public final WebView webView;
    private int nextId = 1;
    private String lastId;

    private H5Page(AndroidHost host, ModuleWebActivity_ screen, WebView webView) {
        this.host = host;
        this.screen = screen;
        this.webView = webView;
    }

    /** Taps the module with this name on the Apps tab and waits until its page is loaded. */
    public static H5Page open(final AndroidHost host, MainActivity_ main, String name) {
        SignedIn.tab(host, main, R.id.app_rbtn);
        final AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.dynamicGridView);
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getChildCount() > 0;
            }
        }, 10000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (("[" + name + "]").equals(AndroidHost.text(cell))) {
                grid.performItemClick(cell, i, grid.getItemIdAtPosition(i));
                ModuleWebActivity_ screen = host.waitForScreen(ModuleWebActivity_.class, 5000);
                final WebView view = SignedIn.find(screen.getWindow().getDecorView(), WebView.class);
                host.waitFor(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return shadowOf(view).getLastLoadedUrl() != null;
                    }
                }, 15000);
                return new H5Page(host, screen, view);
            }
        }
        throw new AssertionError("no module " + name + " on " + AndroidHost.text(grid));
    }

    /** Makes the call as the page's script does, without letting time pass; returns its callback id. */
    public String send(String service, String action, String args) {
        String id = service + (nextId++);
        lastId = id;
        SystemWebViewEngine.Bridge bridge =
                (SystemWebViewEngine.Bridge) shadowOf(webView).getJavascriptInterface(SystemWebViewEngine.BRIDGE_NAME);
        bridge.exec(service, action, id, args);
        return id;
    }

    /** Calls the plugin as the page's script does and returns its answer (null when none came). */
    public Answer call(String service, String action, String args) {
        return answer(send(service, action, args));
    }

    /** The answer to the last call made with send (null when none came). */
    public Answer answer() {
        return answer(lastId);
    }

    private Answer answer(String id) {
        final String head = "cordova.callbackFromNative(\"" + id + "\",";
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                return js != null && js.startsWith(head);
            }
        }, 15000);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js == null || !js.startsWith(head)) {
            return null;
        }
        // cordova.callbackFromNative("id",success,status,[message],keepCallback);
        String rest = js.substring(head.length());
        String[] parts = rest.split(",", 3);
        String message = parts[2].substring(parts[2].indexOf('[') + 1, parts[2].lastIndexOf(']'));
        return new Answer(Boolean.parseBoolean(parts[0]), Integer.parseInt(parts[1]), message);
    }
}
