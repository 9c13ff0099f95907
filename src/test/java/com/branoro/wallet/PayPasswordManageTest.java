/*
 * Walks password management from the wallet's title menu. The pay password is changed from 135790
 * to 246810 after a first attempt with a wrong old password, then reset to 112233 using the
 * identity number, the phone and the SMS code. The modify() helper drives the two-screen change
 * flow and is called once per attempt. It reads the host field that the test sets. The final
 * checks call the wallet bean directly to prove which password payments accept.
 */
package com.branoro.wallet;

import com.branoro.activity.MainActivity_;
import com.branoro.activity.SignedIn;
import com.branoro.connect.R;
import com.branoro.wallet.activity.PasswordManageActivity_;
import com.branoro.wallet.activity.PasswordModifyActivity_;
import com.branoro.wallet.activity.PasswordRetrieveActivity_;
import com.branoro.wallet.activity.WalletActivity_;
import com.branoro.wallet.bean.WalletBean_;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.wallet.WalletServer;
import testhost.AndroidHost;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Password management from the wallet menu: changing the pay password needs the old one (a wrong
 * one starts over), a forgotten one is reset with the identity number, the phone and the SMS code;
 * payments then take the new password only.
 */
@RunWith(RobolectricTestRunner.class)
public class PayPasswordManageTest {

    /**
     * Assigned in the test before modify() runs; modify() reads it.
     */
    private AndroidHost host;

    @Test
    public void changeAndResetThePayPassword() {
        host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        WalletBean_ bean = WalletSteps.aliceAccount(host);
        WalletActivity_ wallet = WalletSteps.openWallet(host, main);
        host.settle(500);
        // The title's right button opens a menu. step() lets the menu appear before its entry is
        // clicked by its text.
        wallet.findViewById(R.id.mc_common_title_right_ibtn).performClick();
        host.step();
        host.clickText("Password management");
        PasswordManageActivity_ manage = host.waitForScreen(PasswordManageActivity_.class, 5000);

        // change: a wrong old password brings back the first step
        manage.findViewById(R.id.modify_pay_password).performClick();
        // A wrong old password brings back the first change step, so the second modify() call
        // waits for a PasswordModifyActivity_ again and types from scratch.
        modify("000000", "246810");
        WalletSteps.waitForToast(host, "Error 1001: Wrong payment password", 10000);
        modify("135790", "246810");
        WalletSteps.waitForToast(host, "Pay password changed.", 10000);

        // reset with the SMS code
        manage = host.waitForScreen(PasswordManageActivity_.class, 5000);
        manage.findViewById(R.id.retrieve_pay_password).performClick();
        final PasswordRetrieveActivity_ retrieve = host.waitForScreen(PasswordRetrieveActivity_.class, 5000);
        WalletSteps.setText(retrieve.getWindow().getDecorView(), R.id.retrieve_identity_no, "110101199001011234");
        WalletSteps.setText(retrieve.getWindow().getDecorView(), R.id.retrieve_phone_no, "13800000001");
        retrieve.findViewById(R.id.retrieve_next).performClick();
        // The identity step and the code step are both PasswordRetrieveActivity_, so the wait is
        // for a new instance, not a new class.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.current() instanceof PasswordRetrieveActivity_ && host.current() != retrieve;
            }
        }, 10000);
        PasswordRetrieveActivity_ code = (PasswordRetrieveActivity_) host.current();
        WalletSteps.setText(code.getWindow().getDecorView(), R.id.input_verify_code, WalletServer.smsCode());
        WalletSteps.setText(code.getWindow().getDecorView(), R.id.retrieve_pwd, "112233");
        code.findViewById(R.id.retrieve_next).performClick();
        WalletSteps.waitForToast(host, "Pay password reset.", 10000);
        host.waitForScreen(PasswordManageActivity_.class, 5000);

        // Recharges through the bean with the first bound card. The password from the change must
        // now give a null result, and only the reset password a non-null one.
        String bindNo = bean.queryCards("2").getCards().get(0).getBindNo();
        assertNull(bean.recharge("100", bindNo, "246810"));
        assertNotNull(bean.recharge("100", bindNo, "112233"));
    }

    /**
     * Types oldPwd into the old-password grid, then waits until a different
     * PasswordModifyActivity_ instance is in front and types newPwd into that screen's
     * new-password grid. It does not check the outcome; callers wait for the toast that follows.
     */
    private void modify(String oldPwd, String newPwd) {
        final PasswordModifyActivity_ old = host.waitForScreen(PasswordModifyActivity_.class, 5000);
        WalletSteps.typePassword(host, (GridPasswordView) old.findViewById(R.id.gpv_normal_old), oldPwd);
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.current() instanceof PasswordModifyActivity_ && host.current() != old;
            }
        }, 5000);
        WalletSteps.typePassword(host, (GridPasswordView) host.current().findViewById(R.id.gpv_normal_new), newPwd);
    }
}
