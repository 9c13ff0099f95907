/*
 * Runs doInBackground on a shared thread pool whose queue hands out waiting tasks by priority.
 * Results, progress and cancellation are delivered on the main thread through a handler. A task is
 * built with a priority, started once with execute, and then runs its worker callable on a pool
 * thread. When the future completes, done() posts either the result or a cancel message, and the
 * handler turns these into finish, onProgressUpdate or onCancelled. A static counter, guarded by
 * sLocker, tracks tasks at or above MIDDL_PRIORITY and raises the core pool size by one while it
 * is positive.
 */
package com.branoro.cloud.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PrioityAsyncTask<Params, Progress, Result> {
	private static final String LOG_TAG = "PrioityAsyncTask";

	private static final int CORE_POOL_SIZE = 5;
	private static final int MAXIMUM_POOL_SIZE = 512;
	private static final int KEEP_ALIVE = 10;

	public static final int LOWEST_PRIORITY = 0;
	public static final int LOW_PRIORITY = 20;
	public static final int MIDDL_PRIORITY = 50;
	public static final int HIGH_PRIORITY = 80;
	public static final int HIGHEST_PRIORITY = 100;

	/**
	 * Sorts higher priority first, since the difference is t2 minus t1. With o1 at 80 and o2 at 20
	 * the result is -60, so o1 is taken first. Equal priorities go by earlier mStartTime, and
	 * runnables that are not PrioityFutureTask compare as equal.
	 */
	private static final Comparator<Runnable> comparator = new Comparator<Runnable>() {
		public int compare(Runnable o1, Runnable o2) {
			int diff = 0;
			if (o1 instanceof PrioityAsyncTask.PrioityFutureTask
					&& o2 instanceof PrioityAsyncTask.PrioityFutureTask) {
				PrioityAsyncTask.PrioityFutureTask<?> t1 = (PrioityAsyncTask.PrioityFutureTask<?>) o1;
				PrioityAsyncTask.PrioityFutureTask<?> t2 = (PrioityAsyncTask.PrioityFutureTask<?>) o2;
				diff = t2.mPriority - t1.mPriority;
				if (diff == 0) {
					diff = (int) (t1.mStartTime - t2.mStartTime);
				}
			}
			return diff;
		}
	};

	/**
	 * The queue is unbounded, so ThreadPoolExecutor never creates threads beyond the core size;
	 * extra parallelism comes only from setCorePoolSize. Priority ordering applies only to tasks
	 * that wait in the queue, not to those handed straight to a new core thread.
	 */
	private static final BlockingQueue<Runnable> sWorkQueue = new PriorityBlockingQueue<Runnable>(
			10, comparator);

	private static final int MESSAGE_POST_RESULT = 1;
	private static final int MESSAGE_POST_PROGRESS = 2;
	private static final int MESSAGE_POST_CANCEL = 3;

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "PrioityAsyncTask #" + mCount.getAndIncrement());
		}
	};

	private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
			sWorkQueue, sThreadFactory);

	private static final PrioityAsyncTask.InternalHandler sHandler =
			new PrioityAsyncTask.InternalHandler();

	private final PrioityFutureTask<Result> mFuture;

	private volatile PrioityAsyncTask.Status mStatus = PrioityAsyncTask.Status.PENDING;

	/**
	 * Counts started tasks with priority at least MIDDL_PRIORITY; read and written only inside
	 * sLocker.
	 */
	private static int sHightModeCount = 0;
	private static Object sLocker = new Object();

	protected abstract Result doInBackground(Params... params);

	public final PrioityAsyncTask.Status getStatus() {
		return mStatus;
	}

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	public final boolean isCancelled() {
		return mFuture.isCancelled();
	}

	/**
	 * The counter drops only when cancel actually succeeded for a task at or above MIDDL_PRIORITY.
	 * done() skips its own decrement for cancelled tasks, so a running high task is not counted
	 * down twice.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		boolean cancelled = mFuture.cancel(mayInterruptIfRunning);
		synchronized (sLocker) {
			if (cancelled && mFuture.mPriority >= MIDDL_PRIORITY) {
				sHightModeCount--;
			}
			if (sHightModeCount <= 0) {
				sExecutor.setCorePoolSize(CORE_POOL_SIZE);
			}
		}
		return cancelled;
	}

	public final Result get() throws InterruptedException, ExecutionException {
		return mFuture.get();
	}

	public final Result get(long timeout, TimeUnit unit)
			throws InterruptedException,
			ExecutionException, TimeoutException {
		return mFuture.get(timeout, unit);
	}

	/**
	 * Legal only from PENDING; a second call throws whether the task is running or finished.
	 */
	public final PrioityAsyncTask<Params, Progress, Result> execute(Params... params) {
		if (mStatus != PrioityAsyncTask.Status.PENDING) {
			switch (mStatus) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task has already been executed "
							+ "(a task can be executed only once)");
			}
		}

		mStatus = PrioityAsyncTask.Status.RUNNING;

		onPreExecute();

		mWorker.mParams = params;
		// The start time must be set before submission because the comparator reads it as soon as
		// the future enters the queue.
		mFuture.mStartTime = System.currentTimeMillis();
		sExecutor.execute(mFuture);
		synchronized (sLocker) {
			if (mFuture.mPriority >= MIDDL_PRIORITY) {
				sHightModeCount++;
			}
			// For example, one running task at priority 80 makes the count 1 and the core size 6;
			// it returns to 5 when that task finishes or is cancelled.
			if (sHightModeCount > 0) {
				sExecutor.setCorePoolSize(CORE_POOL_SIZE + 1);
			}
		}
		return this;
	}

	/**
	 * Can be called from doInBackground; the values reach onProgressUpdate later on the main
	 * thread.
	 */
	protected final void publishProgress(Progress... values) {
		sHandler.obtainMessage(MESSAGE_POST_PROGRESS,
				new PrioityAsyncTask.AsyncTaskResult<Progress>(this, values)).sendToTarget();
	}

	private void finish(Result result) {
		// A cancelled task still reaching finish receives null instead of its computed result.
		onPostExecute(isCancelled() ? null : result);
		mStatus = PrioityAsyncTask.Status.FINISHED;
	}

	public PrioityAsyncTask(int priority) {
		// mParams is filled in by execute before submission, so the worker sees the arguments
		// given to execute.
		mWorker = new PrioityAsyncTask.WorkerRunnable<Params, Result>() {
			public Result call() throws Exception {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				return doInBackground(mParams);
			}
		};

		mFuture = new PrioityAsyncTask.PrioityFutureTask<Result>(this, mWorker, priority);
	}

	private final PrioityAsyncTask.WorkerRunnable<Params, Result> mWorker;

	/**
	 * Binding to the main looper means every callback runs on the main thread, whichever thread
	 * created or started the task.
	 */
	private static class InternalHandler extends Handler {
		public InternalHandler() {
			super(Looper.getMainLooper());
		}

		@SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
		@Override
		public void handleMessage(Message msg) {
			AsyncTaskResult<?> result = (AsyncTaskResult<?>) msg.obj;
			switch (msg.what) {
				case MESSAGE_POST_RESULT:
					// There is only one result
					result.mTask.finish(result.mData[0]);
					break;
				case MESSAGE_POST_PROGRESS:
					result.mTask.onProgressUpdate(result.mData);
					break;
				case MESSAGE_POST_CANCEL:
					result.mTask.onCancelled();
					break;
			}
		}
	}

	public enum Status {
		PENDING,
		RUNNING,
		FINISHED,
	}

	/**
	 * Holds the execute arguments so the no-argument call() can pass them on to doInBackground.
	 */
	private abstract static class WorkerRunnable<Params, Result> implements Callable<Result> {
		Params[] mParams;
	}

	private static class AsyncTaskResult<Data> {
		final PrioityAsyncTask mTask;
		final Data[] mData;

		AsyncTaskResult(PrioityAsyncTask task, Data... data) {
			mTask = task;
			mData = data;
		}
	}

	/**
	 * Carries the priority and start time the queue comparator needs, plus the owning task for
	 * callback dispatch.
	 */
	private static class PrioityFutureTask<T> extends FutureTask<T> {

		private final PrioityAsyncTask<?, ?, ?> mTask;
		private final int mPriority;
		private long mStartTime;

		public PrioityFutureTask(PrioityAsyncTask<?, ?, ?> task, Runnable runnable, T result,
								 int prioity) {
			super(runnable, result);
			mTask = task;
			mPriority = prioity;
		}

		public PrioityFutureTask(PrioityAsyncTask<?, ?, ?> task, Callable<T> callable, int prioity) {
			super(callable);
			mTask = task;
			mPriority = prioity;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void done() {
			Message message;
			T result = null;
			try {
					result = get();
			} catch (InterruptedException e) {
				Log.w(LOG_TAG, e);
			} catch (ExecutionException e) {
				throw new RuntimeException("An error occured while executing"
						+ " doInBackground()",
						e.getCause());
			} catch (CancellationException e) {
				message = sHandler.obtainMessage(MESSAGE_POST_CANCEL,
						new PrioityAsyncTask.AsyncTaskResult<T>(mTask, (T[]) null));
				message.sendToTarget();
				return;
			} catch (Throwable t) {
				throw new RuntimeException("An error occured while executing"
						+ " doInBackground()", t);
			} finally {
				// This block runs for every outcome, including the cancel return and the rethrown
				// failures; a cancelled task's count is dropped by cancel() instead.
				synchronized (sLocker) {
					if (mPriority >= MIDDL_PRIORITY && !isCancelled()) {
						sHightModeCount--;
					}
					if (sHightModeCount <= 0) {
						sExecutor.setCorePoolSize(CORE_POOL_SIZE);
					}
				}
			}

			// The result is wrapped as a one-element array, matching the mData[0] read in
			// handleMessage.
			message = sHandler.obtainMessage(MESSAGE_POST_RESULT,
					new PrioityAsyncTask.AsyncTaskResult<T>(mTask, result));
			message.sendToTarget();
		}
	}
}
