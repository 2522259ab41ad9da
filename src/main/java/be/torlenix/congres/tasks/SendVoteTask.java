/*
 * Posts a poll answer to the vote endpoint, building the URL from the user id and poll id and
 * sending a body that holds only the answer id. A user id of -1 is turned into 0, and 0 switches
 * identification to a User-Token header. The task reports true for a 201 or 400 reply, and false
 * for any other code or for an exception.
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

public class SendVoteTask extends BaseAsyncTask<Boolean> {
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    private int userId;
    private int pollId;
    private int answerId;

    public SendVoteTask(Context context, int userId, int pollId, int answerId) {
        super(context, true);
        this.userId = userId;
        this.answerId = answerId;
        this.pollId = pollId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Folding -1 into 0 lets the single check below cover both cases; e.g. userId -1 and
        // pollId 7 give .../users/0/polls/7/vote plus a User-Token header.
        if (userId == -1) userId = 0;

        Boolean result = false;
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            httpHeaders.put("Accept", "json");
            httpHeaders.put("EO-Event-Code", "394");

            // without a user id the user is identified by the user token
            if (userId == 0) httpHeaders.put("User-Token", NetworkingUtils.getUserToken());

            String url = ApiUrls.get(dbHelper, "meetandmatch.svc/users/{id}/polls/{pollId}/vote")
                    .replace("{id}", String.valueOf(userId))
                    .replace("{pollId}", String.valueOf(pollId));

            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
            // Built by hand rather than with JSONObject; answerId 12 gives {"answerId": 12}.
            String data = String.format("{\"answerId\": %d}", answerId);
            request.setData(data);

            NetworkResponse httpResponse = Network.doRequest(request);
            int responseCode = httpResponse.getResponseCode();
            // Only these two codes count as success, so a 200 or any other 2xx code returns false.
            result = responseCode == 201 || responseCode == 400;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
        return result;
    }

}
