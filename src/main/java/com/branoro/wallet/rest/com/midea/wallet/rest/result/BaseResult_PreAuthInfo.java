/*
 * Binds BaseResult to PreAuthInfo as a named, non-generic subclass with no extra members.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.PreAuthInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_PreAuthInfo extends BaseResult<PreAuthInfo>{
}
