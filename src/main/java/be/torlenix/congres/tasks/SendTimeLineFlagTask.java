/*
 * Sets or clears a flag on either a timeline message or a reaction, acting as the local user, and
 * returns true for a 2xx reply. The boolean message picks the endpoint. messageId fills the {id}
 * placeholder in either path. The local user id is resolved through the SQLite helper and sent in
 * the body. Error replies are parsed and passed to the shared error display. The helper is
 * released in the finally block.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SendTimeLineFlagTask extends BaseAsyncTask<Boolean> {

    private int messageId;
    /**
     * This field is filled only when doInBackground runs. The constructor does not take a user id.
     */
    private int currentUserId;
    private boolean set;
    /**
     * Despite its name, this field only selects the target: true targets a timeline message and
     * false targets a reaction. For a reaction, messageId holds the reaction id.
     */
    private boolean message;
    private final HashMap<String, String> httpHeaders;

    public SendTimeLineFlagTask(Context context, int messageId, boolean set, boolean message) {
        super(context, true);
        this.httpHeaders = new HashMap<>();
        this.messageId = messageId;
        this.set = set;
        this.message = message;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // This call is outside the inner try. An exception here is not caught by this method,
            // and only the finally block runs before it propagates.
            currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            try {
                JSONObject data = new JSONObject();
                data.put("userId", currentUserId);
                data.put("set", set);

                // Messages and reactions are flagged at different endpoints
                String url = ApiUrls.get(dbHelper, message ? "mobile.svc/v3.2/timeline/{id}/flag" : "mobile.svc/v3.2/timeline/reactions/{id}/flag").replace("{id}", String.valueOf(messageId));
                NetworkRequest networkRequest = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                networkRequest.setData(data.toString());
                NetworkResponse response = Network.doRequest(networkRequest);
                int code = response.getResponseCode();
                // Any 2xx reply returns true immediately. The finally block still releases the
                // helper.
                if (code >= 200 && code < 300) {
                    return true;
                } else {
                    JSONObject respObject = new JSONObject(response.readResponse());
                    Network.handleAndShowError(getContext(), respObject);
                }
            } catch (Exception e) {
                // Exceptions from the request or from parsing the error body are logged here.
                // Control then reaches return false.
                e.printStackTrace();
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return false;
    }

}
