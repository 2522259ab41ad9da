/*
 * Unsubscribes this device's stored registration id from notifications by POSTing it, optionally
 * with a user id, to the unsubscribe endpoint. A commonUnsubscribe flag goes in the body and is
 * forced true when no user id is known. When that flag and registerNewDevice are both set, the
 * stored id is cleared from Settings before the request is sent. A 400 reply also clears it and
 * counts as success; other replies succeed only for 2xx.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A simple task to UnSubscribe a certain device from notifications for a certain event.
 */
public class UnRegisterUserNotifications extends BaseAsyncTask<Boolean> {

    private int userId;
    private boolean commonUnSubscribe;
    private boolean registerNewDevice;


    public UnRegisterUserNotifications(Context context, int userId, boolean commonUnSubscribe, boolean registerNewDevice) {
        super(context);
        this.userId = userId;
        // -1 means no user, and then the flag is true whatever the caller passed: (-1, false)
        // stores true, while (7, false) stores false.
        this.commonUnSubscribe = userId == -1 || commonUnSubscribe;
        this.registerNewDevice = registerNewDevice;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            try{
                HashMap<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("EO-Event-Code", "394");
                httpHeaders.put("Accept", "json");
                httpHeaders.put("Content-Type", "application/json");

                // Read before the possible clear below, so the request still carries the old id
                // even when it has already been removed from Settings.
                String regId = Settings.get().getString("GCM regId");
                NetworkRequest request = new NetworkRequest(ApiUrls.get(dbHelper, "mobile.svc/integration/devices/unsubscribe"), null, NetworkRequest.Method.POST, httpHeaders);
                JSONObject data = new JSONObject();
                data.put("registration-id", regId);
                // With userId -1 the body holds only registration-id and commonUnsubscribe.
                if (userId != -1) {
                    // only send a user id when one is known
                    data.put("userId", userId);
                }
                data.put("commonUnsubscribe", commonUnSubscribe);

                // we need to remove the token from the disk, cause the user should register a new one!
                if (commonUnSubscribe && registerNewDevice) {
                    // This happens before the request, so the id stays cleared even if the request
                    // then fails or throws.
                    Settings.get().putString("GCM regId", null);
                }

                request.setData(data.toString());

                NetworkResponse httpResponse = Network.doRequest(request);
                int resultCode = httpResponse.getResponseCode();
                if (resultCode == 400) {
                    // treated as success, the stored registration-id is dropped
                    Settings.get().putString("GCM regId", null);
                    result = true;
                } else {
                    // Integer division groups codes by hundreds: 204 / 100 is 2 and 302 / 100 is
                    // 3, so only 200 to 299 succeed.
                    result = resultCode / 100 == 2;
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return result;
    }
}
