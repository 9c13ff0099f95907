/*
 * Checks the receive-money QR code by decoding the image the screen shows. The code carries a
 * receipt action and the user's address. It gains a money parameter once an amount is set on the
 * settings screen, and loses it again after Clear amount. An amount over 1000 yuan is refused with
 * a toast, and the settings screen stays open for the next try.
 */
package com.branoro.wallet;

import android.widget.ImageView;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.wallet.activity.ReceiptActivity_;
import com.branoro.wallet.activity.ReceiptSettingActivity_;
import com.branoro.wallet.activity.WalletActivity_;

import org.junit.Test;


import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;

/**
 * Receive money: the wallet grid's item shows a QR code that names the user; an amount of at most
 * 1000 yuan can be set into it, and cleared again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {

    @Test
    public void theQrCodeCarriesTheUserAndTheAmount() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        WalletSteps.aliceAccount(host);
        WalletActivity_ wallet = WalletSteps.openWallet(host, main);
        WalletSteps.openGridItem(host, wallet, "Receive money");
        ReceiptActivity_ receipt = host.waitForScreen(ReceiptActivity_.class, 10000);
        // Without an amount, the code holds only the action and the user's address.
        assertEquals("mc_wallet_prefix://mc_wallet?action=receipt&jid=alice@im.company.example", qrCode(receipt));

        receipt.findViewById(R.id.mc_common_title_right).performClick();
        ReceiptSettingActivity_ setting = host.waitForScreen(ReceiptSettingActivity_.class, 5000);
        WalletSteps.setText(setting.getWindow().getDecorView(), R.id.receipt_setting_amount, "1000.01");
        setting.findViewById(R.id.verify_code_next).performClick();
        // 1000.01 is one hundredth over the 1000 yuan ceiling.
        WalletSteps.waitForToast(host, "最多设置1000元", 2000);
        WalletSteps.setText(setting.getWindow().getDecorView(), R.id.receipt_setting_amount, "66.6");
        setting.findViewById(R.id.verify_code_next).performClick();
        host.waitForScreen(ReceiptActivity_.class, 5000);
        // The screen formats the amount with two decimals (66.60), while the QR code keeps the
        // value as typed (66.6).
        WalletSteps.waitForText(host, "66.60 yuan", 2000);
        assertEquals("mc_wallet_prefix://mc_wallet?action=receipt&money=66.6&jid=alice@im.company.example", qrCode(receipt));

        // Clearing is checked on the same receipt activity, so the code is decoded again from its
        // image view.
        host.clickText("Clear amount");
        assertEquals("mc_wallet_prefix://mc_wallet?action=receipt&jid=alice@im.company.example", qrCode(receipt));
    }

    /**
     * Hands the receipt's QR image view to the host to decode and returns the text it carries.
     */
    private static String qrCode(ReceiptActivity_ receipt) throws Exception {
        return AndroidHost.scanQr((ImageView) receipt.findViewById(R.id.wallet_receipt_qrcode));
    }
}
