/*
 * Lets the user pick how meeting reminders are sent and the reminder hours, then returns them to
 * the caller. Two switches, both on at start, set flags that ClickDone turns into a notify type,
 * and the two text fields become hours. The result goes back with RESULT_CODE and the extras
 * fdBeforeStartTimeRemind, fdNotifyType and fdRemindDistanceTime. MeetingInitActivity reads them
 * under request code 11.
 */
package com.branoro.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.branoro.connect.R;
import com.branoro.widget.SwitchButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_setting_notice)
public class MeetingSettingActivity extends MdBaseActivity {
    @ViewById(R.id.switch_email_notice)
    SwitchButton switch_email_notice;
    @ViewById(R.id.switch_agents_notice)
    SwitchButton switch_agents_notice;
    @ViewById(R.id.start_time)
    EditText start_time;
    @ViewById(R.id.interval)
    EditText interval;
    boolean agents_ontice = true;
    boolean email_notice = true;
    String fdNotifyType;
    double fdBeforeStartTimeRemind;
    double fdRemindDistanceTime;
    /**
     * Sent as the result code, so the caller compares resultCode with this value rather than with
     * RESULT_OK.
     */
    public static final int RESULT_CODE = 11;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(R.string.meeting_notice));

        switch_agents_notice.setChecked(true);
        switch_email_notice.setChecked(true);

        switch_email_notice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    email_notice = true;
                } else {
                    email_notice = false;
                }
            }
        });

        switch_agents_notice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    agents_ontice = true;
                } else {
                    agents_ontice = false;
                }
            }
        });
    }

    @Click(R.id.done)
    void ClickDone() {
        if (email_notice == true && agents_ontice == false) {
            fdNotifyType = "email";
        } else if (email_notice == true && agents_ontice == true) {
            fdNotifyType = "email;todo";
        } else if (email_notice == false && agents_ontice == true) {
            fdNotifyType = "todo";
        } else if (email_notice == false && agents_ontice == false) {
            fdNotifyType = "";
        }
        String startTime = start_time.getText().toString();
        String inTerval = interval.getText().toString();
        // An empty field defaults to 0.5 hours, which the caller rounds up to a whole hour. Text
        // that is not a number gets the same default.
        if (TextUtils.isEmpty(startTime)) {
            fdBeforeStartTimeRemind = 0.5;
        } else {
            try {
                // Any text Double.valueOf accepts is kept as it is; 2.5 is returned as 2.5.
                fdBeforeStartTimeRemind = Double.valueOf(start_time.getText().toString());
            } catch (NumberFormatException e) {
                fdBeforeStartTimeRemind = 0.5;
            }
        }
        if (TextUtils.isEmpty(inTerval)) {
            fdRemindDistanceTime = 0.5;
        } else {
            try {
                fdRemindDistanceTime = Double.valueOf(interval.getText().toString());
            } catch (NumberFormatException e) {
                fdRemindDistanceTime = 0.5;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("fdBeforeStartTimeRemind", fdBeforeStartTimeRemind);
        intent.putExtra("fdNotifyType", fdNotifyType);
        intent.putExtra("fdRemindDistanceTime", fdRemindDistanceTime);
        // The result is set before finish so the caller receives it. Leaving without Done returns
        // a different result code, and the caller keeps its earlier values.
        setResult(RESULT_CODE, intent);
        finish();
    }
}
