package com.melnerio.app.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

/**
 * On HONEYCOMB and later, plain execute runs tasks one at a time. This lets a task use the shared
 * thread pool instead.
 */
public abstract class ThreadPoolAsyncTask <Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	// On HONEYCOMB and higher, AsyncTask runs serially by default.
	 private static final boolean IS_SERIAL_EXECUTOR_BY_DEFAULT = BuildHelper.HAS_HONEY_COMB;

	private boolean isAsync = true;

	/**
	 * Runs the task on {@link AsyncTask#THREAD_POOL_EXECUTOR} when the task is
	 * async and the device runs HONEYCOMB or higher; otherwise falls back to
	 * {@link AsyncTask#execute(Object...)}.
	 * 
	 * @see #setAsync(boolean)
	 */
	@SuppressLint("NewApi")
	public void executeOnCustomExecutor(Params... params) {
		// executeOnExecutor exists only from HONEYCOMB, which the flag guarantees, hence the lint
		// suppression.
		if (isAsync && IS_SERIAL_EXECUTOR_BY_DEFAULT) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			execute(params);
		}
	}

	/**
	 * Sets whether {@link #executeOnCustomExecutor(Object...)} should use the
	 * thread pool executor. Must be set before the task is executed.
	 * 
	 * @param isAsync
	 *            if the {@link AsyncTask} must be executed async or synchronized
	 * @return this task
	 */
	protected AsyncTask<Params, Progress, Result> setAsync(final boolean isAsync) {
		this.isAsync = isAsync;
		return this;
	}
}
