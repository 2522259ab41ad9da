/*
 * AsyncTask whose safeExecute runs it on the shared thread pool, so tasks started through it run
 * side by side instead of queueing behind each other on the serial executor.
 */
package be.torlenix.congres.tasks;

import android.os.AsyncTask;

public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> safeExecute(Params... params) {
		return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
