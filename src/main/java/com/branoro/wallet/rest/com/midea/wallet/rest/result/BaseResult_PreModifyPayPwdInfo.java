/*
 * Binds BaseResult to PreModifyPayPwdInfo as a named, non-generic subclass that declares no extra
 * members.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.PreModifyPayPwdInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_PreModifyPayPwdInfo extends BaseResult<PreModifyPayPwdInfo>{
}
