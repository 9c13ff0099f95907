package com.branoro.wallet;

import android.widget.TextView;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.wallet.activity.WalletActivity_;
import com.branoro.wallet.bean.WalletBean_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testhost.AndroidHost;

import static org.junit.Assert.assertTrue;

/**
 * The wallet home (Me tab, Wallet): the balance the login's refresh fetched, the wallet's modules in
 * their order (the app store's "wallet" category only), the menu with the trade record and password
 * management; pulling down reloads the balance. On a phone the five modules show with their whole names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class WalletHomeTest {

    @Test
    public void balanceModulesAndMenu() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        WalletBean_ bean = WalletSteps.aliceAccount(host);
        WalletSteps.recharge(bean, "12345", "135790");
        WalletActivity_ wallet = WalletSteps.openWallet(host, main);
        WalletSteps.waitForText(host, "[Receive money] [Mobile top-up] [Transfer] [Red envelopes] [Campus card] "
                + "[Balance: 123.45 yuan]", 10000);
        assertTrue(host.screen(), !host.screen().contains("To-do") && !host.screen().contains("News"));
        for (String name : new String[]{"Receive money", "Mobile top-up", "Transfer", "Red envelopes", "Campus card"}) {
            TextView tile = (TextView) host.findText(name);
            assertTrue(name, AndroidHost.shownWhole(tile) && tile.getHeight()
                    >= tile.getLayout().getHeight() + tile.getTotalPaddingTop() + tile.getTotalPaddingBottom());
        }

        WalletSteps.recharge(bean, "100", "135790");
        ((com.handmark.pulltorefresh.library.PullToRefreshMideaScrollView) wallet.findViewById(R.id.pullToRefreshScrollView))
                .setRefreshing();
        WalletSteps.waitForText(host, "[Balance: 124.45 yuan]", 10000);

        wallet.findViewById(R.id.mc_common_title_right_ibtn).performClick();
        host.step();
        assertTrue(host.screen(), host.screen().contains("[Transactions] [Password management] [Cancel]"));
    }
}
