package com.branoro.chat;

import android.view.View;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.activity.MyInfoActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.rest.request.AddMessageRequest;
import com.branoro.rest.request.ListConfirm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.concurrent.Callable;

import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Me tab on a phone: with no open item the to-do row keeps its word and opens the to-do module;
 * her name opens her profile. The counts come from the server (getPersonCountData): a mention of
 * alice that she has not read is one to-do, nothing else is counted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeTabTest {

    @Test
    public void countsAndTodo() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = Chats.signIn(host, "alice", "alice123");
        SignedIn.tab(host, main, R.id.me_rbtn);
        final View me = main.findViewById(R.id.container_me);
        // no open item: the counts hide; To-do keeps its word and opens the to-do module
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me.findViewById(R.id.mc_agency_count).getVisibility() == View.GONE;
            }
        }, 30000));
        assertTrue(AndroidHost.shownWhole(host.findText("To-dos")));
        host.clickText("To-dos");
        ModuleWebActivity_ todo = host.waitForScreen(ModuleWebActivity_.class, 5000);
        assertEquals("com.branoro.mip.todo", todo.getIntent().getStringExtra("identifier"));
        todo.finish();
        host.waitForScreen(MainActivity_.class, 5000);

        // her name opens her profile; meanwhile bob's app records his mention of alice in a group
        assertTrue(SignedIn.shows(host, "[Alice Chen]", 10000));
        host.clickText("Alice Chen");
        host.waitForScreen(MyInfoActivity_.class, 5000);
        Peer bob = Peer.login(host, "bob");
        AddMessageRequest add = new AddMessageRequest();
        add.setPacket("p1");
        add.setJid("design@groupchat.im.company.example");
        add.setFrom("bob");
        add.setListConfirm(Collections.singletonList(new ListConfirm("alice", 0)));
        assertTrue(((ConnectApplication) host.app()).getGroupRestClient()
                .sendMessage(bob.restLogin(host, "bob", "bob123"), add).isResult());
        host.current().finish();
        host.waitForScreen(MainActivity_.class, 5000);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me.findViewById(R.id.mc_agency_count).isShown();
            }
        }, 30000));
        assertEquals("1", ((TextView) me.findViewById(R.id.mc_agency_count)).getText().toString());
        assertTrue(!me.findViewById(R.id.mc_task_count).isShown() && !me.findViewById(R.id.mc_schedule_count).isShown());
    }
}
