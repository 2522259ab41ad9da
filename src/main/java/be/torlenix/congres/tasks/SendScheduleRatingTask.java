/*
 * Sends a single overall rate and a written evaluation for one schedule item and returns a
 * RequestResult. It resolves the local user id first. A known id goes into the body as userId, and
 * an unknown one (-1) makes the request carry a User-Token header instead. A 2xx reply sets OK.
 * Any other reply has its body parsed and passed to the shared error display. Nothing is written
 * back to the local database. The helper is released in the finally block.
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

import org.json.JSONObject;

public class SendScheduleRatingTask extends BaseAsyncTask<RequestResult> {

    private String message;
    /**
     * The rate value is sent exactly as given. No range is checked in this class.
     */
    private int rating;
    private int id;

    private final HashMap<String, String> httpHeaders;

    public SendScheduleRatingTask(Context context, int rating, int id, String message) {
        super(context, true);
        this.httpHeaders = new HashMap<>();
        this.rating = rating;
        this.id = id;
        this.message = message;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            // This lookup is outside the inner try, so an exception here leaves the method
            // uncaught once the finally block runs.
            int userId = NetworkingUtils.ensureSelfUserExist(dbHelper);

            RequestResult requestResult = new RequestResult();
            // The result is created after the user lookup and stays ERROR unless the 2xx branch
            // runs.
            requestResult.setStatus(RequestResult.Status.ERROR);

            try {
                JSONObject data = new JSONObject();
                data.put("id", id);
                data.put("rate", rating);
                // A null message is stored as JSON null by org.json put, which leaves the
                // evaluation key out of the body.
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

                NetworkRequest networkRequest = new NetworkRequest(ApiUrls.get(dbHelper, "mobile.svc/v3/schedules/rate"), null, NetworkRequest.Method.POST, httpHeaders);
                networkRequest.setData(data.toString());
                NetworkResponse response = Network.doRequest(networkRequest);
                int code = response.getResponseCode();
                // For example, 204 counts as success here, whereas the message tasks accept only
                // 201.
                if (code >= 200 && code < 300) {
                    requestResult.setStatus(RequestResult.Status.OK);
                } else {
                    // The error body is parsed without checking for error_id. Invalid JSON throws
                    // into the catch, and the result stays ERROR.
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
