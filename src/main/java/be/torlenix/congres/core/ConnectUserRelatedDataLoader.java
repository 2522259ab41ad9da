/*
 * Single shared loader that refreshes the connected user's data in a chain of background tasks.
 * startLoading reads feature flags from the database. It then runs up to four stages in fixed
 * order: invitations, public events, ratings, then matches. Each finished task starts the next
 * stage, and a disabled stage passes straight on. The busy flag rejects a second run while one is
 * going. A cancelled task ends the chain at once, without the final broadcasts.
 */
package be.torlenix.congres.core;

import android.content.Context;
import android.content.Intent;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.ToastActivity;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.tasks.FetchMMUserMatchesTask;
import be.torlenix.congres.tasks.FetchMMUserRatingsTask;
import be.torlenix.congres.tasks.GetInvitationsTask;
import be.torlenix.congres.tasks.GetPublicEventsTask;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;
import java.util.Map;

public class ConnectUserRelatedDataLoader {
	private static ConnectUserRelatedDataLoader instance = null;

	/**
	 * True from the start of a run until finish; while true, startLoading does nothing.
	 */
	private boolean busy;

	private boolean invitationsEnabled;
	private int currentUserId;
	private boolean eventsEnabled;
	private boolean suggestAndSwipeEnabled;
	private Context context;

	private boolean diffUpdateSuccess;

	/**
	 * Creates the instance lazily; the inner null check stops two threads that pass the outer
	 * check from each creating one.
	 */
	public static ConnectUserRelatedDataLoader getInstance() {
		if (instance == null) {
			synchronized (ConnectUserRelatedDataLoader.class) {
				if (instance == null) {
					instance = new ConnectUserRelatedDataLoader();
				}
			}
		}
		return instance;
	}

	private ConnectUserRelatedDataLoader() {
	}

	public boolean startLoading(Context ctx, boolean diffUpdateSuccess) {
		// Stored even when a run is already going, so a rejected call still changes what the
		// running chain's prepareToFinish reads.
		this.diffUpdateSuccess = diffUpdateSuccess;

		if (!busy) {
			busy = true;
			context = ctx;

			SQLiteDataHelper dataBaseHelper = OpenHelperManager.getHelper(ctx,
				SQLiteDataHelper.class);
			try {
				invitationsEnabled = ConfigUnits.getBoolean(dataBaseHelper,
					"networkingInvitationsEnabled");
				// A result of -1 makes goStage1 skip invitations.
				currentUserId = NetworkingUtils.ensureSelfUserExist(dataBaseHelper);
				eventsEnabled = dataBaseHelper.getPreparedQueries().isModuleEnabled(27) ||
					dataBaseHelper.getPreparedQueries().isContentListContains(27);

				suggestAndSwipeEnabled = dataBaseHelper.getPreparedQueries().isModuleEnabled(55) ||
					dataBaseHelper.getPreparedQueries().isContentListContains(55);

			} finally {
				if (dataBaseHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}

			goStage1();

			// Returns false if every stage was disabled, because the chain then runs synchronously
			// and finish has already cleared busy.
			return busy;
		} else {
			return false;
		}
	}

	private void goStage1() {
		if (invitationsEnabled && currentUserId != -1) {
			new GetInvitationsTask(context, currentUserId) {
				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);

					// Other screens learn that invitations were refreshed before the chain moves
					// on.
					ConnectUserRelatedDataLoader.this.context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(
						ConnectUserRelatedDataLoader.this.context, "INVITATION_NOTIFICATION")));
					goStage2();
				}

				@Override
				protected void onCancelled(Void aVoid) {
					super.onCancelled(aVoid);
					finish();
				}
			}.execute();
		} else {
			goStage2();
		}
	}

	private void goStage2() {
		if (eventsEnabled) {
			new GetPublicEventsTask(context) {
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					goStage3();
				}

				@Override
				protected void onCancelled(Boolean aBoolean) {
					super.onCancelled(aBoolean);
					finish();
				}
			}.execute();
		} else {
			goStage3();
		}
	}

	private void goStage3() {
		if (suggestAndSwipeEnabled) {
			new FetchMMUserRatingsTask(context, 0, false, false) {
				@Override
				protected void onPostExecute(Map<String, Object> objectMap) {
					super.onPostExecute(objectMap);
					goStage4();
				}

				@Override
				protected void onCancelled(Map<String, Object> objectMap) {
					super.onCancelled(objectMap);
					finish();
				}
			}.safeExecute();
		} else {
			goStage4();
		}
	}

	private void goStage4() {
		if (suggestAndSwipeEnabled) {
			new FetchMMUserMatchesTask(context) {
				@Override
				protected void onPostExecute(List<Integer> integers) {
					// Only a successful matches stage, or a skipped one, reaches prepareToFinish;
					// cancellation goes straight to finish.
					prepareToFinish();
					finish();
				}

				@Override
				protected void onCancelled() {
					finish();
				}
			}.safeExecute();
		} else {
			prepareToFinish();
			finish();
		}
	}

	private void prepareToFinish() {
		context.sendBroadcast(new Intent(
			ActivityUnits.buildCustomIntentAction(context, "MATCHED_USERS_NOTIFICATION")
		));

		// The completion toast is shown only when the caller reported a successful diff update.
		if (diffUpdateSuccess) {
			context.startActivity(new Intent(context, ToastActivity.class).putExtra("message",
				context.getString(R.string.update_complete)));
		}
		context.sendBroadcast(
			new Intent(ActivityUnits.buildCustomIntentAction(context, "action_diff_update"))
		);
	}

	private void finish() {
		// Drops the context so the long-lived singleton does not keep it, and clears busy so
		// startLoading can run again.
		context = null;
		busy = false;
	}
}
