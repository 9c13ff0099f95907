package com.veldevia;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.activity.SplashActivity_;
import com.branoro.connect.R;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;
import com.veldevia.activity.LoginActivity_;
import com.veldevia.activity.MainActivity_;
import com.veldevia.bean.OutWalletBean_;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebViewEngine;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import testhost.AndroidHost;

/** What the out package's tests do as its users: start the app and sign in, type, answer dialogs. */
final class OutApp {

    private OutApp() {
    }

    /** The app started from the launcher, signed in on the out login; returns the home screen the roles pick. */
    static <T extends Activity> T signIn(AndroidHost host, String user, String password, Class<T> home) {
        host.launch(SplashActivity_.class);
        LoginActivity_ login = host.waitForScreen(LoginActivity_.class, 20000);
        ((EditText) login.findViewById(R.id.login_username_et)).setText(user);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login).performClick();
        return host.waitForScreen(home, 30000);
    }

    /** dave's wallet with the pay password 135790, made as its own screen makes it. */
    static OutWalletBean_ walletWithPayPassword(MainActivity_ main) throws Exception {
        OutWalletBean_ wallet = OutWalletBean_.getInstance_(main);
        wallet.getMktEmployeeCode();
        if (!wallet.initPayPwd("135790").isSuccess()) {
            throw new AssertionError("the pay password was refused");
        }
        return wallet;
    }

    /** The Me tab's take-money entry: the guides' web page, loaded. */
    static void takePage(AndroidHost host, MainActivity_ main) {
        main.findViewById(R.id.me_rbtn).performClick();
        main.findViewById(R.id.ll_take).performClick();
        host.waitForScreen(ModuleWebActivity_.class, 10000);
        host.settle(1000);
    }

    /** Types the digits on the wallet's keyboard into a password grid, one key at a time. */
    static void typePassword(AndroidHost host, GridPasswordView grid, String digits) {
        for (char c : digits.toCharArray()) {
            EditText input = grid.getInputView();
            input.getText().insert(input.getSelectionStart() < 0 ? 0 : input.getSelectionStart(), String.valueOf(c));
            host.step();
        }
    }

    /** Waits for a material dialog and presses one of its buttons. */
    static void answer(AndroidHost host, final DialogAction button, long ms) {
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof MaterialDialog && d.isShowing();
            }
        }, ms);
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof MaterialDialog) || !d.isShowing()) {
            throw new AssertionError("no dialog on " + host.screen());
        }
        ((MaterialDialog) d).getActionButton(button).performClick();
        host.step();
    }

    /** Taps the row of a list (any AdapterView) that shows this text, on the screen or off it, as a finger on the row does. */
    static void tapRow(final AndroidHost host, final String text) {
        final Object[] found = new Object[2];
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(host.current().getWindow().getDecorView(), text, found);
            }
        }, 5000);
        if (found[0] == null) {
            throw new AssertionError("no row shows \"" + text + "\" on " + host.screen());
        }
        AdapterView<?> list = (AdapterView<?>) found[0];
        int position = (Integer) found[1];
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        if (v == null) {
            v = list.getAdapter().getView(position, null, list);
        }
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        host.step();
    }

    /** Whether the row view (on the screen or just made by its adapter) holds a text view with this text. */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE
                && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
            return true;
        }
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The shown list and the position of its row whose view shows the text. */
    private static boolean row(View v, String text, Object[] found) {
        if (v == null || !v.isShown()) {
            return false;
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View child = list.getChildAt(i - list.getFirstVisiblePosition());
                if (child == null) {
                    child = list.getAdapter().getView(i, null, list);
                }
                if (child != null && shows(child, text)) {
                    found[0] = list;
                    found[1] = i;
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (row(((ViewGroup) v).getChildAt(i), text, found)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The Cordova web view that the top screen shows. */
    static WebView page(AndroidHost host) {
        WebView w = find(host.current().getWindow().getDecorView());
        if (w == null) {
            throw new AssertionError("no web page on " + host.screen());
        }
        return w;
    }

    private static WebView find(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** A call of the page's script to a plugin: cordova.exec(..., service, action, args) over the web view's bridge. */
    static void exec(WebView page, String service, String action, String callbackId, String args) {
        Object bridge = org.robolectric.Shadows.shadowOf(page).getJavascriptInterface(SystemWebViewEngine.BRIDGE_NAME);
        try {
            Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
            exec.invoke(bridge, service, action, callbackId, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the latest toast holds this text. */
    static boolean toast(AndroidHost host, final String text, long ms) {
        return host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String shown = ShadowToast.getTextOfLatestToast();
                return shown != null && shown.contains(text);
            }
        }, ms);
    }
}
