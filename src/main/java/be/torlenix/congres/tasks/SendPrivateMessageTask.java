/*
 * Sends a private message from the local user to a single recipient as one POST and returns a
 * RequestResult. The SQLite helper is borrowed only to resolve the sender id and the endpoint URL.
 * It is released in the finally block whatever path the method takes. The status starts as ERROR,
 * becomes NEED_AUTH on a 401, and becomes OK only on a 201.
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

public class SendPrivateMessageTask extends BaseAsyncTask<RequestResult> {

    private String text;
    private int recipientId;

    /**
     * This map is filled in doInBackground rather than in the constructor. Language lookup through
     * Global.currentLanguage therefore happens on the worker thread at send time.
     */
    private final HashMap<String, String> httpHeaders;

    public SendPrivateMessageTask(Context context, String text, int recipientId) {
        super(context, false);
        this.httpHeaders = new HashMap<>();
        this.text = text;
        this.recipientId = recipientId;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        RequestResult requestResult;
        try {
            requestResult = new RequestResult();
            requestResult.setStatus(RequestResult.Status.ERROR);

            try {
                JSONObject data = new JSONObject();
                // The sender id is serialized as a string, while recipientId goes in as a JSON
                // number.
                data.put("senderId", String.valueOf(NetworkingUtils.ensureSelfUserExist(dbHelper)));
                data.put("text", text);
                data.put("recipientId", recipientId);
                NetworkRequest networkRequest = new NetworkRequest(ApiUrls.get(dbHelper, "meetandmatch.svc/private/messages"), null, NetworkRequest.Method.POST, httpHeaders);
                networkRequest.setData(data.toString());
                NetworkResponse response = Network.doRequest(networkRequest);

                // Any status other than 201 ends the method here. The reply body is parsed as JSON
                // and is shown only when it carries a non-null error_id. A parse failure falls
                // into the catch and returns the status already set.
                if(response.getResponseCode() != 201) {
                    if(response.getResponseCode() == 401) {
                        requestResult.setStatus(RequestResult.Status.NEED_AUTH);
                    }
                    JSONObject respObject = new JSONObject(response.readResponse());
                    if(!respObject.isNull("error_id")) {
                        Network.handleAndShowError(getContext(), respObject);
                    }
                    return requestResult;
                }
                requestResult.setStatus(RequestResult.Status.OK);
            } catch (Exception e) {
                // Exceptions from building the body, from the request or from parsing all come
                // here and return ERROR, or NEED_AUTH if a 401 had already been recorded.
                e.printStackTrace();
                return requestResult;
            }

        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return requestResult;
    }

}
