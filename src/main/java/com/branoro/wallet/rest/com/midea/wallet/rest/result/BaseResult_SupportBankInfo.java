/*
 * Fixes BaseResult's type parameter to SupportBankInfo in a concrete class that adds no members.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.SupportBankInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_SupportBankInfo extends BaseResult<SupportBankInfo>{
}
