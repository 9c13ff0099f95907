/*
 * Fixes BaseResult's type parameter to QueryCardsInfo in a concrete class that adds no members.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.QueryCardsInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_QueryCardsInfo extends BaseResult<QueryCardsInfo>{
}
