/*
 * Stand-in for the collapse calendar (com.wefika.calendar), which is not served on Maven Central.
 * Written from this app's caller (MeetingActivity): init(CalendarManager) shows the manager's
 * month or week (a title with previous/next arrows, a weekday row, one row per week),
 * setMeetingData marks the days ("yyyy-MM-dd") that have meetings, and a click on a selectable day
 * selects it and calls OnClickDay.onclick with the day as "yyyy-MM-dd". Built in code.
 */
package com.wefika.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wefika.calendar.manager.CalendarManager;

import org.joda.time.LocalDate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Unlike the library's view, which a drag collapses between month and week, this one never changes
 * mode: it always shows the mode the manager was built with, and only the arrows and day clicks
 * change what is shown.
 */
public class CollapseCalendarView extends LinearLayout {

    public interface OnClickDay {
        void onclick(String date);
    }

    private static final String[] WEEKDAYS = {"一", "二", "三", "四", "五", "六", "日"};

    private CalendarManager mManager;
    private OnClickDay mOnClickDay;
    private final Set<String> mMeetingDays = new HashSet<String>();

    private final TextView mTitle;
    private final TextView mPrev;
    private final TextView mNext;
    private final LinearLayout mWeeks;

    public CollapseCalendarView(Context context) {
        this(context, null);
    }

    public CollapseCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        mPrev = cell(context, "<");
        mTitle = cell(context, "");
        mNext = cell(context, ">");
        header.addView(mPrev, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        header.addView(mNext, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(header);

        LinearLayout weekdays = new LinearLayout(context);
        weekdays.setOrientation(HORIZONTAL);
        for (String w : WEEKDAYS) {
            weekdays.addView(cell(context, w), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekdays);

        mWeeks = new LinearLayout(context);
        mWeeks.setOrientation(VERTICAL);
        addView(mWeeks);

        mPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mManager != null && mManager.prev()) {
                    populateLayout();
                }
            }
        });
        mNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mManager != null && mManager.next()) {
                    populateLayout();
                }
            }
        });
    }

    private static TextView cell(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 12, 0, 12);
        tv.setText(text);
        return tv;
    }

    public void init(CalendarManager manager) {
        mManager = manager;
        populateLayout();
    }

    public void setOnClickDay(OnClickDay onClickDay) {
        mOnClickDay = onClickDay;
    }

    public void setMeetingData(List<String> days) {
        mMeetingDays.clear();
        if (days != null) {
            mMeetingDays.addAll(days);
        }
        populateLayout();
    }

    private void populateLayout() {
        mWeeks.removeAllViews();
        if (mManager == null) {
            return;
        }
        mTitle.setText(mManager.getHeaderText());
        mPrev.setEnabled(mManager.hasPrev());
        mNext.setEnabled(mManager.hasNext());
        List<LocalDate> days = mManager.getDays();
        LinearLayout row = null;
        for (int i = 0; i < days.size(); i++) {
            if (i % 7 == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                mWeeks.addView(row);
            }
            final LocalDate day = days.get(i);
            TextView tv = cell(getContext(), String.valueOf(day.getDayOfMonth()));
            tv.setTag(day.toString());
            boolean selectable = mManager.isSelectable(day);
            boolean inPeriod = mManager.isInActivePeriod(day);
            if (mMeetingDays.contains(day.toString())) {
                tv.setText(day.getDayOfMonth() + "•");
            }
            if (day.equals(mManager.getSelectedDay())) {
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setBackgroundColor(Color.LTGRAY);
            }
            tv.setTextColor(inPeriod && selectable ? Color.BLACK : Color.GRAY);
            tv.setEnabled(selectable);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mManager.selectDay(day)) {
                        populateLayout();
                        if (mOnClickDay != null) {
                            mOnClickDay.onclick(day.toString());
                        }
                    }
                }
            });
            row.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
