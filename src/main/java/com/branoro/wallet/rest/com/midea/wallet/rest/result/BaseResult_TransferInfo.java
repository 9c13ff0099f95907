/*
 * Gives BaseResult parameterized with TransferInfo its own concrete class, adding no fields or
 * methods.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.TransferInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_TransferInfo extends BaseResult<TransferInfo>{
}
