/*
 * Unchecked exception that carries a BaseResult so the catcher can read the failed result; no
 * message or cause is set.
 */
package com.branoro.wallet.exception;

import com.branoro.wallet.rest.result.BaseResult;

public class PaySaltException extends RuntimeException {

    private BaseResult mBaseResult;

    public PaySaltException(BaseResult baseResult){
        mBaseResult = baseResult;
    }

    public BaseResult getBaseResult(){
        return mBaseResult;
    }
}
