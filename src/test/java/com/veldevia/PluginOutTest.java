/*
 * Signs in, opens the work tab's Cordova page and fires plugin calls through the web view's
 * JavaScript bridge, one after another. After each call that opens a screen, that screen is
 * finished and the test waits for the home screen again, so the next call starts from the same
 * place. For refused calls, it reads the last script the plugin evaluated in the page. For the
 * usage report, it watches the log tag that the upload writes to. An unknown action is shown to
 * add no script of its own.
 */
package com.veldevia;

import android.webkit.WebView;

import com.branoro.activity.FeedbackActiviy_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.connect.R;
import com.veldevia.activity.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The out package's other plugin actions, as the work tab's page calls them: the feedback page,
 * another H5 module, the bank card list action, the usage report (sent to the collector); and
 * the answers to calls the plugin refuses (withdraw without amounts) or does not know.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginOutTest {

    @Test
    public void pageCallsThePlugins() {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = OutApp.signIn(host, "dave", "dave123", MainActivity_.class);
        main.findViewById(R.id.work_rbtn).performClick();
        host.settle(1000);
        // OutApp.page walks the top screen's views for the first WebView, so the work tab must be
        // loaded before this line.
        WebView page = OutApp.page(host);

        OutApp.exec(page, "ConnectOutPlugin", "feedbackPage", "ConnectOutPlugin1", "[]");
        // Finishing the feedback screen returns to the home screen; waiting for it keeps the next
        // call from landing on the wrong screen.
        host.waitForScreen(FeedbackActiviy_.class, 5000).finish();
        host.waitForScreen(MainActivity_.class, 5000);

        OutApp.exec(page, "ConnectOutPlugin", "startH5Module", "ConnectOutPlugin2",
                "[{\"identity\":\"com.branoro.msd.salesReport\",\"h5Name\":\"report\",\"type\":\"1\"}]");
        ModuleWebActivity_ module = host.waitForScreen(ModuleWebActivity_.class, 5000);
        // The identity field of the JSON argument must come back as the "identifier" extra, and
        // the call must also set the "isFromChainWork" flag.
        assertEquals("com.branoro.msd.salesReport", module.getIntent().getStringExtra("identifier"));
        assertTrue(module.getIntent().getBooleanExtra("isFromChainWork", false));
        module.finish();
        host.waitForScreen(MainActivity_.class, 5000);

        OutApp.exec(page, "ConnectOutPlugin", "bankCardListPage", "ConnectOutPlugin3", "[]");
        host.step();
        // The bank card action opens a second home-screen instance, not the one signed in, which
        // is then finished to get back.
        assertNotSame(main, host.waitForScreen(MainActivity_.class, 5000));
        host.current().finish();
        host.waitForScreen(MainActivity_.class, 5000);

        // refused: no amounts at all, an entry without its amount; unknown: no answer
        OutApp.exec(page, "ConnectOutPlugin", "withdrawPage", "ConnectOutPlugin4", "[]");
        host.step();
        // With an empty argument array, the whole callback string is compared: callback id
        // ConnectOutPlugin4 with the failure flag and the text INVALID_ACTION.
        assertEquals("cordova.callbackFromNative(\"ConnectOutPlugin4\",false,7,[\"INVALID_ACTION\"],false);",
                shadowOf(page).getLastEvaluatedJavascript());
        // Here the array holds one entry with a name but no amount, which gives a toast and a
        // failure callback for ConnectOutPlugin5.
        OutApp.exec(page, "ConnectOutPlugin", "withdrawPage", "ConnectOutPlugin5", "[[{\"name\":\"Store West\"}]]");
        host.step();
        assertTrue(OutApp.toast(host, "Could not get the available amount.", 1000));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("cordova.callbackFromNative(\"ConnectOutPlugin5\",false,7,"));
        OutApp.exec(page, "ConnectOutPlugin", "sharePage", "ConnectOutPlugin6", "[]");
        host.step();
        // The last evaluated script still names ConnectOutPlugin5, which shows that the unknown
        // sharePage call wrote no answer to the page.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("ConnectOutPlugin5"));

        // The six positional strings are action type, page name, button name, module identity,
        // module name and version.
        OutApp.exec(page, "MideaUserAnalysis", "upLoadUserAnalysisData", "MideaUserAnalysis1",
                "[\"click\",\"withdraw page\",\"withdraw\",\"com.branoro.msd.shoppingGuideCoNew\",\"Shopping guide\",\"1.0.0\"]");
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls for up to 10 s for any USER_ACTION log line starting "success:", which
                // marks a finished upload.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("USER_ACTION")) {
                    if (item.msg.startsWith("success:")) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000));
        String sent = "";
        // All messages under the tag are joined into one string, so the fields may come from
        // different log lines. The string is also the assertion's message, so a failure shows what
        // was sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("USER_ACTION")) {
            sent += item.msg;
        }
        // The user_account field must hold the signed-in user, so the report carries the session's
        // account.
        assertTrue(sent, sent.contains("\"action_type\":\"click\"") && sent.contains("\"page_name\":\"withdraw page\"")
                && sent.contains("\"button_link_name\":\"withdraw\"") && sent.contains("\"user_account\":\"dave\""));
    }
}
