/*
 * Sends a message and a recipient id to the vCard mail endpoint, with the sender id taken from
 * NetworkingUtils.ensureSelfUserExist, and reports the outcome as a RequestResult. The status is
 * set to ERROR before any work and switched to OK only on a 2xx reply. Exceptions and non-2xx
 * replies therefore both end in ERROR.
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
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SendVCardTask extends BaseAsyncTask<RequestResult> {

    private final HashMap<String, String> httpHeaders = new HashMap<>();

    private String message;
    private int recipientId;

    public SendVCardTask(Context context, String message, int recipientId) {
        super(context, true);
        this.message = message;
        this.recipientId = recipientId;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        RequestResult result = new RequestResult();

        // Unlike the timeline tasks, no Deny-Cache header is added here.
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // Set before the inner try, so an exit through the catch returns ERROR rather than an
            // unset status.
            result.setStatus(RequestResult.Status.ERROR);

            try {
                JSONObject data = new JSONObject();
                data.put("message", message);
                data.put("to", recipientId);
                // The sender id is resolved at send time inside the try, so a failure there also
                // ends in ERROR without a request being made.
                data.put("from", NetworkingUtils.ensureSelfUserExist(dbHelper));

                NetworkRequest request = new NetworkRequest(ApiUrls.get(dbHelper, "mail.svc/vcard"), null, NetworkRequest.Method.POST, httpHeaders);
                request.setData(data.toString());

                NetworkResponse httpResponse = Network.doRequest(request);
                int responseCode = httpResponse.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    result.setStatus(RequestResult.Status.OK);
                } else {
                    // If the error body is not JSON, parsing throws into the catch; nothing is
                    // shown and the status stays ERROR.
                    Network.handleAndShowError(getContext(), new JSONObject(httpResponse.readResponse()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return result;
    }
}
