package com.branoro.luckymoney;

import com.branoro.activity.MainActivity_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.connect.R;
import com.branoro.luckymoney.activity.ChooseContactsActivity_;
import com.branoro.luckymoney.activity.SendedActivity_;
import com.branoro.luckymoney.activity.ShowActivity_;
import com.branoro.wallet.WalletSteps;
import com.branoro.wallet.activity.ChangeActivity_;
import com.branoro.wallet.bean.WalletBean_;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import standin.wallet.WalletServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An envelope's detail screen: alice answers bob with an envelope in their chat, opens it from her
 * Sent list while it is still unopened (it says she took no share) and sends it again to bob. When bob signs in, both sends
 * reach him over XMPP and each opens by itself; its detail takes him to his change, with the money.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvelopeDetailTest {

    @Test
    public void sendAgainThenToChange() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = WalletSteps.aliceAnswersBobWithAnEnvelope(host, "6.66");
        host.current().finish();
        host.step();
        WalletSteps.openMyEnvelopes(host, main, "Sent");
        host.waitForScreen(SendedActivity_.class, 5000);
        WalletSteps.waitForRow(host, "Normal red packet", 30000);
        // the detail's first load and a pull-up both fail: the pull-up still ends, and the next one
        // (with a fresh nonce) loads the envelope
        WalletServer.expireNonces();
        host.clickText("Normal red packet");
        PullToRefreshListView pull = (PullToRefreshListView) host.waitForScreen(ShowActivity_.class, 5000)
                .findViewById(R.id.pullToRefreshListView);
        host.settle(500);
        pull.setRefreshing();
        host.settle(500);
        assertFalse(pull.isRefreshing());
        RyConfigBean_.getInstance_(host.app()).getConfiguration().edit().putLong("sys_last_update_nonce", 0).apply();
        pull.setRefreshing();
        WalletSteps.waitForText(host, "[Send another]", 30000);
        assertTrue(host.screen(), host.screen().contains("[You took no share of this red packet.]"));
        assertFalse(host.screen(), host.screen().contains("Saved to your balance") || host.screen().contains("[Show]"));
        host.clickText("Send another");
        host.waitForScreen(ChooseContactsActivity_.class, 5000);
        WalletSteps.waitForRow(host, "Bob Li", 20000);
        WalletSteps.clickItem(host, "Bob Li");
        WalletSteps.waitForDialog(host, "确定发送给 Bob Li", 5000);
        WalletSteps.clickInDialog(host, "OK");
        // the detail closes once the envelope has gone out
        host.waitForScreen(SendedActivity_.class, 30000);

        // bob signs in: each send opens by itself on a detail screen of his (one envelope gives
        // one); "to change" shows his balance
        final List<ShowActivity_> details = WalletSteps.watchCreated(host, ShowActivity_.class);
        WalletSteps.switchUser(host, "bob", "bob123");
        assertTrue("detail screens: " + details.size(), host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.size() == 2;
            }
        }, 30000));
        host.waitForScreen(ShowActivity_.class, 10000);
        WalletSteps.waitForText(host, "[Alice Chen's red packet] [Best wishes!] [6.66]", 30000);
        // the tap goes on once bob's account details are fetched (in the background, after his sign-in)
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WalletBean_.getInstance_(host.app()).getAccountDetailInfo() != null;
            }
        }, 20000));
        host.clickText("Saved to your balance");
        host.waitForScreen(ChangeActivity_.class, 10000);
        WalletSteps.waitForText(host, "[Balance: 6.66 yuan]", 20000);
    }
}
