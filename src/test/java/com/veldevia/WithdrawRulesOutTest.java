/*
 * Signs in, gives the wallet a pay password and a bound card, then opens the withdraw screen
 * through the plugin's withdrawPage call with a limit of 1000.00. The same withdraw screen and
 * amount field are reused for three attempts, and each refusal must land back on that screen
 * before the next one starts. Finishing the screen at the end is what makes the page's callback,
 * under the id ConnectOutPlugin3, report failure.
 */
package com.veldevia;

import android.widget.EditText;

import com.branoro.activity.ModuleWebActivity_;
import com.branoro.connect.R;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;
import com.veldevia.activity.MainActivity_;
import com.veldevia.activity.PayActivity_;
import com.veldevia.activity.WithdrawActivity_;
import com.veldevia.bean.OutWalletBean_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What stops a withdrawal: an amount over what the page says may be drawn (the app's check), a
 * wrong pay password, and an amount over what the wallet holds (the bus refuses it). None of them
 * answers the page; leaving the withdraw page fails the page's call.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawRulesOutTest {

    @Test
    public void overTheLimitWrongPasswordOverTheBalance() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = OutApp.signIn(host, "dave", "dave123", MainActivity_.class);
        OutWalletBean_ wallet = OutApp.walletWithPayPassword(main);
        // With a card already bound, the next button leads straight to the pay screen, with no
        // bind-card screen between.
        assertTrue(wallet.bindCard("4367420011223344").isSuccess());
        OutApp.takePage(host, main);
        // the page offers more than the wallet holds (888.00)
        OutApp.exec(OutApp.page(host), "ConnectOutPlugin", "withdrawPage", "ConnectOutPlugin3",
                "[[{\"payAmount\":\"1000.00\",\"crmEntId\":\"CRM02\",\"name\":\"Store East\",\"setsofbooksId\":\"SB02\"}]]");
        WithdrawActivity_ withdraw = host.waitForScreen(WithdrawActivity_.class, 5000);
        host.settle(500);
        EditText amount = (EditText) withdraw.findViewById(R.id.withdraw_item_amount);

        // 1000.01 is one cent over the page's payAmount of 1000.00, so the app's own check refuses
        // it.
        amount.setText("1000.01");
        withdraw.findViewById(R.id.verify_code_next).performClick();
        // The step lets the toast post before it is read.
        host.step();
        assertEquals(amount.getHint().toString(), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof WithdrawActivity_);

        // 900 is under the 1000.00 limit but over the wallet's 888.00, so only the bus can refuse
        // it.
        amount.setText("900");
        withdraw.findViewById(R.id.verify_code_next).performClick();
        PayActivity_ pay = host.waitForScreen(PayActivity_.class, 5000);
        host.settle(1500);
        // This differs from 135790, the password typed in the attempt below.
        OutApp.typePassword(host, (GridPasswordView) pay.findViewById(R.id.gpv_normal), "135791");
        assertTrue(OutApp.toast(host, "支付密码错误", 10000));
        host.waitForScreen(WithdrawActivity_.class, 5000);

        // The field still holds 900, so this attempt passes the limit check again.
        withdraw.findViewById(R.id.verify_code_next).performClick();
        pay = host.waitForScreen(PayActivity_.class, 5000);
        host.settle(1500);
        OutApp.typePassword(host, (GridPasswordView) pay.findViewById(R.id.gpv_normal), "135790");
        assertTrue(OutApp.toast(host, "可提现金额不足", 10000));
        host.waitForScreen(WithdrawActivity_.class, 5000);
        host.current().finish();
        host.waitForScreen(ModuleWebActivity_.class, 5000);
        // String.valueOf turns a null script into "null", so the assertion fails instead of
        // throwing.
        assertTrue(String.valueOf(shadowOf(OutApp.page(host)).getLastEvaluatedJavascript()).startsWith("cordova.callbackFromNative(\"ConnectOutPlugin3\",false,"));
    }
}
