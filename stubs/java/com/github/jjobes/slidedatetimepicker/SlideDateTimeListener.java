/*
 * Stand-in for slidedatetimepicker (com.github.jjobes.slidedatetimepicker), which is not served
 * on Maven Central. Told of the date and time the user set, or of a cancel.
 */
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel() {
    }
}
