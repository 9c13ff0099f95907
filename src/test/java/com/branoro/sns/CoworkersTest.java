/*
 * Runs the coworker circle from end to end between alice, who is driven through CoworkersActivity
 * and PublishDynamicActivity, and bob, a second login whose RyCoworkersManager is called directly.
 * The steps share one feed screen and one post id and must run in order: bob's post, alice's post
 * with a remind, bob's praise and comment, alice's praise toggle and reply, reopening from the
 * kept feed, and finally the delete. Reminders are checked through each manager's unread list. The
 * feed is checked both through the list adapter's RyDynamic items and through the rows laid out on
 * screen.
 */
package com.branoro.sns;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branoro.activity.ContactChooserActivity_;
import com.branoro.bean.Im;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.sns.activity.CoworkersActivity_;
import com.branoro.sns.activity.PublishDynamicActivity_;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lannonix.unicorn.xmpp.interfaces.RyComment;
import com.lannonix.unicorn.xmpp.interfaces.RyCoworkersManager;
import com.lannonix.unicorn.xmpp.interfaces.RyDynamic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The coworker circle between alice (the app's CoworkersActivity and PublishDynamicActivity) and
 * bob (another phone): an empty feed says it has loaded all; bob's post shows in alice's feed;
 * alice's post reminds bob; bob's praise and comment reach her as reminders and, on a pull-down,
 * in the feed; her praise toggles, her reply to bob's comment reminds him, her delete removes the
 * post from the server; the feed she saw comes back from the cache when she opens it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CoworkersTest {

    /**
     * Bare JIDs that owners, comment senders and reminder senders are compared against.
     */
    private static final String ALICE = "alice@im.company.example";
    private static final String BOB = "bob@im.company.example";

    /**
     * Kept in a field so the non-static helpers open and post can start screens and wait through
     * it.
     */
    private AndroidHost host;

    @Test
    public void feedPublishPraiseCommentDeleteCache() throws Exception {
        host = AndroidHost.start();
        Im.signIn(host, "alice", "alice123");
        final RyCoworkersManager mine = Im.xmpp(host).providerCoworkersManager();
        final Peer bob = Peer.login(host, "bob", "android_b0b0");
        bob.coworkers.init();

        // The first open, before anyone has posted, must end with the Loaded. toast of an empty
        // feed that has loaded everything.
        CoworkersActivity_ feed = open();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Loaded.".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
        // step() lets the finish take effect before bob posts, so the next open creates a new
        // screen.
        feed.finish();
        host.step();

        // bob's post carries a picture-text card, and the RyDynamic in alice's feed must keep its
        // text.
        bob.coworkers.publishDynamic("Hello from bob", new ArrayList<String>(), new ArrayList<String>(), null,
                new RyDynamic.PictureText("Menu", "Soup today", null, null, "http://example.com/menu", null));
        host.settle(1200);
        feed = open();
        RyDynamic bobs = post(feed, "Hello from bob");
        assertEquals(BOB, bobs.getOwner());
        assertEquals("Soup today", bobs.getPictureText().getText());
        // The owner line shows bob's display name rather than his JID.
        assertEquals("Bob Li", rowText(feed, "Hello from bob", R.id.coworkers_owner));

        // alice publishes, reminding bob
        feed.onOptionsItemSelected(new RoboMenuItem(R.id.action_publish_dynamic));
        PublishDynamicActivity_ publish = host.waitForScreen(PublishDynamicActivity_.class, 5000);
        ((EditText) publish.findViewById(R.id.dynamic_text)).setText("Lunch at noon?");
        // The remind area opens the contact chooser; its result is set here to RESULT_OK with a
        // jids array holding only bob, and the chooser is then finished.
        publish.findViewById(R.id.remind_layout).performClick();
        Activity chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        chooser.setResult(Activity.RESULT_OK, new Intent().putExtra("jids", new String[]{BOB}));
        chooser.finish();
        host.waitForScreen(PublishDynamicActivity_.class, 5000);
        // With a remind chosen, the toolbar is expected to hold a single Send action, which
        // clickText then presses.
        assertEquals("[Send]", AndroidHost.text(publish.getCustomActionBar().getToolbarView()));
        host.clickText("Send");
        host.waitForScreen(CoworkersActivity_.class, 10000);
        final RyDynamic lunch = post(feed, "Lunch at noon?");
        assertEquals(ALICE, lunch.getOwner());
        // alice's new post must be the first item in the adapter, ahead of bob's earlier one.
        assertEquals(lunch, posts(feed).get(0));
        // This post id links the reminders, the praise, the comment and the delete checked below.
        final String id = lunch.getDynamicId();
        // bob's reminder comes on his own connection
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls bob's own unread reminders for a remind from alice about this post.
                return remindOf(bob.coworkers, "remind", ALICE, id);
            }
        }, 10000));

        // bob praises and comments: reminders for alice, and the feed after a pull-down
        bob.coworkers.praiseDynamic(id);
        bob.coworkers.commentDynamic(id, "Yes!", null);
        // Praise and comment arrive as separate unread reminders, so the wait needs both before
        // the asserts.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return remindOf(mine, "praise", BOB, id) && remindOf(mine, "comment", BOB, id);
            }
        }, 10000);
        assertTrue(remindOf(mine, "praise", BOB, id));
        assertTrue(remindOf(mine, "comment", BOB, id));
        // the feed is paged by whole seconds: a pull-down in the second of a post would not see it
        host.settle(1100);
        ((PullToRefreshListView) feed.findViewById(R.id.coworkers_list_view)).setRefreshing();
        // Reads the current screen's adapter on every poll and also waits for the row itself,
        // since the data and the laid-out row update separately.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RyDynamic d = find(posts(host.current()), "Lunch at noon?");
                return d != null && d.getComments().size() == 1 && d.getPraises().size() == 1
                        && row(host.current(), "Lunch at noon?") != null;
            }
        }, 10000);
        // The praise line lists the names of those who praised, in order and joined by a comma and
        // a space.
        assertEquals("Bob Li", rowText(feed, "Lunch at noon?", R.id.coworkers_praise));
        RyComment yes = post(feed, "Lunch at noon?").getComments().get(0);
        assertEquals(BOB, yes.getFrom());
        assertEquals("Yes!", yes.getText());

        // alice's praise toggles
        row(feed, "Lunch at noon?").findViewById(R.id.coworkers_praise_view).performClick();
        // Each toggle gets a second to take effect: the first click adds Alice Chen after Bob Li,
        // and the second click removes her again.
        host.settle(1000);
        assertEquals("Bob Li, Alice Chen", rowText(feed, "Lunch at noon?", R.id.coworkers_praise));
        row(feed, "Lunch at noon?").findViewById(R.id.coworkers_praise_view).performClick();
        host.settle(1000);
        assertEquals("Bob Li", rowText(feed, "Lunch at noon?", R.id.coworkers_praise));

        // alice replies to bob's comment: bob is reminded
        ViewGroup comments = (ViewGroup) row(feed, "Lunch at noon?").findViewById(R.id.coworkers_comments_layout);
        // Tapping bob's comment, the first child of the comments layout, makes the next send a
        // reply to that comment.
        comments.getChildAt(0).performClick();
        host.step();
        // a praise of another post before sending does not move the reply there
        row(feed, "Hello from bob").findViewById(R.id.coworkers_praise_view).performClick();
        host.settle(1000);
        ((EditText) feed.findViewById(R.id.edit_input_text)).setText("Great");
        // The reply must still go to bob's comment on alice's post despite the praise on bob's
        // post in between; bob's comment reminder for this id shows it did.
        feed.findViewById(R.id.send).performClick();
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return remindOf(bob.coworkers, "comment", ALICE, id);
            }
        }, 10000);
        assertTrue(remindOf(bob.coworkers, "comment", ALICE, id));

        // the feed is kept when the screen closes, and shown from there when it opens again
        feed.finish();
        host.step();
        // Reopening straight after the close: both posts must come from the kept feed, and post()
        // also waits for alice's row to be laid out before the delete button on it is pressed.
        host.app().startActivity(ConnectIntentBuilder.buildCoworkers().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        feed = host.waitForScreen(CoworkersActivity_.class, 5000);
        assertNotNull(find(posts(feed), "Lunch at noon?"));
        assertNotNull(find(posts(feed), "Hello from bob"));
        post(feed, "Lunch at noon?");

        // alice deletes her post: gone from her feed and from the server
        row(feed, "Lunch at noon?").findViewById(R.id.coworkers_del_dynamic).performClick();
        // The anonymous Callable can only read a final local, so feed is copied into one.
        final CoworkersActivity_ shown = feed;
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(posts(shown), "Lunch at noon?") == null;
            }
        }, 10000);
        // Only bob's post is left in alice's feed, and bob's manager also reports a count of 1
        // after the delete.
        assertEquals(1, posts(feed).size());
        assertEquals(1, bob.coworkers.getAllTargetDynamicCount(null, null));
        bob.connection.disconnect();
    }

    /**
     * Starts the feed from the application context, hence NEW_TASK, and returns the screen once it
     * is in front.
     */
    private CoworkersActivity_ open() {
        host.app().startActivity(ConnectIntentBuilder.buildCoworkers().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return host.waitForScreen(CoworkersActivity_.class, 10000);
    }

    /** Waits for the post with this text in the feed. */
    private RyDynamic post(final Activity feed, final String text) {
        // Waits up to 15 s for both the item and its laid-out row. If the item is still missing,
        // it fails with the current screen's name instead of returning null.
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(posts(feed), text) != null && row(feed, text) != null;
            }
        }, 15000);
        RyDynamic d = find(posts(feed), text);
        if (d == null) {
            throw new AssertionError("no post \"" + text + "\" on " + host.screen());
        }
        return d;
    }

    /**
     * Same collection as in the single-feed test: the adapter's RyDynamic items in order, or an
     * empty list when there is no adapter.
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

    /**
     * Returns the first post whose text equals this text exactly, or null when none matches,
     * including for an empty list.
     */
    private static RyDynamic find(List<RyDynamic> posts, String text) {
        for (RyDynamic d : posts) {
            if (text.equals(d.getText())) {
                return d;
            }
        }
        return null;
    }

    /** The shown row of the post with this text. */
    private static View row(Activity feed, String text) {
        // Only laid-out children are searched; the h2000dp screen keeps the test's rows on screen.
        ListView list = ((PullToRefreshListView) feed.findViewById(R.id.coworkers_list_view)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.coworkers_text);
            if (t != null && text.equals(String.valueOf(t.getText()))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Throws an AssertionError naming the text when its row is not on screen, instead of letting a
     * NullPointerException surface.
     */
    private static String rowText(Activity feed, String text, int id) {
        View row = row(feed, text);
        if (row == null) {
            throw new AssertionError("no row \"" + text + "\"");
        }
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    /**
     * Only unread reminders are searched; a match needs the type, the sender JID and the post id
     * all to be equal.
     */
    private static boolean remindOf(RyCoworkersManager manager, String type, String from, String dynamicId) {
        Collection<RyCoworkersManager.RyCoworkerRemind> reminds = manager.getUnreadRemind();
        for (RyCoworkersManager.RyCoworkerRemind r : reminds) {
            if (type.equals(r.getType()) && from.equals(r.getFrom()) && dynamicId.equals(r.getDynamicId())) {
                return true;
            }
        }
        return false;
    }
}
