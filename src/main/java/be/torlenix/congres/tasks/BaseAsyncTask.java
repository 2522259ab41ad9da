/*
 * Base for tasks with no input that may show a progress dialog while they run; execute() runs
 * every subclass on the shared thread pool.
 */
package be.torlenix.congres.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import be.torlenix.congres.widgets.CustomProgressDialog;

public abstract class BaseAsyncTask<T> extends AsyncTask<Void, Void, T> {

	/**
	 * Placeholders that subclasses replace in URL templates, as ChangePasswordTask does with
	 * KEY_ID.
	 */
	public static final String KEY_VERSION = "{version}";
	public static final String KEY_ID = "{id}";

	private boolean isNeedProgress = false;
	private CustomProgressDialog progress;
	private Context context;

	public BaseAsyncTask(){}
	
	public BaseAsyncTask(Context context){
		this.context = context;
	}

	protected BaseAsyncTask(Context context, boolean isNeedProgress) {
		this.context = context;
		this.isNeedProgress = isNeedProgress;
	}

	protected Context getContext(){
		return this.context;
	}

	@Override
	protected void onPreExecute() {
		// Cancelling the dialog cancels the task with interrupt and drops the reference, so
		// onPostExecute has nothing to dismiss.
		if (isNeedProgress) {
			progress = new CustomProgressDialog(context);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					BaseAsyncTask.this.cancel(true);
					progress = null;
				}
			});
		}
	}

	@Override
	protected void onPostExecute(T t) {
		// Subclasses that override onPostExecute must call super, or the dialog is never
		// dismissed.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	@SuppressLint("NewApi")
	public AsyncTask execute() {
		// The thread pool lets these tasks run side by side instead of on AsyncTask's serial
		// executor.
		return this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new Void[] {});
	}

}
