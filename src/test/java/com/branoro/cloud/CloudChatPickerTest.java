package com.branoro.cloud;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.branoro.activity.ChatActivity_;
import com.branoro.bean.Im;
import com.branoro.cloud.android.filebrowser.activity.CloudShareFileActivity;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A cloud file sent into a chat: the chat's "more" panel opens the cloud picker, a file tapped
 * and confirmed gets a share link, and the chat sends the file's name, size and link.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudChatPickerTest {

    /**
     * Used both as the chat's target and as the key passed to getLastMessage.
     */
    private static final String BOB = "bob@im.company.example";

    @Test
    public void sendsAPickedFilesLinkIntoTheChat() throws Exception {
        final AndroidHost host = AndroidHost.start();
        // 2048 zero bytes, so the size the chat sends is expected as "2.0 KB" (2048 / 1024 = 2.0).
        CloudServer.putFile("alice", 0, 0, "slides.pptx", new byte[2048]);
        Im.signIn(host, "alice", "alice123");
        host.app().startActivity(ConnectIntentBuilder.buildChat(BOB).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ChatActivity_ chat = host.waitForScreen(ChatActivity_.class, 10000);
        chat.findViewById(R.id.button_add).performClick();
        host.step();
        chat.findViewById(R.id.select_disk).performClick();
        host.waitForScreen(CloudShareFileActivity.class, 5000);
        CloudSession.waitForText(host, "slides.pptx");
        host.clickText("slides.pptx");
        host.clickText("OK");

        host.waitForScreen(ChatActivity_.class, 10000);
        // The message is sent after the picker closes, so the test polls until the last message to
        // BOB is the one with actionType "3" rather than reading it at once.
        assertTrue(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RyMessage last = Im.xmpp(host).provideMessageManager().getLastMessage(BOB);
                return last != null && "3".equals(last.getExtra().get("actionType"));
            }
        }, 10000));
        Map<String, String> sent = Im.xmpp(host).provideMessageManager().getLastMessage(BOB).getExtra();
        assertEquals("slides.pptx", sent.get("title"));
        assertEquals("2.0 KB", sent.get("subTitle"));
        assertEquals("pptx", sent.get("widgetExtra"));
        Map<String, String> shares = CloudServer.shares("alice");
        assertEquals(1, shares.size());
        // The share count is asserted as 1 first, so the iterator's first key is the only share
        // and the sent url must end in "/s/" plus that key.
        assertTrue(sent.get("url"), sent.get("url").endsWith("/s/" + shares.keySet().iterator().next()));
        assertEquals("slides.pptx", shares.values().iterator().next());

        // a long press ticks the file, and download and share are open to it
        chat = host.waitForScreen(ChatActivity_.class, 10000);
        chat.findViewById(R.id.button_add).performClick();
        host.step();
        chat.findViewById(R.id.select_disk).performClick();
        CloudShareFileActivity picker = host.waitForScreen(CloudShareFileActivity.class, 5000);
        CloudSession.waitForText(host, "slides.pptx");
        // mListView is a private field of the picker; the string must match its name exactly.
        ListView list = ReflectionHelpers.getField(picker, "mListView");
        // Skips header rows, so row is the first file's position; getChildAt(row) assumes the
        // visible children start at position 0.
        int row = list.getHeaderViewsCount();
        // Calls the listener directly instead of simulating a touch.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getItemIdAtPosition(row));
        host.step();
        assertTrue(((Button) ReflectionHelpers.getField(picker, "mBtnBottomDownload")).isEnabled());
        assertTrue(((Button) ReflectionHelpers.getField(picker, "mBtnBottomShare")).isEnabled());
    }
}
