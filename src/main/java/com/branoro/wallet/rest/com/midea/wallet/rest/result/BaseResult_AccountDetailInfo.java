/*
 * Fixes BaseResult's type parameter to AccountDetailInfo in a concrete class that adds no members.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.AccountDetailInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_AccountDetailInfo extends BaseResult<AccountDetailInfo>{
}
