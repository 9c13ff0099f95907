/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a vendor SDK that is not served and
 * whose cloud service cannot be reached here. Called members only. The dictation dialog: with no speech engine behind it, show()
 * reports ERROR_COMPONENT_NOT_INSTALLED to the listener instead of recording.
 */
package com.iflytek.cloud.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;

public class RecognizerDialog {

    private RecognizerDialogListener mListener;
    private boolean mCanceled;

    public RecognizerDialog(Context context, InitListener listener) {
    }

    public void setListener(RecognizerDialogListener listener) {
        mListener = listener;
    }

    public void show() {
        mCanceled = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mCanceled && mListener != null) {
                    mListener.onError(new SpeechError(SpeechError.ERROR_COMPONENT_NOT_INSTALLED, "语音服务不可用"));
                }
            }
        });
    }

    public void cancel() {
        mCanceled = true;
    }
}
