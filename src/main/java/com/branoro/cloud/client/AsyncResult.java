/*
 * Carries one AsyncApiTask outcome: the value runApi returned, or what it threw.
 */
package com.branoro.cloud.client;

class AsyncResult<T> {
	public Throwable error;
	public T result;
	
	public AsyncResult() {
	}


}
