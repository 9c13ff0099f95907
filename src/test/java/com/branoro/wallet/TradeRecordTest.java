/*
 * Seeds the account through the wallet bean with a 200 yuan recharge and a 50 yuan withdrawal,
 * then checks both lists that show them. The first is the trade record from the title menu,
 * including one order's detail screen. The second is the balance flow reached from the change
 * screen's Details. Both lists must show income of 150.00 yuan, the difference of the two trades.
 */
package com.branoro.wallet;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.wallet.activity.BalanceFlowActivity_;
import com.branoro.wallet.activity.ChangeActivity_;
import com.branoro.wallet.activity.OrderDetailActivity_;
import com.branoro.wallet.activity.WalletActivity_;
import com.branoro.wallet.bean.WalletBean_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.AndroidHost;

import static org.junit.Assert.assertTrue;

/**
 * The trade record (wallet menu) lists the orders with the month's sum and opens an order's
 * details; the change screen's Details list the balance flow with the same sum.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeRecordTest {

    @Test
    public void tradesAndTheBalanceFlow() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        WalletBean_ bean = WalletSteps.aliceAccount(host);
        // The bean takes amounts in hundredths of a yuan: 20000 shows as + 200.00 and 5000 as -
        // 50.00 below.
        WalletSteps.recharge(bean, "20000", "135790");
        bean.withdraw("5000", bean.queryCards("2").getCards().get(0).getBindNo(), "135790");
        WalletActivity_ wallet = WalletSteps.openWallet(host, main);
        host.settle(500);
        wallet.findViewById(R.id.mc_common_title_right_ibtn).performClick();
        host.step();
        host.clickText("Transactions");
        host.waitForScreen(BalanceFlowActivity_.class, 5000);
        // Income 150.00 is the sum of the two trades, 200.00 − 50.00.
        WalletSteps.waitForText(host, "[Income 150.00 yuan]", 10000);
        String shown = host.screen();
        assertTrue(shown, shown.contains("[工商银行(0001)] [- 50.00] [交易成功]")
                && shown.contains("[工商银行(0001)] [+ 200.00] [交易成功]"));

        WalletSteps.clickItem(host, "- 50.00");
        host.waitForScreen(OrderDetailActivity_.class, 5000);
        WalletSteps.waitForText(host, "[提现] [零钱]", 10000);
        assertTrue(host.screen(), host.screen().contains("[- 50.00] [工商银行(0001)]"));
        // Two finish() calls close the detail screen and then the trade record. The step() between
        // them makes the second finish() reach the record rather than the detail screen that is
        // still closing.
        host.current().finish();
        host.step();
        host.current().finish();

        host.waitForScreen(WalletActivity_.class, 5000).findViewById(R.id.change).performClick();
        host.waitForScreen(ChangeActivity_.class, 5000);
        host.clickText("Details");
        host.waitForScreen(BalanceFlowActivity_.class, 5000);
        WalletSteps.waitForText(host, "[Income 150.00 yuan]", 10000);
        shown = host.screen();
        assertTrue(shown, shown.contains("[提现] [- 50.00] [工商银行(0001)]") && shown.contains("[充值] [+ 200.00] [工商银行(0001)]"));
    }
}
