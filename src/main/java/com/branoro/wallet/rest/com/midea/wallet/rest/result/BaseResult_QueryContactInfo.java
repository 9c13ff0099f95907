/*
 * Binds BaseResult to QueryContactInfo as a named, non-generic subclass with no extra members.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.QueryContactInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_QueryContactInfo extends BaseResult<QueryContactInfo>{
}
