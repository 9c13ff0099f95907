/*
 * Gives BaseResult parameterized with B2CInfo its own concrete class, adding nothing else.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.B2CInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_B2CInfo extends BaseResult<B2CInfo>{
}
