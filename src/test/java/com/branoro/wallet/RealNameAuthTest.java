/*
 * Follows real-name verification for an account with nothing prepared. Opening the wallet prompts
 * for verification. The supported banks list is opened and closed, then the card number, the
 * holder's details and the SMS code are entered across three screens. Once the card is added, the
 * test reads the bean's card list to check for exactly one card, masked to its last four digits.
 * It then taps change to confirm that the gate's only remaining step is the pay password prompt.
 */
package com.branoro.wallet;

import android.widget.CheckBox;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.wallet.activity.RealNameActivity_;
import com.branoro.wallet.activity.RealNameCerActivity_;
import com.branoro.wallet.activity.RealNameCodeActivity_;
import com.branoro.wallet.activity.WalletActivity_;
import com.branoro.wallet.bean.WalletBean_;
import com.branoro.wallet.model.QueryCardsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.wallet.WalletServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;

/**
 * Real-name verification from the wallet's tap-gate: card number, the holder's details, the SMS
 * code; the account is then verified, its debit card bound, and the app offers to set the pay
 * password (the gate's next step).
 */
@RunWith(RobolectricTestRunner.class)
public class RealNameAuthTest {

    @Test
    public void realNameAuthBindsTheFirstCard() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        // No account is prepared after sign-in, so the wallet meets an unverified user and shows
        // the gate's first prompt.
        WalletSteps.openWallet(host, main);
        WalletSteps.waitForDialog(host, "Please verify your real name first.", 10000);
        WalletSteps.clickInDialog(host, "OK");

        RealNameActivity_ card = host.waitForScreen(RealNameActivity_.class, 5000);
        host.clickText("Supported banks");
        // The limits appear as one block of text. The limits screen is then closed with finish()
        // to return to card entry.
        WalletSteps.waitForText(host, "[Per payment: 50000.00 yuan] [Daily limit: 50000.00 yuan] [Monthly limit: 200000.00 yuan]", 10000);
        host.current().finish();
        host.waitForScreen(RealNameActivity_.class, 5000);
        // card still refers to the RealNameActivity_ obtained earlier, which is back in front once
        // the limits screen has closed.
        WalletSteps.setText(card.getWindow().getDecorView(), R.id.real_card_no, "6222020000000001");
        card.findViewById(R.id.verify_code_next).performClick();
        RealNameCerActivity_ holder = host.waitForScreen(RealNameCerActivity_.class, 10000);
        // The bank name looked up from the card number must appear before the holder's details are
        // typed.
        WalletSteps.waitForText(host, "工商银行", 2000);
        WalletSteps.setText(holder.getWindow().getDecorView(), R.id.real_name, "Alice Chen");
        WalletSteps.setText(holder.getWindow().getDecorView(), R.id.real_identity_no, "110101199001011234");
        WalletSteps.setText(holder.getWindow().getDecorView(), R.id.real_phone_no, "13800000001");
        ((CheckBox) holder.findViewById(R.id.real_agree_check)).setChecked(true);
        holder.findViewById(R.id.verify_code_next).performClick();

        RealNameCodeActivity_ code = host.waitForScreen(RealNameCodeActivity_.class, 10000);
        WalletSteps.setText(code.getWindow().getDecorView(), R.id.input_verify_code, WalletServer.smsCode());
        code.findViewById(R.id.verify_code_next).performClick();
        WalletSteps.waitForToast(host, "Bank card added.", 10000);
        WalletSteps.waitForDialog(host, "Please set a pay password before paying.", 5000);
        // Reads the card list from the wallet bean rather than from the screen. Exactly one card
        // must be bound, masked to all but its last four digits.
        List<QueryCardsInfo.Cards> cards = WalletBean_.getInstance_(host.app()).getQueryCardsInfo1().getCards();
        assertEquals(1, cards.size());
        assertEquals("************0001", cards.get(0).getBankCard());

        // later, the gate has only the pay password left to ask for
        WalletSteps.clickInDialog(host, "Cancel");
        WalletActivity_ wallet = host.waitForScreen(WalletActivity_.class, 5000);
        wallet.findViewById(R.id.change).performClick();
        WalletSteps.waitForDialog(host, "Please set a pay password first.", 10000);
    }
}
