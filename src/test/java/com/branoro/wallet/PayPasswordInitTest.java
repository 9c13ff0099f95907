/*
 * Checks the wallet's tap-gate for an account that is verified but has no pay password yet.
 * Opening the wallet prompts for one. The password is typed on a first PasswordInitActivity_
 * screen, and the SMS code reported by WalletServer is entered on a second instance of the same
 * activity. Afterwards the wallet's change button opens the change screen instead of the prompt.
 */
package com.branoro.wallet;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.wallet.activity.ChangeActivity_;
import com.branoro.wallet.activity.PasswordInitActivity_;
import com.branoro.wallet.activity.WalletActivity_;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.wallet.WalletServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayPasswordInitTest {

    @Test
    public void theTapGateAsksForAPayPasswordWhichTheSmsCodeSets() {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        // Prepares a verified account with a bound card. The dialog expected next shows that this
        // account has no pay password yet.
        WalletSteps.readyAccount(host, "Alice Chen", "110101199001011234", "6222020000000001", "13800000001", null);
        WalletActivity_ wallet = WalletSteps.openWallet(host, main);
        WalletSteps.waitForDialog(host, "Please set a pay password first.", 10000);
        WalletSteps.clickInDialog(host, "OK");

        final PasswordInitActivity_ step1 = host.waitForScreen(PasswordInitActivity_.class, 5000);
        WalletSteps.typePassword(host, (GridPasswordView) step1.findViewById(R.id.gpv_normal), "135790");
        // Both steps are the same activity class, so the wait looks for an instance other than
        // step1 rather than for a class.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.current() != step1 && host.current() instanceof PasswordInitActivity_;
            }
        }, 10000);
        PasswordInitActivity_ step2 = (PasswordInitActivity_) host.current();
        // Enters the code that WalletServer reports as sent, so the test needs no real SMS.
        WalletSteps.setText(step2.getWindow().getDecorView(), R.id.input_verify_code, WalletServer.smsCode());
        step2.findViewById(R.id.verify_code_next).performClick();
        WalletSteps.waitForToast(host, "设置支付密码成功", 10000);
        host.waitForScreen(WalletActivity_.class, 5000);

        // the gate now lets the wallet's buttons through
        wallet.findViewById(R.id.change).performClick();
        host.waitForScreen(ChangeActivity_.class, 10000);
    }
}
