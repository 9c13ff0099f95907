/*
 * Binds BaseResult to CreateInfo as a named, non-generic subclass with no extra members.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.CreateInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_CreateInfo extends BaseResult<CreateInfo>{
}
