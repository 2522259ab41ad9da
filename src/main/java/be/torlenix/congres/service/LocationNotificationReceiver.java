/*
 * Turns geofence transition broadcasts into notifications, keyed by geo location id. onReceive
 * reads the per-id in-area and app-started flags from Settings and compares the previous and
 * current state sent in the intent. Depending on that, it schedules a notification through
 * postNotification, cancels one through removeNotification, or does nothing. postNotification
 * throttles by the last posted time stored per id, then posts the PostNotificationRunnable at once
 * or delayed on the main-thread Handler. postingRunnables holds the pending runnable per id so a
 * later call can cancel it, and the runnable clears its slot and records the post time when it
 * runs.
 */
package be.torlenix.congres.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.DialogActivity;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.MessagesActivity;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ActionModel;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.PushNotificationModel;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.NotificationsUnits;
import be.torlenix.congres.utils.StringToSHA1;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;

public class LocationNotificationReceiver extends BroadcastReceiver {
	public static final String ARG_GEO_LOCATION_ID = "geo_location_id";
	public static final String ARG_PREVIOUS_IN_RANGE_STATE = "prev_in_range";
	public static final String ARG_CURRENT_IN_RANGE_STATE = "curr_in_range";

	public static final String ACTION_LOCATION_UPDATE = "ACTION_LOCATION_UPDATE";
	public static final String ACTION_APPLICATION_WAS_STARTED = "ACTION_APPLICATION_WAS_STARTED";

