/*
 * Drives the bank card list end to end on a Robolectric host. A signed-in user with one bound card
 * opens the list from the wallet, binds a second card through the list's footer, then removes the
 * first card through a confirmation dialog and the pay password screen. Each step waits for the
 * screen, toast or text it expects before acting, so the next click lands on the screen the
 * earlier step produced.
 */
package com.branoro.wallet;

import android.view.View;
import android.widget.ListView;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.wallet.activity.BankCardListActivity_;
import com.branoro.wallet.activity.DeleteCardActivity_;
import com.branoro.wallet.activity.WalletActivity_;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.AndroidHost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The bank card list: a second card is bound from its footer (card number, phone, SMS code), and a
 * card is removed with the pay password; a wrong password removes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BankCardsTest {

    @Test
    public void bindASecondCardAndRemoveTheFirst() {
        // A fresh host per test. The later waits expect the account prepared here to have one card
        // ending in 0001 and the pay password 135790.
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        WalletSteps.aliceAccount(host);
        WalletActivity_ wallet = WalletSteps.openWallet(host, main);
        // Gives the wallet time to finish loading before its transfer layout is clicked.
        host.settle(500);
        wallet.findViewById(R.id.m_layout_wallet_transfer_layout).performClick();
        BankCardListActivity_ list = host.waitForScreen(BankCardListActivity_.class, 10000);
        // The list masks card numbers down to their last four digits, so each card is found by its
        // masked form.
        WalletSteps.waitForText(host, "************0001", 5000);

        // the footer binds another card
        host.clickText("+ Add bank card");
        WalletSteps.bindDebitCard(host, "6225880000000002", "招商银行");
        WalletSteps.waitForToast(host, "Bank card added.", 10000);
        host.waitForScreen(BankCardListActivity_.class, 5000);
        WalletSteps.waitForText(host, "************0002", 5000);

        // removing the first card asks for the pay password
        WalletSteps.clickItem(host, "************0001");
        WalletSteps.waitForDialog(host, "Remove 工商银行 Debit card ending in 0001?", 2000);
        WalletSteps.clickInDialog(host, "OK");
        DeleteCardActivity_ delete = host.waitForScreen(DeleteCardActivity_.class, 5000);
        WalletSteps.typePassword(host, (GridPasswordView) delete.findViewById(R.id.gpv_normal), "000000");
        // A wrong password leaves the card in place, and the same delete screen takes the retry
        // below.
        WalletSteps.waitForToast(host, "Error 1001: Wrong payment password", 10000);
        WalletSteps.typePassword(host, (GridPasswordView) delete.findViewById(R.id.gpv_normal), "135790");
        WalletSteps.waitForToast(host, "Bank card removed.", 10000);
        host.waitForScreen(BankCardListActivity_.class, 5000);
        // After the list reloads, the removed card must be gone and the newly bound one must
        // remain with its bank name.
        host.settle(1000);
        String shown = host.screen();
        assertTrue(shown, shown.contains("************0002") && shown.contains("招商银行"));
        assertFalse(shown, shown.contains("************0001"));
    }
}
