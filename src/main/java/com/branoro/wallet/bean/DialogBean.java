/*
 * Shows and hides one cancelable loading dialog per bean, kept in mDialog so that hideLoading can
 * dismiss what showLoading opened. Both methods log the message of any exception and swallow it.
 */
package com.branoro.wallet.bean;

import android.app.Activity;
import android.app.Dialog;

import com.branoro.bean.BaseBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.DialogUtil;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class DialogBean extends BaseBean {
    /**
     * Set by showLoading and cleared to null when hideLoading dismisses it.
     */
    protected Dialog mDialog;

    @AfterInject
    @Override
    protected void afterInject() {
        super.afterInject();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void showLoading(Activity activity) {
        try {
            // A finishing activity gets no dialog at all.
            if (!activity.isFinishing()) {
                // A dialog that is already showing is dismissed and dropped, so repeated calls
                // replace dialogs instead of stacking them; a held dialog that is not showing is
                // reused.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if (mDialog == null) {
                    mDialog = DialogUtil.showDialog(activity);
                }
                // DialogUtil.showDialog may already show the dialog; show is called here only if
                // it is not yet visible.
                if (mDialog != null && !mDialog.isShowing() && mDialog.getContext() != null) {
                    mDialog.setCancelable(true);
                    mDialog.setCanceledOnTouchOutside(true);
                    mDialog.show();
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void hideLoading() {
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

}
