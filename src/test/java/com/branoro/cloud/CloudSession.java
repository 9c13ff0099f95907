package com.branoro.cloud;

import android.app.Dialog;
import android.database.Cursor;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.branoro.activity.MainActivity_;
import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.android.trans.TransModel;
import com.branoro.connect.R;

import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

import testhost.AndroidHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * The way into the cloud disk that its users take: after the app's start (SignedIn.main), the Me
 * tab's cloud entry.
 */
final class CloudSession {

    private CloudSession() {
    }

    /** The Me tab, then its cloud disk entry: the cloud home on its personal tab. */
    static HomeActivity openCloud(AndroidHost host, MainActivity_ main) {
        main.findViewById(R.id.me_rbtn).performClick();
        host.settle(500);
        main.findViewById(R.id.mc_file_btn).performClick();
        return host.waitForScreen(HomeActivity.class, 10000);
    }

    /** The screen of the cloud home's current tab. */
    static BasicActivity tab(AndroidHost host, HomeActivity home) {
        host.settle(1000);
        return (BasicActivity) home.getLocalActivityManager().getCurrentActivity();
    }

    /** The last item of a cloud screen's action bar (the function item of the file browser). */
    static View lastActionBarItem(BasicActivity screen) {
        ActionBar bar = screen.getSuActionBar();
        return bar.getChildAt(bar.getChildCount() - 1);
    }

    /** Lets time pass until the top screen shows this text. */
    static void waitForText(final AndroidHost host, final String text) {
        if (!host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.screen().contains("[" + text + "]");
            }
        }, 15000)) {
            throw new AssertionError("no \"" + text + "\" on " + host.screen());
        }
    }

    /** A file of this name under the folder, or null. */
    static File find(File dir, String name) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                File found = f.isDirectory() ? find(f, name) : (f.getName().equals(name) ? f : null);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    /** The dialog on top of the screen. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            throw new AssertionError("no dialog is shown");
        }
        return d;
    }

    /** Types into the dialog's text field and presses one of its buttons. */
    static void answer(AndroidHost host, int field, String text, String button) {
        ((EditText) dialog().findViewById(field)).setText(text);
        host.clickText(button);
    }

    /** The popup window shown last (an action bar's menu, a multi-select bar). */
    static PopupWindow popup(AndroidHost host) {
        return shadowOf(host.app()).getLatestPopupWindow();
    }

    /** The shown view with this id in any window of the app (an activity, a dialog, a popup). */
    static View windowView(int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            View v = root == null ? null : root.findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        throw new AssertionError("no window shows a view " + id);
    }

    /** Long-presses the list row that shows this text, as the list's item long click. */
    static void longPress(AndroidHost host, String text) {
        View v = host.findText(text);
        if (v == null) {
            throw new AssertionError("no row shows \"" + text + "\" on " + host.screen());
        }
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
        host.step();
    }

    /**
     * Taps the row of a list on the top screen whose item shows this text, also one the list has
     * not laid out (off the screen), as the list's item click.
     */
    static void tapRow(final AndroidHost host, final String text) {
        final Object[] row = new Object[2];
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findRow(host.current().getWindow().getDecorView(), text, row);
            }
        }, 15000);
        if (row[0] == null) {
            throw new AssertionError("no row shows \"" + text + "\" on " + host.screen());
        }
        AdapterView<?> list = (AdapterView<?>) row[0];
        int position = (Integer) row[1];
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        host.step();
    }

    private static boolean findRow(View v, String text, Object[] row) {
        if (v instanceof AdapterView && v.isShown() && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View item = list.getAdapter().getView(i, null, list);
                if (item != null && shows(item, text)) {
                    row[0] = list;
                    row[1] = i;
                    return true;
                }
            }
        }
        if (v instanceof android.view.ViewGroup && v.isShown()) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (findRow(g.getChildAt(i), text, row)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a view of a list item (laid out or not) shows this text. */
    private static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets time pass until the top screen no longer shows this text. */
    static void waitForNoText(final AndroidHost host, final String text) {
        if (!host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !host.screen().contains("[" + text + "]");
            }
        }, 15000)) {
            throw new AssertionError("still \"" + text + "\" on " + host.screen());
        }
    }

    /** A column of the (only) transfer task, or -1 when there is none. */
    static int transfer(AndroidHost host, String column) {
        Cursor c = host.app().getContentResolver().query(TransModel.getContentUri(), null, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow(column)) : -1;
        } finally {
            c.close();
        }
    }
}
