/*
 * Collects a six-character payment password in six side-by-side cells. mPasswordArr holds the
 * characters and mViewArr the views that show them. Cell 0 is the EditText that keystrokes are
 * written into: its watcher copies each new character into the first empty slot and then trims the
 * EditText back to one character. Deletion goes through the listener from
 * getOnDelKeyEventListener, which clears the last filled slot. Filled slots always form a prefix,
 * so getPassWord joins them in order, and the change listener hears the result after each
 * keystroke and deletion.
 */
package com.branoro.wallet.widget.gridpasswordview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 六位支付密码输入框：a row of six cells. The first cell is the input view that takes the typed
 * characters (from the wallet's own number keyboard); each new character moves on to the next empty
 * cell. The listener hears every change and, once all six cells are filled, the whole password.
 */
public class GridPasswordView extends LinearLayout implements PasswordView {

    /**
     * Cell count. It is also the length at which onMaxLength fires and the cap that setPassword
     * applies.
     */
    private static final int PASSWORD_LENGTH = 6;
    private static final int LINE_COLOR = 0xFFCCCCCC;

    public interface OnPasswordChangedListener {
        /**
         * 密码变化
         */
        void onChanged(String psw);

        /**
         * 输入满六位
         */
        void onMaxLength(String psw);
    }

    public interface OnDelKeyEventListener {
        void onDeleteClick();
    }

    /**
     * One entry per cell, null when empty. Non-null entries always form a prefix, because adding
     * fills the first empty slot and deleting clears the last filled one.
     */
    private String[] mPasswordArr;
    /**
     * mViewArr[0] is mInputView, so loops over mViewArr also cover the input cell.
     */
    private TextView[] mViewArr;
    private EditText mInputView;
    private OnPasswordChangedListener mListener;
    /**
     * Kept so that setPasswordType can apply the visibility again after changing the input type.
     */
    private boolean mPasswordVisibility;

    private OnDelKeyEventListener mOnDelKeyEventListener = new OnDelKeyEventListener() {
        @Override
        public void onDeleteClick() {
            // Scans from the end and clears only the last filled cell, notifying once. When every
            // cell is empty the loop finds nothing and no listener is called.
            for (int i = mPasswordArr.length - 1; i >= 0; i--) {
                if (mPasswordArr[i] != null) {
                    mPasswordArr[i] = null;
                    setCellText(i, null);
                    notifyTextChanged();
                    break;
                }
            }
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // On the first keystroke into an empty field, the character stays in the EditText as
            // cell 0's display, so no reset is needed. A single character arriving while cell 0 is
            // already filled is ignored.
            if (text.length() == 1 && mPasswordArr[0] == null) {
                mPasswordArr[0] = text;
                notifyTextChanged();
            } else if (text.length() > 1) {
                // the first cell keeps its character; the new one goes to the next empty cell
                String newChar = mPasswordArr[0] == null ? text.substring(0, 1) : text.substring(1, 2);
                // Example: cells hold "1" and "2" and the EditText shows "1". Key 3 makes the text
                // "13", so newChar is "3", and slot 2 stores it and shows it.
                boolean added = false;
                for (int i = 0; i < mPasswordArr.length && !added; i++) {
                    if (mPasswordArr[i] == null) {
                        mPasswordArr[i] = newChar;
                        // Cell 0's view is the EditText itself, which is reset just below, so only
                        // later cells are written directly.
                        if (i > 0) {
                            mViewArr[i].setText(newChar);
                        }
                        added = true;
                    }
                }
                // Puts the EditText back to cell 0's single character while the watcher is
                // detached. Without this, "13" would grow to "134", and substring(1, 2) would pick
                // "3" again instead of "4".
                setCellText(0, mPasswordArr[0]);
                // When all six cells are full, added stays false and the reset above drops the
                // extra character. The listener is then not called again.
                if (added) {
                    notifyTextChanged();
                }
            }
        }
    };

    public GridPasswordView(Context context) {
        this(context, null);
    }

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.WHITE);
        border.setStroke(1, LINE_COLOR);
        setBackgroundDrawable(border);

        mPasswordArr = new String[PASSWORD_LENGTH];
        mViewArr = new TextView[PASSWORD_LENGTH];

        mInputView = new EditText(context);
        // With no background of its own, the bordered row shows through and cell 0 looks like the
        // other cells.
        mInputView.setBackgroundDrawable(null);
        mInputView.setCursorVisible(false);
        // the wallet's own keyboard writes into this view, so the system one stays away
        mInputView.setFocusable(false);
        mInputView.setFocusableInTouchMode(false);
        mInputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Every text change to the input view, including those from the wallet keyboard, runs
        // through afterTextChanged.
        mInputView.addTextChangedListener(mTextWatcher);
        mViewArr[0] = mInputView;
        addCell(mInputView);

        for (int i = 1; i < PASSWORD_LENGTH; i++) {
            View divider = new View(context);
            divider.setBackgroundColor(LINE_COLOR);
            // A one-pixel line goes before each cell after the first, giving five dividers between
            // six cells.
            addView(divider, new LayoutParams(1, LayoutParams.MATCH_PARENT));
            TextView cell = new TextView(context);
            mViewArr[i] = cell;
            addCell(cell);
        }
        // Starts masked, and applies the transformation to every cell including the input view.
        setPasswordVisibility(false);
    }

    private void addCell(TextView cell) {
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(Color.BLACK);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        cell.setPadding(0, 0, 0, 0);
        // Zero width with weight 1 splits the row's width equally among the six cells.
        addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    /**
     * Sets a cell's text; the input view's own change is not taken as typing.
     */
    private void setCellText(int index, String text) {
        if (index == 0) {
            mInputView.removeTextChangedListener(mTextWatcher);
            mInputView.setText(text);
            // Moves the cursor to the end, so a character inserted at the cursor lands after cell
            // 0's character. That gives the two-character text afterTextChanged expects.
            mInputView.setSelection(mInputView.getText().length());
            mInputView.addTextChangedListener(mTextWatcher);
        } else {
            mViewArr[index].setText(text);
        }
    }

    private void notifyTextChanged() {
        if (mListener == null) {
            return;
        }
        // Joins the filled cells, for example "123" after three keys.
        String password = getPassWord();
        mListener.onChanged(password);
        // onChanged always comes first. onMaxLength follows on every change that leaves all six
        // cells filled.
        if (password.length() == PASSWORD_LENGTH) {
            mListener.onMaxLength(password);
        }
    }

    public EditText getInputView() {
        return mInputView;
    }

    public OnDelKeyEventListener getOnDelKeyEventListener() {
        return mOnDelKeyEventListener;
    }

    @Override
    public void clearPassword() {
        // Empties every cell without notifying the listener.
        for (int i = 0; i < mPasswordArr.length; i++) {
            mPasswordArr[i] = null;
            setCellText(i, null);
        }
    }

    @Override
    public void setPassword(String password) {
        // Neither the clearing nor the refilling calls the listener. Characters past the sixth are
        // dropped, so "12345678" shows "123456", and null leaves every cell empty.
        clearPassword();
        if (password == null) {
            return;
        }
        for (int i = 0; i < password.length() && i < PASSWORD_LENGTH; i++) {
            mPasswordArr[i] = password.substring(i, i + 1);
            setCellText(i, mPasswordArr[i]);
        }
    }

    @Override
    public void togglePasswordVisibility() {
        setPasswordVisibility(!mPasswordVisibility);
    }

    @Override
    public String getPassWord() {
        StringBuilder sb = new StringBuilder();
        for (String c : mPasswordArr) {
            if (c != null) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void setPasswordVisibility(boolean passwordVisibility) {
        mPasswordVisibility = passwordVisibility;
        for (TextView cell : mViewArr) {
            // A null transformation shows the characters as typed, while the password
            // transformation masks them.
            cell.setTransformationMethod(passwordVisibility ? null : PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    public void setPasswordType(PasswordType type) {
        int inputType;
        switch (type) {
            case TEXT:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case TEXTVISIBLE:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                break;
            case TEXTWEB:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
                break;
            case NUMBER:
            default:
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                break;
        }
        // Changing the EditText's input type can replace its transformation method, so the current
        // visibility is applied again right after.
        mInputView.setInputType(inputType);
        setPasswordVisibility(mPasswordVisibility);
    }

    @Override
    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        // Null is accepted and turns notifications off.
        mListener = listener;
    }
}
