/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a vendor SDK that is not served and
 * whose cloud service cannot be reached here. Called members only. A dictation result, as the JSON text the service sends.
 */
package com.iflytek.cloud;

public class RecognizerResult {

    private final String mResultString;

    public RecognizerResult(String resultString) {
        mResultString = resultString;
    }

    public String getResultString() {
        return mResultString;
    }
}
