/*
 * Posts an invitation created by authorId to the server in the background and returns true only on
 * a 2xx reply. The JSON body always carries from, till and the invitedIds array. Title and
 * description are included only when non-empty, and location-id only when it is not -1. A non-2xx
 * reply has its JSON error body shown to the user, and any exception is logged and yields false.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.text.TextUtils;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendInviteTask extends BaseAsyncTask<Boolean>
{
    /**
     * Filled at the start of each doInBackground run.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    private String title, description, from, till;
    private int[] invitedIds;
    private int locationId;

    private String authorId;

    public SendInviteTask(Context context, String title, String description,
                          String from, String till, int[] invitedIds, int locationId, String authorId)
    {
        super(context, true);

        this.title = title;
        this.description = description;
        this.from = from;
        this.till = till;
        this.invitedIds = invitedIds;
        this.locationId = locationId;
        this.authorId = authorId;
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
            JSONObject data = new JSONObject();

            // Empty or null title and description are left out of the body rather than sent as
            // empty strings.
            if(!TextUtils.isEmpty(title))
            {
                data.put("title", title);
            }
            if(!TextUtils.isEmpty(description))
            {
                data.put("description", description);
            }

            // from and till are sent exactly as given, with no date formatting here.
            data.put("from", from);
            data.put("till", till);

            JSONArray invitedIdsArray = new JSONArray();

            // The ids keep their order; an empty array sends "invitedIds": [], while a null array
            // throws and the catch turns that into false.
            for(int id : invitedIds)
            {
                invitedIdsArray.put(id);
            }

            data.put("invitedIds", invitedIdsArray);

            // -1 marks "no location" and leaves the location-id key out.
            if(locationId != -1)
            {
                data.put("location-id", locationId);
            }

            // authorId is inserted into the path as given.
            final String url = ApiUrls
                    .get(dbHelper, "mobile.svc/ey/users/{id}/invitations")
                    .replace("{id}", authorId);

            final NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);

            request.setData(data.toString());

            NetworkResponse response = Network.doRequest(request);

            int responseCode = response.getResponseCode();

            if (responseCode >= 200 && responseCode < 300)
            {
                result = true;
            }
            else
            {
                JSONObject errorObject = new JSONObject(response.readResponse());

                // The result stays false after the server's error is shown.
                Network.handleAndShowError(getContext(), errorObject);

                result = false;
            }
        }
        catch (Exception e)
        {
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
