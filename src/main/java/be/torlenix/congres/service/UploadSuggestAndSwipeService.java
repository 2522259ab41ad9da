/*
 * Uploads the user's committed but not yet uploaded swipe ratings to the server in one POST, then
 * decides whether to wake itself again. onHandleIntent reads the start source from the intent
 * extras. The source decides whether the upload runs now and how long to wait before the next
 * alarm. doWork does the upload and returns how many rows remain, and rechargeAlarm schedules a
 * broadcast with a custom action after the chosen delay. The database helper is borrowed from
 * OpenHelperManager for the length of doWork and released in its finally block. A run that does
 * the work and leaves nothing to upload sets no further alarm.
 */
package be.torlenix.congres.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.MMUserRatingsModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on its worker thread, one intent at a time, so the network and
 * database calls below stay off the main thread.
 */
public class UploadSuggestAndSwipeService extends IntentService {

    public final static String TAG = "UploadSuggest";

    /**
     * Extra key read by onHandleIntent; its value should be one of the START_SOURCE_* strings
     * below, and any other value, or none, is handled like START_SOURCE_MANUAL.
     */
    public static final String ARG_START_SOURCE = "start_source";
    public static final String START_SOURCE_START_APP = "application_start";
    public static final String START_SOURCE_INET_CHANGE = "inet_change";
    public static final String START_SOURCE_ALARM = "alarm";
    public static final String START_SOURCE_MANUAL = "manual";

    public UploadSuggestAndSwipeService () {
        super("UploadSuggestAndSwipeResultsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        //1. Check arguments
        String startSource = intent.getExtras() != null ?
                intent.getExtras().getString(ARG_START_SOURCE) : null;
        // Normalising to the empty string lets the equals checks below run without null checks; an
        // empty source falls through to the undefined-source branch.
        if (startSource == null) startSource = "";

        long restartInterval = 0L;
        boolean needDoWork  = false;
        // Each branch sets the retry delay in milliseconds: alarm 2*60*1000 = 120000, inet_change
        // 2*100*60 = 12000, application_start 30000, manual and undefined 20000. Only alarm,
        // manual and undefined sources upload now; the other two only arm the alarm.
        if (startSource.equals(START_SOURCE_ALARM)) {
            Log.i(TAG, "Starting service - alarm");
            needDoWork  = true;
            restartInterval = 2 * 60 * 1000L;
        } else if (startSource.equals(START_SOURCE_INET_CHANGE)) {
            Log.i(TAG, "Starting service - inet_change");
            needDoWork = false;
            restartInterval = 2 * 100 * 60L;
        } else if (startSource.equals(START_SOURCE_START_APP)) {
            Log.i(TAG, "Starting service - application_start");
            needDoWork = false;
            restartInterval = 30 * 1000L;
        } else if (startSource.equals(START_SOURCE_MANUAL)) {
            Log.i(TAG, "Starting service - manual");
            needDoWork = true;
            restartInterval = 20 * 1000L;
        } else {
            Log.i(TAG, "Starting service from undefined source. Treating as MANUAL");
            needDoWork = true;
            restartInterval = 20 * 1000L;
        }

        // When doWork reports zero left, the method returns before rechargeAlarm, so no further
        // alarm is set; a nonzero count, including the 1 returned after an exception, arms it
        // again.
        if (needDoWork) {
            Log.e(TAG, "Need to check and upload - do work");
            int nLeftForUpload = doWork();
            if (nLeftForUpload == 0) {
                Log.i(TAG, "Nothing was left after work been done");
                return;
            } else {
                Log.e(TAG, "Something was left after finishing work");
            }
        }
        
        //Schedule the next run
        rechargeAlarm(restartInterval);

        return;
    }

    /**
     * Replaces any pending alarm with one one-shot alarm interval milliseconds from now; the same
     * action and request code 0 give an equal PendingIntent, so cancel clears the earlier
     * schedule.
     */
    private void rechargeAlarm(long interval) {
        // The log divides by 1000, so 12000 ms prints as 12 and the 20000 ms manual delay as 20.
        Log.w(TAG, String.format("Recharge alarm for %d seconds", interval / 1000));
        Intent iRepeat = new Intent (ActivityUnits.buildCustomIntentAction(
                getApplicationContext(), "ACTION_UPLOAD_SUGGEST_AND_SWIPE_ALARM"));
        PendingIntent pi   = PendingIntent.getBroadcast(this, 0, iRepeat, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am    = (AlarmManager)this.getSystemService(ALARM_SERVICE);
        am.cancel(pi);                                                                                      // cancel any pending alarm

        // From API 19 set may be delivered inexactly, so setExact is used there to keep the delay;
        // older versions fire set at the given time.
        if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pi);
        }
    }

