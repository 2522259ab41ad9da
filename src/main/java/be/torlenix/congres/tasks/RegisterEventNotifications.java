/*
 * Registers or unregisters this device's stored push registration id against an account code on
 * the server, on a background thread. Mode.SET POSTs a JSON body holding deviceId, and Mode.DELETE
 * sends the id as a query parameter on a DELETE request. The result is true only for a 2xx
 * response, and any exception, including a failed URL lookup, yields false.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.util.Log;

import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterEventNotifications extends BaseAsyncTask<Boolean> {
    private Mode mode;
    private String eventCode;

    public RegisterEventNotifications(Context context, Mode mode, String eventCode) {
        super(context);
        this.mode = mode;
        this.eventCode = eventCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // The helper is needed only to resolve the endpoint through ApiUrls; the finally block
            // releases it after the request, whichever mode ran.
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                final HashMap<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("EO-Event-Code", "394");
                httpHeaders.put("Deny-Cache", "true");
                httpHeaders.put("Account-Code", eventCode);
                httpHeaders.put("Accept", "json");
                httpHeaders.put("Content-Type", "application/json");
                String url = String.format("%s/account", ApiUrls.get(dbHelper, "mobile.svc/integration/devices"));
                // Reads the id that RegisterUserNotifications stores under the same key.
                String regId = Settings.get().getString("GCM regId");

                NetworkRequest networkRequest;
                if (mode == Mode.SET) {
                    networkRequest = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("deviceId", regId);
                    networkRequest.setData(jsonObject.toString());
                } else {
                    networkRequest = new NetworkRequest(String.format("%s?deviceId=%s", url, regId), null, NetworkRequest.Method.DELETE, httpHeaders);
                }

                NetworkResponse networkResponse = Network.doRequest(networkRequest);
                Log.i("PUSH", String.format("responseCode: %d, deviceId: %s, eventCode: %s", networkResponse.getResponseCode(), regId, eventCode));
                // Integer division maps every 2xx code to 2, e.g. 204/100 == 2, while 302/100 == 3
                // gives false.
                return networkResponse.getResponseCode() / 100 == 2;
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception was caught above.
        return false;
    }

    /**
     * Selects the POST branch or the DELETE branch in doInBackground.
     */
    public enum Mode {
        SET, DELETE
    }
}
