package com.branoro.cloud;

import android.content.Intent;
import android.os.Environment;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.ChatSettingActivity_;
import com.branoro.bean.Im;
import com.branoro.cloud.android.activity.LocalFileBrowserActivity;
import com.branoro.cloud.android.activity.OpenPublicNetdiskActivity_;
import com.branoro.cloud.android.activity.RemoteFilePreviewActivity;
import com.branoro.cloud.android.filebrowser.activity.FileBrowserActivity;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A chat group's cloud disk, from the chat's settings: the first time, the group's owner is
 * offered to open it, which makes the group's folder on the server (for every member), tells
 * the group and opens the folder; after that the settings open the folder at once. A file uploaded
 * into that folder goes into the company's shared group, and the group is told of it in a chat
 * message (the file, its size, the folder).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudOpenGroupDiskTest {

    @Test
    public void opensTheGroupsDiskFromTheChatSettingsAndUploadsIntoIt() throws Exception {
        final AndroidHost host = AndroidHost.start();
        Im.signIn(host, "alice", "alice123");
        final String room = System.currentTimeMillis() + "@" + Im.xmpp(host).provideFeatureManager().getGroupChat();
        Im.xmpp(host).provideGroupChatManager().create(room, "Launch", RyGroupChat.GroupChatType.allowAnyone);
        String folder = "Launch" + XMPPUtils.parseName(room);

        host.app().startActivity(ConnectIntentBuilder.buildChat(room).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 10000);
        shadowOf(chat).clickMenuItem(R.id.action_setting);
        ChatSettingActivity_ settings = host.waitForScreen(ChatSettingActivity_.class, 5000);
        settings.findViewById(R.id.view_chat_setting_disk).performClick();

        // no folder yet: the owner may open the group's disk
        OpenPublicNetdiskActivity_ open = host.waitForScreen(OpenPublicNetdiskActivity_.class, 10000);
        CloudSession.waitForText(host, host.app().getString(R.string.cloud_title_netdisk));
        host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.current().findViewById(R.id.open_netdisk_tv).isShown();
            }
        }, 5000);
        open.findViewById(R.id.open_netdisk_tv).performClick();
        FileBrowserActivity files = host.waitForScreen(FileBrowserActivity.class, 15000);
        CloudSession.waitForText(host, "Launch");
        assertTrue(CloudServer.list("alice", 1, 0).containsKey(folder));
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RyMessage last = Im.xmpp(host).provideMessageManager().getLastMessage(room);
                return last != null && "5".equals(last.getExtra().get("actionType"));
            }
        }, 10000));
        Map<String, String> told = Im.xmpp(host).provideMessageManager().getLastMessage(room).getExtra();
        assertEquals("1", told.get("gid"));
        assertEquals("alice@im.company.example", told.get("sendJid"));

        // the next time, the settings open the folder itself
        final long fid = CloudServer.fid("alice", 1, 0, folder);
        CloudServer.putFile("alice", 1, fid, "brief.txt", "brief".getBytes("UTF-8"));
        files.finish();
        host.waitForScreen(ChatSettingActivity_.class, 5000);
        settings.findViewById(R.id.view_chat_setting_disk).performClick();
        files = host.waitForScreen(FileBrowserActivity.class, 10000);
        CloudSession.waitForText(host, "Launch");
        CloudSession.waitForText(host, "brief.txt");

        // a file of the folder looked at, and back: the folder's menu uploads a file of the phone
        final byte[] content = "the plan for the launch".getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "plan.txt"));
        out.write(content);
        out.close();
        host.clickText("brief.txt");
        host.waitForScreen(RemoteFilePreviewActivity.class, 10000).finish();
        host.waitForScreen(FileBrowserActivity.class, 5000);
        CloudSession.lastActionBarItem(files).performClick();
        host.step();
        host.clickText("Files");
        LocalFileBrowserActivity picker = host.waitForScreen(LocalFileBrowserActivity.class, 10000);
        CloudSession.waitForText(host, "plan.txt");
        host.clickText("plan.txt");
        picker.findViewById(R.id.execute_upload).performClick();
        host.step();
        host.clickText("OK");
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                byte[] up = CloudServer.list("alice", 1, fid).get("plan.txt");
                return up != null && Arrays.equals(up, content);
            }
        }, 20000));
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RyMessage last = Im.xmpp(host).provideMessageManager().getLastMessage(room);
                return last != null && "3".equals(last.getExtra().get("actionType"));
            }
        }, 10000));
        told = Im.xmpp(host).provideMessageManager().getLastMessage(room).getExtra();
        assertEquals("plan.txt", told.get("title"));
        assertEquals("23 B", told.get("size"));
        assertEquals(String.valueOf(fid), told.get("destFid"));
        assertEquals("Launch", told.get("destName"));
    }
}
