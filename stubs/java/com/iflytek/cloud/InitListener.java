/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a vendor SDK that is not served and
 * whose cloud service cannot be reached here. Called members only. Told whether the engine could be set up
 * (0) or not (an error code).
 */
package com.iflytek.cloud;

public interface InitListener {

    void onInit(int code);
}
