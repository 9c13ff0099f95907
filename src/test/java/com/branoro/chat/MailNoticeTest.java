package com.branoro.chat;

import android.app.Dialog;

import com.branoro.activity.MessageAppActivity_;
import com.branoro.activity.MessageListActivity_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.PluginBean_;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.Callable;

import standin.xmpp.XmppServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The pushes of the mail and to-do modules' service numbers, gathered under their group: the mail
 * number's list writes a new mail from the user's address, the to-do number's explains itself the
 * first time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class MailNoticeTest {

    @Test
    public void mailNoticeWritesMail() throws Exception {
        AndroidHost host = AndroidHost.start();
        // right after sign-in, before any pull of the list: the groups come with the sign-in's data
        Chats.signIn(host, "alice", "alice123");
        // the back end names a notice's sender in a property, which the lists of both show
        XmppServer.push("service_no==mail001@im.company.example", "alice", "chat", "Budget review",
                Collections.singletonMap("mc_sender", "Finance"));
        XmppServer.push("service_no==todo001@im.company.example", "alice", "chat", "Approve the leave",
                Collections.singletonMap("mc_sender", "HR"));

        assertTrue(host.screen(), Chats.rowShows(host, "Office", "[2]", 30000));
        host.clickText("Office");
        host.waitForScreen(MessageAppActivity_.class, 5000);
        Chats.tapRow(host, "Mail");
        MessageListActivity_ list = host.waitForScreen(MessageListActivity_.class, 5000);
        assertTrue(host.screen(), SignedIn.shows(host, "[Finance] [Budget review]", 5000));
        // the list looks its module up in the background; only the mail module shows the row
        host.settle(1000);
        host.clickText("Write e-mail");
        ModuleWebActivity_ mail = host.waitForScreen(ModuleWebActivity_.class, 5000);
        assertEquals("com.branoro.mideaemail", mail.getIntent().getStringExtra("identifier"));
        // what the mail page asks the plugin for: a new mail (action 2) from the user, to no one yet
        String extras = PluginBean_.getInstance_(mail).getExtra(mail, new JSONArray().put("mail")).toString();
        assertTrue(extras, extras.contains("\"extra\":{\"action\":\"2\",\"from\":\"alice@example.com\"}"));
        mail.finish();
        host.waitForScreen(MessageListActivity_.class, 5000);
        list.finish();
        host.waitForScreen(MessageAppActivity_.class, 5000);

        Chats.tapRow(host, "To-do");
        host.waitForScreen(MessageListActivity_.class, 5000);
        // the tip shows over the list, whose loading dialog may be the newer one
        assertTrue(host.screen(), host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.isShowing() && AndroidHost.text(d.getWindow().getDecorView()).contains("[Got it]")) {
                        return true;
                    }
                }
                return false;
            }
        }, 5000));
        assertFalse(host.screen(), host.screen().contains("Write e-mail"));
    }
}
