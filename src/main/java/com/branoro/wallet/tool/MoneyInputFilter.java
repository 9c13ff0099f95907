/*
 * Input filter for an EditText that lets through only edits that leave a money amount with at most
 * two decimals and not above a maximum, and turns any other edit into an empty string. It rebuilds
 * the text the edit would produce, checks it against a pattern and parses it. When the value is
 * too large it posts a toast, limited by a shared timestamp. createInputFilters wraps this
 * instance in an array for setFilters.
 */
package com.branoro.wallet.tool;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.branoro.connect.R;

import java.util.regex.Pattern;

/***
 * 业务描述：本类描述的是 金钱输入限制
 */
public class MoneyInputFilter implements InputFilter {
    private static final String ALLOW_DIGITS = "0123456789.";
    private EditText mEditText;
    private double mMaxMoney;
    private String mMaxToastStr;
    private long mTimeStamp;
    private Context mContext;

    public MoneyInputFilter(EditText editText, double maxMoney) {
        mEditText = editText;
        mMaxMoney = maxMoney;
        mContext = mEditText.getContext();
        // The limit message is formatted once here, with the maximum shown through WalletUtils.
        mMaxToastStr = String.format(mContext.getString(R.string.wallet_input_less_than_money), WalletUtils.getShowMoney(mMaxMoney));
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String inputString = source.toString();
        String hasInputText = mEditText.getText().toString();
        // The source must be a contiguous part of the allowed characters, so "12" passes but "13"
        // does not, and a dot is refused when the field already holds one.
        if (!TextUtils.isEmpty(inputString) && ALLOW_DIGITS.contains(inputString) && (!inputString.equals(".") || !hasInputText.contains(inputString))) {
            StringBuilder builder = new StringBuilder();
            builder.append(hasInputText);
            // Builds the text as it would read with the input replacing dstart to dend.
            builder.replace(dstart, dend, inputString);
            String inputDigit = builder.toString();
            // The pattern needs leading digits, at most one dot and at most two decimals, so "12."
            // passes and "12.345" fails.
            if (!inputDigit.startsWith(".") && isOrderPay(inputDigit)) {
                double money = Double.parseDouble(inputDigit);
                // With a maximum of 100, typing "0" after "10" gives 100 and is kept, while a
                // further "0" gives 1000, which is rejected with a toast.
                if (money > mMaxMoney) {
                    showMoreThanToast();
                    source = "";
                }
            } else {
                source = "";
            }
        } else {
            source = "";
        }
        return source;
    }

    private void showMoreThanToast() {
        // Posted to the view's queue, so the toast is shown after filter has returned.
        mEditText.post(new Runnable() {
            @Override
            public void run() {
                // The first call records the time and shows the toast, and calls within 2000 ms
                // stay silent. A later call clears the stamp and shows it, so the call after that
                // records a new time and shows it again.
                if (mTimeStamp == 0) {
                    mTimeStamp = System.currentTimeMillis();
                } else {
                    long offset = System.currentTimeMillis() - mTimeStamp;
                    if (offset > 2000) {
                        mTimeStamp = 0;
                    } else {
                        return;
                    }
                }
                Toast.makeText(mContext, mMaxToastStr, Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean isOrderPay(String inputDigit) {
        String patternStr = "\\d+[\\.]{0,1}\\d{0,2}";
        return Pattern.matches(patternStr, inputDigit);
    }

    public InputFilter[] createInputFilters() {
        return new InputFilter[]{this};
    }
}
