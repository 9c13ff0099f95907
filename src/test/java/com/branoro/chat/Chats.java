package com.branoro.chat;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.GroupChatBean_;
import com.branoro.bean.RyXMPPBean_;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

/** What the chat screens' tests read off a screen. */
public final class Chats {

    private Chats() {
    }

    /**
     * Signs alice (or another user) in from the launcher, and waits until the app's XMPP
     * connection is up. Other users (Peer) that sign in before it leave the app without its
     * organisation tree: the app's beans take every connection's state events for their own,
     * and the first-run update of the tree then finds the app's own connection still down.
     */
    static MainActivity_ signIn(final AndroidHost host, String user, String password) {
        MainActivity_ main = SignedIn.main(host, user, password);
        if (!host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RyXMPPBean_.getInstance_(host.app()).provideConnection().isConnected();
            }
        }, 30000)) {
            throw new AssertionError("the app did not connect to the XMPP server");
        }
        return main;
    }

    /** Waits until the organisation tree, where colleagues' names come from, is in. */
    static void organisation(final AndroidHost host) {
        if (!host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Bob Li".equals(RyXMPPBean_.getInstance_(host.app()).provideJidProperty().getNickName("bob@im.company.example"));
            }
        }, 20000)) {
            throw new AssertionError("the organisation did not come");
        }
    }

    /**
     * alice's group "Project" with bob in it, as the create-group screens make it; returns its jid
     * once its row shows that she has joined.
     */
    static String projectWithBob(AndroidHost host, Peer bob) throws Exception {
        GroupChatBean_ groups = GroupChatBean_.getInstance_(host.app());
        String room = groups.createGroupChat("Project");
        groups.joinGroupChat(room, "bob@im.company.example", "Project");
        bob.enter(host, room);
        if (!rowShows(host, "Project", "You have joined the group.", 30000)) {
            throw new AssertionError("the group did not come: " + host.screen());
        }
        return room;
    }

    /** The shown list row that holds this text, or null. */
    static View row(AndroidHost host, String text) {
        View v = host.findText(text);
        while (v != null && !(v.getParent() instanceof AdapterView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    /** The texts of the shown list row that holds this text, "" when no row shows it. */
    static String rowText(AndroidHost host, String text) {
        View row = row(host, text);
        return row == null ? "" : AndroidHost.text(row);
    }

    /** Taps the row of a list on the top screen that shows this text, scrolling the lists to it as a user would. */
    static void tapRow(final AndroidHost host, final String text) {
        if (!host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<AdapterView<?>> lists = new ArrayList<AdapterView<?>>();
                lists(host.current().getWindow().getDecorView(), lists);
                for (AdapterView<?> list : lists) {
                    for (int p = 0; p < list.getCount(); p++) {
                        list.setSelection(p);
                        host.step();
                        for (int i = 0; i < list.getChildCount(); i++) {
                            if (AndroidHost.text(list.getChildAt(i)).contains("[" + text + "]")) {
                                int position = list.getFirstVisiblePosition() + i;
                                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                                host.step();
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        }, 5000)) {
            throw new AssertionError("no list row shows \"" + text + "\" on " + host.screen());
        }
    }

    private static void lists(View v, List<AdapterView<?>> found) {
        if (v instanceof AdapterView && v.isShown() && ((AdapterView<?>) v).getAdapter() != null) {
            found.add((AdapterView<?>) v);
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                lists(g.getChildAt(i), found);
            }
        }
    }

    /** Taps the link (a ClickableSpan) in the shown text that contains this text, as a finger on it does. */
    public static void tapLink(AndroidHost host, String text) {
        TextView v = linkIn(host.current().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no link \"" + text + "\" on " + host.screen());
        }
        android.text.Spanned spanned = (android.text.Spanned) v.getText();
        int at = spanned.toString().indexOf(text);
        android.text.style.ClickableSpan[] links = spanned.getSpans(at, at + text.length(), android.text.style.ClickableSpan.class);
        links[0].onClick(v);
        host.step();
    }

    private static TextView linkIn(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText() instanceof android.text.Spanned
                && ((TextView) v).getText().toString().contains(text)) {
            android.text.Spanned spanned = (android.text.Spanned) ((TextView) v).getText();
            int at = spanned.toString().indexOf(text);
            if (spanned.getSpans(at, at + text.length(), android.text.style.ClickableSpan.class).length > 0) {
                return (TextView) v;
            }
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = linkIn(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until a row shows both texts. */
    static boolean rowShows(final AndroidHost host, final String text, final String also, long ms) {
        return host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowText(host, text).contains(also);
            }
        }, ms);
    }

    /** Waits until the condition holds. */
    static boolean until(AndroidHost host, Callable<Boolean> condition, long ms) {
        return host.waitFor(condition, ms);
    }

    /** Taps the button with this text on the dialog in front. */
    static void dialogButton(AndroidHost host, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View b = d == null ? null : AndroidHost.findText(d.getWindow().getDecorView(), text);
        if (b == null || !d.isShowing()) {
            throw new AssertionError("no dialog button " + text + " on " + host.screen());
        }
        b.performClick();
        host.step();
    }

    /** Whether the message is a call's signal (actionType 7), as CallBean sends it to those called. */
    static boolean isCall(com.lannonix.unicorn.xmpp.interfaces.RyMessage message) {
        return message != null && message.getExtra() != null && "7".equals(message.getExtra().get("actionType"));
    }

    /** What the offline file service holds under this name. */
    static byte[] offlineFile(String hash) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5280/offlinefile/" + hash).openConnection();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
