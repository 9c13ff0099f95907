package com.branoro.chat;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.rest.request.AddMessageRequest;
import com.branoro.rest.request.ListConfirm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Me tab's counts come from the server (getPersonCountData): a mention of alice that she has
 * not read is one to-do, nothing else is counted; the to-do entry opens the to-do module.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class MeTabTest {

    @Test
    public void countsAndTodo() throws Exception {
        final AndroidHost host = AndroidHost.start();
        // bob's app records his mention of alice in a group
        Peer bob = Peer.login(host, "bob");
        AddMessageRequest add = new AddMessageRequest();
        add.setPacket("p1");
        add.setJid("design@groupchat.im.company.example");
        add.setFrom("bob");
        add.setListConfirm(Collections.singletonList(new ListConfirm("alice", 0)));
        assertTrue(((ConnectApplication) host.app()).getGroupRestClient()
                .sendMessage(bob.restLogin(host, "bob", "bob123"), add).isResult());

        MainActivity_ main = Chats.signIn(host, "alice", "alice123");
        SignedIn.tab(host, main, R.id.me_rbtn);
        final View me = main.findViewById(R.id.container_me);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me.findViewById(R.id.mc_agency_count).isShown();
            }
        }, 30000));
        assertEquals("1", ((TextView) me.findViewById(R.id.mc_agency_count)).getText().toString());
        assertTrue(!me.findViewById(R.id.mc_task_count).isShown() && !me.findViewById(R.id.mc_schedule_count).isShown());

        me.findViewById(R.id.mc_agency_layout).performClick();
        Intent todo = shadowOf(host.app()).getNextStartedActivity();
        assertEquals("com.branoro.mip.todo", todo.getStringExtra("identifier"));
    }
}
