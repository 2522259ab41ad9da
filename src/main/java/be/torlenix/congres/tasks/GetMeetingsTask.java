/*
 * Fetches one user's meetings response and routes its titled sections to the DiffUpdateTask
 * parsers. The response is an array of sections: "privateMeetings" goes to fetchPrograms with the
 * flag set to true, "logos" goes to fetchLogos, and any other title is ignored. The task returns
 * true unless an exception occurs, in which case it returns false.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.utils.ApiUrls;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMeetingsTask extends BaseAsyncTask<Boolean> {

    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private int userId;

    public GetMeetingsTask(Context context, int userId) {
        super(context, false);
        this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "394");

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // fetch the meetings of this user.
            String url = ApiUrls.get(dbHelper, "mobile.svc/ey/users/{id}/meetings").replace("{id}", String.valueOf(userId));
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            String data = Network.doRequest(request).readResponse();

            JSONArray jsonArray = new JSONArray(data);
            // Sections are handled in the order they appear in the array, and a title missing from
            // the response simply triggers no parser.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String title = jsonObject.optString("title", "");
                if ("privateMeetings".equals(title)) {
                    // The helper acquired above is passed in, so the parsers use this task's
                    // database reference.
                    DiffUpdateTask.fetchPrograms(jsonObject, getContext(), dbHelper, true);
                }
                if ("logos".equals(title)) {
                    DiffUpdateTask.fetchLogos(jsonObject, dbHelper);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Returning here still runs the finally block, so the helper is released on failure
            // too.
            return false;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return true;
    }
}
