/*
 * Sends the old and new password as JSON in a PUT to the given URL, with its {id} placeholder
 * replaced by the user id. It returns OK for a 2xx reply; for any other reply, or on an exception,
 * it returns ERROR, and server errors are shown through the shared handler.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.models.RequestResult;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;

import java.util.HashMap;

import org.json.JSONObject;

public class ChangePasswordTask extends BaseAsyncTask<RequestResult> {

    private final HashMap<String, String> httpHeaders = new HashMap<>();

    private String oldPassword;
    private String newPassword;
    private String url;
    private int userID;

    public ChangePasswordTask(Context context, String url, String oldPassword, String newPassword, int userID) {
        // The one-argument base constructor leaves the progress dialog off.
        super(context);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.userID = userID;
        this.url = url;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        RequestResult requestResult = new RequestResult();
        // ERROR is the default, so an exception anywhere below still returns an error result.
        requestResult.setStatus(RequestResult.Status.ERROR);
        try {
            JSONObject data = new JSONObject();
            data.put("oldPassword", oldPassword);
            data.put("newPassword", newPassword);
            // KEY_ID is the inherited placeholder for the user id.
            final NetworkRequest r = new NetworkRequest(url.replace(ChangePasswordTask.KEY_ID, String.valueOf(userID)), null, NetworkRequest.Method.PUT, httpHeaders);
            r.setData(data.toString());
            final NetworkResponse response = Network.doRequest(r);
            final int status = response.getResponseCode();
            if (status >= 200 && status < 300) {
                requestResult.setStatus(RequestResult.Status.OK);
            } else {
                // A non-JSON error body throws here and is only logged; the result stays ERROR.
                final JSONObject errors = new JSONObject(response.readResponse());
                Network.handleAndShowError(getContext(), errors);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return requestResult;
    }

}
