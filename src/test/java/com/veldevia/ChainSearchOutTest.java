package com.veldevia;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.VCardActivity_;
import com.branoro.connect.R;
import com.veldevia.chain.activity.ContactSearchActivity_;
import com.veldevia.chain.activity.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The supplier's search of the company's people (the contacts tab's search bar): pages of 30, the
 * next page from the footer, a person's card on a tap and his chat from the row's button, and
 * nothing for a word nobody matches.
 */
@RunWith(RobolectricTestRunner.class)
public class ChainSearchOutTest {

    @Test
    public void searchPagesAndCard() {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = OutApp.signIn(host, "carol", "carol123", MainActivity_.class);
        main.findViewById(R.id.contact_rg_rbtn).performClick();
        host.settle(500);
        main.findViewById(R.id.container_contact).findViewById(R.id.search).performClick();
        ContactSearchActivity_ search = host.waitForScreen(ContactSearchActivity_.class, 5000);
        final ListView list = (ListView) search.findViewById(R.id.listView);

        ((EditText) search.findViewById(R.id.search)).setText("sales");
        assertTrue(host.waitFor(rows(list, 30), 10000));
        host.clickText("Loading more…");
        assertTrue(host.waitFor(rows(list, 40), 10000));

        ((EditText) search.findViewById(R.id.search)).setText("sales07");
        assertTrue(host.waitFor(rows(list, 1), 10000));
        assertFalse(host.screen(), host.screen().contains("[Delete]"));
        OutApp.tapRow(host, "Sales Rep 07");
        VCardActivity_ card = host.waitForScreen(VCardActivity_.class, 5000);
        assertEquals("sales07@imlink.company.example", card.getIntent().getStringExtra("jid"));
        card.finish();
        host.waitForScreen(ContactSearchActivity_.class, 5000);
        // the row's chat button opens the chat with him
        View row = host.findText("Sales Rep 07");
        while (row.findViewById(R.id.contact_chat) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.contact_chat).performClick();
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 5000);
        assertEquals("sales07@imlink.company.example", chat.getIntent().getStringExtra("jid"));
        chat.finish();

        host.waitForScreen(ContactSearchActivity_.class, 5000);
        ((EditText) search.findViewById(R.id.search)).setText("nobody-here");
        assertTrue(host.waitFor(rows(list, 0), 10000));
        // one Cancel, and a tap on it leaves the search
        assertEquals(host.screen(), host.screen().indexOf("[Cancel]"), host.screen().lastIndexOf("[Cancel]"));
        host.clickText("Cancel");
        host.waitForScreen(MainActivity_.class, 5000);
    }

    /** The list holds this many people (its footer aside). */
    private static Callable<Boolean> rows(final ListView list, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() - list.getFooterViewsCount() == n;
            }
        };
    }
}
