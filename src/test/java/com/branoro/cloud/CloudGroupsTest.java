package com.branoro.cloud;

import android.os.Environment;

import com.branoro.ConnectApplication;
import com.branoro.activity.MainActivity_;
import com.branoro.bean.GroupChatBean_;
import com.branoro.bean.Im;
import com.branoro.cloud.android.activity.HomeActivity;
import com.branoro.cloud.android.activity.LocalFileBrowserActivity;
import com.branoro.connect.R;
import com.branoro.rest.request.CreateIMGroupRequest;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import standin.SsoTokens;
import standin.cloud.CloudServer;
import testhost.AndroidHost;
import testhost.Peer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cloud home's Shared tab: the company's shared group (listGroup) opens at its root, where a
 * folder made for a chat group shows under the group's name and only the groups of the user are
 * listed; a group's folder opens with what it holds, and a file uploaded into it is told to the
 * group's members in the group chat.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudGroupsTest {

    @Test
    public void listsTheSharedGroupWithTheChatGroupsFolders() throws Exception {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = Im.signIn(host, "alice", "alice123");
        // a chat group of alice's with bob in it and its cloud folder, as the app's group creation makes them
        final String room = System.currentTimeMillis() + "@" + Im.xmpp(host).provideFeatureManager().getGroupChat();
        Im.xmpp(host).provideGroupChatManager().create(room, "Design", RyGroupChat.GroupChatType.allowAnyone);
        GroupChatBean_.getInstance_(host.app()).joinGroupChat(room, "bob@im.company.example", "Design");
        final Peer bob = Peer.login(host, "bob");
        bob.enter(host, room);
        String local = XMPPUtils.parseName(room);
        ConnectApplication app = (ConnectApplication) host.app();
        assertTrue(app.getCloudImGroupClient().createIMGroup(new CreateIMGroupRequest(
                Im.config(host).getString("user_ssotoken"), "Design", local)).isOKey());
        long folder = CloudServer.fid("alice", 1, 0, "Design" + local);
        CloudServer.putFile("alice", 1, folder, "spec.txt", "spec".getBytes("UTF-8"));
        CloudServer.putFolder("alice", 1, 0, "Handbook");
        // a group alice is not in
        assertTrue(app.getCloudImGroupClient().createIMGroup(new CreateIMGroupRequest(
                SsoTokens.issue("carol"), "Payroll", "9999")).isOKey());

        HomeActivity home = CloudSession.openCloud(host, main);
        home.findViewById(R.id.rb_orgshare).performClick();
        CloudSession.tab(host, home);
        CloudSession.waitForText(host, "Handbook");
        String shown = host.screen();
        assertTrue(shown, shown.contains("[Design]"));
        assertFalse(shown, shown.contains("Design" + local));
        assertFalse(shown, shown.contains("Payroll"));

        host.clickText("Design");
        CloudSession.waitForText(host, "spec.txt");
        assertTrue(host.screen(), host.screen().contains("[Design]"));
        assertFalse(host.screen().contains("[Handbook]"));

        // an upload into the group's folder: bob, a member, is told in the group chat
        FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "notes.txt"));
        out.write("notes".getBytes("UTF-8"));
        out.close();
        CloudSession.lastActionBarItem(CloudSession.tab(host, home)).performClick();
        host.step();
        host.clickText("Files");
        LocalFileBrowserActivity picker = host.waitForScreen(LocalFileBrowserActivity.class, 10000);
        CloudSession.waitForText(host, "notes.txt");
        host.clickText("notes.txt");
        picker.findViewById(R.id.execute_upload).performClick();
        host.step();
        host.clickText("OK");
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bob.lastIn(room) != null && "notes.txt".equals(bob.lastIn(room).getExtra().get("title"));
            }
        }, 20000));
    }
}
