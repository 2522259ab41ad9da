/*
 * Turns incoming push data messages into stored records and system notifications. onHandleIntent
 * passes the JSON in the "message" extra to sendNotification. That method sets the app language,
 * shared through Global.currentLanguage, and parses the push. It then branches on the optional
 * metadata type: types 1 to 4 post a notification to open a screen without storing the push. Type
 * 5, and pushes without metadata, go to a save path. There a SHA-1 check drops repeats, the push
 * is written with its isNew flag kept, and broadcasts go out. Match pushes are stored by
 * SaveUsersMatchTask in the background, and their notification is posted from its onComplete
 * callback.
 */
package be.torlenix.congres.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.DialogActivity;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.MessagesActivity;
import be.torlenix.congres.activities.SuggestAndSwipeActivity;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.InvitationModel;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.MMUserMatchesModel;
import be.torlenix.congres.models.mainmodels.PushNotificationModel;
import be.torlenix.congres.models.mainmodels.TempPushNotificationModel;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.NotificationsUnits;
import be.torlenix.congres.utils.StringToSHA1;
import be.torlenix.congres.utils.ViewUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService
{
	/**
	 * These names are passed through ActivityUnits.buildCustomIntentAction to form the broadcast
	 * actions this service sends after a push is stored or an invitation or match arrives.
	 */
	public static final String NOTIFICATION_BROADCAST = "notifications_broadcast";

	public static final String PUSH_ARRIVED_ACTION = "NEW_PUSH";

	public static final String ACTION_INVITATION_NOTIFICATION = "INVITATION_NOTIFICATION";

	public static final String ACTION_MATCHED_USERS_NOTIFICATION = "MATCHED_USERS_NOTIFICATION";

	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		// Only ordinary data messages with non-empty extras are handled; send-error and deleted
		// messages fall through without action.
		if (!extras.isEmpty())
		{
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
				// Failed to send message
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
				// Messages was deleted from server
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				try
				{
					// A malformed payload, or one missing "title" or "message", throws
					// JSONException out of sendNotification and is logged here; the database
					// helper is still released by its finally block.
					sendNotification(extras.getString("message"));
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Runs after every branch, so the wakeful start intent is completed even when nothing was
		// shown.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String data) throws JSONException
	{
		// Pushes are dropped when the payload is empty or the loggedInToApp setting is false.
		if (!TextUtils.isEmpty(data) && Settings.get().getBoolean("loggedInToApp"))
		{
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
			try
			{
				// Language fallback: the saved app language, else the device locale; if that is
				// not in Global.availableLanguages, the configured defaultLanguage is used.
				// Example: nothing saved, device locale "fr", and "fr" not available gives
				// defaultLanguage.
				String savedLang = Settings.get().getString("app_language");
				String lang;
				if (TextUtils.isEmpty(savedLang))
				{
					lang = Locale.getDefault().getLanguage();
				} else
				{
					lang = savedLang;
				}
				String realLang;
				if (Global.availableLanguages.contains(lang))
				{
					realLang = lang;
				} else
				{
					realLang = ConfigUnits.getString(dbHelper, "defaultLanguage");
				}
				Global.currentLanguage = realLang;
				ViewUtils.setDefaultResourceLanguage(this, realLang);
				ViewUtils.checkAndSendCurrentLanguageToServer(this, realLang);

				dbHelper.getPreparedQueries().deleteAllConnectionBetweenEventsAndPush(this);

				JSONObject jData = new JSONObject(data);

				long timestamp = System.currentTimeMillis();
				String title = jData.getString("title");
				String message = jData.getString("message");
				// optInt gives 0 when notificationId is absent, so every such push shares id 0 for
				// storage and for the duplicate hash.
				int id = jData.optInt("notificationId");
				int eventId = jData.optInt("accountId", 0);

				PushNotificationModel model = new PushNotificationModel();
				model.setTimeStamp(timestamp);
				model.setTitle(title);
				model.setMessage(message);
				model.setId(id);
				model.setEventId(eventId);
				model.setMetadata(jData.optString("metadata", null));

				Intent intent = null;
				int uniqueId = 0;
				boolean save = true;
				boolean needAddAsChild = false;

				if (model.getMetadata() != null)
				{
					// Any metadata turns saving off, and only type 5 turns it back on. Types 1 to
					// 4 only post a notification, and an unknown type posts nothing and stores
					// nothing.
					save = false;
					try
					{
						JSONObject metadata = new JSONObject(model.getMetadata());
						switch (metadata.getInt("type"))
						{
							case 1:
								// Each type adds its own offset to the user id: userId 42 gives
								// 2000042 here, 3000042 for an invitation, 4000042 for a match and
								// 5000042 for type 4. So for user ids below one million, different
								// types never replace each other's notification, while a repeat of
								// the same type for the same user does.
								uniqueId = 2000000 + metadata.getInt("userId");
								intent = new Intent(this, MessagesActivity.class);
								intent.putExtra("open_chats", true);
								intent.putExtra("ShowChat", true);
								intent.putExtra("user_id", metadata.getInt("userId"));

								processNetworkingMessageIntent(intent, uniqueId, title, message);
								break;
							case 2:
								int invId = metadata.getInt("invitationId");
								InvitationModel invitationModel = new InvitationModel();
								invitationModel.setId(invId);
								List<InvitationModel> savedInvitations = dbHelper.getInvitationsDao().queryBuilder()
										.where().eq("_id", invId).query();
								// A new invitation is marked new, and a stored one keeps its own
								// flag; a row is written only when none exists, with state
								// UNKNOWN.
								invitationModel.setIsNew(savedInvitations.isEmpty() || savedInvitations.get(0).isNew());
								if (savedInvitations.isEmpty())
								{
									invitationModel.setState(InvitationModel.State.UNKNOWN);
									dbHelper.getInvitationsDao().createOrUpdate(invitationModel);
								}
								// The notification id comes from userId, so an invitation push
								// needs both invitationId and userId; a missing key throws and is
								// caught below.
								uniqueId = 3000000 + metadata.getInt("userId");
								intent = new Intent(this, MessagesActivity.class);
								intent.putExtra("open_invitations", true);

								processNetworkingMessageIntent(intent, uniqueId, title, message);
								sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(this, ACTION_INVITATION_NOTIFICATION)));
								break;
							case 3:
								uniqueId = 4000000 + metadata.getInt("userId");
								intent = new Intent(this, SuggestAndSwipeActivity.class);
								final Bundle bData = new Bundle();
								bData.putInt("id", uniqueId);
								bData.putString("title", title);
								bData.putString("message", message);

								// The match is stored in the background, and the bundle carries
								// id, title and message to onComplete. The notification and
								// broadcast are posted only after that work ends, and only if a
								// local user id above 0 was found.
								new SaveUsersMatchTask(this, intent, bData)
								{
									@Override public void onComplete(Intent intent, Bundle data, int currentUserId)
									{
										if (getCurrentUserId() > 0)
										{
											intent.putExtra("current_user_id", getCurrentUserId());
											intent.putExtra("show_matches", true);

											processIntentWithParentStack(intent,
													data.getInt("id"),
													data.getString("title"),
													data.getString("message"));
											sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(getContext(), ACTION_MATCHED_USERS_NOTIFICATION)));
										}
									}
								}.safeExecute(metadata.getInt("userId"));
								break;
							case 4:
								uniqueId = 5000000 + metadata.getInt("userId");
								intent = new Intent(this, MainActivity.class);

								processNetworkingMessageIntent(intent, uniqueId, title, message);
								break;
							case 5:
								save = true;
								// Uses the push's own id, not a user id: id 7 gives 6000007.
								uniqueId = 6000000 + id;
								// Keeps the save path below from posting a second notification,
								// since this case posts its own through
								// processIntentWithParentStack.
								needAddAsChild = true;

								String c = metadata.optString("val");
								int at = metadata.optInt("at");

								// this action type is only shown in the notification center, not stored
								if (at == 66)
								{
									save = false;
								}

								model.setContentData(c);
								model.setContentActionType(at);
								intent = NotificationsUnits.buildContentIntent(this, title, at, c);
								// When buildContentIntent gives no intent, a DialogActivity shows
								// the deep_linking_notification_no_data label, or the
								// nothing_to_show string when that label is empty.
								if (intent == null)
								{
									String msg = LabelsModel.getLabel(dbHelper, "deep_linking_notification_no_data");
									intent = new Intent(this, DialogActivity.class);
									intent.putExtra("positiveButton", getString(R.string.ok));
									intent.putExtra("message", TextUtils.isEmpty(msg)
											? getString(R.string.nothing_to_show) : msg);
									processIntentWithParentStack(intent, uniqueId, title, message);
								} else
								{
									processIntentWithParentStack(intent, uniqueId, title, message);
								}
								break;
						}
					} catch (Exception ex)
					{
						// An error here is only logged; save keeps its current value, so a type 5
						// push that fails after save was set to true may still be stored.
						ex.printStackTrace();
					}
				}

				if (save)
				{
					// Repeats are dropped by hashing title, message and id: "Hi", "Yo" and 7 are
					// hashed as "HiYo7" and looked up in the temp push table, so the same triple
					// is stored and shown only once. If hashing or the query fails, canSave
					// becomes false and the push is dropped.
					boolean canSave = true;
					RuntimeExceptionDao<TempPushNotificationModel, Integer> tempPushDAO =
							dbHelper.getRuntimeExceptionDao(TempPushNotificationModel.class);

					String sha1 = "";
					try
					{
						sha1 = StringToSHA1.SHA1(String.format("%s%s%d", title, message, id));
						List<TempPushNotificationModel> tmps = tempPushDAO.queryBuilder().where().eq("push_sha1", sha1).query();

						canSave = tmps.isEmpty();
					} catch (Exception ex)
					{
						canSave = false;
						ex.printStackTrace();
					}

					if (canSave && !sha1.isEmpty())
					{
						try
						{
							TempPushNotificationModel tmpModel = new TempPushNotificationModel();
							tmpModel.setSha1(sha1);
							tempPushDAO.createOrUpdate(tmpModel);

							// A push id seen before keeps its stored isNew flag; an unseen id is
							// marked new.
							List<PushNotificationModel> savedModel = dbHelper.getPushNotificationDao().queryBuilder().where().eq("_id", id).query();
							if (savedModel.isEmpty())
							{
								model.setIsNew(true);
							} else
							{
								model.setIsNew(savedModel.get(0).isNew());
							}

							dbHelper.getPushNotificationDao().createOrUpdate(model);

							// Sent after the database write, so receivers that reload find the new
							// row.
							sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(this, PUSH_ARRIVED_ACTION)));
							sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(this, NOTIFICATION_BROADCAST)));

							// Replaces any intent built in the metadata branch; a tap opens the
							// notifications list for eventId.
							intent = new Intent(this, MessagesActivity.class);
							intent.putExtra("open_notifications", true);
							intent.putExtra("event_id", eventId);

							if (!needAddAsChild)
							{
								NotificationManager mNotificationManager = (NotificationManager)
										getSystemService(Context.NOTIFICATION_SERVICE);

								TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
								if (intent.getComponent() != null)
								{
									stackBuilder.addParentStack(intent.getComponent());
								}

								stackBuilder.addNextIntent(intent);
								// The truncated timestamp serves as both request code and
								// notification id, so each stored push gets its own notification
								// and PendingIntent instead of replacing the last one.
								PendingIntent contentIntent =
										stackBuilder.getPendingIntent((int) timestamp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

								NotificationCompat.Builder mBuilder =
										new NotificationCompat.Builder(this)
												.setSmallIcon(R.drawable.ic_notification)
												.setContentTitle(title)
												.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
												.setContentText(message)
												.setAutoCancel(true)
												.setContentIntent(contentIntent);

								mBuilder.setVibrate(new long[]{200, 300, 200});
								mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
								mNotificationManager.notify((int) timestamp, mBuilder.build());


							}
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			} finally
			{
				if (dbHelper != null)
				{
					OpenHelperManager.releaseHelper();
				}
			}
		}
	}

	/**
	 * Posts under notificationId, replacing any earlier notification with that id; with a null
	 * intent the notification has no tap action. FLAG_UPDATE_CURRENT refreshes the extras of an
	 * existing PendingIntent with the same request code.
	 */
	private void processNetworkingMessageIntent(Intent intent, int notificationId, String notificationTitle, String notificationMessage)
	{
		NotificationManager mNotificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);


		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_notification)
						.setContentTitle(notificationTitle)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
						.setContentText(notificationMessage)
						.setAutoCancel(true);

		if (intent != null)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			if (intent.getComponent() != null)
			{
				stackBuilder.addParentStack(intent.getComponent());
			}

			stackBuilder.addNextIntent(intent);

			PendingIntent contentIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			mBuilder.setContentIntent(contentIntent);
		}

		mBuilder.setVibrate(new long[]{200, 300, 200});
		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		mNotificationManager.notify(notificationId, mBuilder.build());
	}

	/**
	 * Unlike processNetworkingMessageIntent, it posts nothing when intent is null, opens with
	 * SINGLE_TOP and NEW_TASK, and its PendingIntent is ONE_SHOT, so it works for one tap only.
	 */
	private void processIntentWithParentStack(@Nullable Intent intent, int notificationId, String notificationTitle, String notificationMessage)
	{
		if (intent != null)
		{
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			if (intent.getComponent() != null)
			{
				stackBuilder.addParentStack(intent.getComponent());
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

			stackBuilder.addNextIntent(intent);

			PendingIntent contentIntent = stackBuilder.getPendingIntent(notificationId,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.ic_notification)
							.setContentTitle(notificationTitle)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
							.setContentText(notificationMessage)
							.setAutoCancel(true)
							.setContentIntent(contentIntent);

			mBuilder.setVibrate(new long[]{200, 300, 200});
			mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(notificationId, mBuilder.build());
		}
	}

	/**
	 * Records a match between the local user and the user id given to safeExecute, then passes the
	 * intent, the bundle and the user id it found to onComplete, which subclasses supply.
	 */
	private abstract class SaveUsersMatchTask extends AsyncTaskCompat<Integer, Void, Void>
	{
		private Context mContext;
		private Bundle data;
		private Intent intent;
		/**
		 * Written in doInBackground and read when the task ends; it stays 0 if the lookup throws
		 * before assignment.
		 */
		private int currentUserId;

		public SaveUsersMatchTask(Context context, Intent intent, Bundle data)
		{
			this.mContext = context;
			this.data = data;
			this.intent = intent;
		}

		public Context getContext()
		{
			return mContext;
		}

		public int getCurrentUserId()
		{
			return currentUserId;
		}

		@Override protected final Void doInBackground(Integer... params)
		{
			int otherUserId = params[0];
			SQLiteDataHelper database = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);

			try
			{
				currentUserId = NetworkingUtils.ensureSelfUserExist(database);

				// Both ids must be positive; otherwise nothing is written, but onComplete still
				// runs.
				if (currentUserId > 0 && otherUserId > 0)
				{
					List<MMUserMatchesModel> models =
							database.getMMUserMatchesDAO().queryBuilder().where()
									.eq("this_user", currentUserId).and()
									.eq("other_user", otherUserId).query();

					// An existing pair keeps its stored isNew flag and a new pair starts as new;
					// createIfNotExists leaves a matching stored row unchanged.
					boolean isNew = models.isEmpty() || models.get(0).isNew();
					database.getMMUserMatchesDAO().createIfNotExists(new MMUserMatchesModel(currentUserId, otherUserId, isNew));
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			} finally
			{
				if (database != null)
				{
					OpenHelperManager.releaseHelper();
				}
			}

			return null;
		}

		@Override protected final void onPostExecute(Void aVoid)
		{
			onComplete(intent, data, currentUserId);
		}

		/**
		 * onComplete runs on cancel too, seeing whatever currentUserId holds at that point,
		 * possibly 0, so its guard skips the notification.
		 */
		@Override protected void onCancelled(Void aVoid)
		{
			onComplete(intent, data, currentUserId);
		}

		public abstract void onComplete(Intent intent, Bundle data, int currentUserId);
	}
}
