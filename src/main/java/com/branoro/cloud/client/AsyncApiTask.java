/*
 * doInBackground runs runApi and stores either its return value or any Throwable in an
 * AsyncResult; onPostExecute then passes the value to onSuccess or the error to onFailed.
 */
package com.branoro.cloud.client;

abstract class AsyncApiTask<T> extends PrioityAsyncTask<Void, Void, AsyncResult<T>> {

	private final AsyncCallBack<T> mCallback;

	public AsyncApiTask(int priority, AsyncCallBack<T> callback) {
		super(priority);
		mCallback = callback;
	}

	@Override
	protected final AsyncResult<T> doInBackground(Void... params) {
		AsyncResult<T> asynModel = new AsyncResult<T>();
		try {
			asynModel.result = runApi();
		} catch (Throwable e) {
			asynModel.error = e;
		}
		return asynModel;
	}

	@Override
	protected final void onPostExecute(AsyncResult<T> result) {
		super.onPostExecute(result);
		// A null error counts as success, so onSuccess may receive null from runApi.
		if (result.error == null) {
			mCallback.onSuccess(result.result);
		} else {
			mCallback.onFailed(result.error);
		}
	}

	protected abstract T runApi() throws Exception; 

}
