/*
 * Gives BaseResult parameterized with CardBinInfo its own concrete class, adding no fields or
 * methods.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.CardBinInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_CardBinInfo extends BaseResult<CardBinInfo>{
}
