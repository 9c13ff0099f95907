/*
 * Signs in, opens Settings from the Me tab and checks the About screen twice around a release
 * published through the console. First the shown version is the offered one and the check reports
 * it is current. Then a newer release makes the check offer an update, and accepting it ends in a
 * VIEW intent for the downloaded package file. The test then opens Feedback and checks that an
 * empty submit is refused, and that a quick option plus a padded note reach the back end trimmed,
 * with the installed version.
 */
package com.branoro.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.branoro.common.config.URL;
import com.branoro.connect.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import standin.main.Console;
import standin.main.Seen;
import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Settings > About: the version check (none newer, then a newer release downloaded and handed to the
 * installer) and the feedback form with the back end's quick options.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingAboutTest {

    @Test
    public void versionCheckUpdateAndFeedback() {
        final AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        SignedIn.tab(host, main, R.id.me_rbtn);
        main.findViewById(R.id.mc_setting_btn).performClick();
        SettingActivity_ settings = host.waitForScreen(SettingActivity_.class, 5000);

        // the release the back end offers is this one
        settings.findViewById(R.id.setting_about_ll).performClick();
        SettingAboutActivity_ about = host.waitForScreen(SettingAboutActivity_.class, 5000);
        // The version is filled in after the screen opens, so it is polled rather than read once.
        assertTrue(shows(host, about, R.id.setting_about_version, "3.2.7"));
        // Clicking the version row runs the check against what the back end currently offers.
        about.findViewById(R.id.setting_about_version_main_layout).performClick();
        assertTrue(SignedIn.toast(host, "You have the latest version.", 2000));
        about.finish();
        host.waitForScreen(SettingActivity_.class, 5000);

        // a newer one is published: the user takes it, the package is downloaded and handed to the installer
        Console.publishRelease("3.2.8", 3208, "Faster start.");
        settings.findViewById(R.id.setting_about_ll).performClick();
        about = host.waitForScreen(SettingAboutActivity_.class, 5000);
        assertTrue(shows(host, about, R.id.setting_about_version, "3.2.8"));
        about.findViewById(R.id.setting_about_version_main_layout).performClick();
        // The update dialog joins the question and the release notes with a newline.
        assertTrue(host.screen(), host.screen().contains("Version 3.2.8 is available. Update now?\nFaster start."));
        SignedIn.answer(host, DialogAction.POSITIVE);
        assertTrue(host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The emptiness check comes first so `last` never reads index -1. The 10-second
                // limit covers the download.
                return !host.outsideIntents().isEmpty() && Intent.ACTION_VIEW.equals(last(host).getAction());
            }
        }, 10000));
        Intent install = last(host);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The package is saved in the package path under "MAP" followed by the version name.
        assertEquals(new File(URL.PACKAGEPATH, "MAP3.2.8.apk"), apk);
        // A non-zero length shows bytes were actually written, not just a path created.
        assertTrue(apk.length() > 0);

        // feedback: a quick option and a note; with neither, the back end asks for one and the form stays
        host.clickText("Feedback");
        FeedbackActiviy_ feedback = host.waitForScreen(FeedbackActiviy_.class, 5000);
        final RadioGroup options = (RadioGroup) feedback.findViewById(R.id.selected_list);
        // The quick options come from the back end, so the wait is for all four radio buttons.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return options.getChildCount() == 4;
            }
        }, 5000);
        assertEquals("[The app is slow] [Messages arrive late] [A module does not open] [Suggestion]",
                AndroidHost.text(options));
        // the note sits right under its count of characters left
        assertEquals(feedback.findViewById(R.id.word_count).getBottom(), feedback.findViewById(R.id.input_feedback).getTop());
        feedback.findViewById(R.id.commit).performClick();
        assertTrue(SignedIn.toast(host, "Please write your feedback", 5000));
        // The same instance is still current, so the refused submit did not close the form.
        assertTrue(host.current() == feedback);
        ((RadioButton) options.getChildAt(1)).setChecked(true);
        ((EditText) feedback.findViewById(R.id.input_feedback)).setText("  Sometimes a minute late.  ");
        // The counter counts the raw text, padding included: 24 characters plus four spaces is 28,
        // leaving 112 of 140.
        assertEquals(String.valueOf(140 - 28), ((TextView) feedback.findViewById(R.id.word_count)).getText().toString());
        feedback.findViewById(R.id.commit).performClick();
        assertTrue(SignedIn.toast(host, "Thank you for your feedback.", 5000));
        // A successful submit closes the form and returns to About.
        host.waitForScreen(SettingAboutActivity_.class, 5000);
        List<JsonObject> sent = Seen.feedback();
        assertEquals(1, sent.size());
        assertEquals("alice", sent.get(0).get("userName").getAsString());
        // Child 1, the second option, is sent as "q2".
        assertEquals("q2", sent.get(0).get("quickId").getAsString());
        // The note is sent trimmed, unlike the raw text the counter counted.
        assertEquals("Sometimes a minute late.", sent.get(0).get("content").getAsString());
        // The installed version is reported, not the 3.2.8 offered earlier.
        assertEquals("3.2.7", sent.get(0).get("appVersion").getAsString());
    }

    private static boolean shows(AndroidHost host, final android.app.Activity a, final int id, final String text) {
        return host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The whole text must match; a version that only contains the expected one keeps
                // the wait polling.
                return text.equals(String.valueOf(((TextView) a.findViewById(id)).getText()));
            }
        }, 5000);
    }

    private static Intent last(AndroidHost host) {
        List<Intent> outside = host.outsideIntents();
        // This throws on an empty list, so callers check `outsideIntents` first.
        return outside.get(outside.size() - 1);
    }
}
