/*
 * Exercises the change (balance) screen from a zero balance: it recharges 200 yuan from the bound
 * card, then withdraws 50 yuan back to it, checking the refusals along the way. The balance label
 * must read 200.00 and then 150.00. Recharge and withdrawal share the RechargeActivity_ and
 * RechargeResultActivity_ screens, and both go through pay(), which presses Next and enters the
 * pay password. The test and its two helpers share the host field, so the test must assign it
 * before calling either helper.
 */
package com.branoro.wallet;

import android.widget.TextView;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.wallet.activity.ChangeActivity_;
import com.branoro.wallet.activity.PayActivity_;
import com.branoro.wallet.activity.RechargeActivity_;
import com.branoro.wallet.activity.RechargeResultActivity_;
import com.branoro.wallet.activity.WalletActivity_;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The change (balance) screen: recharge from the bound card and withdraw to it, each confirmed with
 * the pay password; a wrong password, the card's day limit and more than the balance are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeRechargeWithdrawTest {

    /**
     * Assigned at the start of the test and read by pay() and waitForBalance(). Calling either
     * helper before the assignment fails on a null host.
     */
    private AndroidHost host;

    @Test
    public void rechargeAndWithdrawMoveTheBalance() {
        host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        WalletSteps.aliceAccount(host);
        WalletActivity_ wallet = WalletSteps.openWallet(host, main);
        host.settle(500);
        wallet.findViewById(R.id.change).performClick();
        final ChangeActivity_ change = host.waitForScreen(ChangeActivity_.class, 10000);
        // The zero start makes the sums easy to trace: 0 + 200 = 200, then 200 − 50 = 150.
        waitForBalance(change, "Balance: 0.00 yuan");

        // recharge 200 yuan from the card: over the card's day limit first, then a wrong password
        change.findViewById(R.id.prepaid).performClick();
        RechargeActivity_ recharge = host.waitForScreen(RechargeActivity_.class, 5000);
        host.settle(500);
        // 60000 is over the 50000.00 yuan day limit, so Next is refused with a toast before any
        // password is asked for.
        WalletSteps.setText(recharge.getWindow().getDecorView(), R.id.rechange_card_money, "60000");
        recharge.findViewById(R.id.verify_code_next).performClick();
        WalletSteps.waitForToast(host, "Over the daily limit of 50000.00 yuan.", 2000);

        WalletSteps.setText(recharge.getWindow().getDecorView(), R.id.rechange_card_money, "200");
        pay(recharge, "111111");
        WalletSteps.waitForToast(host, "Error 1001: Wrong payment password", 10000);
        // After the wrong password the recharge screen stays in front, so the same activity is
        // paid again.
        host.waitForScreen(RechargeActivity_.class, 5000);

        pay(recharge, "135790");
        RechargeResultActivity_ result = host.waitForScreen(RechargeResultActivity_.class, 10000);
        String shown = host.screen();
        // The result names the card as its bank name plus its last four digits, and shows the
        // amount with two decimals.
        assertTrue(shown, shown.contains("工商银行 (0001)") && shown.contains("200.00"));
        result.findViewById(R.id.verify_code_next).performClick();
        host.waitForScreen(ChangeActivity_.class, 5000);
        waitForBalance(change, "Balance: 200.00 yuan");

        // withdraw: more than the balance is refused on the spot, 50 yuan goes to the card
        change.findViewById(R.id.turn_out).performClick();
        RechargeActivity_ withdraw = host.waitForScreen(RechargeActivity_.class, 5000);
        host.settle(500);
        // 200.01 is one hundredth over the 200.00 balance. The Next button turns disabled at once
        // and the warning appears on the screen itself.
        WalletSteps.setText(withdraw.getWindow().getDecorView(), R.id.rechange_card_money, "200.01");
        assertFalse(withdraw.findViewById(R.id.verify_code_next).isEnabled());
        assertTrue(host.screen(), host.screen().contains("The amount is more than your balance."));
        WalletSteps.setText(withdraw.getWindow().getDecorView(), R.id.rechange_card_money, "50");
        pay(withdraw, "135790");
        host.waitForScreen(RechargeResultActivity_.class, 10000);
        shown = host.screen();
        assertTrue(shown, shown.contains("工商银行 (0001)") && shown.contains("50.00"));
        // The result screen's activity is not kept here, so its Next button is reached through the
        // host's current screen.
        host.current().findViewById(R.id.verify_code_next).performClick();
        host.waitForScreen(ChangeActivity_.class, 5000);
        waitForBalance(change, "Balance: 150.00 yuan");
    }

    /**
     * Presses Next on the given screen, then enters the password in the pay prompt that follows.
     * Recharge and withdrawal can both use it because both screens carry verify_code_next.
     */
    private void pay(android.app.Activity from, String password) {
        from.findViewById(R.id.verify_code_next).performClick();
        WalletSteps.payWithPassword(host, password);
    }

    /**
     * Polls the balance label until it shows exactly the expected text. The result of the wait is
     * ignored; the assertEquals afterwards is what makes a timeout fail with both texts in its
     * message.
     */
    private void waitForBalance(final ChangeActivity_ change, final String text) {
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(((TextView) change.findViewById(R.id.change_value)).getText().toString());
            }
        }, 10000);
        assertEquals(text, ((TextView) change.findViewById(R.id.change_value)).getText().toString());
    }
}
