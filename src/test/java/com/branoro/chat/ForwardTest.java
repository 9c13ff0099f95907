/*
 * Runs one forward end to end: alice signs in, bob's message opens her chat, a long press brings
 * up the popup, and the chooser walks the organisation tree to Dave Zhou. The check reads the
 * app's message manager for the last message to dave, then looks at which screen is current and
 * what it shows.
 */
package com.branoro.chat;

import android.view.View;
import android.widget.PopupWindow;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Forwarding from the chat screen: a message held down offers "forward"; the contact picked in
 * the chooser, once confirmed, gets the message from alice, and the chat turns to that contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest {

    @Test
    public void aMessageGoesToThePickedContact() throws Exception {
        final AndroidHost host = AndroidHost.start();
        // Alice must be connected before bob logs in, so the organisation tree that the chooser's
        // Sales and Dave Zhou rows come from still arrives.
        Chats.signIn(host, "alice", "alice123");
        Peer bob = Peer.login(host, "bob");
        bob.say("alice@im.company.example", "minutes attached");
        assertTrue(Chats.rowShows(host, "minutes attached", "Bob Li", 30000));
        host.clickText("minutes attached");
        final ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 5000);
        assertTrue(SignedIn.shows(host, "minutes attached", 10000));

        View message = host.findText("minutes attached");
        // The found text view need not take long presses itself, so this climbs to the first
        // ancestor that does.
        while (!message.isLongClickable()) {
            message = (View) message.getParent();
        }
        message.performLongClick();
        // Robolectric's application shadow records the popup that the long press opened.
        PopupWindow popup = shadowOf(host.app()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.chat_toast_transpond).performClick();
        ContactChooserActivity_ chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        chooser.findViewById(R.id.contactOrganization).performClick();
        // tapRow matches a row's bracketed text and scrolls the lists to find it, so Sales opens
        // the department before Dave's row is picked.
        Chats.tapRow(host, "Sales");
        Chats.tapRow(host, "Dave Zhou");
        SignedIn.answer(host, DialogAction.POSITIVE);

        // Polls up to ten seconds, because the message manager has no last message to dave until
        // the confirmed forward is recorded.
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RyXMPPBean_.getInstance_(host.app()).provideMessageManager().getLastMessage("dave@im.company.example") != null;
            }
        }, 10000));
        RyMessage sent = RyXMPPBean_.getInstance_(host.app()).provideMessageManager().getLastMessage("dave@im.company.example");
        assertEquals("minutes attached", sent.getBody());
        assertTrue(sent.isSent());
        // Identity, not equality: the chat is retargeted in place rather than replaced by a new
        // screen.
        assertTrue(host.current() == chat);
        assertTrue(host.screen(), SignedIn.shows(host, "Dave Zhou", 5000));
    }
}
