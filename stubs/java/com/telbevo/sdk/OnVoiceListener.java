/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. Told the number the user must read aloud, or why there is none.
 */
package com.telbevo.sdk;

import com.telbevo.sdk.entity.ErrorInfo;

public interface OnVoiceListener {

    void onResult(String str);

    void onFail(ErrorInfo errorInfo);
}
