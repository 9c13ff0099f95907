package com.branoro.contacts;

import android.view.View;
import android.widget.TextView;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The contact chooser from the contacts tab, in its two modes: "new chat" picks one person (not
 * oneself) and opens the chat; "new discussion" collects people from several places (a group's
 * members, the contacts) before OK, and refuses an empty pick.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooserModesTest {

    /** The chooser's rows, each once. */
    private static final String ROWS = "[Search] [Voice search] [Choose contacts] [Groups] [Organisation] [Frequent contacts] [Recent chats]";

    @Test
    public void singleAndMultiple() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        final RyXMPPBean xmpp = RyXMPPBean_.getInstance_(main);
        Peer bob = Peer.login(host, "bob");
        // bob's group, with alice (she accepted) and dave in it; bob is also alice's contact
        String design = bob.createGroup(host, "Design");
        bob.groupChats.getGroupChat(design).invite("dave@im.company.example", null);
        bob.groupChats.getGroupChat(design).invite("alice@im.company.example", null);
        bob.contacts.addRoster("alice@im.company.example");
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return xmpp.provideInviteManager().getInvites(new RyInvite.Type[] {RyInvite.Type.groupChat, RyInvite.Type.roster}, 0, 5).size() == 2;
            }
        }, 5000);
        for (RyInvite invite : xmpp.provideInviteManager().getInvites(new RyInvite.Type[] {RyInvite.Type.groupChat, RyInvite.Type.roster}, 0, 5)) {
            invite.accept(true);
        }
        SignedIn.tab(host, main, R.id.contact_rbtn);

        // new chat: one person
        main.findViewById(R.id.container_contact).findViewById(R.id.create_session).performClick();
        ContactChooserActivity_ chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        assertEquals(ROWS, AndroidHost.text(chooser.findViewById(R.id.container)));
        assertTrue(whole(chooser.findViewById(R.id.contact_session)));
        chooser.findViewById(R.id.contactOrganization).performClick();
        Screens.tapRow(host, "Research");
        Screens.tapRow(host, "Alice Chen");
        assertTrue(SignedIn.toast(host, "You cannot choose yourself.", 5000));
        assertTrue(host.current() == chooser);
        Screens.tapRow(host, "Bob Li");
        assertEquals("bob@im.company.example", host.waitForScreen(ChatActivity_.class, 5000).getIntent().getStringExtra("jid"));
        host.current().finish();
        host.waitForScreen(MainActivity_.class, 5000);

        // new discussion: a member of a group and a contact
        main.findViewById(R.id.container_contact).findViewById(R.id.create_discuss).performClick();
        chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        assertEquals(ROWS, AndroidHost.text(chooser.findViewById(R.id.container)));
        assertTrue(whole(chooser.findViewById(R.id.contact_session)));
        chooser.findViewById(R.id.ok).performClick();
        assertTrue(SignedIn.toast(host, "Please choose at least one contact.", 5000));
        chooser.findViewById(R.id.contact_group).performClick();
        assertTrue(SignedIn.shows(host, "[Design]", 5000));
        host.clickText("Design");
        Screens.tapRow(host, "Dave Zhou");
        // back twice: the group list, then the chooser's start
        chooser.onBackPressed();
        chooser.onBackPressed();
        host.step();
        assertTrue(host.screen(), host.screen().contains("[Dave Zhou] [Delete]"));
        View strip = chooser.findViewById(R.id.selected);
        assertTrue(whole(AndroidHost.findText(strip, "Dave Zhou")) && whole(AndroidHost.findText(strip, "Delete")));
        host.clickText("Frequent contacts");
        Screens.tapRow(host, "Bob Li");
        chooser.findViewById(R.id.ok).performClick();
        host.waitForScreen(ChatActivity_.class, 15000);
        RyDiscussion made = null;
        for (RyDiscussion d : xmpp.provideDiscussionManager().getDiscussions()) {
            made = d;
        }
        made.login();
        assertEquals(new HashSet<String>(Arrays.asList("alice@im.company.example", "bob@im.company.example", "dave@im.company.example")),
                new HashSet<String>(made.getMembers()));
    }

    /** The view shows whole on the screen (its parents cut none of it), a text on one line. */
    static boolean whole(View v) {
        return AndroidHost.shownWhole(v) && (!(v instanceof TextView) || ((TextView) v).getLineCount() == 1);
    }
}
