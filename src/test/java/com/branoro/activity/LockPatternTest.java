/*
 * Sets a gesture lock through Me, Settings and Account and security: a password dialog guards the
 * switch, the pattern is drawn twice with refusals for short or differing drawings, and the
 * account screen then reads On. The test then replays the main screen going to the background and
 * back to reach the unlock screen, where a wrong drawing costs a try. draw() turns dot numbers
 * into one touch stroke over the pad's 3 by 3 grid, and the 600 ms settles let each screen finish
 * reacting before the next stroke starts.
 */
package com.branoro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.branoro.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The gesture lock: turned on after the login password is confirmed (a wrong one refuses), drawn
 * twice (too short or different drawings refused), and asked for when the user comes back to the
 * app, where a wrong drawing costs one of five tries.
 */
@RunWith(RobolectricTestRunner.class)
public class LockPatternTest {

    @Test
    public void setPatternThenUnlockOnReturn() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        SignedIn.tab(host, main, R.id.me_rbtn);
        main.findViewById(R.id.mc_setting_btn).performClick();
        host.waitForScreen(SettingActivity_.class, 5000).findViewById(R.id.setting_account_ll).performClick();
        AccountAndSafeActivity_ account = host.waitForScreen(AccountAndSafeActivity_.class, 5000);
        account.findViewById(R.id.setting_gesture_lock).performClick();
        SettingLockActivity_ lock = host.waitForScreen(SettingLockActivity_.class, 5000);
        CheckBox onOff = (CheckBox) lock.findViewById(R.id.setting_lock_switch);

        // turning it on asks for the login password; a wrong one leaves the lock off
        onOff.performClick();
        // alice124 differs from the real password alice123, so the check fails and the switch
        // stays unchecked.
        password(host, "alice124");
        assertTrue(SignedIn.toast(host, "Verification failed.", 2000));
        assertFalse(onOff.isChecked());
        onOff.performClick();
        password(host, "alice123");
        SetLockActivity_ set = host.waitForScreen(SetLockActivity_.class, 5000);
        View pad = set.findViewById(R.id.lock_view);

        // Two dots are fewer than the four required, so this drawing is refused.
        draw(pad, 0, 1);
        assertTrue(SignedIn.toast(host, "Connect at least 4 dots.", 2000));
        host.settle(600);
        // Dots 0, 3, 6 and 7 run down the left column and then to the bottom middle: four dots, so
        // the first drawing is taken and the tips ask for it again.
        draw(pad, 0, 3, 6, 7);
        assertEquals("Draw the pattern again to confirm", text(set, R.id.lock_set_tips));
        host.settle(600);
        // Ending on 8 instead of 7 makes the second drawing differ from the first.
        draw(pad, 0, 3, 6, 8);
        assertTrue(SignedIn.toast(host, "The two patterns do not match.", 2000));
        host.settle(600);
        // Repeating the first drawing confirms it and returns to the lock settings screen with the
        // switch checked.
        draw(pad, 0, 3, 6, 7);
        lock = host.waitForScreen(SettingLockActivity_.class, 5000);
        assertTrue(((CheckBox) lock.findViewById(R.id.setting_lock_switch)).isChecked());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.setting_lock_reset_ll).getVisibility());
        // turned off and on again, the lock is on again
        onOff = (CheckBox) lock.findViewById(R.id.setting_lock_switch);
        // Turning the switch off and then on again leaves the lock on, with its reset row still
        // shown.
        onOff.performClick();
        onOff.performClick();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.setting_lock_reset_ll).getVisibility());
        lock.finish();
        account = host.waitForScreen(AccountAndSafeActivity_.class, 5000);
        assertEquals("On", text(account, R.id.setting_gesture_lock));
        account.finish();
        host.waitForScreen(SettingActivity_.class, 5000).finish();
        main = host.waitForScreen(MainActivity_.class, 5000);

        // the user leaves with the back key and comes back: the pattern is asked for
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Replays pause, stop, restart, start and resume on main in that order, as when the app
        // goes to the background and comes back after the back key.
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(main);
        android.callActivityOnStop(main);
        android.callActivityOnRestart(main);
        android.callActivityOnStart(main);
        android.callActivityOnResume(main);
        SettingUnlockActivity_ unlock = host.waitForScreen(SettingUnlockActivity_.class, 5000);
        View unlockPad = unlock.findViewById(R.id.lock_view);
        draw(unlockPad, 0, 3, 6, 8);
        // Five tries in all; one wrong drawing leaves four.
        assertEquals("Wrong pattern. 4 tries left.", text(unlock, R.id.unlock_tips));
        host.settle(600);
        draw(unlockPad, 0, 3, 6, 7);
        // The same main instance is current again, so unlocking resumed it rather than starting a
        // new one.
        assertTrue(host.waitForScreen(MainActivity_.class, 5000) == main);
    }

    /** Types the password into the confirmation dialog and presses OK. */
    private static void password(AndroidHost host, String password) {
        // The host is stepped first so the dialog opened by the click is the latest one, and again
        // after OK so the check's result is handled.
        host.step();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_password)).setText(password);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    /** Draws through the dots (0-8, row by row) with one finger. */
    private static void draw(View pad, int... dots) {
        // Cell size of the 3 by 3 grid in pixels, from the pad's laid-out size, so the pad must be
        // laid out before drawing.
        float w = pad.getWidth() / 3f;
        float h = pad.getHeight() / 3f;
        for (int i = 0; i < dots.length; i++) {
            // Dot n sits in column n % 3 and row n / 3 and is touched at its cell centre: on a 300
            // by 300 pad, dot 7 is column 1, row 2, so x = 150 and y = 250.
            float x = (dots[i] % 3) * w + w / 2;
            float y = (dots[i] / 3) * h + h / 2;
            // The first dot presses down and later dots move, so all dots form one continuous
            // stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            // Down time and event time are both now; the last argument is a metaState of 0.
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            pad.dispatchTouchEvent(e);
            e.recycle();
            // The stroke ends with ACTION_UP at the last dot, where the pad sees the drawing
            // finished.
            if (i == dots.length - 1) {
                e = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
                pad.dispatchTouchEvent(e);
                e.recycle();
            }
        }
    }

    /**
     * The view must be a TextView; String.valueOf gives a String to compare with the expected
     * text.
     */
    private static String text(android.app.Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }
}
