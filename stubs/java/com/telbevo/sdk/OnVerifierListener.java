/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. Told of the steps and result of a spoken check.
 */
package com.telbevo.sdk;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.VerifierResult;
import com.telbevo.sdk.entity.ErrorInfo;

public interface OnVerifierListener {

    void onVolumeChanged(int volume);

    void onResult(VerifierResult result);

    void onSpeechError(SpeechError error);

    void onEndOfSpeech();

    void onBeginOfSpeech();

    void onError(ErrorInfo errorInfo);
}
