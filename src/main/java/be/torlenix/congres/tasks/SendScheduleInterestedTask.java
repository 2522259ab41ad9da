/*
 * Tells the server that the local user has added a schedule item to, or removed it from, their
 * interests. The task returns true only for a 2xx reply. It first resolves the user id through the
 * SQLite helper. It sends the POST only when that id is positive and puts it in a User-Id header.
 * The helper is released in the finally block.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SendScheduleInterestedTask extends BaseAsyncTask<Boolean> {

    private boolean isDeleted;
    private int id;

    public SendScheduleInterestedTask(Context context, boolean showDialog, int id, boolean isDeleted) {
        super(context, showDialog);
        this.id = id;
        this.isDeleted = isDeleted;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // This task builds its header map locally and adds no Accept-Language or Content-Type
        // header.
        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", "394");

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);

            // A user id of 0 or below returns false without any network call.
            if(currentUserId > 0) {
                httpHeaders.put("User-Id", String.valueOf(currentUserId));

                JSONObject data = new JSONObject();
                data.put("scheduleId", id);
                // isDeleted true asks the server to remove the interest, false to add it.
                data.put("isDeleted", isDeleted);

                String requestUrl = ApiUrls.get(dbHelper, "meetandmatch.svc/users/schedules/interested");
                NetworkRequest networkRequest = new NetworkRequest(requestUrl, null, NetworkRequest.Method.POST, httpHeaders);
                networkRequest.setData(data.toString());

                NetworkResponse response = Network.doRequest(networkRequest);

                int code = response.getResponseCode();
                // Any 2xx status counts as success. No error body is read, and failures only
                // return false.
                return code >= 200 && code < 300;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception, including one from resolving the user, ends at the final return false
            // after the helper is released.
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return false;
    }
}
