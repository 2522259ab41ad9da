/*
 * Runs periodic location checks on a background HandlerThread and reports, for each stored geo
 * area, whether the device is inside it now and whether it was inside at the previous check.
 * onStartCommand uses the start type and the time since the last run to decide whether to run an
 * iteration, and arms a single exact wake-up alarm with a short or long interval. The worker
 * handler runs onHandleServiceIteration, which listens to the network and GPS providers on the
 * main looper while it polls the shared fix lists under a lock. It then posts results to a
 * main-thread handler, which broadcasts each area's state and stops the service by start id.
 * Static fields keep the last run time and the alarm interval across service instances within the
 * same process.
 */
package be.torlenix.congres.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.ConfigUnits;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class LocationTrackingService extends Service {
    /**
     * Only these four values are accepted: startIt rejects any other value, and onStartCommand
     * treats an intent without the extra as a manual start.
     */
    public static final int START_TYPE_MANUAL = 1;     //start by user or automatically
    public static final int START_TYPE_ALARM = 2;
    public static final int START_TYPE_SCREEN_ON = 3;
    public static final int START_TYPE_SCREEN_OFF = 4;

    private static final String ARG_START_TYPE = "start_type";

    /**
     * Codes for the result handler: RELAUNCH only stops this start id, NORELAUNCH first cancels
     * the pending alarm and then stops, and LOCATION_UPDATE carries one area's in/out state.
     */
    private static final int MSG_RESULT_COMPLETE_RELAUNCH = 1;
    private static final int MSG_RESULT_COMPLETE_NORELAUNCH = 2;
    private static final int MSG_RESULT_LOCATION_UPDATE = 3;

    private final static String TAG = "LocationTrackingService";
    /**
     * Alarm intervals in milliseconds: 90 s is used after a screen-off start, and 30 s after
     * manual and screen-on starts.
     */
    private final static long LOCATION_TRACKING_INTERVAL_LONG = 90000L;
    private final static long LOCATION_TRACKING_INTERVAL_SHORT = 30000L;
    /**
     * Minimum gap between GPS uses: 20 min at night and whenever both providers are enabled, 7 min
     * in daytime when GPS is the only provider.
     */
    private final static long GPS_PROTECTION_INTERVAL_NIGHT = 1200000L;
    private final static long GPS_PROTECTION_INTERVAL_DAY = 420000L;

    private final static long mLocationTrackingIntervalLong = LOCATION_TRACKING_INTERVAL_LONG;
    private final static long mLocationTrackingIntervalShort = LOCATION_TRACKING_INTERVAL_SHORT;
    private final static long mGpsProtectionIntervalHight = GPS_PROTECTION_INTERVAL_NIGHT;
    private final static long mGpsProtectionIntervalDay = GPS_PROTECTION_INTERVAL_DAY;

    /**
     * Guards both fix lists, which the listeners fill on the main thread while the worker's poll
     * loop reads them.
     */
    private final Object lockerLocationData = new Object();
    private final List<Location> mNetLocations = new ArrayList<>(20);
    private final List<Location> mGpsLocations = new ArrayList<>(20);
    private volatile Looper mWorkerLooper;
    private volatile ServiceWorkerHandler mWorkerHandler;
    private volatile ServiceResultHandler mResultHandler;

    /**
     * Static, so the elapsed-time checks in onStartCommand still see the last run after the
     * service is destroyed and re-created; the initial zero makes the first screen event look long
     * overdue.
     */
    private static long mLastTimeServiceWasExecuted = 0;
    /**
     * Interval of the alarm armed most recently; an alarm start reuses it, so the chain of
     * single-shot alarms keeps the last chosen rate.
     */
    private static long mLastDelay = mLocationTrackingIntervalShort;


    /**
     * Validates the start type before starting the service, so a bad value fails at the caller
     * with IllegalArgumentException instead of being handled as a manual start.
     */
    public static void startIt(Context ctx, int startType) {
        if (startType == START_TYPE_ALARM || startType == START_TYPE_MANUAL || startType == START_TYPE_SCREEN_ON || startType == START_TYPE_SCREEN_OFF)
            ctx.startService(new Intent(ctx, LocationTrackingService.class).putExtra(ARG_START_TYPE, startType));
        else
            throw new IllegalArgumentException("Bad start type argument for service");
    }


    //=======================================================
    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(TAG, "onCreate()");

        // Results go to the main looper, so broadcasts and stopSelf run on the main thread, while
        // the blocking iteration of up to 90 s runs on its own HandlerThread.
        mResultHandler = new ServiceResultHandler(this, Looper.getMainLooper());

        HandlerThread thread = new HandlerThread(this.getClass().getSimpleName());
        thread.start();
        mWorkerLooper = thread.getLooper();
        mWorkerHandler = new ServiceWorkerHandler(mWorkerLooper);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        boolean execute = false;
        // A null intent skips the switch, so no iteration runs and the start is only acknowledged
        // below.
        if (intent != null) {
            boolean everStartedManualy = Settings.get().getBoolean("ever_started_manually");
            long timeElapsed = System.currentTimeMillis() - mLastTimeServiceWasExecuted;

            switch (intent.getIntExtra(ARG_START_TYPE, START_TYPE_MANUAL)) {
                case START_TYPE_MANUAL:
                    Log.e(TAG, "---> Start MANUALLY. timeElapsed=" + timeElapsed);
                    execute = true;

                    Settings.get().putBoolean("ever_started_manually", true);
                    // Records that the user has started tracking, which enables the screen-event
                    // branches, and arms the first alarm 30 s ahead.
                    rechargeAlarmManager(mLocationTrackingIntervalShort, mLocationTrackingIntervalShort);
                    break;

                case START_TYPE_ALARM:
                    Log.e(TAG, "---> Start from ALARM. timeElapsed=" + timeElapsed);
                    execute = true;

                    // The alarm is single-shot, so each alarm start re-arms it with the last
                    // interval to keep the chain going.
                    rechargeAlarmWithTheLastDelay();
                    break;

                case START_TYPE_SCREEN_ON:
                    Log.e(TAG, "---> Start from SCREEN ON. timeElapsed=" + timeElapsed);
                    // Screen events act only after a manual start. Example: screen on 10 s after
                    // the last run gives 10000 < 30000, so no iteration runs and the alarm is set
                    // 20000 ms ahead, with 30000 kept as the next interval.
                    if (everStartedManualy){
                        if (timeElapsed >= mLocationTrackingIntervalShort) {
                            execute = true;
                            rechargeAlarmManager(mLocationTrackingIntervalShort, mLocationTrackingIntervalShort);
                        }
                        else
                            //корректировка таймера на оставшееся время
                            rechargeAlarmManager(mLocationTrackingIntervalShort - timeElapsed, mLocationTrackingIntervalShort);
                    }
                    break;

                case START_TYPE_SCREEN_OFF:
                    Log.e(TAG, "---> Start from SCREEN OFF. timeElapsed=" + timeElapsed);
                    if (everStartedManualy){
                        // Example: screen off 50 s after the last run gives 50000 < 90000, so the
                        // alarm fires in 40 s and later alarms come every 90 s.
                        if (timeElapsed >= mLocationTrackingIntervalLong) {
                            execute = true;
                            rechargeAlarmManager(mLocationTrackingIntervalLong, mLocationTrackingIntervalLong);
                        }
                        else
                            //корректировка таймера на оставшееся время
                            rechargeAlarmManager(mLocationTrackingIntervalLong - timeElapsed, mLocationTrackingIntervalLong);
                    }
                    break;
            }
        }

        if (execute) {
            // Stamped when the iteration is queued, not when it finishes, so the screen checks
            // count from dispatch.
            mLastTimeServiceWasExecuted = System.currentTimeMillis();

            // startId travels in arg1 through the worker and back to the result handler, which
            // passes it to stopSelf.
            Message msg = mWorkerHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            mWorkerHandler.sendMessage(msg);
        }
        else
            // queued behind an iteration still running on the worker, so that it is not cut off
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mResultHandler.sendMessage(mResultHandler.obtainMessage(MSG_RESULT_COMPLETE_RELAUNCH, startId, 0, 0));
                }
            });

        // The service is not restarted after the system kills it; only a new start, such as the
        // next alarm, brings it back.
        return START_NOT_STICKY;
    }


    private void rechargeAlarmWithTheLastDelay() {
        rechargeAlarmManager(mLastDelay, mLastDelay);
    }

    /**
     * Cancels any pending alarm with the same action and request code 0, then sets a single
     * RTC_WAKEUP alarm at now + del; interval is only remembered for the next alarm start.
     * setExact is used from KitKat on because set() may be deferred there.
     */
    private void rechargeAlarmManager(long del, long interval) {
        mLastDelay = interval;
        Log.d(TAG, "---> Recharge alarm. Initial del = " + del + "  |  Repeat interval" + interval);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(ActivityUnits.buildCustomIntentAction(this.getApplicationContext(), "ACTION_LOCATION_TRACKING_ALARM")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + del, alarmIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + del, alarmIntent);
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy()");
        // Quitting the looper drops queued messages; an iteration that is already running
        // continues until its poll loop ends.
        mWorkerLooper.quit();
    }


    /**
     * Returns false only when the event window has passed, which leads the result handler to
     * cancel the alarm. It returns true in every other case, including missing event dates, a
     * window not yet started, no providers, GPS throttling or no fix.
     */
    private boolean onHandleServiceIteration() {
        Log.i(TAG, "---=== Start handling ===---");
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            Date eventStart = ConfigUnits.getEventStart(dbHelper);
            Date eventEnd = ConfigUnits.getEventEnd(dbHelper);
            if (eventStart == null || eventEnd == null)
                return true;

            // The window runs from midnight of the start day to midnight after the end day, in the
            // default time zone. Example: an event ending at 18:00 on its last day stays active
            // until 00:00 of the next day.
            Calendar dpStart = new GregorianCalendar();
            dpStart.setTime(eventStart);
            dpStart.set(Calendar.HOUR_OF_DAY, 0);
            dpStart.set(Calendar.SECOND, 0);
            dpStart.set(Calendar.MINUTE, 0);
            dpStart.set(Calendar.MILLISECOND, 0);
            dpStart.getTimeInMillis();

            Calendar dpEnd = new GregorianCalendar();
            dpEnd.setTime(eventEnd);
            dpEnd.set(Calendar.HOUR_OF_DAY, 0);
            dpEnd.set(Calendar.SECOND, 0);
            dpEnd.set(Calendar.MINUTE, 0);
            dpEnd.set(Calendar.MILLISECOND, 0);
            dpEnd.setTimeInMillis(dpEnd.getTimeInMillis() + 86400000L);

            Calendar now = new GregorianCalendar();
            if (now.before(dpStart)) {
                Log.d(TAG, "Event not yet started");
                return true;
            } else if (now.after(dpEnd)) {
                Log.e(TAG, "Event has been finished");
                return false;
            }

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Index 0 is the network provider and index 1 is GPS; the provider branch and the fix
            // selection below both read this array.
            boolean providers[] = new boolean[]{locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER), locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)};
            // each iteration judges only the fixes it collects itself
            synchronized (lockerLocationData) {
                mNetLocations.clear();
                mGpsLocations.clear();
            }

            // timeOfEnd is the poll timeout counted from now: 90 s with the network only, 45 s
            // with GPS only, 60 s when both providers are enabled and GPS is turned on, and 90 s
            // when both are enabled but GPS is held back.
            boolean needUseGps = false;
            boolean turnOnGps = false;
            boolean turnOnNet = false;
            long timeElapsed = 0;
            long timeOfEnd = 60000L;
            long lastTimeGpsUsed = Settings.get().getLong("last_time_gps_used");

            //попытка определить провайдер для применения.
            if (!providers[0] && !providers[1]) {
                Log.e(TAG, "No location providers available");
                return true;
            } else if (providers[0] && !providers[1]) {
                Log.d(TAG, "Only network provider");

                // Fixes are delivered on the main looper because the worker thread stays busy
                // sleeping in the poll loop and could not run the callbacks; the listener asks for
                // updates every 500 ms with no minimum distance.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, mNetworkListener, Looper.getMainLooper());
                timeOfEnd = 90000L;
                turnOnNet = true;
            } else if (providers[1] && !providers[0]) {
                Log.d(TAG, "Only GPS provider");

                long gpsProtInterval;
                // Daytime means hours 9 through 19. Example: at 14:00 with GPS last used 5 min
                // ago, 300000 < 420000, so this iteration ends and logs 120000 ms left.
                if (now.get(Calendar.HOUR_OF_DAY) > 8 && now.get(Calendar.HOUR_OF_DAY) < 20) {
                    gpsProtInterval = mGpsProtectionIntervalDay;
                } else {
                    gpsProtInterval = mGpsProtectionIntervalHight;
                }

                if (now.getTimeInMillis() - lastTimeGpsUsed < gpsProtInterval) {
                    Log.e(TAG, "GPS protection interval must be honored. Time left - " + (gpsProtInterval - (now.getTimeInMillis() - lastTimeGpsUsed)));
                    return true;
                } else {
                    timeOfEnd = 45000L;

                    turnOnGps = true;
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, mGpsListener, Looper.getMainLooper());
                    // The timestamp is stored when GPS is switched on, not when a fix arrives, so
                    // a run that gets no GPS fix still counts against the interval.
                    Settings.get().putLong("last_time_gps_used", now.getTimeInMillis());
                }
            } else if (providers[1] && providers[0]) {
                Log.d(TAG, "Both GPS and NETWORK providers");
                timeOfEnd = 90000L;

                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, mNetworkListener, Looper.getMainLooper());
                turnOnNet = true;

                // With both providers enabled, the 20-minute interval applies at any hour, and the
                // comparison is strict here, unlike in the GPS-only branch.
                if (now.getTimeInMillis() - lastTimeGpsUsed > mGpsProtectionIntervalHight) {
                    Log.d(TAG, "GPS is on");
                    timeOfEnd = 60000L;
                    needUseGps = true;
                    turnOnGps = true;

                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, mGpsListener, Looper.getMainLooper());
                    Settings.get().putLong("last_time_gps_used", now.getTimeInMillis());
                } else
                    Log.e(TAG, "GPS protection interval must be honored. Time left - " + (mGpsProtectionIntervalHight - (now.getTimeInMillis() - lastTimeGpsUsed)));
            }

            //ожидание получения позиционирования. При включенных обоих провайдерах с GPS ждем минимальное время набора, иначе берем первый подходящий результат до таймаута
            Location desiredLocation = null;
            // While GPS is listening next to the network, the loop keeps collecting until 25 s
            // have passed even after it has a fix, so later GPS fixes can replace an early network
            // one.
            final long timeAcquireEnd = needUseGps ? 25000L : 0;
            // The loop stops when a fix is chosen and the acquire time has passed, or in any case
            // at timeOfEnd. Example, with both providers and GPS on: a network fix at 3 s and a
            // GPS fix at 12 s lead to re-choosing the best one each pass until 25 s.
            do {
                try { Thread.sleep(50); }
                catch (InterruptedException e) { e.printStackTrace(); }
                synchronized (lockerLocationData) {
                    if (mGpsLocations.size() > 0 || mNetLocations.size() > 0) {
                        // Selection: with the network only, the first network fix; with GPS only,
                        // the best of at least 4 GPS fixes; with both, the best of all fixes once
                        // any GPS fix exists, else the first network fix.
                        if (providers[0] && !providers[1])
                            desiredLocation = mNetLocations.get(0);

                        else if (!providers[0] && providers[1]) {
                            if (mGpsLocations.size() >= 4)
                                desiredLocation = getBestLocation(mGpsLocations);
                        } else if (mNetLocations.size() > 0) {
                            if (mGpsLocations.size() > 0) {
                                List<Location> locations = new ArrayList<>(mNetLocations.size() + mGpsLocations.size());
                                locations.addAll(mNetLocations);
                                locations.addAll(mGpsLocations);
                                desiredLocation = getBestLocation(locations);
                            } else {
                                desiredLocation = mNetLocations.get(0);
                            }
                        }
                    }
                }
                // Measured from now, which was taken before the providers were set up, so both
                // limits count from the start of the iteration.
                timeElapsed = System.currentTimeMillis() - now.getTimeInMillis();
            }
            while ((desiredLocation == null || (desiredLocation != null && timeElapsed < timeAcquireEnd)) && timeElapsed < timeOfEnd);

            // Only the listeners registered in this iteration are removed, so no further fixes
            // land in the lists until the next iteration clears them.
            if (turnOnGps)
                locationManager.removeUpdates(mGpsListener);
            if (turnOnNet)
                locationManager.removeUpdates(mNetworkListener);

            if (desiredLocation != null) {
                Log.i(TAG, "Finish positioning. Location by provider - " + desiredLocation.getProvider() + ",  accuracy - " + Math.round(desiredLocation.getAccuracy()));
                desiredLocation.setAltitude(0);
                final String[] COLUMNS = new String[]{"GL._id", "latitude", "longitude", "radius"};
                Cursor cursor = dbHelper.getPreparedQueries().getGeoLocations(-1, COLUMNS);
                try {
                    if (cursor.moveToFirst()) {
                        int index_id = cursor.getColumnIndex("_id");
                        int index_lat = cursor.getColumnIndex("latitude");
                        int index_lon = cursor.getColumnIndex("longitude");
                        int index_radius = cursor.getColumnIndex("radius");
                        do {
                            int currentId = cursor.getInt(index_id);
                            // One stored flag per area id holds the result of the previous check.
                            // Example: id 7 uses the key "was_previously_in_area7".
                            final String lastStateKey = String.format("%s%d", "was_previously_in_area", currentId);

                            Location pointLocation = new Location(LocationManager.NETWORK_PROVIDER);
                            pointLocation.setAltitude(0d);
                            pointLocation.setLatitude(cursor.getFloat(index_lat));
                            pointLocation.setLongitude(cursor.getFloat(index_lon));
                            // The area radius goes into the accuracy field, so checkLocation can
                            // add it to the fix accuracy.
                            pointLocation.setAccuracy(cursor.getInt(index_radius));

                            boolean prevLocation = Settings.get().getBoolean(lastStateKey);
                            boolean currLocation = checkLocation(desiredLocation, pointLocation);
                            // The new state is written before it is reported, so the next
                            // iteration compares against this one.
                            Settings.get().putBoolean(lastStateKey, currLocation);

                            // The booleans are packed as 255 or 0 in arg1 and arg2 and the area id
                            // travels boxed in obj; the result handler reads them back as > 0 and
                            // by an int cast.
                            Message msg_upd = mResultHandler.obtainMessage(MSG_RESULT_LOCATION_UPDATE, currLocation ? 255 : 0, prevLocation ? 255 : 0, currentId);
                            mResultHandler.sendMessage(msg_upd);
                        }
                        while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } else {
                Log.e(TAG, "No location! End by timeout.");
            }

            return true;
        }
        finally {
            // Runs on every return path, so each getHelper call above is matched by one release.
            if (dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }


    // network fixes are penalised by 25% when comparing accuracy
    private Location getBestLocation(List<Location> locations) {
        // The lowest weighted accuracy wins, and ties keep the earlier element. An empty list
        // gives null. Example: a network fix at 40 m weighs 50, so a GPS fix at 48 m beats it.
        Location optimLocation = null;
        float minAccuracy = Float.MAX_VALUE;
        for (Location l : locations) {
            float accuracy = l.getProvider().equals(LocationManager.NETWORK_PROVIDER) ? l.getAccuracy()*1.25f : l.getAccuracy();
            if (accuracy < minAccuracy) {
                minAccuracy = accuracy;
                optimLocation = l;
            }
        }
        return optimLocation;
    }


    /**
     * Every fix is appended; the list only empties when the next iteration clears it.
     */
    private LocationListener mNetworkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "-------> Location sample: " + printLocation(location));
            synchronized (lockerLocationData) {
                mNetLocations.add(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    private LocationListener mGpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "-------> Location sample: " + printLocation(location));
            synchronized (lockerLocationData) {
                mGpsLocations.add(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onProviderDisabled(String provider) {}
    };

    /**
     * A fix counts as inside when its distance is below 85% of the fix accuracy plus the area
     * radius. Example: accuracy 30 and radius 100 give a limit of 110.5 m, so a point 100 m away
     * counts as inside.
     */
    private boolean checkLocation(Location currentLocation, Location pointLocation) {
        float distance = currentLocation.distanceTo(pointLocation);
        return distance < 0.85f * (currentLocation.getAccuracy() + pointLocation.getAccuracy());
    }

    private String printLocation(Location l) {
        return String.format("[provider - %1$s,  lat=%2$.6f;  lon=%3$.6f]", l.getProvider(), l.getLatitude(), l.getLongitude());
    }

    //============================================================
    private final class ServiceResultHandler extends Handler {
        private Service service;

        public ServiceResultHandler(Service ctx, Looper looper) {
            super(looper);
            service = ctx;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESULT_LOCATION_UPDATE:
                    boolean curr = msg.arg1 > 0;
                    boolean prev = msg.arg2 > 0;
                    int currentId = (int) msg.obj;
                    Log.d(TAG, String.format("Result handler. currInArea=%s,  prevInArea=%s, locationId=%s", curr, prev, currentId));

                    // One broadcast goes out per area on each iteration that found a fix, with the
                    // current and previous states; receivers compare them to detect entering or
                    // leaving.
                    sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(service.getApplicationContext(), "ACTION_LOCATION_UPDATE")).putExtra("curr_in_range", curr).putExtra("prev_in_range", prev).putExtra("geo_location_id", currentId));
                    break;


                // The PendingIntent is built exactly as in rechargeAlarmManager, so cancel matches
                // the armed alarm. A later screen event can still re-arm it, and the next
                // iteration returns false and cancels it again.
                case MSG_RESULT_COMPLETE_NORELAUNCH:
                    Log.e(TAG, "Stop relaunching because end of event!");

                    PendingIntent alarmIntent = PendingIntent.getBroadcast(service, 0, new Intent(ActivityUnits.buildCustomIntentAction(service.getApplicationContext(), "ACTION_LOCATION_TRACKING_ALARM")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
                    am.cancel(alarmIntent);

                    //il n'y a pas de break!

                case MSG_RESULT_COMPLETE_RELAUNCH:
                    // stopSelf with an id stops the service only if no newer start has arrived
                    // since, so a start that is still queued keeps it alive.
                    stopSelf(msg.arg1);
                    break;
            }
        }
    }


    /**
     * Runs one iteration per message, one after another on the worker looper, and pads runs
     * shorter than 35 ms before reporting.
     */
    private final class ServiceWorkerHandler extends Handler {
        public ServiceWorkerHandler(Looper looper) { super(looper); }

        @Override
        public void handleMessage(Message msg) {
            long t1 = System.currentTimeMillis();
            boolean result = onHandleServiceIteration();
            long t2 = System.currentTimeMillis();

            if ((t2-t1) < 35) {
                try { Thread.sleep(35 - (t2-t1)); }
                catch (InterruptedException e) { e.printStackTrace(); }
            }
            // The iteration result picks whether the alarm is kept or cancelled, and arg1 returns
            // the start id to stopSelf.
            mResultHandler.sendMessage(mResultHandler.obtainMessage(result ? MSG_RESULT_COMPLETE_RELAUNCH : MSG_RESULT_COMPLETE_NORELAUNCH, msg.arg1, 0, 0));
        }
    }
}
