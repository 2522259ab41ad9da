/*
 * Notifies the server's localization endpoint for this device in the background, identifying the
 * device by the push registration id stored under "GCM regId". The POST has no body; the language
 * reaches the server only through the Accept-Language header built from Global.currentLanguage.
 * The task returns true for a 2xx reply and false for any other status or exception.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

public class SendLanguageToServerTask extends BaseAsyncTask<Boolean>
{
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private String deviceId;

    private String language;

    public SendLanguageToServerTask(Context context, String language)
    {
        super(context);

        this.language = language;

        // Read once at construction; if the setting is missing, replacing {id} in the URL throws,
        // and doInBackground returns false.
        deviceId = Settings.get().getString("GCM regId");
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code",
                "394");
        httpHeaders.put("Accept-Language",
                Network.getAcceptLanguageHeader(Global.currentLanguage));

        Boolean result = false;

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try
        {
            final String url = ApiUrls
                    .get(dbHelper, "mobile.svc/integration/devices/{id}/localization")
                    .replace("{id}", deviceId);

            final NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);

            NetworkResponse response = Network.doRequest(request);

            int responseCode = response.getResponseCode();

            // Only a status from 200 to 299 counts as success; the response body is not read.
            result = responseCode >= 200 && responseCode < 300;
        }
        catch (Exception e)
        {
            // Failures are only logged, and result keeps its initial false.
            e.printStackTrace();
        }
        finally
        {
            if (dbHelper != null)
            {
                OpenHelperManager.releaseHelper();
            }
        }

        return result;
    }
}
