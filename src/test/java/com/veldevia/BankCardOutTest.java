package com.veldevia;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.activity.SplashActivity_;
import com.branoro.connect.R;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;
import com.veldevia.activity.BankCardActivity_;
import com.veldevia.activity.BindCardActivity_;
import com.veldevia.activity.MainActivity_;
import com.veldevia.activity.PayPwdInitActivity_;
import com.veldevia.activity.SupportCardActivity_;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.AndroidHost;

import static org.junit.Assert.assertTrue;

/**
 * The guide's wallet from the "me" tab: without a pay password the bank card row asks for one
 * first; with it set, the bank card list, where a card is bound (after a look at the banks the
 * wallet takes, and a card of another bank refused) and unbound.
 */
@RunWith(RobolectricTestRunner.class)
public class BankCardOutTest {

    @Test
    public void payPasswordThenBankCards() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = OutApp.signIn(host, "dave", "dave123", MainActivity_.class);
        main.findViewById(R.id.me_rbtn).performClick();
        main.findViewById(R.id.ll_take_card).performClick();
        OutApp.answer(host, DialogAction.POSITIVE, 10000);

        PayPwdInitActivity_ init = host.waitForScreen(PayPwdInitActivity_.class, 5000);
        OutApp.typePassword(host, (GridPasswordView) init.findViewById(R.id.gpv_normal), "135790");
        assertTrue(OutApp.toast(host, "Pay password set.", 10000));

        // the dialog closed the home screen too: the guide starts the app again, signed in
        host.settle(500);
        assertTrue(host.current() == null);
        host.launch(SplashActivity_.class);
        main = host.waitForScreen(MainActivity_.class, 10000);
        main.findViewById(R.id.me_rbtn).performClick();
        main.findViewById(R.id.ll_take_card).performClick();
        host.waitForScreen(BankCardActivity_.class, 10000);
        host.settle(500);
        host.clickText("+ Add bank card");
        BindCardActivity_ bind = host.waitForScreen(BindCardActivity_.class, 5000);
        host.clickText("Supported banks");
        host.waitForScreen(SupportCardActivity_.class, 5000);
        host.settle(1000);
        String banks = host.screen();
        assertTrue(banks, banks.contains("工商银行") && banks.contains("招商银行"));
        host.current().finish();
        host.waitForScreen(BindCardActivity_.class, 5000);

        EditText number = (EditText) bind.findViewById(R.id.real_card_no);
        // a bank the wallet does not take
        number.setText("6217000011112222");
        bind.findViewById(R.id.verify_code_next).performClick();
        assertTrue(OutApp.toast(host, "暂不支持该银行卡", 10000));
        number.setText("6222020200112233445");
        bind.findViewById(R.id.verify_code_next).performClick();
        assertTrue(OutApp.toast(host, "Bank card added.", 10000));
        host.waitForScreen(BankCardActivity_.class, 5000);
        host.settle(500);
        String cards = host.screen();
        assertTrue(cards, cards.contains("工商银行") && cards.contains("**** **** **** 3445") && cards.contains("Debit card"));

        // a tap on the card offers to unbind it
        OutApp.tapRow(host, "**** **** **** 3445");
        OutApp.answer(host, DialogAction.POSITIVE, 2000);
        assertTrue(OutApp.toast(host, "Bank card removed.", 10000));
        host.settle(500);
        assertTrue(host.screen(), !host.screen().contains("3445"));
    }
}
