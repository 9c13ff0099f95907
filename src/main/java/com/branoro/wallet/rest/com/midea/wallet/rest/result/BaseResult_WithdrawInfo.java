/*
 * Fixes BaseResult's type parameter to WithdrawInfo in a concrete class that adds no members.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.WithdrawInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_WithdrawInfo extends BaseResult<WithdrawInfo>{
}
