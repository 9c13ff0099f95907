/*
 * Gives BaseResult parameterized with PreCreateCardInfo its own concrete class, adding no fields
 * or methods.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.PreCreateCardInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_PreCreateCardInfo extends BaseResult<PreCreateCardInfo>{
}
