package com.branoro.mideacountlysdk;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports an uncaught exception with its stack trace, then hands it to the handler that was the
 * default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        Countly.sharedInstance().crashReport(writer.toString());
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
