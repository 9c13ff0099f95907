/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a vendor SDK that is not served and
 * whose cloud service cannot be reached here. Called members only. An error of the speech service: its code and text.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

    /** No speech component is installed (there is no engine behind this stand-in). */
    public static final int ERROR_COMPONENT_NOT_INSTALLED = 21001;

    private final int mErrorCode;
    private final String mDescription;

    public SpeechError(int errorCode, String description) {
        super(description);
        mErrorCode = errorCode;
        mDescription = description;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? mDescription + "(错误码:" + mErrorCode + ")" : mDescription;
    }
}
