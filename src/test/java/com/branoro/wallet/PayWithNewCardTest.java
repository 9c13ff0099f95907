/*
 * Covers paying with a card bound in the middle of a payment, twice. First a 6.66 red envelope to
 * another user is paid with a debit card bound from the pay chooser, and the test waits until the
 * message store holds a message for that user. Then a 300 yuan transfer made with a zero balance
 * opens the chooser again. There the balance is refused, and a credit card is bound through the
 * real-name screens with its CVV and expiry. The pending transfer is then paid on the new-card
 * password screen. Each step waits for the next screen or toast before acting.
 */
package com.branoro.wallet;

import android.widget.CheckBox;

import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;
import com.branoro.luckymoney.activity.CreateActivity_;
import com.branoro.luckymoney.activity.PackActivity_;
import com.branoro.luckymoney.model.LMType;
import com.branoro.wallet.activity.PasswordNewCardActivity_;
import com.branoro.wallet.activity.RealNameActivity_;
import com.branoro.wallet.activity.RealNameCerActivity_;
import com.branoro.wallet.activity.RealNameCodeActivity_;
import com.branoro.wallet.activity.TransferActivity_;
import com.branoro.wallet.activity.TransferResultActivity_;
import com.branoro.wallet.activity.WalletActivity_;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.wallet.WalletServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertTrue;

/**
 * Paying with a card bound on the way: a transfer larger than the balance opens the pay screen's
 * chooser (the balance is refused), "Use a new card" binds a credit card (with its CVV and expiry)
 * and the cached transfer is then paid from it with the pay password.
 */
@RunWith(RobolectricTestRunner.class)
public class PayWithNewCardTest {

    @Test
    public void aTransferPaidWithACardBoundOnTheWay() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        // The account holds one card and a zero balance, as the chooser's "Balance (0.00 yuan)"
        // entry later shows.
        WalletSteps.aliceAccount(host);

        // a red envelope to bob paid with a debit card bound on the way still reaches his chat
        CreateActivity_.intent(main).jid("bob@im.company.example").type(LMType.Common).isSingle(true).start();
        CreateActivity_ create = host.waitForScreen(CreateActivity_.class, 5000);
        WalletSteps.setText(create.getWindow().getDecorView(), R.id.total_et, "6.66");
        // step() lets the typed amount be taken in before the submit button is pressed.
        host.step();
        create.findViewById(R.id.summit_btn).performClick();
        WalletSteps.waitForDialog(host, "Use a new card", 10000);
        WalletSteps.clickItem(host, "Use a new card");
        WalletSteps.bindDebitCard(host, "6225880000000002", "招商银行");
        PasswordNewCardActivity_ envelopePay = host.waitForScreen(PasswordNewCardActivity_.class, 10000);
        WalletSteps.typePassword(host, (GridPasswordView) envelopePay.findViewById(R.id.gpv_normal), "135790");
        host.waitForScreen(PackActivity_.class, 10000);
        host.clickText("Send");
        final RyXMPPBean_ xmpp = RyXMPPBean_.getInstance_(host.app());
        // The envelope counts as delivered once the message manager's query for the recipient
        // returns a non-empty list.
        assertTrue(host.screen(), host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !xmpp.provideMessageManager().getMessages("bob@im.company.example", 0, 1).isEmpty();
            }
        }, 10000));
        host.waitForScreen(MainActivity_.class, 5000);
        WalletActivity_ wallet = WalletSteps.openWallet(host, main);
        WalletSteps.openGridItem(host, wallet, "Transfer");
        host.waitForScreen(ContactChooserActivity_.class, 10000);
        WalletSteps.choosePerson(host, "Bob", "Bob Li");
        TransferActivity_ transfer = host.waitForScreen(TransferActivity_.class, 10000);
        WalletSteps.setText(transfer.getWindow().getDecorView(), R.id.transfer_money, "300");
        transfer.findViewById(R.id.verify_code_next).performClick();

        WalletSteps.waitForDialog(host, "Use a new card", 10000);
        // The balance entry is tapped first to check that it is refused with a toast while the
        // chooser stays open for the next tap.
        WalletSteps.clickItem(host, "Balance (0.00 yuan)");
        WalletSteps.waitForToast(host, "The balance is not enough.", 2000);
        WalletSteps.clickItem(host, "Use a new card");

        RealNameActivity_ card = host.waitForScreen(RealNameActivity_.class, 5000);
        // A credit card number, so the holder screen takes a CVV and an expiry date as well as the
        // phone.
        WalletSteps.setText(card.getWindow().getDecorView(), R.id.real_card_no, "4392250000000003");
        card.findViewById(R.id.verify_code_next).performClick();
        RealNameCerActivity_ holder = host.waitForScreen(RealNameCerActivity_.class, 10000);
        WalletSteps.waitForText(host, "招商银行", 2000);
        WalletSteps.setText(holder.getWindow().getDecorView(), R.id.real_phone_no, "13800000001");
        WalletSteps.setText(holder.getWindow().getDecorView(), R.id.real_cvv, "123");
        WalletSteps.setText(holder.getWindow().getDecorView(), R.id.real_expire_date, "1230");
        ((CheckBox) holder.findViewById(R.id.real_agree_check)).setChecked(true);
        holder.findViewById(R.id.verify_code_next).performClick();
        RealNameCodeActivity_ code = host.waitForScreen(RealNameCodeActivity_.class, 10000);
        WalletSteps.setText(code.getWindow().getDecorView(), R.id.input_verify_code, WalletServer.smsCode());
        code.findViewById(R.id.verify_code_next).performClick();

        PasswordNewCardActivity_ pay = host.waitForScreen(PasswordNewCardActivity_.class, 10000);
        final GridPasswordView grid = (GridPasswordView) pay.findViewById(R.id.gpv_normal);
        // a mistyped password first: the retry must send only the new one
        WalletSteps.typePassword(host, grid, "000000");
        WalletSteps.waitForToast(host, "Error 1001: Wrong payment password", 10000);
        // Waits for the grid to be emptied after the refusal, so the retry's six digits are not
        // appended to the mistyped ones.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getPassWord().isEmpty();
            }
        }, 5000);
        WalletSteps.typePassword(host, grid, "135790");
        host.waitForScreen(TransferResultActivity_.class, 10000);
        String shown = host.screen();
        // The result shows the recipient and the amount with the full-width yuan sign and two
        // decimals.
        assertTrue(shown, shown.contains("Bob Li") && shown.contains("￥300.00"));
    }
}
