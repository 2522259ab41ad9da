/*
 * Submits per-category ratings and a written evaluation for one item, then marks the local ratings
 * as sent once the server accepts them. Each category's score is read from the local database
 * rather than passed in, so the caller must save the ratings before running the task. A known user
 * id goes in the body. If there is no known user id, a User-Token header is sent instead. Only a
 * 2xx reply sets OK and triggers the local update. The helper is released in the finally block.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.RequestResult;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendRatingsTask extends BaseAsyncTask<RequestResult> {

    /**
     * These are category ids, not scores. Each one is paired with itemId and actionType to look up
     * its saved rate.
     */
    private HashSet<Integer> ratingsIds;
    private int actionType;
    private int itemId;
    private String message;

    private final HashMap<String, String> httpHeaders;

    public SendRatingsTask(Context context, int itemId, int actionType,  String message, HashSet<Integer> ratingsIds) {
        super(context, true);
        this.httpHeaders = new HashMap<>();
        this.ratingsIds = ratingsIds;
        this.itemId = itemId;
        this.actionType = actionType;
        this.message = message;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            // This call sits outside the inner try. An exception here is not caught by the method
            // and leaves after the finally block releases the helper.
            int userId = NetworkingUtils.ensureSelfUserExist(dbHelper);

            RequestResult requestResult = new RequestResult();
            requestResult.setStatus(RequestResult.Status.ERROR);

            try {
                JSONObject data = new JSONObject();
                data.put("id", itemId);
                JSONArray ratingsArray = new JSONArray();
                // HashSet iteration order is unspecified, so the order of entries in the ratings
                // array can vary between runs. For ids {4, 9}, the array holds {"rate": saved
                // value, "categoryId": 4} and one such entry for 9.
                for (Integer ratingId : ratingsIds) {
                    JSONObject rating = new JSONObject();
                    rating.put("rate", dbHelper.getPreparedQueries().getSavedRating(ratingId, itemId, actionType));
                    rating.put("categoryId", ratingId);
                    ratingsArray.put(rating);
                }
                data.put("ratings", ratingsArray);
                data.put("evaluation", message);

                if (userId != -1) {
                    data.put("userId", String.valueOf(userId));
                }

                httpHeaders.put("Accept", "json");
                httpHeaders.put("Content-Type", "application/json");
                httpHeaders.put("EO-Event-Code", "394");
                httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
                // Without a known user the request is identified by token
                if (userId == -1) {
                    httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
                }

                httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

                NetworkRequest networkRequest = new NetworkRequest(ApiUrls.get(dbHelper, "mobile.svc/v3.2/schedules/rate"), null, NetworkRequest.Method.POST, httpHeaders);
                networkRequest.setData(data.toString());
                NetworkResponse response = Network.doRequest(networkRequest);
                int code = response.getResponseCode();
                // On success, each rating is written back with its current saved value, the true
                // flag and the message, which records it as submitted.
                if (code >= 200 && code < 300) {
                    for (Integer ratingId : ratingsIds) {
                        dbHelper.getPreparedQueries().saveRating(ratingId, itemId, actionType,
                                dbHelper.getPreparedQueries().getSavedRating(ratingId, itemId, actionType), true, message);
                    }

                    requestResult.setStatus(RequestResult.Status.OK);
                } else {
                    // Unlike the message tasks, this path parses the error body and passes it on
                    // without checking for error_id. A non-JSON body throws into the catch, which
                    // keeps ERROR.
                    JSONObject respObject = new JSONObject(response.readResponse());
                    Network.handleAndShowError(getContext(), respObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return requestResult;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

    }

}
