package com.branoro.common.util;

import android.app.Activity;
import android.app.Dialog;

import com.branoro.core.R;
import com.branoro.widget.SimpleConfirmDialog;

/**
 * Builds the app's standard dialogs; the caller shows them.
 */
public class DialogUtil {

    /**
     * The loading dialog that later switches to a success or failure view.
     */
    public static Dialog showDialog(Activity activity) {
        return new SimpleConfirmDialog(activity);
    }

    /**
     * The download-progress dialog of a new app version; its RadialProgressWidget is radial_view.
     */
    public static Dialog showRadialProgressDialog(Activity activity, String version) {
        Dialog dialog = new Dialog(activity);
        dialog.setTitle(version);
        dialog.setContentView(R.layout.dialog_radial_progress);
        return dialog;
    }
}
