package cn.drasalio.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats of the cloud lists.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * @param time milliseconds since 1970
     * @return e.g. "2016-05-04 13:07"
     */
    public static String formatDateString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
