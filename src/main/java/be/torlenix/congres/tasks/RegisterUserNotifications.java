/*
 * Makes sure the device has a push registration id and reports it to the devices endpoint.
 * doInBackground registers with Google Cloud Messaging only when no id is stored and Play Services
 * is available, and it saves the new id under "GCM regId" so later runs and
 * RegisterEventNotifications reuse it. With a non-empty id it POSTs the id, platform, OS release
 * and, when known, the local user id, returning true only for a 2xx reply.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.NetworkingUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterUserNotifications extends BaseAsyncTask<Boolean> {

    private GoogleCloudMessaging mGcm;
    /**
     * Read once in the constructor; doInBackground replaces it after a successful registration.
     */
    private String regId;
    private Context context;

    public RegisterUserNotifications(Context context) {
        super(context);
        this.context = context;
        regId = Settings.get().getString("GCM regId");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean integer) {
        super.onPostExecute(integer);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Because of short-circuit evaluation, the Play Services check, and any dialog it raises,
        // runs only when no id is stored yet.
        if (TextUtils.isEmpty(regId) && checkPlayServices(context) ){
            mGcm = GoogleCloudMessaging.getInstance(context);
            try {
                if (mGcm == null) {
                    mGcm = GoogleCloudMessaging.getInstance(context);
                }
                // If register throws, regId stays empty, the block below is skipped and the task
                // returns false without contacting the server.
                regId = mGcm.register("YOUR_GCM_SENDER_ID");
                // Persisting the id lets later runs skip registration and send the stored id
                // directly.
                Settings.get().putString("GCM regId", regId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(regId)) {
            try {
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                try {
                    HashMap<String, String> headers = new HashMap<>(1);
                    headers.put("Accept", "json");
                    headers.put("Content-Type", "application/json");
                    headers.put("EO-Event-Code", "394");
                    headers.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
                    String url = ApiUrls.get(dbHelper, "mobile.svc/integration/devices");
                    NetworkRequest networkRequest = new NetworkRequest(url, null, NetworkRequest.Method.POST, headers);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("registration-id", regId);
                    jsonObject.put("platform-id", 1);
                    jsonObject.put("device-os", Build.VERSION.RELEASE);
                    // A result of -1 leaves user-id out of the body; any other value is sent as a
                    // string.
                    int userId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                    if (userId != -1) {
                        jsonObject.put("user-id", String.valueOf(userId));
                    }
                    networkRequest.setData(jsonObject.toString());
                    NetworkResponse networkResponse = Network.doRequest(networkRequest);
                    // Integer division maps any 2xx code to 2, so only those codes count as
                    // success.
                    return networkResponse.getResponseCode() / 100 == 2;
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns true only when Play Services reports SUCCESS. For a user-recoverable error it also
     * shows the resolution dialog, which requires the context to be a BaseActivity; other errors
     * just return false.
     */
    private boolean checkPlayServices(final Context context) {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // This check runs on the task's worker thread; the dialog is shown on the UI thread.
                ((BaseActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, (BaseActivity) context, 0).show();
                    }
                });
            }
            return false;
        }
        return true;
    }
}
