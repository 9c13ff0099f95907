/*
 * Shows a progress bar inside a CustomDialog whose only button, labelled cancel, cancels the
 * dialog. The dialog is built once in the constructor, and the other methods forward to the
 * progress bar or to that dialog.
 */
package com.branoro.cloud.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.branoro.connect.R;

public class CustomProgressDialog {
    Context mContext;
    CustomDialog.Builder mBuilder;
    ProgressBar mProgressBar;
    CustomDialog mDialog;
    int mMax;

    public CustomProgressDialog(Context context, String title, String message) {
        mBuilder = new CustomDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.cloud_dialog_progress_bar, null);
        mProgressBar = (ProgressBar) view.findViewById(R.id.dialog_progress_bar);
        mBuilder.setTitle(title);
        mBuilder.setMessage(message);
        mBuilder.setContentView(view);
        // The listener reads mDialog when it is clicked, by which time the constructor has
        // assigned it. CustomDialog dismisses the dialog before calling this listener. cancel()
        // then still notifies any listener set through setOnCancelListener.
        mBuilder.setPositiveButton(com.branoro.style.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialog.cancel();
            }
        });

        mDialog = mBuilder.create();
    }

    public void dismiss() {
        if (mDialog != null)
            mDialog.dismiss();
    }

    /**
     * Stores the limit in mMax and passes it to the progress bar.
     */
    public void setMax(int max) {
        mMax = max;
        mProgressBar.setMax(mMax);
    }

    public void show() {
        mDialog.show();
    }

    /**
     * Values are read against the limit given to setMax.
     */
    public void setProgress(int value) {
        mProgressBar.setProgress(value);
    }

    public void setMessage(String message) {
        mDialog.setMessage(message);
    }

    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mDialog.setOnCancelListener(listener);
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }
}
