package cn.drasalio.android.log;

/**
 * The cloud module's log: writes to the Android log while {@link LogCtrl} leaves it on, each line
 * tagged with the account LogCtrl was configured for.
 */
public final class Log {

    private Log() {
    }

    private static String msg(String msg) {
        String account = LogCtrl.getAccount();
        return account == null ? String.valueOf(msg) : "[" + account + "] " + msg;
    }

    public static void v(String tag, String msg) {
        if (LogCtrl.isEnabled()) {
            android.util.Log.v(tag, msg(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (LogCtrl.isEnabled()) {
            android.util.Log.d(tag, msg(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (LogCtrl.isEnabled()) {
            android.util.Log.i(tag, msg(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (LogCtrl.isEnabled()) {
            android.util.Log.w(tag, msg(msg));
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (LogCtrl.isEnabled()) {
            android.util.Log.w(tag, msg(msg), tr);
        }
    }

    public static void w(String tag, Throwable tr) {
        if (LogCtrl.isEnabled()) {
            android.util.Log.w(tag, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (LogCtrl.isEnabled()) {
            android.util.Log.e(tag, msg(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (LogCtrl.isEnabled()) {
            android.util.Log.e(tag, msg(msg), tr);
        }
    }
}
