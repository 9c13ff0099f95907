/*
 * Stand-in for slidedatetimepicker (com.github.jjobes.slidedatetimepicker), which is not served
 * on Maven Central. The dialog: a DatePicker above a 24-hour TimePicker, built in code. OK hands
 * the chosen moment to the listener, Cancel or back calls onDateTimeCancel. The listener is held
 * statically, as a fragment may only have a no-argument constructor.
 */
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimeDialogFragment extends DialogFragment {

    private static final String ARG_INITIAL_DATE = "initialDate";
    private static SlideDateTimeListener mListener;

    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    public SlideDateTimeDialogFragment() {
    }

    public static SlideDateTimeDialogFragment newInstance(SlideDateTimeListener listener, Date initialDate) {
        mListener = listener;
        SlideDateTimeDialogFragment dialogFragment = new SlideDateTimeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_INITIAL_DATE, initialDate);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Date initialDate = (Date) getArguments().getSerializable(ARG_INITIAL_DATE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(initialDate == null ? new Date() : initialDate);

        // The pickers are stacked in one scrolling alert dialog here, where the library shows the
        // date and the time on two sliding tabs; no minimum or maximum date, theme or indicator
        // colour can be set.
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        mDatePicker = new DatePicker(getActivity());
        mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        mTimePicker = new TimePicker(getActivity());
        // This stub always uses a 24-hour clock, while the library's picker follows the device's
        // 12- or 24-hour setting unless the caller sets is24HourTime.
        mTimePicker.setIs24HourView(true);
        setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        content.addView(mDatePicker);
        content.addView(mTimePicker);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(content);

        return new AlertDialog.Builder(getActivity())
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onDateTimeSet(getChosenDate());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onDateTimeCancel();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onDateTimeCancel();
        }
    }

    private void setTime(int hour, int minute) {
        if (Build.VERSION.SDK_INT >= 23) {
            mTimePicker.setHour(hour);
            mTimePicker.setMinute(minute);
        } else {
            mTimePicker.setCurrentHour(hour);
            mTimePicker.setCurrentMinute(minute);
        }
    }

    /** The date and time that the pickers show now. */
    Date getChosenDate() {
        int hour, minute;
        if (Build.VERSION.SDK_INT >= 23) {
            hour = mTimePicker.getHour();
            minute = mTimePicker.getMinute();
        } else {
            hour = mTimePicker.getCurrentHour();
            minute = mTimePicker.getCurrentMinute();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), hour, minute);
        return calendar.getTime();
    }
}
