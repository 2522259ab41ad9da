/*
 * Sets or clears a like on one timeline message for the given user and returns true on a 2xx
 * reply. The user id comes from the caller rather than from the local user lookup. The SQLite
 * helper is used here only to resolve the endpoint URL. A non-2xx reply has its body parsed and
 * passed to the shared error display. Any exception, or any failure, ends in false, and the helper
 * is released in the finally block.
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

public class SendTimeLineCheersTask extends BaseAsyncTask<Boolean> {

    private int messageId;
    private int userId;
    /**
     * true adds the like and false removes it. The value goes into the body as the "set" flag.
     */
    private boolean set;
    private final HashMap<String, String> httpHeaders;

    public SendTimeLineCheersTask(Context context, int messageId, int userId, boolean set) {
        super(context, true);
        this.httpHeaders = new HashMap<>();
        this.messageId = messageId;
        this.userId = userId;
        this.set = set;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "394");
        // The same header set, including Deny-Cache, is also sent by the flag task.
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            JSONObject data = new JSONObject();
            data.put("userId", userId);
            data.put("set", set);

            // The placeholder is replaced after ApiUrls.get resolves the path. For messageId 42,
            // the URL ends in timeline/42/like.
            String requestUrl = ApiUrls.get(dbHelper, "mobile.svc/v3.2/timeline/{id}/like").replace("{id}", String.valueOf(messageId));
            NetworkRequest networkRequest = new NetworkRequest(requestUrl, null, NetworkRequest.Method.POST, httpHeaders);
            networkRequest.setData(data.toString());
            NetworkResponse response = Network.doRequest(networkRequest);

            int code = response.getResponseCode();
            if(code >= 200  && code < 300) {
                return true;
            } else {
                // A body that is not JSON throws here. The catch logs it, and the method falls
                // through to return false.
                JSONObject respObject = new JSONObject(response.readResponse());
                Network.handleAndShowError(getContext(), respObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        // Only the 2xx branch returns true. Every other path, including a handled error reply,
        // reaches this line.
        return false;
    }

}