    /**
     * Do work regardless of number of suggestions exist in DB
     * @return number of items left to upload
     */
    private int doWork() {
        // OpenHelperManager counts users of the helper; this getHelper is matched by releaseHelper
        // in the finally block, which also runs on every early return.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getApplicationContext(), SQLiteDataHelper.class);

        try {
            // Rows with committed true and status_uploaded false form the pending queue; an empty
            // result returns 0, which ends the alarm chain in onHandleIntent.
            List<MMUserRatingsModel> data = dbHelper.getMMUserRatingsDAO().queryBuilder()
                    .where().eq("committed", true).and()
                    .eq("status_uploaded", false).query();
            Log.d(TAG, "doWork() - Num of suggestions to upload - " + data.size());
            if (data.size() == 0) return 0;

            // Without a network the whole queue counts as left, so the caller reschedules and the
            // same rows are queried again on the next run.
            if (!Network.isNetworkAvailable(getApplicationContext())) {                                                                   // No network available - do nothing
                Log.e(TAG, "doWork() - Network is unavailable - abort the work");
                return data.size();
            }                                                            

            //Prepare string with data
            JSONArray jData = new JSONArray();
            // Each rating becomes an object with the rated user's id and the like status' API
            // value; two pending rows give a two-element array sent as one request body.
            for (MMUserRatingsModel model : data) {
                JSONObject jItem = new JSONObject();
                jItem.put ("id", model.getOtherUserId().getId());
                jItem.put ("state", model.getLikeStatus().getApiJsonValue());
                jData.put (jItem);
            }

            int currentUserId;
            // Both caught exceptions and the -1 result below return 0, treating a missing
            // logged-in user as nothing to upload, so no retry alarm is set.
            try {
                currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Oooops!");
                e.printStackTrace();
                return 0;
            } catch (NullPointerException e) {
                Log.e(TAG, "Looks lik there is no logged in user");
                e.printStackTrace();
                return 0;
            }

            if (currentUserId == -1) {
                Log.e(TAG, "There is definitely no logged in user");
                return 0;
            }
            
            // The {id} placeholder is filled with the current user's id; for id 42 the path ends
            // in swipe/users/42/rate.
            String urlTemplate = ApiUrls.get(dbHelper, "mobile.svc/ey/swipe/users/{id}/rate");
            String url = urlTemplate.replace("{id}", Integer.toString(currentUserId));
            HashMap<String, String> httpHeaders = new HashMap<String, String>();
            httpHeaders.put ("Accept", "json");
            httpHeaders.put("EO-Event-Code", "394");
            httpHeaders.put ("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

            Log.d (TAG, "doWork() - Data for uploading: " + jData.toString());
            Log.d (TAG, "doWork() - URL for API: " + url);

            NetworkRequest request = new NetworkRequest(
                    url,
                    null,
                    NetworkRequest.Method.POST,
                    httpHeaders );

            request.setData(jData.toString());

            NetworkResponse nResp = Network.doRequest(request);
            
            // Any status from 200 to 299 counts as success.
            if (nResp.getResponseCode() >= 200 && nResp.getResponseCode() < 300) {
                //everything went ok - mark a field in DB indicating that data was uploaded succesfully
                Log.d(TAG, "Request OK. Response code - " + nResp.getResponseCode());
                // Rows are marked by the rated user's id together with the current user id, the
                // same id sent in each JSON item.
                int[] idsForUpdate = new int[data.size()];
                for (int i = 0; i < idsForUpdate.length; i++) {
                    idsForUpdate[i] = data.get(i).getOtherUserId().getId();
                }
                int updated = dbHelper.getPreparedQueries().setUploadedForSuggestions(currentUserId, idsForUpdate);
                Log.d (TAG, "doWork() - Number actually updated items in the DB = " + updated);
                // For example, 5 sent and 5 marked returns 0; 5 sent and 3 marked returns 2, which
                // makes onHandleIntent arm the alarm again.
                return idsForUpdate.length - updated;                                                                                   //Items not marked as uploaded in the DB are left
            } else {
                //Show an error regarding data was not saved
                Log.e(TAG, "Request error. Response code - " + nResp.getResponseCode());
                // The error body is parsed as JSON; if that parse throws, the outer catch returns
                // 1 instead of the queue size.
                Network.handleAndShowError (UploadSuggestAndSwipeService.this, new JSONObject(nResp.readResponse()));
                return data.size();                                                                                                     //All of the uploaded data was not uploaded - everything left
            }

        } catch (Exception e) {
            //Something messed up
            Log.e(TAG, "OOOps! Something goes wrong!");
            e.printStackTrace();

            // Any failure while building JSON, querying or sending lands here, and the nonzero
            // value still makes the caller reschedule.
            return 1;                                                                                                                   //Conventionally one item left
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
    }
}
