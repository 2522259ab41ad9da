/*
 * Brings the networking data up to date before a networking screen opens. startProcess first
 * updates the networking users when asked (a single-module diff update), then fetches the
 * messages (the public ones only when asked, the private ones whenever a user is logged in), and
 * finally starts the given screen. Only one process runs at a time; isInProgress tells callers to
 * wait, and cancel stops the running step so the screen is not opened.
 */
package be.torlenix.congres.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.tasks.DiffUpdateTask;
import be.torlenix.congres.tasks.FetchNetworkingMessagesTask;

public class UpdateNetworkingController {
	private static UpdateNetworkingController instance;

	private boolean inProgress;
	private BaseAsyncTask<?> currentTask;

	public static synchronized UpdateNetworkingController getInstance() {
		if (instance == null) {
			instance = new UpdateNetworkingController();
		}
		return instance;
	}

	private UpdateNetworkingController() {
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public void cancel() {
		inProgress = false;
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
	}

	public void startProcess(final Context context, boolean updateNetworkingUsers, final Intent intent,
			final boolean isNeedDialog, final boolean getPublicMessages) {
		if (inProgress) {
			return;
		}
		inProgress = true;
		if (updateNetworkingUsers) {
			DiffUpdateTask task = new DiffUpdateTask(context, null, null, DiffUpdateTask.UPDATE_NETWORKING_USERS, false, false) {
				@Override
				protected void onPostExecute(UpdateResult updateResult) {
					super.onPostExecute(updateResult);
					if (currentTask == this) {
						fetchMessages(context, intent, isNeedDialog, getPublicMessages);
					}
				}
			};
			currentTask = task;
			task.execute();
		} else {
			fetchMessages(context, intent, isNeedDialog, getPublicMessages);
		}
	}

	private void fetchMessages(final Context context, final Intent intent, boolean isNeedDialog, boolean getPublicMessages) {
		FetchNetworkingMessagesTask task = new FetchNetworkingMessagesTask(context, isNeedDialog, getPublicMessages) {
			@Override
			protected void onPostExecute(Boolean haveData) {
				super.onPostExecute(haveData);
				if (currentTask == this) {
					currentTask = null;
					inProgress = false;
					openScreen(context, intent);
				}
			}

			@Override
			protected void onCancelled(Boolean haveData) {
				super.onCancelled(haveData);
				// Cancelling the progress dialog cancels the task without going through cancel().
				if (currentTask == this) {
					currentTask = null;
					inProgress = false;
				}
			}
		};
		currentTask = task;
		task.execute();
	}

	private void openScreen(Context context, Intent intent) {
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, 0);
		} else {
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
