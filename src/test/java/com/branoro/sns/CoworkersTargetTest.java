/*
 * Checks one colleague's feed. bob, signed in on a second connection, uploads a PNG as an offline
 * file, sets its URL as his background and posts once, while alice also posts. alice then opens
 * the coworker feed and taps bob's name on his post, which lands on TargetDynamicActivity. That
 * screen must show bob's nickname, only his one post, and a header image decoded from the
 * downloaded picture, with the picture's URL in the image loader's disk cache. The h2000dp
 * qualifier gives a tall screen, so the rows the helpers look for are laid out as list children.
 */
package com.branoro.sns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.Im;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.sns.activity.CoworkersActivity_;
import com.branoro.sns.activity.TargetDynamicActivity_;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lannonix.unicorn.tools.AlgorithmUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyDynamic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One colleague's feed (TargetDynamicActivity, opened from his name on his post): its header
 * shows his name and the background picture he chose, and the feed holds his posts only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CoworkersTargetTest {

    @Test
    public void colleaguesFeedAndBackground() throws Exception {
        final AndroidHost host = AndroidHost.start();
        Im.signIn(host, "alice", "alice123");
        // bob logs in with his own resource name, apart from the app's connection, and init() is
        // called on his coworker manager before any of its other calls.
        Peer bob = Peer.login(host, "bob", "android_b0b0");
        bob.coworkers.init();

        // A 90x50 ARGB_8888 bitmap written as a PNG into the cache directory gives the upload a
        // real image file.
        File picture = new File(host.app().getCacheDir(), "beach.png");
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(90, 50, android.graphics.Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(picture);
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The file's MD5 keys the upload: it is passed to uploadMediaFile, polled with
        // getMediaState, and forms the last path segment of the background URL.
        final String md5 = AlgorithmUtils.md5File(picture.getPath());
        bob.chat.uploadMediaFile(bob.features.getOfflineFile(), picture.getPath(), md5, "image/png", null);
        // The result of this wait is not asserted; if the upload never finishes, the failure shows
        // up later as a missing picture.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bob.chat.getMediaState(bob.features.getOfflineFile(), md5) == RyChat.MediaState.uploaded;
            }
        }, 10000);
        // Download URL of the uploaded file: the offline file service on port 5280 with the MD5 as
        // its path.
        String backgroundUrl = "http://127.0.0.1:5280/offlinefile/" + md5;
        bob.coworkers.setBackground(backgroundUrl);
        // bob and alice each post once, so the general feed holds both posts and the target feed
        // must filter it down to bob's.
        bob.coworkers.publishDynamic("Beach day", new ArrayList<String>(), new ArrayList<String>(), null, null);
        Im.xmpp(host).providerCoworkersManager().publishDynamic("Working late", new ArrayList<String>(),
                new ArrayList<String>(), null, null);
        // Gives both publishes time to reach the server before the feed is opened.
        host.settle(1200);

        // FLAG_ACTIVITY_NEW_TASK is required because the screen is started from the application
        // context rather than from an Activity.
        host.app().startActivity(ConnectIntentBuilder.buildCoworkers().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        final CoworkersActivity_ feed = host.waitForScreen(CoworkersActivity_.class, 10000);
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ownerView(feed, "Beach day") != null;
            }
        }, 15000);
        // The click goes to the owner name on bob's row, the view that opens his own feed.
        ownerView(feed, "Beach day").performClick();
        final TargetDynamicActivity_ bobs = host.waitForScreen(TargetDynamicActivity_.class, 5000);
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list and the header picture load separately, so both exactly one post and
                // the downloaded header are awaited together.
                return posts(bobs).size() == 1 && loaded(bobs);
            }
        }, 15000);
        assertEquals("Bob Li", String.valueOf(((TextView) bobs.findViewById(R.id.coworkers_nickname)).getText()));
        List<RyDynamic> posts = posts(bobs);
        assertEquals(1, posts.size());
        assertEquals("Beach day", posts.get(0).getText());
        // The background URL must be in the image loader's disk cache, which shows the picture was
        // fetched from that URL.
        assertNotNull(ConnectApplicationBean_.getInstance_(host.app()).getImageLoader().getDiskCache().get(backgroundUrl));
        assertTrue(loaded(bobs));
        bob.connection.disconnect();
    }

    /** Whether the header shows a downloaded picture (not a resource). */
    private static boolean loaded(Activity feed) {
        // A BitmapDrawable whose shadow reports a creation resource id of -1 was decoded from
        // data; a drawable inflated from a resource would report that resource's id instead.
        Drawable d = ((ImageView) feed.findViewById(R.id.coworkers_background)).getDrawable();
        return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() == -1;
    }

    /**
     * Collects the adapter's RyDynamic items in adapter order, skipping items of any other type; a
     * null adapter gives an empty list.
     */
    private static List<RyDynamic> posts(Activity feed) {
        ListView list = ((PullToRefreshListView) feed.findViewById(R.id.coworkers_list_view)).getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        List<RyDynamic> posts = new ArrayList<RyDynamic>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof RyDynamic) {
                posts.add((RyDynamic) adapter.getItem(i));
            }
        }
        return posts;
    }

    /** The owner's name on the shown row of the post with this text. */
    private static View ownerView(Activity feed, String text) {
        // Only laid-out children are searched, so a post that is in the adapter but not on screen
        // gives null; the tall screen keeps the test's rows laid out.
        ListView list = ((PullToRefreshListView) feed.findViewById(R.id.coworkers_list_view)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.coworkers_text);
            if (t != null && text.equals(String.valueOf(t.getText()))) {
                return list.getChildAt(i).findViewById(R.id.coworkers_owner);
            }
        }
        return null;
    }
}
