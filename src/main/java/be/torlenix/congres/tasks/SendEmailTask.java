/*
 * Posts a name, email, message, action type and entity id as JSON to the mail endpoint in the
 * background. It returns a RequestResult whose status starts as ERROR and becomes OK only on a 2xx
 * reply. A non-2xx reply has its JSON error body shown through Network.handleAndShowError.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.RequestResult;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SendEmailTask extends BaseAsyncTask<RequestResult>
{
    private String email, name, message;

    private int id, actionType;

    protected SendEmailTask(Context context, String name, String email, String message, int id, int actionType)
    {
        super(context, true);

        this.name = name;
        this.email = email;
        this.message = message;
        this.id = id;
        this.actionType = actionType;
    }

    @Override
    protected RequestResult doInBackground(Void... params)
    {
        final HashMap<String, String> httpHeaders = new HashMap<>();

        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        RequestResult result = null;

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try
        {
            // The result is created before any network work, and the inner catch swallows request
            // and JSON failures, so callers receive ERROR rather than null.
            result = new RequestResult();
            result.setStatus(RequestResult.Status.ERROR);

            try
            {
                JSONObject data = new JSONObject();

                data.put("name", name);
                data.put("email", email);
                data.put("message", message);
                data.put("actionType", actionType);
                // The id passed to the constructor is sent as entityId.
                data.put("entityId", id);

                final String url = ApiUrls.get(dbHelper, "mail.svc/v2/email");

                final NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);

                request.setData(data.toString());

                NetworkResponse response = Network.doRequest(request);

                int responseCode = response.getResponseCode();

                if (responseCode >= 200 && responseCode < 300)
                {
                    result.setStatus(RequestResult.Status.OK);
                }
                else
                {
                    JSONObject errorObject = new JSONObject(response.readResponse());

                    // The status stays ERROR after the error is shown.
                    Network.handleAndShowError(getContext(), errorObject);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        finally
        {
            if (dbHelper != null)
            {
                // The database helper, used only for resolving the URL, is released whether or not
                // the request succeeded.
                OpenHelperManager.releaseHelper();
            }
        }

        return result;
    }
}
