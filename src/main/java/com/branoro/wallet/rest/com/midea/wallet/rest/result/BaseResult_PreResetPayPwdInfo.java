/*
 * Gives BaseResult parameterized with PreResetPayPwdInfo its own concrete class, declaring no
 * fields or methods.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.PreResetPayPwdInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_PreResetPayPwdInfo extends BaseResult<PreResetPayPwdInfo>{
}
