/*
 * Replaces the stored unavailable time slots of one user with the server's list. doInBackground
 * requests the user's meetings-time endpoint and passes its "meetings" array to fetchInvitations.
 * fetchInvitations deletes that user's existing rows, then inserts one row per entry with its
 * start and end times. Errors are logged and swallowed.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.text.TextUtils;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.relations.MeetingNotAvailable;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.DateUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMeetingsNotAvailableTask extends BaseAsyncTask<Void> {

    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private int userId;

    public GetMeetingsNotAvailableTask(Context context, int userId) {
        super(context, true);
        this.userId = userId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "394");

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // fetch the times at which this user is not available.
            String url = ApiUrls.get(dbHelper, "mobile.svc/ey/users/{id}/meetings-time").replace("{id}", String.valueOf(userId));

            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            String data = Network.doRequest(request).readResponse();
            // A response without a "meetings" array throws here, before any delete, so the stored
            // slots stay untouched.
            fetchInvitations(new JSONObject(data).getJSONArray("meetings"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }

    private void fetchInvitations(JSONArray jsonArray) throws JSONException, ParseException, SQLException {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<MeetingNotAvailable, Integer> meetingNotAvailableDao = dbHelper.getMeetingNotAvailableDao();

            // delete all items with this user.
            DeleteBuilder<MeetingNotAvailable, Integer> builder = meetingNotAvailableDao.deleteBuilder();
            // The where clause matches only this userId, so rows of other users survive.
            builder.where().in("userId", userId);
            builder.delete();

            // add new items to the db.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                MeetingNotAvailable model = new MeetingNotAvailable();
                model.setUserId(userId);
                // Missing times are left unset rather than treated as an error.
                String startTime = object.optString("start-time");
                if (!TextUtils.isEmpty(startTime)) {
                    model.setStartTime(DateUtils.PROGRAMS.parse(startTime));
                }
                String endTime = object.optString("end-time");
                if (!TextUtils.isEmpty(endTime)) {
                    model.setEndTime(DateUtils.PROGRAMS.parse(endTime));
                }
                meetingNotAvailableDao.createOrUpdate(model);
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
