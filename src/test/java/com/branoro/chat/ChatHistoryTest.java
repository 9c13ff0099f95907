/*
 * Runs one test in which bob sends alice 25 numbered notes; alice opens their chat from its row,
 * then its settings, then the chat history. The history is read through its ListView: the
 * adapter's row count and first item give the current page's content, current_pager holds the page
 * number, and pagerCount holds the number of pages. Pages load in the background, so each change
 * is polled with host.waitFor instead of being asserted at once. The chat screen stays open under
 * the history, which lets the final step check that clearing the history also empties the open
 * chat.
 */
package com.branoro.chat;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ChatHistoryActivity_;
import com.branoro.activity.ChatHistorySearchActivity_;
import com.branoro.activity.ChatSettingActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A chat's history, from its settings: 25 messages in pages of 20, the newest page first; the
 * search finds a message and the history turns to its page; clearing empties the history and the
 * chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ChatHistoryTest {

    @Test
    public void pagesSearchClear() throws Exception {
        final AndroidHost host = AndroidHost.start();
        Chats.signIn(host, "alice", "alice123");
        Peer bob = Peer.login(host, "bob");
        for (int i = 1; i <= 25; i++) {
            // "%02d" pads the number, giving "note 01" to "note 25". Because of this, the later
            // search text "note 0" matches only notes 01 to 09.
            bob.say("alice@im.company.example", String.format("note %02d", i));
        }
        // The chat row must show the newest note together with bob's name, which proves all 25
        // notes have arrived before the chat is opened.
        assertTrue(Chats.rowShows(host, "note 25", "Bob Li", 30000));
        host.clickText("note 25");
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 5000);
        shadowOf(chat).clickMenuItem(R.id.action_setting);
        host.waitForScreen(ChatSettingActivity_.class, 5000);
        host.clickText("Chat history");
        final ChatHistoryActivity_ history = host.waitForScreen(ChatHistoryActivity_.class, 5000);
        final ListView rows = (ListView) history.findViewById(R.id.chat_history);
        // the newest page: the last five
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With 25 notes and pages of 20, page 1 holds notes 01–20 and page 2 holds notes
                // 21–25. The history opens on page 2, so it shows 5 rows.
                return rows.getAdapter().getCount() == 5;
            }
        }, 20000));
        // Within a page the oldest note comes first, so page 2 starts with "note 21", and
        // pagerCount reads 2, since 25 notes need two pages.
        assertEquals("note 21", ((RyMessage) rows.getAdapter().getItem(0)).getBody());
        assertEquals("2", ((TextView) history.findViewById(R.id.pagerCount)).getText().toString());
        // Going back one page loads page 1: 20 rows, starting with "note 01".
        history.findViewById(R.id.to_pre_btn).performClick();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter().getCount() == 20;
            }
        }, 20000));
        assertEquals("note 01", ((RyMessage) rows.getAdapter().getItem(0)).getBody());
        // an emptied page field leaves the page as it is; a page past the last steps back to the last
        final EditText page = (EditText) history.findViewById(R.id.current_pager);
        page.setText("");
        history.findViewById(R.id.to_pre_btn).performClick();
        history.findViewById(R.id.to_next_btn).performClick();
        // With the field empty, neither button starts a load, so the count is asserted at once and
        // is still page 1's 20 rows.
        assertEquals(20, rows.getAdapter().getCount());
        // Page 9 is past the 2 pages there are, so after the button press the field is reset to
        // "2" and the 5 rows of page 2 are shown.
        page.setText("9");
        history.findViewById(R.id.to_pre_btn).performClick();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2".equals(page.getText().toString()) && rows.getAdapter().getCount() == 5;
            }
        }, 20000));

        // from the newest page, the search finds "note 07": the history turns to the page that holds it
        history.findViewById(R.id.to_last_btn).performClick();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter().getCount() == 5;
            }
        }, 20000));
        host.clickText("Search");
        ChatHistorySearchActivity_ search = host.waitForScreen(ChatHistorySearchActivity_.class, 5000);
        ((EditText) search.findViewById(R.id.search)).setText("note 0");
        assertTrue(host.screen(), SignedIn.shows(host, "note 07", 5000));
        // Tapping the result returns to the same history activity, so the existing history and
        // rows references are read again.
        Chats.tapRow(host, "note 07");
        host.waitForScreen(ChatHistoryActivity_.class, 5000);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After the jump the field must read "1" and the list must hold page 1's 20 rows.
                return "1".equals(((EditText) history.findViewById(R.id.current_pager)).getText().toString())
                        && rows.getAdapter().getCount() == 20;
            }
        }, 20000));

        host.clickText("Clear");
        SignedIn.answer(host, DialogAction.POSITIVE);
        // Confirming the clear empties the list right away, so the row count is asserted without
        // waiting.
        assertEquals(0, rows.getAdapter().getCount());
        // the pages are counted again in the background
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "0".equals(((TextView) history.findViewById(R.id.pagerCount)).getText().toString());
            }
        }, 10000));
        // The chat's own list sits inside a pull-to-refresh wrapper, and its rows are read from
        // the wrapped ListView. The open chat must also reach 0 rows, within 20 s.
        final ListView chatRows = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                chat.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chatRows.getAdapter().getCount() == 0;
            }
        }, 20000));
    }
}
