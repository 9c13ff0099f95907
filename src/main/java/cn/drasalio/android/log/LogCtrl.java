package cn.drasalio.android.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Sets up the cloud log for the account that is signed in: logging stays on only in a debuggable
 * build, and each line names the account.
 */
public final class LogCtrl {

    private static volatile boolean sEnabled = true;
    private static volatile String sAccount;

    private LogCtrl() {
    }

    public static void config(Context context, String account) {
        ApplicationInfo info = context.getApplicationInfo();
        sEnabled = info == null || (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        sAccount = account;
    }

    static boolean isEnabled() {
        return sEnabled;
    }

    static String getAccount() {
        return sAccount;
    }
}
