package com.branoro.cloud.android.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.branoro.cloud.android.utils.StringUtil;

/**
 * Watches a file name field: drops the characters a file name can't hold as they are typed, and
 * shows the clear button (when there is one) only while the field has text; the button empties
 * it.
 */
public class ScTextWatcher implements TextWatcher {

    private final EditText mEditText;
    private final View mClearButton;

    public ScTextWatcher(Context context, EditText editText, View clearButton) {
        mEditText = editText;
        mClearButton = clearButton;
        if (mClearButton != null) {
            mClearButton.setVisibility(editText.length() > 0 ? View.VISIBLE : View.GONE);
            mClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEditText.setText("");
                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        String filtered = StringUtil.stringFilter(text);
        if (!filtered.equals(text)) {
            // replacing the text calls this watcher again, with the clean text
            int cursor = Math.max(0, Math.min(filtered.length(), mEditText.getSelectionStart() - (text.length() - filtered.length())));
            s.replace(0, s.length(), filtered);
            mEditText.setSelection(cursor);
            return;
        }
        if (mClearButton != null) {
            mClearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
