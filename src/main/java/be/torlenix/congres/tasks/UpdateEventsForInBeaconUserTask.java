/*
 * Looks up the external customer record that matches the current user token on a beacon host, then
 * PUTs the codes of all downloaded events onto that record. Both requests share one header map,
 * whose bearer token comes from ConfigUnits, and the host is read from Settings with a built-in
 * default. The PUT needs the id returned by the lookup, so the order is fixed. Any exception along
 * the way is printed and yields false.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class UpdateEventsForInBeaconUserTask extends BaseAsyncTask<Boolean> {
    /**
     * The %s is filled with the user token as the name query value.
     */
    public static final String IN_BEACON_GET_CUSTOMERS_URL = "bapi/v2/customer?name=%s";
    /**
     * The %s is filled with the customer id returned by the lookup.
     */
    public static final String IN_BEACON_UPDATE_CUSTOMERS_URL = "bapi/v2/customer/%s";

    private final HashMap<String, String> httpHeaders = new HashMap<>();

    public UpdateEventsForInBeaconUserTask(Context context) {
        super(context, false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("Cache-Control", "no-cache");

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            //1. we need to get some authToken
            httpHeaders.put("Authorization", String.format("Bearer %s", ConfigUnits.getString(dbHelper, "inBeaconAuthorizationToken")));
            //2. we need to get the user token
            String userToken = NetworkingUtils.getUserToken();
            //3. with this authToken we need to ask for the inBeaconUserID associated with our user token
            NetworkRequest request = new NetworkRequest(Settings.get().getString("inBeaconHost", "https://bapi.inbeacon.nl/") + String.format(IN_BEACON_GET_CUSTOMERS_URL, userToken), null, NetworkRequest.Method.GET, httpHeaders);
            NetworkResponse httpResponse = Network.doRequest(request);
            // The lookup's status code is not read; only the JSON parse below decides whether the
            // flow continues.
            String data = httpResponse.readResponse();
            // Takes the id of the first entry in the data array; further matches are ignored, and
            // an empty array makes getJSONObject(0) throw, ending in false.
            String id = new JSONObject(data).getJSONArray("data").getJSONObject(0).getString("id");
            //4. Perform an update with current eventCodes
            request = new NetworkRequest(Settings.get().getString("inBeaconHost", "https://bapi.inbeacon.nl/") + String.format(IN_BEACON_UPDATE_CUSTOMERS_URL, id), null, NetworkRequest.Method.PUT, httpHeaders);
            JSONObject eventsBody = new JSONObject();
            // All event codes arrive as one string from the prepared query and are sent as the
            // single "EventCode" value.
            String eventsCodes = dbHelper.getPreparedQueries().getAllDownloadedEventsCodes(getContext());
            eventsBody.put("EventCode", eventsCodes);
            request.setData(eventsBody.toString());
            httpResponse = Network.doRequest(request);
            int responseCode = httpResponse.getResponseCode();
            // Only the PUT's status decides the result.
            result = responseCode >= 200 && responseCode < 300;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return result;
    }

}
