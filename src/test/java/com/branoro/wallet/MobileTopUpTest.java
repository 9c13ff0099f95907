package com.branoro.wallet;

import android.view.View;
import android.widget.PopupWindow;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.bean.RyConfigBean_;
import com.branoro.connect.R;
import com.branoro.wallet.activity.RechargeModileActivity_;
import com.branoro.wallet.activity.RechargeModileResultActivity_;
import com.branoro.wallet.activity.WalletActivity_;
import com.branoro.wallet.bean.WalletBean_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Mobile top-up from the wallet grid: the user's own number comes first (a tap on the field drops the
 * number history, which Close folds), another number is typed,
 * its carrier and the prices of the face values are queried, 100 yuan is paid from the balance at
 * its price, and the number is kept at the head of the top-up history.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileTopUpTest {

    @Test
    public void topUpAPhoneFromTheBalance() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        WalletBean_ bean = WalletSteps.aliceAccount(host);
        WalletSteps.recharge(bean, "50000", "135790");
        RyConfigBean_.getInstance_(host.app()).getConfiguration().edit()
                .putString("user_recharge_mobile_history", "13312345678,13900000000").apply();
        WalletActivity_ wallet = WalletSteps.openWallet(host, main);
        WalletSteps.openGridItem(host, wallet, "Mobile top-up");
        RechargeModileActivity_ topUp = host.waitForScreen(RechargeModileActivity_.class, 10000);
        WalletSteps.waitForText(host, "[中国移动] [13800000001]", 10000);
        topUp.findViewById(R.id.et_num).performClick();
        host.step();
        PopupWindow history = Shadows.shadowOf(host.app()).getLatestPopupWindow();
        assertEquals("[13800000001] [13312345678] [13900000000] [Clear] [Close]", AndroidHost.text(history.getContentView()));
        ((View) AndroidHost.findText(history.getContentView(), "Close").getParent()).performClick();
        assertFalse(history.isShowing());

        WalletSteps.setText(topUp.getWindow().getDecorView(), R.id.et_num, "13312345678");
        WalletSteps.waitForText(host, "[中国电信] [13312345678]", 10000);
        WalletSteps.waitForText(host, "[100元] [Price: 99.50]", 2000);
        host.clickText("100元");
        WalletSteps.payWithPassword(host, "135790");
        RechargeModileResultActivity_ result = host.waitForScreen(RechargeModileResultActivity_.class, 10000);
        String shown = host.screen();
        assertTrue(shown, shown.contains("99.50") && shown.contains("100 yuan top-up for 13312345678 (中国电信)"));
        result.findViewById(R.id.verify_code_next).performClick();
        host.waitForScreen(WalletActivity_.class, 5000);
        WalletSteps.waitForText(host, "Balance: 400.50 yuan", 10000);
        assertEquals("13312345678,13900000000",
                RyConfigBean_.getInstance_(host.app()).getConfiguration().getString("user_recharge_mobile_history"));
    }
}
