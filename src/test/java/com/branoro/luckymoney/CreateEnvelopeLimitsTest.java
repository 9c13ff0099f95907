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
import org.robolectric.annotation.Config;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The limits of a new red envelope, as the create screen checks them while the user types: per
 * envelope at most 200 yuan (Lucky on average, Normal each) or 1000 (Directed), at most 10000 in all,
 * 1000 envelopes (Directed 10), whole cents, a greeting of 30 characters; 5000 or more is confirmed
 * first. The leader's envelope has no caps. On a phone the form starts at the top, each count and
 * amount on one line with its unit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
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
        oneLine(R.id.quantity_et, R.id.lm_create_ge_tv);
        oneLine(R.id.total_et, R.id.lm_create_yuan_tv);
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

        open(home, R.id.lm_main_button_dir);
        fill("11", "1");
        refused("The number is over the limit.");
        fill("10", "1000.01");
        refused("At most 1000 yuan each.");
        fill("10", "1000");
        accepted("¥10000.00");

        open(home, R.id.lm_main_button_fight);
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

    /** Back to the red envelopes home, and a new envelope of another type (only a group chat's switches type). */
    private void open(MainActivity_ home, int button) {
        create.finish();
        host.waitForScreen(MainActivity_.class, 5000);
        home.findViewById(button).performClick();
        create = host.waitForScreen(CreateActivity_.class, 5000);
    }

    /** The field and its unit stand on one line, near the top of the screen. */
    private void oneLine(int field, int unit) {
        int[] at = new int[2];
        int[] unitAt = new int[2];
        create.findViewById(field).getLocationOnScreen(at);
        create.findViewById(unit).getLocationOnScreen(unitAt);
        assertTrue(at[1] + " " + unitAt[1], at[1] < 740 / 3 && Math.abs(at[1] + create.findViewById(field).getHeight() / 2
                - unitAt[1] - create.findViewById(unit).getHeight() / 2) <= 1 && unitAt[0] > at[0]);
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
