/*
 * Unchecked exception that carries the failing BaseResult for the catcher to inspect; it sets no
 * message or cause of its own.
 */
package com.branoro.wallet.exception;

import com.branoro.wallet.rest.result.BaseResult;

public class WalletResultException extends RuntimeException{

    private BaseResult mBaseResult;

    public WalletResultException(BaseResult baseResult){
        mBaseResult = baseResult;
    }

    public BaseResult getBaseResult(){
        return mBaseResult;
    }

}
