package com.branoro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.branoro.bean.MeetingBean_;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.rest.result.MeetingInfoResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import testhost.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Meetings (opened by their action): alice creates one for tomorrow with bob (times from the
 * picker, reminders set, the attendee from the contact chooser); the meeting server keeps it, the
 * list of its day and the list of all show it, and its detail shows subject, host and attendees,
 * with the conference not open yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w412dp-h915dp")
public class MeetingTest {

    @Test
    public void createListAndDetail() {
        AndroidHost host = AndroidHost.start();
        MainActivity_ main = SignedIn.main(host, "alice", "alice123");
        host.settle(1000);
        main.startActivity(ConnectIntentBuilder.buildMeeting());
        MeetingActivity_ meetings = host.waitForScreen(MeetingActivity_.class, 5000);
        SignedIn.expect(host, "[Meetings]");

        meetings.findViewById(R.id.btn_init_meetting).performClick();
        MeetingInitActivity_ init = host.waitForScreen(MeetingInitActivity_.class, 5000);
        ((EditText) init.findViewById(R.id.et_meeting_name)).setText("Design review");
        ((EditText) init.findViewById(R.id.et_meeting_content)).setText("The new forms.");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        pick(host, init.findViewById(R.id.tv_meeting_start_time), day, 10);
        pick(host, init.findViewById(R.id.tv_meeting_end_time), day, 11);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        assertEquals(date + " 10:00", ((TextView) init.findViewById(R.id.tv_meeting_start_time)).getText().toString());
        // the reminder the screen starts with, as it is sent: an hour before
        assertEquals("60 minutes before", ((TextView) init.findViewById(R.id.setting_notice)).getText().toString());
        // reminders: two hours before, then every half hour (the server takes whole hours: one); by mail only
        init.findViewById(R.id.setting_notice).performClick();
        MeetingSettingActivity_ notice = host.waitForScreen(MeetingSettingActivity_.class, 5000);
        ((EditText) notice.findViewById(R.id.start_time)).setText("2");
        ((EditText) notice.findViewById(R.id.interval)).setText("0.5");
        ((CompoundButton) notice.findViewById(R.id.switch_agents_notice)).setChecked(false);
        notice.findViewById(R.id.done).performClick();
        host.waitForScreen(MeetingInitActivity_.class, 5000);
        assertEquals("120 minutes before", ((TextView) init.findViewById(R.id.setting_notice)).getText().toString());
        // no attendee yet: refused
        init.findViewById(R.id.bt_init_metting).performClick();
        assertTrue(SignedIn.toast(host, "Please choose the attendees.", 5000));
        init.findViewById(R.id.tv_required_choice).performClick();
        // the chooser (its own tests pick through it) answers as its multiple choice does
        ContactChooserActivity_ chooser = host.waitForScreen(ContactChooserActivity_.class, 5000);
        assertFalse(chooser.getIntent().getBooleanExtra("isSingle", true));
        chooser.setResult(Activity.RESULT_OK, new Intent().putExtra("jids", new String[]{"bob@im.company.example"})
                .putExtra("isCompereselect", false));
        chooser.finish();
        host.waitForScreen(MeetingInitActivity_.class, 5000);
        assertEquals("Bob Li ", ((TextView) init.findViewById(R.id.tv_required_choice)).getText().toString());
        init.findViewById(R.id.bt_init_metting).performClick();
        assertTrue(SignedIn.toast(host, "The meeting has been created", 10000));

        // the list of that day (the screen reloads it when the meeting is made), and all of them
        host.waitForScreen(MeetingActivity_.class, 5000);
        SignedIn.expect(host, "[Design review]");
        meetings.findViewById(R.id.meeting_timebutton).performClick();
        host.waitForScreen(MeetingTimeActivity_.class, 5000);
        SignedIn.expect(host, "[Design review]");
        host.clickText("Design review");
        MeetingInfoActivity_ info = host.waitForScreen(MeetingInfoActivity_.class, 5000);
        SignedIn.expect(host, "[The new forms.]");
        assertEquals("Design review", ((TextView) info.findViewById(R.id.tv_meeting_docSubject)).getText().toString());
        assertEquals("Alice Chen", ((TextView) info.findViewById(R.id.tv_meeting_fdEmceeNames)).getText().toString());
        assertEquals("Bob Li", ((TextView) info.findViewById(R.id.tv_meeting_insider)).getText().toString());
        assertEquals(date + " 10:00:00--" + date + " 11:00:00",
                ((TextView) info.findViewById(R.id.tv_meeting_time)).getText().toString());
        // the server keeps the reminders
        MeetingInfoResult kept = MeetingBean_.getInstance_(host.app()).getMeetingInfo(info.getIntent().getStringExtra("fdid")).get(0);
        assertEquals("email", kept.getFdNotifyType());
        assertEquals("2", kept.getFdBeforeStartTimeRemind());
        assertEquals("1", kept.getFdRemindDistanceTime());
        // the host may start the conference, but only in the half hour before the start
        assertEquals("Start meeting", ((TextView) info.findViewById(R.id.bt_meeting)).getText().toString());
        info.findViewById(R.id.bt_meeting).performClick();
        assertTrue(SignedIn.toast(host, "The meeting has not started yet.", 5000));
    }

    /** Taps the time field and sets its picker to the day at the hour, then OK. */
    private static void pick(AndroidHost host, android.view.View field, Calendar day, int hour) {
        field.performClick();
        host.settle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker date = SignedIn.find(dialog.getWindow().getDecorView(), DatePicker.class);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        TimePicker time = SignedIn.find(dialog.getWindow().getDecorView(), TimePicker.class);
        time.setHour(hour);
        time.setMinute(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(300);
    }
}
