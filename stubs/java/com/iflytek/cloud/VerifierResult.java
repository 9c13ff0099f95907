/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a vendor SDK that is not served and
 * whose cloud service cannot be reached here. Called members only. The result of a voiceprint check: ret 0 on a match,
 * otherwise err holds the reason code; in an enrolment, suc readings of the rgn it needs are accepted.
 */
package com.iflytek.cloud;

public class VerifierResult {

    public int ret;
    public int err;
    public int suc;
    public int rgn;

    public VerifierResult(int ret, int err) {
        this.ret = ret;
        this.err = err;
    }
}
