/*
 * Posts a user's reaction text to the reaction endpoint of one parent timeline message and, on a
 * 2xx reply, stores the returned reaction locally through GetTimeLineMessageDetailsTask. A
 * reaction id other than -1 goes in a Reaction-Id header, while the parent message id is
 * substituted into the URL path. The database helper is taken at the start of doInBackground and
 * released in finally. Any exception inside is printed and leaves the result false.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Task to send a reaction on a timeline message
 */
public class SendTimeLineReactionTask extends BaseAsyncTask<Boolean> {

    private final HashMap<String, String> httpHeaders = new HashMap<>();

    private int reactionId;
    private int parentMessageId;
    private String message;
    private int userId;
    private int eventId;

    /**
     * owningMessageId is stored as parentMessageId and later replaces {id} in the URL, for example
     * 42 gives .../timeline/42/reactie.
     */
    public SendTimeLineReactionTask(Context context, int reactionId, String message, int userId, int owningMessageId, int eventId) {
        super(context, true);
        this.reactionId = reactionId;
        this.message = message;
        this.userId = userId;
        this.eventId = eventId;
        this.parentMessageId = owningMessageId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        //put reaction-id when present
        if(reactionId != -1)
            httpHeaders.put("Reaction-Id", String.valueOf(reactionId));


        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            try {
                // Only userId and message go in the body; the parent id travels in the URL and the
                // reaction id in a header.
                JSONObject data = new JSONObject();
                data.put("userId", userId);
                data.put("message", message);

                String url = ApiUrls.get(dbHelper, "mobile.svc/v3.2/timeline/{id}/reactie").replace("{id}", String.valueOf(parentMessageId));
                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                request.setData(data.toString());

                NetworkResponse httpResponse = Network.doRequest(request);
                int responseCode = httpResponse.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    // The single reaction object B becomes {"reactions": [B]}, so it can be read
                    // like a details response; parentMessageId and eventId tie it to the right
                    // local message.
                    String reactionFeedback = String.format("{\"reactions\": [%s]}", httpResponse.readResponse());
                    GetTimeLineMessageDetailsTask.fetchTimeLineMessagesDetails(new JSONObject(reactionFeedback), dbHelper,parentMessageId,false,eventId);
                    result = true;
                } else {
                    // A non-JSON error body throws into the catch below, so no error is shown and
                    // the task returns false.
                    Network.handleAndShowError(getContext(), new JSONObject(httpResponse.readResponse()));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return result;
    }

}
