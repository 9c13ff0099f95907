package com.branoro.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.MessageAppActivity_;
import com.branoro.activity.MessageListActivity_;
import com.branoro.activity.MessageListSearchActivity_;
import com.branoro.activity.NoticeActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import standin.xmpp.XmppServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message records of pushes: a service number's messages gathered under its group (the
 * message-app list, then the number's own list with its search, marking read and deleting), and
 * the notices with their clearing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class MessageRecordsTest {

    private static final String NEWS = "service_no==news001@im.company.example";
    private static final String HR = "notice==hr@im.company.example";

    @Test
    public void serviceNumberListAndNotices() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = Chats.signIn(host, "alice", "alice123");
        // a pull brings the service-number groups
        ((PullToRefreshListView) main.findViewById(R.id.pullToRefreshSwipeListView)).setRefreshing();
        host.settle(2000);
        XmppServer.push(HR, "alice", "normal", "Office closed Friday");
        XmppServer.push(HR, "alice", "normal", "Fire drill Monday");
        XmppServer.push(NEWS, "alice", "chat", "Quarterly results");
        XmppServer.push(NEWS, "alice", "chat", "Canteen hours");
        final RyMessageManager messages = RyXMPPBean_.getInstance_(host.app()).provideMessageManager();

        assertTrue(host.screen(), Chats.rowShows(host, "Company news", "[2]", 30000));
        host.clickText("Company news");
        host.waitForScreen(MessageAppActivity_.class, 5000);
        assertTrue(host.screen(), Chats.rowShows(host, "News", "[2]", 5000));
        Chats.tapRow(host, "News");
        MessageListActivity_ list = host.waitForScreen(MessageListActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "Quarterly results", 5000));
        assertTrue(host.screen().contains("[Canteen hours]"));

        host.clickText("Search messages");
        MessageListSearchActivity_ search = host.waitForScreen(MessageListSearchActivity_.class, 5000);
        // the messages searched are read in the background when the screen opens
        host.settle(300);
        ((EditText) search.findViewById(R.id.search)).setText("Canteen");
        assertTrue(host.screen(), SignedIn.shows(host, "Canteen hours", 5000));
        assertFalse(host.screen().contains("Quarterly results"));
        search.finish();
        host.waitForScreen(MessageListActivity_.class, 5000);

        // edit: all, marked read; then all, deleted
        shadowOf(list).clickMenuItem(com.branoro.core.R.id.action_edit);
        markAll(host, list, R.id.message_list_read);
        list.findViewById(R.id.message_list_read).performClick();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.getUnread(NEWS) == 0;
            }
        }, 20000));
        shadowOf(list).clickMenuItem(com.branoro.core.R.id.action_edit);
        markAll(host, list, R.id.message_list_delete);
        list.findViewById(R.id.message_list_delete).performClick();
        SignedIn.answer(host, DialogAction.POSITIVE);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.getCount(NEWS) == 0 && !host.screen().contains("Canteen hours");
            }
        }, 20000));
        list.finish();
        host.waitForScreen(MessageAppActivity_.class, 5000).finish();
        host.waitForScreen(MainActivity_.class, 5000);

        // the notices, then cleared
        host.clickText("Notice");
        NoticeActivity_ notices = host.waitForScreen(NoticeActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "Fire drill Monday", 5000));
        assertTrue(host.screen().contains("[Office closed Friday]"));
        shadowOf(notices).clickMenuItem(com.branoro.core.R.id.action_clear);
        SignedIn.answer(host, DialogAction.POSITIVE);
        host.waitForScreen(MainActivity_.class, 5000);
        assertEquals(0, messages.getCount(HR));
    }

    /**
     * Taps "Select all" until it reads "Invert selection": the rows are marked in the background, and
     * a tap while the last selection is still held (rows drop it as they are redrawn) clears it.
     * Then waits until the given button is enabled: the screen weighs the selection in the
     * background after the text turns, and the button does nothing before that.
     */
    private static void markAll(AndroidHost host, MessageListActivity_ list, int button) {
        final TextView mark = (TextView) list.findViewById(R.id.message_list_mark);
        final String inverse = list.getString(com.branoro.core.R.string.messages_inverse);
        for (int tap = 0; tap < 2 && !inverse.equals(mark.getText().toString()); tap++) {
            mark.performClick();
            host.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return inverse.equals(mark.getText().toString());
                }
            }, 10000);
        }
        assertEquals(inverse, mark.getText().toString());
        final View action = list.findViewById(button);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return action.isSelected();
            }
        }, 10000));
    }
}
