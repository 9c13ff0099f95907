package com.branoro.tool;

import java.util.HashMap;

/**
 * Splits a span of time into its parts.
 */
public class TimeTool {

    /**
     * A span in milliseconds as whole months (of 30 days), days, hours, minutes and seconds, under
     * the keys "month", "day", "hour", "minute" and "second"; each part holds only what the
     * larger parts leave over. 5,400,000 ms gives 1 hour and 30 minutes.
     */
    public static HashMap<String, Integer> getDifference(long timeStamp) {
        long seconds = timeStamp / 1000;
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("month", (int) (seconds / (30L * 24 * 3600)));
        map.put("day", (int) (seconds % (30L * 24 * 3600) / (24 * 3600)));
        map.put("hour", (int) (seconds % (24 * 3600) / 3600));
        map.put("minute", (int) (seconds % 3600 / 60));
        map.put("second", (int) (seconds % 60));
        return map;
    }
}
