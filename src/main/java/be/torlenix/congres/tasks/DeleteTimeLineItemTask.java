/*
 * Asks the server to delete one timeline message or reaction, and returns true only for a 2xx
 * response. Headers are filled on each run. The URL template comes from ApiUrls using the database
 * helper, and {id} is replaced with the item id. On any other status the parsed error body goes to
 * Network.handleAndShowError. Any exception is printed and results in false. The helper is
 * released in finally.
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
 * Delete timeline item task async task used to deleting timeLine item
 */
public class DeleteTimeLineItemTask extends BaseAsyncTask<Boolean> {

    /**
     * Instance map that doInBackground fills before each request.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    private int itemId;
    private int userId;
    private boolean message;

    /**
     * Default Constructor
     * @param context The application's context
     * @param itemId id of Timeline item
     * @param userId id of user
     * @param message Message or reaction
     */
    public DeleteTimeLineItemTask(Context context, int itemId, int userId, boolean message) {
        super(context, true);
        this.itemId = itemId;
        this.userId = userId;
        this.message = message;
    }
    @Override
    protected Boolean doInBackground(Void... params) {

        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("User-Id", String.valueOf(userId));
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            // message selects the path: true targets the timeline item itself, false targets the
            // reactions path.
            String url = ApiUrls.get(dbHelper, message ? "mobile.svc/v3.2/timeline/{id}" : "mobile.svc/v3.2/timeline/reactions/{id}");
            if (message) {
            }
            url = url.replace("{id}", String.valueOf(itemId));

            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.DELETE, httpHeaders);
            NetworkResponse response = Network.doRequest(request);

            int responseCode = response.getResponseCode();

            // Any status from 200 to 299 counts as success. For example, 204 returns true, while
            // 404 goes to the error branch.
            if (responseCode >= 200 && responseCode < 300) {
                return true;
            } else {
                // If the error body is not valid JSON, the JSONObject constructor throws. The
                // catch below then prints the exception and the method returns false without
                // showing an error.
                Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return false;
    }
}
