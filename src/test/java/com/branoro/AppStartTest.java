package com.branoro;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.branoro.activity.GuidePageActivity_;
import com.branoro.activity.MainActivity_;
import com.branoro.activity.SplashActivity_;
import com.branoro.connect.R;
import com.veldevia.activity.LoginActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start, as its users meet it: splash, the guide on the first run, login with a user the
 * stand-ins know, and the main screen, whose Messages tab reads selected at the start and whose tab words
 * stand whole on a phone (text measured as drawn). The README's start command runs this with -Dapp.print=true.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void splashGuideLoginMain() {
        AndroidHost host = AndroidHost.start();
        host.launch(SplashActivity_.class);

        host.waitForScreen(GuidePageActivity_.class, 20000);
        host.current().findViewById(R.id.guide_skip).performClick();

        LoginActivity_ login = host.waitForScreen(LoginActivity_.class, 10000);
        ((EditText) login.findViewById(R.id.login_username_et)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password_et)).setText("alice123");
        login.findViewById(R.id.login).performClick();

        MainActivity_ main = host.waitForScreen(MainActivity_.class, 30000);
        int[] tabs = {R.id.message_rbtn, R.id.contact_rbtn, R.id.app_rbtn, R.id.found_rbtn, R.id.me_rbtn};
        RadioButton messages = (RadioButton) main.findViewById(R.id.message_rbtn);
        assertTrue(messages.isChecked() && messages.getCurrentTextColor() != ((TextView) main.findViewById(R.id.me_rbtn)).getCurrentTextColor());
        for (int tab : tabs) {
            assertEquals(1, ((TextView) main.findViewById(tab)).getLineCount());
            main.findViewById(tab).performClick();
            host.settle(1500);
        }
        // the Me tab shows who is signed in, and the cloud disk's quota
        String me = host.screen();
        assertTrue(me, me.toLowerCase().contains("alice") && me.contains("10.0 GB"));
    }
}
