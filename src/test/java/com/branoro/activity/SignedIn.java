package com.branoro.activity;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.connect.R;
import com.veldevia.activity.LoginActivity_;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import testhost.AndroidHost;

/**
 * How the screens' tests reach the app as a signed-in user: the app's start (splash, the guide on
 * the first run, login with a user the stand-ins know), then the main screen's tabs; and what a
 * user does on the way: answers dialogs, reads toasts.
 */
public final class SignedIn {

    private SignedIn() {
    }

    /** From the launcher through the guide and the login to the main screen. */
    public static MainActivity_ main(AndroidHost host, String user, String password) {
        host.launch(SplashActivity_.class);
        host.waitForScreen(GuidePageActivity_.class, 20000);
        host.current().findViewById(R.id.guide_skip).performClick();
        LoginActivity_ login = host.waitForScreen(LoginActivity_.class, 10000);
        ((EditText) login.findViewById(R.id.login_username_et)).setText(user);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login).performClick();
        return host.waitForScreen(MainActivity_.class, 40000);
    }

    /** One of the main screen's tabs (R.id.message_rbtn, contact_rbtn, app_rbtn, found_rbtn, me_rbtn). */
    public static void tab(AndroidHost host, MainActivity_ main, int tab) {
        main.findViewById(tab).performClick();
        host.settle(800);
    }

    /** The Apps tab, once its grid shows the user's three favourite modules. */
    public static AdapterView<?> appsGrid(AndroidHost host, MainActivity_ main) {
        tab(host, main, R.id.app_rbtn);
        final AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.dynamicGridView);
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getChildCount() == 3;
            }
        }, 10000);
        return grid;
    }

    /** Waits for a material dialog and presses one of its buttons. */
    public static void answer(AndroidHost host, DialogAction button) {
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof MaterialDialog && d.isShowing();
            }
        }, 5000);
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof MaterialDialog) || !d.isShowing()) {
            throw new AssertionError("no dialog on " + host.screen());
        }
        ((MaterialDialog) d).getActionButton(button).performClick();
        host.step();
    }

    /** Waits until the latest toast shows this text. */
    public static boolean toast(AndroidHost host, final String text, long ms) {
        return host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, ms);
    }

    /** Clicks the button (or other view) with this text in the dialog on top, then takes a step. */
    public static void clickInDialog(AndroidHost host, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d == null ? null : withText(d.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no dialog shows \"" + text + "\" on " + host.screen());
        }
        v.performClick();
        host.step();
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = withText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of this class under root (root itself included), or null. */
    public static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the top screen shows this text; fails with what it shows instead. */
    public static void expect(AndroidHost host, String text) {
        if (!shows(host, text, 10000)) {
            throw new AssertionError("expected " + text + " on " + host.screen());
        }
    }

    /** Waits until the top screen shows this text. */
    public static boolean shows(AndroidHost host, final String text, long ms) {
        return host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.screen().contains(text);
            }
        }, ms);
    }
}
