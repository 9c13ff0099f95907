package com.veldevia;

import android.widget.EditText;

import com.branoro.connect.R;
import com.branoro.wallet.activity.PasswordManageActivity_;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;
import com.veldevia.activity.MainActivity_;
import com.veldevia.activity.PayPwdModifyActivity_;
import com.veldevia.activity.PayPwdRetrieveActivity_;
import com.veldevia.bean.OutWalletBean_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.out.OutServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The pay password's management page, which the guides' page opens through the ConnectOutPlugin:
 * changing the pay password (old, new, new again; a wrong old one and a mismatch are refused) and
 * resetting it with the code the wallet sends by SMS (a wrong code is refused).
 */
@RunWith(RobolectricTestRunner.class)
public class PayPasswordOutTest {

    @Test
    public void changeThenResetThePayPassword() throws Exception {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = OutApp.signIn(host, "dave", "dave123", MainActivity_.class);
        OutWalletBean_ wallet = OutApp.walletWithPayPassword(main);
        OutApp.takePage(host, main);
        OutApp.exec(OutApp.page(host), "ConnectOutPlugin", "passwordManagerPage", "ConnectOutPlugin4", "[]");
        PasswordManageActivity_ manage = host.waitForScreen(PasswordManageActivity_.class, 5000);

        // change: a wrong old password is refused and the grid cleared
        manage.findViewById(R.id.modify_pay_password).performClick();
        PayPwdModifyActivity_ old = host.waitForScreen(PayPwdModifyActivity_.class, 5000);
        GridPasswordView oldGrid = (GridPasswordView) old.findViewById(R.id.gpv_normal_old);
        OutApp.typePassword(host, oldGrid, "999999");
        assertTrue(OutApp.toast(host, "支付密码错误", 10000));
        host.settle(300);
        assertTrue(host.current() == old && oldGrid.getPassWord().isEmpty());
        OutApp.typePassword(host, oldGrid, "135790");
        PayPwdModifyActivity_ step2 = nextStep(host, old);
        OutApp.typePassword(host, (GridPasswordView) step2.findViewById(R.id.gpv_normal_new), "246802");
        PayPwdModifyActivity_ step3 = nextStep(host, step2);
        GridPasswordView again = (GridPasswordView) step3.findViewById(R.id.gpv_normal_new);
        OutApp.typePassword(host, again, "246803");
        assertTrue(OutApp.toast(host, "The two new passwords do not match.", 2000));
        again.clearPassword();
        OutApp.typePassword(host, again, "246802");
        assertTrue(OutApp.toast(host, "Pay password changed.", 10000));
        host.waitForScreen(PasswordManageActivity_.class, 5000);
        assertTrue(wallet.verifyPayPwd("246802", false).isSuccess());

        // reset: the code goes out when the page opens; a wrong code is refused
        manage.findViewById(R.id.retrieve_pay_password).performClick();
        PayPwdRetrieveActivity_ reset = host.waitForScreen(PayPwdRetrieveActivity_.class, 5000);
        assertTrue(OutApp.toast(host, "Verification code sent.", 10000));
        EditText code = (EditText) reset.findViewById(R.id.input_verify_code);
        ((EditText) reset.findViewById(R.id.retrieve_pwd)).setText("975310");
        code.setText(OutServer.smsCode().equals("000000") ? "000001" : "000000");
        reset.findViewById(R.id.retrieve_next).performClick();
        assertTrue(OutApp.toast(host, "验证码错误", 10000));
        code.setText(OutServer.smsCode());
        reset.findViewById(R.id.retrieve_next).performClick();
        assertTrue(OutApp.toast(host, "Pay password reset.", 10000));
        host.waitForScreen(PasswordManageActivity_.class, 5000);
        assertFalse(wallet.verifyPayPwd("246802", false).isSuccess());
        assertTrue(wallet.verifyPayPwd("975310", false).isSuccess());
    }

    /** The step of the change that the last one opened. */
    private static PayPwdModifyActivity_ nextStep(final AndroidHost host, final PayPwdModifyActivity_ last) {
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.current() instanceof PayPwdModifyActivity_ && host.current() != last;
            }
        }, 10000));
        return (PayPwdModifyActivity_) host.current();
    }
}
