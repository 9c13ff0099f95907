package com.branoro.fragment;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;
import com.branoro.groupassistant.activity.GroupMessageAssistantActivity_;
import com.branoro.groupassistant.activity.GroupMessageHistoryActivity_;
import com.branoro.groupassistant.activity.GroupMessageSendActivity_;
import com.branoro.groupassistant.activity.SupplierOrgChooseActivity_;
import com.branoro.model.SupplierOrgInfo;
import com.branoro.model.SupplierUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The group-message assistant of a supplier manager (bob): with nothing sent yet the messages tab's
 * assistant opens the composer route (receivers from the supplier directory), the back end records
 * the message and it goes to each receiver as a chat; the next time the assistant opens its
 * history, from which the same receivers can be written to again.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageAssistantTest {

    @Test
    public void chooseSendRecordAndHistory() {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "bob", "bob123");
        host.settle(2000);
        SessionFragment_ sessions = sessions(main);

        // no message sent yet: the assistant's first screen, then the supplier directory
        sessions.getGroupMessageList();
        GroupMessageAssistantActivity_ assistant = host.waitForScreen(GroupMessageAssistantActivity_.class, 5000);
        assistant.findViewById(R.id.create_group_message).performClick();
        final SupplierOrgChooseActivity_ choose = host.waitForScreen(SupplierOrgChooseActivity_.class, 5000);
        final ListView list = SignedIn.find(choose.findViewById(R.id.pullToRefreshListView), ListView.class);
        pick(host, list, "Suppliers");
        pick(host, list, "Carol Wang");
        choose.findViewById(R.id.tv_ok).performClick();
        GroupMessageSendActivity_ send = host.waitForScreen(GroupMessageSendActivity_.class, 5000);
        assertEquals("Carol Wang", ((TextView) send.findViewById(R.id.tv_names)).getText().toString());
        // a text over the 500-character limit is refused before it is recorded: screen and text stay
        EditText input = (EditText) send.findViewById(R.id.edit_input_text);
        input.setText(new String(new char[501]).replace('\0', 'x'));
        send.findViewById(R.id.button_send).performClick();
        host.settle(2000);
        assertFalse(send.isFinishing());
        assertEquals(501, input.length());
        input.setText("Deliveries move to Friday.");
        send.findViewById(R.id.button_send).performClick();
        host.waitForScreen(MainActivity_.class, 10000);
        // and it went to carol as one one-to-one chat, which the server holds; marked as a group
        // send, it is kept out of bob's own chat with carol (RyXMPPBean's filter drops it, from
        // the server's copy too)
        final RyXMPPBean_ xmpp = RyXMPPBean_.getInstance_(host.app());
        final int[] count = new int[1];
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                count[0] = xmpp.provideMessageRoamingManager().getFirstPageMessage("carol@im.company.example", 10).getCount();
                return count[0] > 0;
            }
        }, 5000));
        assertEquals(1, count[0]);
        assertTrue(xmpp.provideMessageManager().getMessages("carol@im.company.example", 0, 10).isEmpty());

        // now the assistant opens its history: the message, its receivers, and "send again"
        sessions.getGroupMessageList();
        GroupMessageHistoryActivity_ history = host.waitForScreen(GroupMessageHistoryActivity_.class, 5000);
        SignedIn.expect(host, "[Deliveries move to Friday.]");
        assertTrue(host.screen(), host.screen().contains("[1位收件人:] [我 发至 Carol Wang]"));
        host.clickText("Send again");
        send = host.waitForScreen(GroupMessageSendActivity_.class, 5000);
        assertEquals("Carol Wang", ((TextView) send.findViewById(R.id.tv_names)).getText().toString());
    }

    private static SessionFragment_ sessions(MainActivity_ main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SessionFragment_) {
                return (SessionFragment_) f;
            }
        }
        throw new AssertionError("no messages tab");
    }

    /** Taps the row of the organisation or the person with this name. */
    private static void pick(AndroidHost host, final ListView list, final String name) {
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int i = row(list, name);
                return i >= 0 && list.getChildAt(i - list.getFirstVisiblePosition()) != null;
            }
        }, 10000);
        int i = row(list, name);
        if (i < 0) {
            throw new AssertionError("no " + name + " on " + host.screen());
        }
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
        host.step();
    }

    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if ((item instanceof SupplierOrgInfo && name.equals(((SupplierOrgInfo) item).getOrg_title()))
                    || (item instanceof SupplierUserInfo && name.equals(((SupplierUserInfo) item).getName()))) {
                return i;
            }
        }
        return -1;
    }
}
