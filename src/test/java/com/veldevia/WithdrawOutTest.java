package com.veldevia;

import android.webkit.WebView;
import android.widget.EditText;

import com.branoro.activity.ModuleWebActivity_;
import com.branoro.connect.R;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;
import com.veldevia.activity.BindCardActivity_;
import com.veldevia.activity.MainActivity_;
import com.veldevia.activity.PayActivity_;
import com.veldevia.activity.WithdrawActivity_;
import com.veldevia.activity.WithdrawResultActivity_;
import com.veldevia.bean.OutWalletBean_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.AndroidHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A withdrawal: the "me" tab's withdraw row opens the guides' H5 module, whose page asks the
 * ConnectOutPlugin for the withdraw page with the amounts it may draw; the guide types an amount,
 * binds a card (he has none yet), types the pay password and sees the result; the page's callback
 * then succeeds.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawOutTest {

    @Test
    public void withdrawFromTheGuidesPage() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = OutApp.signIn(host, "dave", "dave123", MainActivity_.class);
        // a wallet with a pay password (made as its own screen makes it) and no card yet
        OutWalletBean_ wallet = OutApp.walletWithPayPassword(main);

        OutApp.takePage(host, main);
        WebView page = OutApp.page(host);
        OutApp.exec(page, "ConnectOutPlugin", "withdrawPage", "ConnectOutPlugin7",
                "[[{\"payAmount\":\"500.00\",\"crmEntId\":\"CRM01\",\"name\":\"Store North\",\"setsofbooksId\":\"SB01\"}]]");

        WithdrawActivity_ withdraw = host.waitForScreen(WithdrawActivity_.class, 5000);
        host.settle(500);
        assertTrue(host.screen(), host.screen().contains("[Store North]") && host.screen().contains("[Use a new card]"));
        ((EditText) withdraw.findViewById(R.id.withdraw_item_amount)).setText("120.5");
        host.step();
        // without a card the withdrawal first binds one, then goes on by itself
        withdraw.findViewById(R.id.verify_code_next).performClick();
        BindCardActivity_ bind = host.waitForScreen(BindCardActivity_.class, 5000);
        ((EditText) bind.findViewById(R.id.real_card_no)).setText("6222020200112233445");
        bind.findViewById(R.id.verify_code_next).performClick();
        PayActivity_ pay = host.waitForScreen(PayActivity_.class, 15000);
        host.settle(1500);
        OutApp.typePassword(host, (GridPasswordView) pay.findViewById(R.id.gpv_normal), "135790");

        host.waitForScreen(WithdrawResultActivity_.class, 15000);
        String result = host.screen();
        assertTrue(result, result.contains("工商银行 (3445)") && result.contains("120.50"));
        host.current().findViewById(R.id.verify_code_next).performClick();
        host.waitForScreen(ModuleWebActivity_.class, 5000);
        host.settle(500);
        // the page's success callback
        String js = shadowOf(OutApp.page(host)).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("cordova.callbackFromNative(\"ConnectOutPlugin7\",true,1,"));
    }
}
