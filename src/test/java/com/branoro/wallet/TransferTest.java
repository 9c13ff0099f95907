/*
 * Transfers money between two users through the wallet grid. Choosing oneself is refused, as is
 * 10000.01 yuan. Then 88.8 yuan with a remark is paid from a 500 yuan balance with the pay
 * password. The sender's balance must then read 411.20, and after switching user the recipient's
 * wallet must read 88.80.
 */
package com.branoro.wallet;

import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.wallet.activity.TransferActivity_;
import com.branoro.wallet.activity.TransferResultActivity_;
import com.branoro.wallet.activity.WalletActivity_;
import com.branoro.wallet.bean.WalletBean_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.AndroidHost;

import static org.junit.Assert.assertTrue;

/**
 * Transfer to a colleague: the wallet grid's Transfer opens the contact chooser, the transfer screen
 * refuses oneself and more than 10000 yuan, the pay screen pays from the balance, and the colleague
 * sees the money in his own wallet.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Test
    public void transferToAColleague() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        WalletBean_ bean = WalletSteps.aliceAccount(host);
        // The bean takes hundredths, so this makes the balance 500.00 yuan, and 500.00 − 88.80
        // gives the 411.20 checked below.
        WalletSteps.recharge(bean, "50000", "135790");
        WalletActivity_ wallet = WalletSteps.openWallet(host, main);

        // oneself is refused
        WalletSteps.openGridItem(host, wallet, "Transfer");
        host.waitForScreen(ContactChooserActivity_.class, 10000);
        WalletSteps.choosePerson(host, "Alice", "Alice Chen");
        TransferActivity_ transfer = host.waitForScreen(TransferActivity_.class, 10000);
        WalletSteps.setText(transfer.getWindow().getDecorView(), R.id.transfer_money, "10");
        transfer.findViewById(R.id.verify_code_next).performClick();
        WalletSteps.waitForToast(host, "You cannot transfer money to yourself.", 2000);
        // Closes the refused transfer screen so the wallet is in front again for the next attempt.
        transfer.finish();

        // so is more than 10000 yuan
        WalletSteps.openGridItem(host, host.waitForScreen(WalletActivity_.class, 5000), "Transfer");
        host.waitForScreen(ContactChooserActivity_.class, 10000);
        WalletSteps.choosePerson(host, "Bob", "Bob Li");
        transfer = host.waitForScreen(TransferActivity_.class, 10000);
        assertTrue(host.screen(), host.screen().contains("Bob Li"));
        // One hundredth over the 10000 yuan ceiling, refused as an invalid amount.
        WalletSteps.setText(transfer.getWindow().getDecorView(), R.id.transfer_money, "10000.01");
        transfer.findViewById(R.id.verify_code_next).performClick();
        WalletSteps.waitForToast(host, "Please enter a valid amount.", 2000);

        WalletSteps.setText(transfer.getWindow().getDecorView(), R.id.transfer_money, "88.8");
        WalletSteps.setText(transfer.getWindow().getDecorView(), R.id.transfer_remark, "lunch");
        transfer.findViewById(R.id.verify_code_next).performClick();
        // Next leads to the pay prompt, which is paid from the balance with the account's
        // password.
        WalletSteps.payWithPassword(host, "135790");
        host.waitForScreen(TransferResultActivity_.class, 10000);
        String shown = host.screen();
        // The result shows the amount with two decimals, ￥88.80, and the remark.
        assertTrue(shown, shown.contains("Bob Li") && shown.contains("￥88.80") && shown.contains("lunch"));
        host.current().findViewById(R.id.verify_code_next).performClick();
        host.waitForScreen(WalletActivity_.class, 5000);
        WalletSteps.waitForText(host, "Balance: 411.20 yuan", 10000);

        // bob's wallet holds it
        main = WalletSteps.switchUser(host, "bob", "bob123");
        WalletSteps.openWallet(host, main);
        WalletSteps.waitForText(host, "Balance: 88.80 yuan", 10000);
    }
}
