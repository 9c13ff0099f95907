/*
 * Signs alice in, readies her wallet account and opens the red-envelope home from the wallet grid.
 * It checks that all four kinds are listed, that Lucky opens a create screen for that kind, and
 * that the directed introduction opens. It then switches to bob, readies his account, reopens the
 * home and requires that no Leader text appears.
 */
package com.branoro.luckymoney;

import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.luckymoney.activity.CreateActivity_;
import com.branoro.luckymoney.activity.IntroduceActivity_;
import com.branoro.luckymoney.activity.MainActivity_;
import com.branoro.wallet.WalletSteps;
import com.branoro.wallet.activity.WalletActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.AndroidHost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The red-envelope home, opened from the wallet grid: the kinds of envelope, the introduction, and
 * the leader's envelope only for a user with the leader role (alice has it, bob not).
 */
@RunWith(RobolectricTestRunner.class)
public class LuckyMoneyHomeTest {

    @Test
    public void theHomeOffersTheKindsOfEnvelope() {
        AndroidHost host = AndroidHost.start();
        com.branoro.activity.MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        WalletSteps.aliceAccount(host);
        WalletActivity_ wallet = WalletSteps.openWallet(host, main);
        WalletSteps.openGridItem(host, wallet, "Red envelopes");
        // This MainActivity_ is the red-envelope home; the app's main screen is named by its full
        // package above.
        MainActivity_ home = host.waitForScreen(MainActivity_.class, 30000);
        // The screen text is taken once and reused as the failure message, so a miss shows what
        // was listed.
        String shown = host.screen();
        assertTrue(shown, shown.contains("[Leader red packet]") && shown.contains("[Lucky red packet]")
                && shown.contains("[Normal red packet]") && shown.contains("[Directed red packet]"));

        host.clickText("Lucky red packet");
        host.waitForScreen(CreateActivity_.class, 5000);
        assertTrue(host.screen(), host.screen().contains("[Lucky red packet]"));
        // Finishing the create screen returns to the home, which the next tap needs.
        host.current().finish();
        host.waitForScreen(MainActivity_.class, 5000);
        host.clickText("About directed red packets");
        host.waitForScreen(IntroduceActivity_.class, 5000);

        main = WalletSteps.switchUser(host, "bob", "bob123");
        WalletSteps.readyAccount(host, "Bob Li", "110101199202022345", "6228480000000004", "13800000002", "246810");
        WalletSteps.openGridItem(host, WalletSteps.openWallet(host, main), "Red envelopes");
        host.waitForScreen(MainActivity_.class, 30000);
        // Looks for the bare word Leader anywhere on the screen, not only the button's label.
        assertFalse(host.screen(), host.screen().contains("Leader"));
    }
}
