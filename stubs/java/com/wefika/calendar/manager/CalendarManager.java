/*
 * Stand-in for the collapse calendar (com.wefika.calendar), which is not served on Maven Central.
 * Written from this app's caller (MeetingActivity): the calendar state, a selected day shown in
 * MONTH or WEEK mode, and the range [minDate, maxDate] of days that may be selected.
 */
package com.wefika.calendar.manager;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

public class CalendarManager {

    public enum State {
        MONTH, WEEK
    }

    private final State mState;
    private final LocalDate mMinDate;
    private final LocalDate mMaxDate;
    private LocalDate mSelected;
    /** First day of the month (MONTH) or the Monday of the week (WEEK) shown. */
    private LocalDate mActive;

    public CalendarManager(LocalDate selected, State state, LocalDate minDate, LocalDate maxDate) {
        mSelected = selected;
        mState = state;
        mMinDate = minDate;
        mMaxDate = maxDate;
        mActive = periodStart(selected);
    }

    private LocalDate periodStart(LocalDate day) {
        return mState == State.MONTH ? day.withDayOfMonth(1) : day.withDayOfWeek(DateTimeConstants.MONDAY);
    }

    public State getState() {
        return mState;
    }

    public LocalDate getSelectedDay() {
        return mSelected;
    }

    public LocalDate getActiveDate() {
        return mActive;
    }

    public boolean isSelectable(LocalDate day) {
        return (mMinDate == null || !day.isBefore(mMinDate)) && (mMaxDate == null || !day.isAfter(mMaxDate));
    }

    /** Selects the day when it lies in the range, and shows its month or week. */
    public boolean selectDay(LocalDate day) {
        if (!isSelectable(day)) {
            return false;
        }
        mSelected = day;
        mActive = periodStart(day);
        return true;
    }

    /** Whether the day belongs to the month or week shown (days of the neighbouring months do not). */
    public boolean isInActivePeriod(LocalDate day) {
        if (mState == State.MONTH) {
            return day.getYear() == mActive.getYear() && day.getMonthOfYear() == mActive.getMonthOfYear();
        }
        return !day.isBefore(mActive) && day.isBefore(mActive.plusWeeks(1));
    }

    public boolean hasPrev() {
        return mMinDate == null || !periodEnd(prevStart()).isBefore(mMinDate);
    }

    public boolean hasNext() {
        return mMaxDate == null || !nextStart().isAfter(mMaxDate);
    }

    public boolean prev() {
        if (!hasPrev()) {
            return false;
        }
        mActive = prevStart();
        return true;
    }

    public boolean next() {
        if (!hasNext()) {
            return false;
        }
        mActive = nextStart();
        return true;
    }

    private LocalDate prevStart() {
        return mState == State.MONTH ? mActive.minusMonths(1) : mActive.minusWeeks(1);
    }

    private LocalDate nextStart() {
        return mState == State.MONTH ? mActive.plusMonths(1) : mActive.plusWeeks(1);
    }

    private LocalDate periodEnd(LocalDate start) {
        return mState == State.MONTH ? start.plusMonths(1).minusDays(1) : start.plusDays(6);
    }

    /** Days shown, whole weeks from Monday: the weeks covering the month, or the one week. */
    public List<LocalDate> getDays() {
        List<LocalDate> days = new ArrayList<LocalDate>();
        LocalDate from = mActive.withDayOfWeek(DateTimeConstants.MONDAY);
        LocalDate to = periodEnd(mActive).withDayOfWeek(DateTimeConstants.SUNDAY);
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            days.add(d);
        }
        return days;
    }

    /** Title of the month or week shown, e.g. "2017-05". */
    public String getHeaderText() {
        return mActive.toString("yyyy-MM");
    }
}
