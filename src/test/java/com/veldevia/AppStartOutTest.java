package com.veldevia;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.activity.SplashActivity_;
import com.branoro.common.config.URL;
import com.branoro.connect.R;
import com.veldevia.activity.LoginActivity_;
import com.veldevia.activity.MainActivity_;
import com.veldevia.activity.SettingActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import standin.main.Console;
import standin.main.Seen;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The out package's start (application id com.branoro.connect.out), as its users meet it: its start
 * report to the usage collector, the out splash, the out login, and the home screen the user's roles
 * pick: the guides' six tabs for dave (Messages reads selected at the start, each word whole on a phone);
 * after he signs out, the supply chain's home for carol, the supplier, which offers her a new release.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartOutTest {

    @Test
    public void splashLoginGuideThenSupplier() {
        final AndroidHost host = AndroidHost.start();
        // the app reports its start to the usage collector as it is created (the stand-ins were up before)
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Seen.countly("app_base_action").isEmpty();
            }
        }, 10000));
        if (Boolean.getBoolean("app.print")) {
            System.out.println("COUNTLY app_base_action " + Seen.countly("app_base_action").get(0));
        }
        host.launch(SplashActivity_.class);
        login(host, "dave", "dave123");

        MainActivity_ main = host.waitForScreen(MainActivity_.class, 30000);
        int[] tabs = {R.id.message_rbtn, R.id.contact_rbtn, R.id.app_rbtn, R.id.work_rbtn, R.id.found_rbtn, R.id.me_rbtn};
        RadioButton messages = (RadioButton) main.findViewById(R.id.message_rbtn);
        assertTrue(messages.isChecked() && messages.getCurrentTextColor() != ((TextView) main.findViewById(R.id.me_rbtn)).getCurrentTextColor());
        for (int tab : tabs) {
            assertEquals(1, ((TextView) main.findViewById(tab)).getLineCount());
            main.findViewById(tab).performClick();
            host.settle(500);
        }
        String me = host.screen();
        assertTrue(me, me.contains("Dave Zhou"));

        // signing out closes the home screen and opens the login with the user filled in
        main.findViewById(R.id.ll_setting).performClick();
        host.waitForScreen(SettingActivity_.class, 5000).findViewById(R.id.logout).performClick();
        LoginActivity_ again = host.waitForScreen(LoginActivity_.class, 20000);
        assertEquals("dave", ((EditText) again.findViewById(R.id.login_username_et)).getText().toString());
        assertTrue(main.isDestroyed());
        // a newer release is out: the chain home offers it once signed in, and hands the package to the installer
        Console.publishRelease("3.2.8", 3208, "Faster start.");
        login(host, "carol", "carol123");

        com.veldevia.chain.activity.MainActivity_ chain =
                host.waitForScreen(com.veldevia.chain.activity.MainActivity_.class, 30000);
        OutApp.answer(host, DialogAction.POSITIVE, 10000);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Intent> outside = host.outsideIntents();
                return !outside.isEmpty() && Intent.ACTION_VIEW.equals(outside.get(outside.size() - 1).getAction());
            }
        }, 10000));
        Intent install = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(new File(URL.PACKAGEPATH, "MideaConnect3.2.8.apk"), apk);
        assertTrue(apk.length() > 0);
        int[] chainTabs = {R.id.message_rg_rbtn, R.id.contact_rg_rbtn, R.id.app_rg_rbtn, R.id.work_rg_rbtn, R.id.me_rg_rbtn};
        for (int tab : chainTabs) {
            chain.findViewById(tab).performClick();
            host.settle(500);
        }
        String chainMe = host.screen();
        assertTrue(chainMe, chainMe.contains("Carol Wang"));
    }

    private static void login(AndroidHost host, String user, String password) {
        LoginActivity_ login = host.waitForScreen(LoginActivity_.class, 20000);
        ((EditText) login.findViewById(R.id.login_username_et)).setText(user);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login).performClick();
    }
}
