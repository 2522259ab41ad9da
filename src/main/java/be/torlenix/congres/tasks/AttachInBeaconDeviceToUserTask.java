/*
 * Links the user's device to their account in two requests. A GET, carrying a bearer token from
 * config, fetches the customer record found by the user token and takes its device uuid; a POST
 * then sends that uuid to the user's inbeacon endpoint. The task returns true only when the POST
 * answers with a 2xx code.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class AttachInBeaconDeviceToUserTask extends BaseAsyncTask<Boolean> {

    /**
     * Shared by both requests; it is cleared between them.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    private int currentUserId;

    public AttachInBeaconDeviceToUserTask(Context context, int userId) {
        // No progress dialog is shown for this task.
        super(context, false);
        this.currentUserId = userId;
    }

    public static final String IN_BEACON_GET_CUSTOMERS_URL = "bapi/v2/customer?include=device&name=%s";

    @Override
    protected Boolean doInBackground(Void... params) {
        final boolean[] ret = new boolean[]{false};
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("Cache-Control", "no-cache");
        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            httpHeaders.put("Authorization",
                            String.format("Bearer %s", ConfigUnits.getString(dbHelper, "inBeaconAuthorizationToken")));
            // The host comes from Settings, with a built-in default; the user token fills the name
            // filter of the customer query.
            final String url = Settings.get().getString("inBeaconHost", "https://bapi.inbeacon.nl/") + String.format(IN_BEACON_GET_CUSTOMERS_URL,
                    NetworkingUtils.getUserToken());
            final String data = Network.doRequest(new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders)).readResponse();
            final JSONObject response = new JSONObject(data);
            // Only the first customer is used; an empty data array or a missing device throws, is
            // logged, and the task returns false.
            final String deviceId = response.getJSONArray("data").getJSONObject(0).getJSONObject("device").getString("uuid");
            // Clearing drops the Authorization header, so the bearer token is sent only with the
            // first request.
            httpHeaders.clear();
            httpHeaders.put("Accept", "json");
            httpHeaders.put("Content-Type", "application/json");
            httpHeaders.put("EO-Event-Code", "394");
            // The {id} placeholder is replaced with the user id passed to the constructor.
            final String url2 = ApiUrls.get(dbHelper, "meetandmatch.svc/users/{id}/inbeacon").replace("{id}", String.valueOf(currentUserId));
            final JSONObject jObj = new JSONObject();
            jObj.put("deviceId", deviceId);
            NetworkRequest r2 = new NetworkRequest(url2, null, NetworkRequest.Method.POST, httpHeaders);
            r2.setData(jObj.toString());
            final NetworkResponse nRes = Network.doRequest(r2);
            final int responseCode = nRes.getResponseCode();
            // Any code from 200 to 299 counts as success; the response body is not read.
            if (responseCode >= 200 && responseCode < 300) {
                ret[0] = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return ret[0];
    }


}
