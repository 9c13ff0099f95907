package com.branoro.luckymoney;

import android.widget.ListView;

import com.branoro.activity.ChatActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.chat.Chats;
import com.branoro.connect.R;
import com.branoro.luckymoney.activity.ShowActivity_;
import com.branoro.luckymoney.activity.UnPackActivity_;
import com.branoro.wallet.WalletSteps;
import com.branoro.wallet.bean.WalletBean_;
import com.branoro.wallet.tool.WalletUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An envelope opened by a tap in the chat: alice answers bob with an envelope (he has left them to
 * open by hand); bob taps it (the tap that ends a long press does nothing) and opens it: the money
 * is in his balance, and the receipt says he took alice's. Signed in again, alice reads in the
 * receipt that bob took hers, and a tap on it shows the envelope with his share.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenByTapTest {

    @Test
    public void bobTapsAndOpensAliceReadsTheReceipt() {
        AndroidHost host = AndroidHost.start();
        WalletSteps.aliceAnswersBobWithAnEnvelope(host, "8.88", false);

        MainActivity_ main = WalletSteps.switchUser(host, "bob", "bob123");
        main.findViewById(R.id.message_rbtn).performClick();
        WalletSteps.waitForText(host, "[[Red packet]]", 30000);
        WalletSteps.clickItem(host, "Alice Chen");
        host.waitForScreen(ChatActivity_.class, 10000);
        WalletSteps.waitForText(host, "[[Red packet]]", 10000);
        host.findText("[Red packet]").performLongClick();
        Chats.tapLink(host, "[Red packet]");
        host.waitForScreen(ChatActivity_.class, 1);
        Chats.tapLink(host, "[Red packet]");
        host.waitForScreen(UnPackActivity_.class, 5000);
        WalletSteps.waitForText(host, "[From Alice Chen] [Best wishes!]", 10000);
        host.clickText("Open");
        ShowActivity_ show = host.waitForScreen(ShowActivity_.class, 30000);
        WalletSteps.waitForText(host, "[Alice Chen's red packet] [Best wishes!] [8.88]", 10000);
        assertEquals("8.88", WalletUtils.getShowMoney(
                WalletBean_.getInstance_(host.app()).queryBalance().getAvailableBalance()));
        show.finish();
        host.waitForScreen(ChatActivity_.class, 5000);
        WalletSteps.waitForText(host, "[You took Alice Chen's red packet]", 10000);

        main = WalletSteps.switchUser(host, "alice", "alice123");
        main.findViewById(R.id.message_rbtn).performClick();
        WalletSteps.waitForText(host, "[Bob Li]", 30000);
        WalletSteps.clickItem(host, "Bob Li");
        host.waitForScreen(ChatActivity_.class, 10000);
        WalletSteps.waitForText(host, "[Bob Li took your red packet]", 30000);
        Chats.tapLink(host, "Bob Li took your red packet");
        show = host.waitForScreen(ShowActivity_.class, 5000);
        ListView shares = ((PullToRefreshListView) show.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
        WalletSteps.waitForText(host, "[Alice Chen's red packet] [Best wishes!]", 30000);
        assertTrue(host.screen(), host.screen().matches("(?s).*\\[Red packets: 1, 8\\.88 yuan, all taken in (\\d+m )?\\d+s\\].*"));
        shares.setSelection(shares.getCount() - 1);
        WalletSteps.waitForText(host, "[Bob Li] [8.88 yuan]", 10000);
    }
}