	/**
	 * Bound to the main looper, so every PostNotificationRunnable runs on the main thread. Entries
	 * in postingRunnables are set to null rather than removed, and the map lives only as long as
	 * this receiver instance.
	 */
	private Handler mUiHandler = new Handler(Looper.getMainLooper());
	private LinkedHashMap<Integer, Runnable> postingRunnables = new LinkedHashMap<>();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}

		// An intent without the id extra is ignored, since every stored key and the notification
		// id are derived from it.
		int geoLocationId = intent.getIntExtra(ARG_GEO_LOCATION_ID, -1);
		if (geoLocationId == -1) {
			return;
		}

		// The id is appended to the prefix: id 7 gives the keys "is_in_area7" and
		// "app_started_in_area7".
		String isInAreaKey = String.format("%s%d", "is_in_area", geoLocationId);
		String appStartedInAreaKey = String.format("%s%d", "app_started_in_area", geoLocationId);

		boolean prevInArea = Settings.get().getBoolean(isInAreaKey);
		boolean appStartedInArea = Settings.get().getBoolean(appStartedInAreaKey);

		// endsWith lets an action carrying a prefix, such as one built with the package name,
		// still match.
		if (intent.getAction().endsWith(ACTION_LOCATION_UPDATE)) {

			Log.i(getClass().getSimpleName(),
					String.format("%s, id = %s", ACTION_LOCATION_UPDATE, geoLocationId));

			// Both state extras are required, otherwise the update is ignored; the previous state
			// sent in the intent replaces the value read from Settings.
			if (intent.hasExtra(ARG_CURRENT_IN_RANGE_STATE) && intent.hasExtra(ARG_PREVIOUS_IN_RANGE_STATE)) {
				prevInArea = intent.getBooleanExtra(ARG_PREVIOUS_IN_RANGE_STATE, false);
				boolean currInArea = intent.getBooleanExtra(ARG_CURRENT_IN_RANGE_STATE, false);

				SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
				Cursor cursor = null;
				String[] COLUMNS = new String[]{
						"repeatable", "repeat_interval", "title",
						"message", "save_to_db", "link", "contentPageId", "type", "moduleActionType", "moduleItemId"
				};
				try {
					cursor = dbHelper.getPreparedQueries().getGeoLocations(geoLocationId, COLUMNS);

					if (cursor.moveToFirst()) {
						// -1 marks a non-repeatable location. A repeatable one converts seconds to
						// milliseconds, so a repeat_interval of 60 gives 60000.
						long interval = -1;
						if (cursor.getInt(cursor.getColumnIndex("repeatable")) == 1) {
							interval = (cursor.getInt(cursor.getColumnIndex("repeat_interval"))) * 1000;
						}

						String title = cursor.getString(cursor.getColumnIndex("title"));
						String message = cursor.getString(cursor.getColumnIndex("message"));
						boolean saveToDb = cursor.getInt(cursor.getColumnIndex("save_to_db")) == 1;
						String link = cursor.getString(cursor.getColumnIndex("link"));
						int contentPageId = cursor.getInt(cursor.getColumnIndex("contentPageId"));
						int moduleActionType = cursor.getInt(cursor.getColumnIndex("moduleActionType"));
						String moduleItemId = cursor.getString(cursor.getColumnIndex("moduleItemId"));
						// The type column must hold the exact name of an ActionType constant for
						// valueOf to accept it.
						ActionModel.ActionType type = ActionModel.ActionType.valueOf(cursor.getString(cursor.getColumnIndex("type")));

						Log.d(getClass().getSimpleName(), String.format("currInArea=%s, prevInArea=%s, appStartedInArea=%s, id=%s",
								currInArea, prevInArea, appStartedInArea, geoLocationId));

						// Entering the area posts a notification right away or after the throttle
						// delay.
						if (!prevInArea && currInArea) {
							postNotification(context, interval, title, message, geoLocationId, saveToDb, link, contentPageId, type, moduleActionType, moduleItemId);
						} else if (prevInArea && currInArea) {
							if (interval > 0 && !appStartedInArea) {
								postNotification(context, interval, title, message, geoLocationId, saveToDb, link, contentPageId, type, moduleActionType, moduleItemId);
							}
						} else if (prevInArea && !currInArea) {
							appStartedInArea = false;
							removeNotification(context, geoLocationId);
						}

						// Both flags are written only on a state change, so the reset of
						// appStartedInArea is persisted on exit.
						if (prevInArea != currInArea) {
							Settings.get().putBoolean(isInAreaKey, currInArea);
							Settings.get().putBoolean(appStartedInAreaKey, appStartedInArea);
						}
					}

				} finally {
					// Runs even when valueOf or the query throws, so the cursor is closed and the
					// helper released once for its one getHelper call.
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}

					if (dbHelper != null) {
						OpenHelperManager.releaseHelper();
					}
				}
			}

		} else if (intent.getAction().endsWith(ACTION_APPLICATION_WAS_STARTED)) {
			// Opening the app inside the area sets the flag that stops repeated notifications
			// until the user leaves, and removes the current one.
			if (prevInArea) {
				Log.i(getClass().getSimpleName(), "ACTION_APPLICATION_WAS_STARTED in the area - remove notification -" + geoLocationId);
				//cancel notification
				Settings.get().putBoolean(appStartedInAreaKey, true);
				removeNotification(context, geoLocationId);
			} else {
				Log.i(getClass().getSimpleName(), "ACTION_APPLICATION_WAS_STARTED outside the area - do nothing -" + geoLocationId);
			}
		}
	}

	/**
	 * protectionInterval is the minimum gap between two posts for one id. With -1, the elapsed
	 * time since lastTime is normally at least -1, so the notification is posted at once.
	 */
	private void postNotification(Context ctx, long protectionInterval, String title, String text, int geoLocationId, boolean saveToDb, String link, int contentPageId, ActionModel.ActionType actionType, int moduleActionType, String moduleItemId) {
		// Only the latest request per id stays scheduled, so an older delayed one is dropped
		// before a new one is queued.
		if (postingRunnables.get(geoLocationId) != null) {
			// it means we will post notification for sure
			// so I'll cancel a previously scheduled one
			Log.w(getClass().getSimpleName(), "Remove previously scheduled notification");
			mUiHandler.removeCallbacks(postingRunnables.get(geoLocationId));
			postingRunnables.put(geoLocationId, null);
		}

		long lastTime = Settings.get().getLong(String.format("%s%d", "last_time_notif_posted", geoLocationId));
		final long currTime = System.currentTimeMillis();
		PostNotificationRunnable mPostingRunnable = new PostNotificationRunnable(ctx, title, text, geoLocationId, saveToDb, link, contentPageId, actionType, moduleActionType, moduleItemId);

		// Stored before posting, so removeNotification can cancel it while it is still waiting.
		postingRunnables.put(geoLocationId, mPostingRunnable);

		// Example: with a 60000 ms interval and the last post 20000 ms ago, the runnable is
		// delayed by 60000 - 20000 = 40000 ms.
		if (currTime - lastTime >= protectionInterval) {
			// post new one immediately
			Log.d(getClass().getSimpleName(), "Post notification immediately ");
			mUiHandler.post(mPostingRunnable);
		} else {
			// time elapsed since last notification posted is shorter than specified protection interval
			//post new one with a little delay
			Log.d(
					getClass().getSimpleName(),
					String.format("Schedule notification with the delay of %1$.2f seconds", (float) (protectionInterval - (currTime - lastTime)) / 1000)
			);
			mUiHandler.postDelayed(mPostingRunnable, protectionInterval - (currTime - lastTime));
		}
	}

	/**
	 * Cancels a pending post first, then the shown notification, which uses the geo location id as
	 * its notification id.
	 */
	private void removeNotification(Context context, int geoLocationId) {
		if (postingRunnables.get(geoLocationId) != null) {
			// cancel a previously scheduled notification
			Log.w(getClass().getSimpleName(), "Remove previously scheduled notification");
			mUiHandler.removeCallbacks(postingRunnables.get(geoLocationId));
			postingRunnables.put(geoLocationId, null);
		}

		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.cancel(geoLocationId);
	}

	/**
	 * Captures everything needed to build the notification at run time, because the post may be
	 * delayed long after onReceive returns.
	 */
	private final class PostNotificationRunnable implements Runnable {
		private Context context;
		private String title;
		private String message;
		private int geoLocationId;
		private boolean saveToDb;
		private String link;
		private int contentPageId;
		private ActionModel.ActionType actionType;
		private int moduleActionType;
		private String moduleItemId;

		public PostNotificationRunnable(Context context, String title, String message, int geoLocationId, boolean saveToDb, String link, int contentPageId, ActionModel.ActionType type, int moduleActionType, String moduleItemId) {
			this.context = context;
			this.title = title;
			this.message = message;
			this.geoLocationId = geoLocationId;
			this.saveToDb = saveToDb;
			this.link = link;
			this.contentPageId = contentPageId;
			this.actionType = type;
			this.moduleActionType = moduleActionType;
			this.moduleItemId = moduleItemId;
		}

		@Override
		public void run() {
			long currTime = System.currentTimeMillis();

			{
				SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
				try {
					String sha1 = "";
					// If hashing throws, the trace is printed and the model keeps the initial sha1
					// value.
					try {
						sha1 = StringToSHA1.SHA1(title + ":" + message);

					} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					PushNotificationModel notificationModel = new PushNotificationModel();
					// The time is bumped by one before use, and the record id takes the low 32
					// bits of that millisecond value through the int cast.
					notificationModel.setTimeStamp(++currTime);
					notificationModel.setTitle(title);
					notificationModel.setMessage(message);
					notificationModel.setSha1(sha1);
					notificationModel.setId((int) currTime);
					notificationModel.setIsNew(true);

					// if notification is associated with a content page which should be opened
					if (NotificationsUnits.isDataNotification(actionType)) {
						// set data
						notificationModel.setBeaconData(actionType == ActionModel.ActionType.ACTION_SHOW_CONTENT_PAGE ? String.valueOf(contentPageId) : link);
						notificationModel.setBeaconActionType(actionType);
					}

					if (actionType == ActionModel.ActionType.ACTION_OPEN_MODULE_ITEM) {
						notificationModel.setContentActionType(moduleActionType);
						notificationModel.setContentData(moduleItemId);
					}

					// The record is written with createOrUpdate only when the location asks for
					// it, and the later broadcast depends on the same flag.
					if (saveToDb) {
						dbHelper.getPushNotificationDao().createOrUpdate(notificationModel);
					}

					// Data notifications are delegated to NotificationsUnits. Every other type is
					// built below.
					if (NotificationsUnits.isDataNotification(actionType)) {
						// post data notification
						NotificationsUnits.processDataNotification(context, actionType, geoLocationId, link,
								contentPageId, title, message, true, false);
					} else {

						Intent intent = null;

						if (actionType == ActionModel.ActionType.ACTION_OPEN_MODULE_ITEM) {

							intent = NotificationsUnits.buildContentIntent(context, title, moduleActionType, moduleItemId);

							// When no content intent can be built, a dialog shows the stored
							// label, or the bundled default text if the label is empty.
							if (intent == null) {
								String noDataNotificationLabel = LabelsModel.getLabel(dbHelper, "deep_linking_notification_no_data");
								intent = new Intent(context, DialogActivity.class);
								intent.putExtra("positiveButton", context.getString(R.string.ok));
								if (TextUtils.isEmpty(noDataNotificationLabel)) {
									noDataNotificationLabel = context.getString(R.string.nothing_to_show);
								}
								intent.putExtra("message", noDataNotificationLabel);
							}
						}

						NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
								.setSmallIcon(R.drawable.ic_notification);

						builder.setContentTitle(
								title
						);

						builder.setContentText(
								message
						);

						long[] pattern = {200, 300, 200};
						builder.setVibrate(pattern);

						builder
								.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
								.setAutoCancel(true);

						Intent resultIntent;

						// Without a module intent, a saved message opens MessagesActivity on its
						// notifications tab, and an unsaved one brings MainActivity to the front.
						if (intent == null) {
							if (saveToDb) {
								resultIntent = new Intent(context, MessagesActivity.class);
								// open notification tab
								resultIntent.putExtra("open_notifications", true);
							} else {
								resultIntent = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							}
						} else {
							resultIntent = intent;
						}

						TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

						// The parent stack is added only for an explicit intent with a component
						// set.
						if (resultIntent.getComponent() != null) {
							stackBuilder.addParentStack(resultIntent.getComponent());
						}

						stackBuilder.addNextIntent(resultIntent);
						// Using the geo location id as request code keeps one pending intent per
						// location, and FLAG_UPDATE_CURRENT refreshes its extras on each post.
						PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(geoLocationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						builder.setContentIntent(resultPendingIntent);

						NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						// Posting under the geo location id replaces an earlier notification for
						// the same location and matches the cancel in removeNotification.
						notifyManager.notify(geoLocationId, builder.build());

						if (saveToDb) {
							// Announces a newly saved message through the app's custom
							// "notifications_broadcast" action.
							context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(context, "notifications_broadcast")));
						}
					}

					// The bumped time becomes the reference that postNotification uses for the
					// throttle delay.
					Settings.get().putLong(String.format("%s%d", "last_time_notif_posted", geoLocationId), currTime);
					// Clears the slot so later calls see nothing pending for this id.
					postingRunnables.put(geoLocationId, null);
				} finally {
					if (dbHelper != null) {
						OpenHelperManager.releaseHelper();
					}
				}
			}
		}
	}
}
