/*
 * Goes from the splash to the out package's login screen, opens the forgotten password form and
 * submits it three times: with the ID number missing, with a number and mobile that do not match,
 * and with a matching mobile padded by spaces. Seen.passwordClaims() lists the claims the back end
 * recorded, so a refused claim, which leaves none, can be told from an accepted one.
 */
package com.branoro.activity;

import android.widget.EditText;

import com.branoro.connect.R;
import com.google.gson.JsonObject;
import com.veldevia.activity.LoginActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.main.Seen;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The forgotten password from the out package's login screen (the pack type whose form sends a
 * claim): a missing field is named, a claim that does not match is refused and may be corrected,
 * a matching one is accepted by the back end.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordOutTest {

    @Test
    public void claimCheckedAndSent() {
        AndroidHost host = AndroidHost.start();
        host.launch(SplashActivity_.class);
        LoginActivity_ login = host.waitForScreen(LoginActivity_.class, 20000);
        login.findViewById(R.id.forget_password).performClick();
        ForgetPasswordActivity_ form = host.waitForScreen(ForgetPasswordActivity_.class, 5000);

        type(form, R.id.retrieve_pwd_username, "dave");
        form.findViewById(R.id.pwd_modify_commit).performClick();
        // Only the username is filled in, so the toast names the first missing field, the ID
        // number.
        assertTrue(SignedIn.toast(host, "ID number", 2000));

        type(form, R.id.retrieve_pwd_cardno, "G3001");
        type(form, R.id.retrieve_pwd_mobile, "13800000009");
        form.findViewById(R.id.pwd_modify_commit).performClick();
        // The submit button is disabled while the claim is checked and enabled again shortly after
        // the refusal toast.
        assertFalse(form.findViewById(R.id.pwd_modify_commit).isEnabled());
        assertTrue(SignedIn.toast(host, "Could not reset the password.", 5000));
        host.settle(200);
        assertTrue(form.findViewById(R.id.pwd_modify_commit).isEnabled());
        assertTrue(Seen.passwordClaims().isEmpty());

        // The mobile is typed with spaces around it; the recorded claim below holds it trimmed.
        type(form, R.id.retrieve_pwd_mobile, " 13800000004 ");
        form.findViewById(R.id.pwd_modify_commit).performClick();
        assertTrue(SignedIn.toast(host, "A new password has been sent to you.", 5000));
        host.waitForScreen(LoginActivity_.class, 5000);
        List<JsonObject> claims = Seen.passwordClaims();
        // Exactly one claim: the refused attempt left no record.
        assertEquals(1, claims.size());
        assertEquals("dave", claims.get(0).get("uid").getAsString());
        assertEquals("13800000004", claims.get(0).get("mobile").getAsString());
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
