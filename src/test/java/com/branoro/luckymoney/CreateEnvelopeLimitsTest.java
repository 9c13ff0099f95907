package com.branoro.luckymoney;

import android.widget.TextView;

import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.luckymoney.activity.CreateActivity_;
import com.branoro.luckymoney.activity.MainActivity_;
import com.branoro.wallet.WalletSteps;
import com.branoro.wallet.activity.WalletActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The limits of a new red envelope, as the create screen checks them while the user types: per
 * envelope at most 200 yuan (Lucky on average, Normal each) or 1000 (Directed), at most 10000 in all,
 * 1000 envelopes (Directed 10), whole cents, a greeting of 30 characters; 5000 or more is confirmed
 * first. The leader's envelope has no caps.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateEnvelopeLimitsTest {

    private AndroidHost host;
    private CreateActivity_ create;

    @Test
    public void theCreateScreenEnforcesTheLimits() {
        host = AndroidHost.start();
        com.branoro.activity.MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        WalletSteps.aliceAccount(host);
        WalletActivity_ wallet = WalletSteps.openWallet(host, main);
        WalletSteps.openGridItem(host, wallet, "Red envelopes");
        MainActivity_ home = host.waitForScreen(MainActivity_.class, 30000);

        home.findViewById(R.id.lm_main_button_common).performClick();
        create = host.waitForScreen(CreateActivity_.class, 5000);
        fill("2", "200.01");
        refused("At most 200 yuan each.");
        assertTrue(host.screen(), host.screen().contains("[2] [packets]"));
        fill("51", "200");
        refused("The total is at most 10000 yuan.");
        fill("1001", "1");
        refused("At most 1000 red packets.");
        fill("2", "0.001");
        refused("At least 0.01 yuan each.");
        fill("2", "0.011");
        refused("The smallest unit is 0.01 yuan.");
        WalletSteps.setText(create.getWindow().getDecorView(), R.id.greeting_et, "0123456789012345678901234567890");
        fill("2", "1");
        refused("The message can have at most 30 characters.");
        WalletSteps.setText(create.getWindow().getDecorView(), R.id.greeting_et, "Happy new year");
        fill("2", "150");
        accepted("¥300.00");

        create.findViewById(R.id.type3_tv).performClick();
        fill("11", "1");
        refused("The number is over the limit.");
        fill("10", "1000.01");
        refused("At most 1000 yuan each.");
        fill("10", "1000");
        accepted("¥10000.00");

        create.findViewById(R.id.type1_tv).performClick();
        fill("2", "400.02");
        refused("At most 200 yuan each.");
        fill("30", "5000");
        accepted("¥5000.00");
        create.findViewById(R.id.summit_btn).performClick();
        WalletSteps.waitForDialog(host, "At most 5000 yuan a day.", 2000);
        WalletSteps.clickInDialog(host, "Cancel");
        create.finish();

        // the leader's envelope is not capped
        host.waitForScreen(MainActivity_.class, 5000).findViewById(R.id.lm_main_button_leader).performClick();
        create = host.waitForScreen(CreateActivity_.class, 5000);
        fill("2", "20000");
        accepted("¥20000.00");
    }

    private void fill(String quantity, String amount) {
        WalletSteps.setText(create.getWindow().getDecorView(), R.id.quantity_et, quantity);
        WalletSteps.setText(create.getWindow().getDecorView(), R.id.total_et, amount);
        host.step();
    }

    private void refused(String error) {
        assertEquals(error, ((TextView) create.findViewById(R.id.error_tv)).getText().toString());
        assertFalse(create.findViewById(R.id.summit_btn).isEnabled());
    }

    private void accepted(String sum) {
        assertFalse(create.findViewById(R.id.error_tv).isShown());
        assertTrue(create.findViewById(R.id.summit_btn).isEnabled());
        assertEquals(sum, ((TextView) create.findViewById(R.id.sum_tv)).getText().toString());
    }
}
