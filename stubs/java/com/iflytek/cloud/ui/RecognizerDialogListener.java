/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a vendor SDK that is not served and
 * whose cloud service cannot be reached here. Called members only. Told of the dictation dialog's results or its error.
 */
package com.iflytek.cloud.ui;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

public interface RecognizerDialogListener {

    void onResult(RecognizerResult results, boolean isLast);

    void onError(SpeechError error);
}
