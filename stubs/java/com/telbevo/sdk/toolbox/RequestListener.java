/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. Told of a request's answer, or of its failure.
 */
package com.telbevo.sdk.toolbox;

import android.os.Bundle;

import com.telbevo.sdk.entity.ErrorInfo;

public interface RequestListener {

    void onSuccess(Bundle values);

    void onFailed(ErrorInfo errorInfo);
}
