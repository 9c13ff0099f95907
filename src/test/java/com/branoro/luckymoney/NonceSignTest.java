package com.branoro.luckymoney;

import com.branoro.activity.SignedIn;
import com.branoro.bean.RyConfigBean_;
import com.branoro.connect.R;
import com.branoro.luckymoney.activity.CreateActivity_;
import com.branoro.luckymoney.activity.MainActivity_;
import com.branoro.luckymoney.activity.PackActivity_;
import com.branoro.wallet.WalletSteps;
import com.branoro.wallet.activity.WalletActivity_;
import com.branoro.wallet.bean.WalletBean_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.wallet.WalletServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;

/**
 * The red-envelope calls are signed with a nonce the app fetches at most once an hour: while the
 * server no longer knows that nonce, the envelope is refused with the server's code (parameter
 * error) and nothing is paid; an hour on, the app fetches a new nonce and the same envelope goes
 * through.
 */
@RunWith(RobolectricTestRunner.class)
public class NonceSignTest {

    private AndroidHost host;

    @Test
    public void aStaleNonceIsRefusedUntilTheHourlyRefresh() {
        host = AndroidHost.start();
        com.branoro.activity.MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        WalletBean_ bean = WalletSteps.aliceAccount(host);
        WalletSteps.recharge(bean, "10000", "135790");
        WalletActivity_ wallet = WalletSteps.openWallet(host, main);
        WalletSteps.openGridItem(host, wallet, "Red envelopes");
        host.waitForScreen(MainActivity_.class, 30000).findViewById(R.id.lm_main_button_fight).performClick();
        CreateActivity_ create = host.waitForScreen(CreateActivity_.class, 5000);
        WalletSteps.setText(create.getWindow().getDecorView(), R.id.quantity_et, "1");
        WalletSteps.setText(create.getWindow().getDecorView(), R.id.total_et, "1");
        pay(create);
        host.waitForScreen(PackActivity_.class, 10000).findViewById(R.id.lm_pack_ok_close).performClick();
        host.waitForScreen(CreateActivity_.class, 5000);
        assertEquals("99.00", balance(bean));

        WalletServer.expireNonces();
        pay(create);
        WalletSteps.waitForToast(host, "参数错误", 10000);
        host.waitForScreen(CreateActivity_.class, 5000);
        assertEquals("99.00", balance(bean));

        // an hour later the app asks for a new nonce
        long fetched = RyConfigBean_.getInstance_(host.app()).getConfiguration().getLong("sys_last_update_nonce");
        RyConfigBean_.getInstance_(host.app()).getConfiguration().edit()
                .putLong("sys_last_update_nonce", fetched - 60 * 60 * 1000).apply();
        pay(create);
        host.waitForScreen(PackActivity_.class, 10000);
        assertEquals("98.00", balance(bean));
    }

    private void pay(CreateActivity_ create) {
        create.findViewById(R.id.summit_btn).performClick();
        WalletSteps.payWithPassword(host, "135790");
    }

    private static String balance(WalletBean_ bean) {
        return com.branoro.wallet.tool.WalletUtils.getShowMoney(bean.queryBalance().getAvailableBalance());
    }
}
