package com.branoro.cloud.client;

/**
 * Exactly one of these methods is called for each AsyncApiTask run.
 */
public interface AsyncCallBack<T> {

	/**
	 * @param result
	 *            see the {@link AsyncApiTask#runApi()}
	 */
	void onSuccess(T result);

	/**
	 * The exception thrown by {@link AsyncApiTask#runApi()}
	 * 
	 * @param error
	 */
	void onFailed(Throwable error);
}
