/*
 * Fixes BaseResult's type parameter to BalanceFlow in a concrete class that adds no members.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.BalanceFlow;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_BalanceFlow extends BaseResult<BalanceFlow>{
}
