/*
 * Logs the user in with a social network token and stores the resulting identity locally.
 * doInBackground POSTs the provider type, the token and the push registration id, and requires a
 * 2xx reply carrying an id and a code. It writes these into the local user row with id 0 and feeds
 * the reply to DiffUpdateTask.fetchNetworkingUsers, wrapped as a one-item update. Any failure
 * returns false, and onPostExecute then clears WebView cache, form data and all cookies.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.UserModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;

import org.json.JSONObject;

public class NetworkingSocialLoginTask extends BaseAsyncTask<Boolean> {
    /**
     * These constants are sent unchanged as the "type" field; the constructor does not check that
     * type is one of them.
     */
    public static final int SOCIAL_LINKEDIN = 1;
    public static final int SOCIAL_TWITTER = 2;
    public static final int SOCIAL_FACEBOOK = 3;
    public static final int SOCIAL_GOOGLE = 4;
    private String token;
    private int type;

    public NetworkingSocialLoginTask(Context context, int type, String token) {
        super(context, true);
        this.type = type;
        this.token = token;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        SQLiteDataHelper ormLiteDBHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            HashMap<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Accept", "json");
            httpHeaders.put("Content-Type", "application/json");
            // The event code is read from the stored configuration through ConfigUnits.
            httpHeaders.put("EO-Event-Code", ConfigUnits.getString(ormLiteDBHelper, "eventCode"));
            httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
            httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
            NetworkRequest request = new NetworkRequest(ApiUrls.get(ormLiteDBHelper, "meetandmatchsecure.svc/social"), null, NetworkRequest.Method.POST, httpHeaders);
            String regId = Settings.get().getString("GCM regId");
            // JSONObject.NULL keeps the deviceId key with an explicit null when no registration id
            // is stored, because putting a plain null would remove the key.
            String json = new JSONObject().put("type", this.type).put("token", this.token).put("deviceId", regId != null ? regId : JSONObject.NULL).toString();
            request.setData(json);
            NetworkResponse response = Network.doRequest(request);
            // The body is parsed before the status is checked, so a non-JSON error body throws and
            // ends in the catch with false, without an error being shown.
            JSONObject jObj = new JSONObject(response.readResponse());

            int statusCode = response.getResponseCode();
            if (statusCode < 200 || statusCode >= 300) {
                Network.handleAndShowError(getContext(), jObj);
                return Boolean.valueOf(false);
            }
            int id = jObj.optInt("id", -1);
            // Wraps the reply in the updated/deleted shape that fetchNetworkingUsers reads, e.g.
            // {"id":5,...} becomes {"updated": [{"fields": {"id":5,...}}], "deleted": []}.
            json = String.format("{\"updated\": [{\"fields\": %s}], \"deleted\": []}", new Object[]{jObj});
            String code = jObj.optString("code", null);
            // optString with a null fallback makes a missing code null, so a missing id or a
            // missing code rejects the login before anything is stored.
            if (id == -1 || code == null) {
                return Boolean.valueOf(false);
            }
            RuntimeExceptionDao<UserModel, Integer> dao = ormLiteDBHelper.getUsersDAO();
            // The row with id 0 is created when absent, then updated with the server id and code
            // through createOrUpdate.
            UserModel entity = dao.queryForId(Integer.valueOf(0));
            if (entity == null) {
                entity = new UserModel();
                entity.setId(0);
            }
            entity.setUserID(String.valueOf(id));
            entity.setUserCode(code);
            dao.createOrUpdate(entity);
            DiffUpdateTask.fetchNetworkingUsers(getContext(), ormLiteDBHelper, new JSONObject(json), false);
            return Boolean.valueOf(true);
        } catch (Exception e) {
            Log.e("NetworkingSocialLoginTask", "Social login failed", e);
            return Boolean.valueOf(false);
        } finally {
            if (ormLiteDBHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // result is never null, since every path of doInBackground returns a Boolean.
        // onPostExecute runs on the main thread, where a WebView may be created; clearing its
        // cache and removing all cookies means the next attempt starts with no stored web cookies
        // or cached pages.
        if (!result.booleanValue()) {
            WebView webView = new WebView(getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            CookieSyncManager.createInstance(getContext());
            CookieManager.getInstance().removeAllCookie();
        }
    }
}
