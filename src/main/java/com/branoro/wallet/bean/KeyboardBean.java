/*
 * Drives a custom on-screen keyboard that types into a GridPasswordView. init attaches the
 * keyboard layout and listeners, a tap on the password field slides the keyboard in, and key
 * presses insert a character, delete, or slide the keyboard out. The bean is a singleton, so every
 * later event acts on the views passed to the most recent init. init must run before any key
 * event, because onKey reads the stored password view without a null check.
 */
package com.branoro.wallet.bean;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.animation.Animation;

import com.branoro.bean.BaseBean;
import com.branoro.connect.R;
import com.branoro.wallet.tool.AnimationUtils;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class KeyboardBean extends BaseBean implements KeyboardView.OnKeyboardActionListener, View.OnClickListener {
    /**
     * Held from one init to the next; both fields are null before the first init.
     */
    private GridPasswordView mPasswordET;
    private KeyboardView mKeyboardView;

    @Override
    @AfterInject
    protected void afterInject() {
        super.afterInject();
    }

    @UiThread
    public void init(Activity activity, KeyboardView keyboard, GridPasswordView edit) {
        this.mPasswordET = edit;
        this.mKeyboardView = keyboard;

        // The grid and its inner input view both get the click listener, so a tap on either one
        // opens the keyboard.
        this.mPasswordET.setOnClickListener(this);
        this.mPasswordET.getInputView().setOnClickListener(this);

        Keyboard walletKeyboard = new Keyboard(activity, R.xml.wallet_keyboard);
        keyboard.setKeyboard(walletKeyboard);
        keyboard.setEnabled(true);
        keyboard.setPreviewEnabled(false);
        keyboard.setOnKeyboardActionListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only a hidden keyboard is opened, so repeated taps do not restart the slide-in
        // animation.
        if (mKeyboardView != null && (mKeyboardView.getVisibility() == View.GONE || mKeyboardView.getVisibility() == View.INVISIBLE)) {
            // The view is made visible before the animation starts so the animation has something
            // to draw.
            showKeyboard(mKeyboardView);
            Animation animation = AnimationUtils.createTranslationInAnimationShort();
            mKeyboardView.startAnimation(animation);

            mKeyboardView.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 100);
        }
    }

    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Text and cursor are read before branching, but only the plain-character branch uses
        // them.
        Editable editable = mPasswordET.getInputView().getText();
        int start = mPasswordET.getInputView().getSelectionStart();
        if (primaryCode == Keyboard.KEYCODE_CANCEL) {
            // Cancel does nothing if the keyboard is missing or already hidden.
            if (mKeyboardView == null || mKeyboardView.getVisibility() != View.VISIBLE)
                return;
            Animation animation = AnimationUtils.createTranslationOutAnimationShort();
            mKeyboardView.startAnimation(animation);
            // Visibility changes 100 ms later so the slide-out animation can play before the view
            // leaves the layout.
            mKeyboardView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard(mKeyboardView);
                }
            }, 100);
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            // Deletion goes through the password view's delete listener instead of editing the
            // text here.
            mPasswordET.getOnDelKeyEventListener().onDeleteClick();
        } else {
            // Any other code is inserted at the cursor as the char with that value, e.g. 49
            // inserts "1".
            editable.insert(start, Character.toString((char) primaryCode));
        }
    }

    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }

    public void showKeyboard(KeyboardView keyboard) {
        if (keyboard == null) {
            return;
        }
        int visibility = keyboard.getVisibility();
        // Only a GONE or INVISIBLE keyboard is changed, so calling this twice does no harm.
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            keyboard.setVisibility(View.VISIBLE);
        }
    }

    public void hideKeyboard(KeyboardView keyboard) {
        if (keyboard == null)
            return;
        int visibility = keyboard.getVisibility();
        // Only a VISIBLE keyboard is hidden, and it goes to GONE so it frees its layout space.
        if (visibility == View.VISIBLE) {
            keyboard.setVisibility(View.GONE);
        }
    }

}
