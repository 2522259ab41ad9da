/*
 * Uploads the local user's favourite messages and registers this device's push registration id
 * with the server, until one attempt succeeds. onStartCommand calls performSend, which starts a
 * FavoritesSendTask; its background work posts the favourites first, then the device registration.
 * onPostExecute either sets the favoritesSent setting, so later starts do nothing, or calls
 * launchAlarm to schedule a retry. A retry alarm broadcasts to FavoritesAlarmReceiver, which
 * starts this service again. mSendTask and mRate are shared between the service and its inner
 * task; with mRate at its initial 0, launchAlarm cancels any pending alarm instead of scheduling
 * one.
 */
package be.torlenix.congres.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.MMBasemodel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesSendService extends Service
{
	private AlarmManager mAlarmManager;
	/**
	 * Holds the last started task; performSend checks its status so that at most one upload runs
	 * at a time within this service instance.
	 */
	private FavoritesSendTask mSendTask = null;

	/**
	 * Minutes between retry alarms; 0 or less makes launchAlarm cancel rather than schedule.
	 * Nothing shown assigns it, so it stays 0.
	 */
	private int mRate = 0;


	@Override public void onCreate()
	{
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	}

	@Override public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		performSend();
		launchAlarm(mRate);

		// If the process is killed, the service is not recreated on its own; only a later start or
		// the alarm runs it again.
		return START_NOT_STICKY;
	}

	private void launchAlarm(int rate)
	{
		Intent intentToFire = new Intent(ActivityUnits.buildCustomIntentAction(this, FavoritesAlarmReceiver.ACTION_SEND_FAVORITES_ALARM));
		// Request code 0 and the same action on every call make this PendingIntent match the one
		// from earlier calls, which is what lets the cancel branch remove an alarm set before.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, PendingIntent.FLAG_IMMUTABLE);

		if (rate > 0)
		{
			int alarmType = AlarmManager.ELAPSED_REALTIME;
			// Example: rate 15 gives 15 * 60 * 1000 = 900000 ms, so the first broadcast fires 15
			// minutes from now and then repeats every 15 minutes; ELAPSED_REALTIME does not wake a
			// sleeping device.
			long timeToRefresh = SystemClock.elapsedRealtime() + rate * 60 * 1000;
			mAlarmManager.setRepeating(alarmType, timeToRefresh, rate * 60 * 1000, alarmIntent);
		} else
		{

			// Cancels both the scheduled alarm and the PendingIntent itself.
			mAlarmManager.cancel(alarmIntent);
			alarmIntent.cancel();
		}
	}

	private void performSend()
	{
		String regId = Settings.get().getString("GCM regId");

		// Sends only when a push registration id exists, no earlier attempt has succeeded, and no
		// earlier task is still pending or running.
		if (!TextUtils.isEmpty(regId) && !Settings.get().getBoolean("favoritesSent") &&
				(mSendTask == null || mSendTask.getStatus().equals(AsyncTask.Status.FINISHED)))
		{
			mSendTask = new FavoritesSendTask(this);
			// Runs on the shared pool rather than the default serial executor, so it does not wait
			// behind other AsyncTasks; regId becomes params[0].
			mSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, regId);
		}
	}

	private class FavoritesSendTask extends AsyncTask<String, Void, Boolean>
	{
		private Context context;

		private FavoritesSendTask(Context context)
		{
			this.context = context;
		}

		@Override protected Boolean doInBackground(String... params)
		{
			// Paired with releaseHelper in the finally block, so the helper's reference count
			// stays balanced even when a request throws.
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			Boolean result = false;

			try
			{
				HashMap<String, String> headers = new HashMap<String, String>(1);
				headers.put("Accept", "json");
				headers.put("Content-Type", "application/json");
				headers.put("EO-Event-Code", "394");
				headers.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

				// -1 means no local user; the favourites upload is then skipped and the device is
				// registered without a user-id.
				int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);

				if (currentUserId != -1)
				{
					String url = ApiUrls.get(dbHelper, "meetandmatch.svc/users/{id}/favorite")
							.replace("{id}", String.valueOf(currentUserId));
					NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, headers);

					JSONObject data = new JSONObject();
					JSONArray array = new JSONArray();
					// Collects ids from both message tables, limited to rows marked favourite
					// whose parent_msg_id is -1.
					for (MMBasemodel model : dbHelper.getMessageMbDAO().queryBuilder().where().eq("favorite", true)
							.and().eq("parent_msg_id", -1).query())
					{
						array.put(model.getId());
					}

					for (MMBasemodel model : dbHelper.getMessageOtherDAO().queryBuilder().where().eq("favorite", true)
							.and().eq("parent_msg_id", -1).query())
					{
						array.put(model.getId());
					}
					data.put("favoriteMessages", array);
					request.setData(data.toString());

					NetworkResponse response = Network.doRequest(request);
					// Integer division groups status codes: 200 or 204 give 2 and go on, 404 gives
					// 4 and returns false here, so the device registration below is not attempted.
					if (response.getResponseCode() / 100 != 2)
					{
						return result;
					}
				}

				String url = ApiUrls.get(dbHelper, "mobile.svc/integration/devices");
				NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, headers);

				JSONObject data = new JSONObject();
				data.put("registration-id", params[0]);
				data.put("platform-id", 1);
				data.put("device-os", Build.VERSION.RELEASE);
				if (currentUserId != -1)
				{
					data.put("user-id", String.valueOf(currentUserId));
				}
				request.setData(data.toString());

				NetworkResponse response = Network.doRequest(request);
				result = response.getResponseCode() / 100 == 2;
			} catch (Exception ex)
			{
				// Any JSON, database or network exception is logged and leaves result false, which
				// onPostExecute treats as a failed attempt.
				ex.printStackTrace();
			} finally
			{
				if (dbHelper != null)
				{
					OpenHelperManager.releaseHelper();
				}
			}

			return result;
		}

		@Override protected void onPostExecute(Boolean aBoolean)
		{
			// Success sets favoritesSent so performSend skips all later starts; failure calls
			// launchAlarm, which schedules a retry only when mRate is positive.
			if (aBoolean)
			{
				Settings.get().putBoolean("favoritesSent", true);
			} else
			{
				launchAlarm(mRate);
			}
		}
	}
}
