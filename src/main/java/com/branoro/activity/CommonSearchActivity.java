/*
 * Minimal search screen: the cancel button, relabelled to OK, returns the trimmed text as the
 * "result" extra with RESULT_OK. The other button closes without setting a result, so the caller
 * sees RESULT_CANCELED.
 */
package com.branoro.activity;

import android.support.v4.app.FragmentActivity;
import android.widget.Button;

import com.branoro.connect.R;
import com.branoro.widget.DrawableEditText;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_common_search)
public class CommonSearchActivity extends FragmentActivity {

    @ViewById
    DrawableEditText search;

    @ViewById
    Button cancel;

    @AfterViews
    void afterViews() {
        cancel.setText(getString(com.branoro.style.R.string.ok));
        search.requestFocus();
    }

    @Click(R.id.other)
    void clickOther() {
        finish();
    }

    @Click(R.id.cancel)
    void clickCancel() {
        // putExtra adds to and returns the launching intent, so the result also carries the
        // caller's extras.
        setResult(RESULT_OK, getIntent().putExtra("result", search.getText().toString().trim()));
        finish();
    }
}
