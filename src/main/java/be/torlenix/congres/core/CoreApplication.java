/*
 * Application entry point. It publishes itself as a static context and records the network state
 * at startup. It registers receivers for app-specific actions and for screen and connectivity
 * changes, and loads Settings. Unless Global.isDBInitialization is set, it copies the bundled
 * database to the file system. When that copy succeeds, it also writes the look-and-feel images
 * for the device's screen density. It also creates and caches one analytics Tracker per
 * TrackerName on first request.
 */
package be.torlenix.congres.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.LooknFeelImage;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.service.LocationNotificationReceiver;
import be.torlenix.congres.service.LocationTrackingAlarmReceiver;
import be.torlenix.congres.service.NetworkStateBroadcastReceiver;
import be.torlenix.congres.service.ScreenOnOffReceiver;
import be.torlenix.congres.service.UploadSuggestAndSwipeAlarmReceiver;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.FilesUtils;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.List;

public class CoreApplication extends MultiDexApplication {
	/**
	 * Set in onCreate, so it is null before the application has been created.
	 */
	public static Context context;
	/**
	 * Seeded in onCreate and then read and replaced through the static accessors, so other code
	 * can tell when availability changes.
	 */
	private static boolean prevNetworkAvailableState;
	private NetworkStateBroadcastReceiver mNetworkStateBroadcastReceiver;
	private BroadcastReceiver			  mScreenStateReceiver;
	private BroadcastReceiver			  mLocationTrackingAlarmReceiver;
	private BroadcastReceiver			  mLocationNotificationReceiver;
	private BroadcastReceiver             mUploadSuggestAndSwipeAlarmReceiver;

	/**
	 * Filled lazily by getTracker; access is guarded by that method's lock.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	static {
		// Runs when the class loads, before onCreate, so vector resources are enabled before any
		// view is inflated.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override public void onCreate() {
		super.onCreate();
		CoreApplication.context = this;

		MultiDex.install(this);

		prevNetworkAvailableState = Network.isNetworkAvailable(getApplicationContext());

		mLocationTrackingAlarmReceiver = new LocationTrackingAlarmReceiver();
		// Action names are expanded by buildCustomIntentAction, so these receivers match only the
		// app-specific forms of the names.
		registerReceiverBuildAction(mLocationTrackingAlarmReceiver, new String[] {"ACTION_LOCATION_TRACKING_ALARM"});
		mLocationNotificationReceiver = new LocationNotificationReceiver();
		registerReceiverBuildAction(mLocationNotificationReceiver, new String[] {"ACTION_LOCATION_UPDATE",
			"ACTION_APPLICATION_WAS_STARTED"});

		mUploadSuggestAndSwipeAlarmReceiver = new UploadSuggestAndSwipeAlarmReceiver();
		registerReceiverBuildAction(mUploadSuggestAndSwipeAlarmReceiver, new String[]{"ACTION_UPLOAD_SUGGEST_AND_SWIPE_ALARM"});

		mScreenStateReceiver = new ScreenOnOffReceiver();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Screen on and off broadcasts reach only receivers registered in code, so this one is
		// registered here, not in the manifest.
		registerReceiver(mScreenStateReceiver, filter);

		mNetworkStateBroadcastReceiver = new NetworkStateBroadcastReceiver();
		registerReceiver(mNetworkStateBroadcastReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		Settings.get(getApplicationContext());

		// The && short-circuits: when the flag is set, the database copy is not even attempted.
		// The image copy runs only when the copy returns true.
		if (!Global.isDBInitialization && FilesUtils.copyDBToFS(this)) {
			ImageUtils.init(this);

			SQLiteDataHelper sqLiteDataHelper =
					OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
			try {
				RuntimeExceptionDao<LooknFeelImage, ?> imageDao =
						sqLiteDataHelper.getRuntimeExceptionDao(LooknFeelImage.class);

				List<LooknFeelImage> lfImages = imageDao.queryForAll();
				FilesUtils.copyImagesToFS(this, lfImages, LFUtils.getScreenDpi(this));

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (sqLiteDataHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
	}

	/**
	 * On the first request for a name, a tracker is built from its XML configuration: APP_TRACKER
	 * uses app_tracker and any other name uses global_tracker. Later calls return the cached
	 * instance.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker tracker;
			if (trackerId == TrackerName.APP_TRACKER) {
				tracker = analytics.newTracker(R.xml.app_tracker);
			} else {
				tracker = analytics.newTracker(R.xml.global_tracker);
			}
			mTrackers.put(trackerId, tracker);

		}
		return mTrackers.get(trackerId);
	}

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 * Trackers are created once and cached in the Application object.
	 */
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
	}

	public static boolean getPrevNetworkAvailableState() {
		return prevNetworkAvailableState;
	}

	public static void setPrevNetworkAvailableState(
            boolean prevNetworkAvailableState) {
		CoreApplication.prevNetworkAvailableState = prevNetworkAvailableState;
	}

	/**
	 * Expands each name into the app-specific action and adds it to one filter, so a single
	 * receiver handles all of them.
	 */
	private void registerReceiverBuildAction(BroadcastReceiver br, String[] actionNames) {
		IntentFilter selectFilter = new IntentFilter();
		for (String actionName : actionNames) {
			selectFilter.addAction(ActivityUnits.buildCustomIntentAction(getApplicationContext(), actionName));
		}
		registerReceiver(br, selectFilter);
	}
}
