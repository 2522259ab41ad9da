/*
 * Asks the server which user ids are registered in the event with the given account code and
 * returns them as a set. The database helper is only used to resolve the request URL. The HTTP
 * status is not checked: any body that parses to an object with an integer "users" array counts as
 * success. Any exception, such as a non-JSON body or a missing array, is logged and yields null,
 * so callers must treat null as failure and an empty set as an event without users.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetch users currently registered in event
 */
public class GetUsersInEventTask extends BaseAsyncTask<HashSet<Integer>> {

    private String eventCode;

    public GetUsersInEventTask(Context context, String eventCode, boolean needIndeterminate) {
        super(context, needIndeterminate);
        this.eventCode = eventCode;
    }

    @Override
    protected HashSet<Integer> doInBackground(Void... params) {
        HashMap<String, String> httpHeaders = new HashMap<>();

        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("Account-Code", this.eventCode);
        SQLiteDataHelper ormLiteDBHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            String url = ApiUrls.get(ormLiteDBHelper, "mobile.svc/v3/account/users");
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            NetworkResponse netResponse = Network.doRequest(request);
            String response = netResponse.readResponse();
            JSONObject jObj = new JSONObject(response);
            JSONArray jsonArray = jObj.getJSONArray("users");
            HashSet<Integer> ids = new HashSet<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                ids.add(jsonArray.getInt(i));
            }
            return ids;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Released on every path, including the early return of the ids.
            if (ormLiteDBHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }
}
