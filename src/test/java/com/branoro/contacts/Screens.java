package com.branoro.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.branoro.connect.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import testhost.AndroidHost;

/**
 * What a user does on the contact and group screens that AndroidHost does not already do: taps a
 * row of a list (the row that shows a text, scrolled to when it is off the screen), and waits for
 * texts to come or go.
 */
final class Screens {

    /** A phone's screen (Robolectric's default, 320x470dp, leaves the lists of these screens no room). */
    static final String PHONE = "w412dp-h915dp";

    private Screens() {
    }

    /** Taps the list row that shows this text (waiting for it), as the list's item click, then takes a step. */
    static void tapRow(AndroidHost host, String text) {
        Object[] row = find(host, text);
        AdapterView<?> list = (AdapterView<?>) row[0];
        int position = (Integer) row[1];
        list.performItemClick((View) row[2], position, list.getItemIdAtPosition(position));
        host.step();
    }

    /** The view of the list row that shows this text (waiting for it), on the screen or off it. */
    static View row(AndroidHost host, String text) {
        return (View) find(host, text)[2];
    }

    /** The list, position and view of the row that shows the text. */
    private static Object[] find(final AndroidHost host, final String text) {
        final Object[] row = new Object[3];
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(host.current(), text, row);
            }
        }, 5000);
        if (row[0] == null) {
            throw new AssertionError("no row shows \"" + text + "\" on " + host.screen());
        }
        AdapterView<?> list = (AdapterView<?>) row[0];
        int position = (Integer) row[1];
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getFirstVisiblePosition() + i == position) {
                row[2] = list.getChildAt(i);
            }
        }
        if (row[2] == null) {
            row[2] = list.getAdapter().getView(position, null, list);
        }
        return row;
    }

    /** The list and position of the row (not a header) that shows the text, on the screen or off it. */
    private static boolean find(Activity activity, String text, Object[] row) {
        if (activity == null) {
            return false;
        }
        List<AdapterView<?>> lists = new ArrayList<AdapterView<?>>();
        lists(activity.getWindow().getDecorView(), lists);
        for (AdapterView<?> list : lists) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) != null
                        && AndroidHost.text(list.getChildAt(i)).contains("[" + text + "]")) {
                    row[0] = list;
                    row[1] = list.getFirstVisiblePosition() + i;
                    return true;
                }
            }
        }
        for (AdapterView<?> list : lists) {
            if (list.getAdapter() == null) {
                continue;
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) == null) {
                    continue;
                }
                View v = list.getAdapter().getView(i, null, list);
                if (v != null && shows(v, text)) {
                    if (list instanceof ListView) {
                        ((ListView) list).setSelection(i);
                    }
                    row[0] = list;
                    row[1] = i;
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void lists(View v, List<AdapterView<?>> out) {
        if (v == null || !v.isShown()) {
            return;
        }
        if (v instanceof AdapterView) {
            out.add((AdapterView<?>) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                lists(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Clicks the view with this text (or its nearest clickable parent) in the dialog on top, then takes a step. */
    static void tapInDialog(final AndroidHost host, final String text) {
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && AndroidHost.findText(d.getWindow().getDecorView(), text) != null;
            }
        }, 5000);
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d == null || !d.isShowing() ? null : AndroidHost.findText(d.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no dialog shows \"" + text + "\" on " + host.screen());
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        host.step();
    }

    /** Waits until the top screen shows (or, with shown false, no longer shows) the text. */
    static boolean waitText(final AndroidHost host, final String text, final boolean shown, long ms) {
        return host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.findText(text) != null == shown;
            }
        }, ms);
    }

    /**
     * Waits until a card's add button reads this: the contact and supplier cards set it after their
     * toast, from their background work.
     */
    static boolean addButtonReads(AndroidHost host, Activity card, final String label) {
        final TextView button = (TextView) card.findViewById(R.id.button_add);
        return host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return label.equals(String.valueOf(button.getText()));
            }
        }, 5000);
    }
}
