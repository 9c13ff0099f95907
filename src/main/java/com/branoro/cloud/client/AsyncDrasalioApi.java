/*
 * Offers callback versions of DrasalioLilacAPI calls, each wrapped in an AsyncApiTask that is
 * started at once.
 */
package com.branoro.cloud.client;

import com.branoro.cloud.client.model.SUserInfo;

/**
 * @see com.branoro.cloud.client.DrasalioLilacAPI
 */
public class AsyncDrasalioApi {

	private final DrasalioLilacAPI mDrasalioAPI;

	public AsyncDrasalioApi(DrasalioLilacAPI drasalioApi) {
		if (drasalioApi == null) {
			throw new IllegalArgumentException("Api instance cound not be null.");
		}
		mDrasalioAPI = drasalioApi;
	}



	public void accountInfo(final AsyncCallBack<SUserInfo> callback) {
		// Priority 50 goes to the task; the result of upgradeUserInfo, or what it throws, reaches
		// the callback.
		new AsyncApiTask<SUserInfo>(50, callback) {
			@Override
			protected SUserInfo runApi() throws Exception {
				return mDrasalioAPI.upgradeUserInfo();
			}
		}.execute();
	}

}
