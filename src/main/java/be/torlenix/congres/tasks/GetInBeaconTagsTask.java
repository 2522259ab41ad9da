/*
 * Rebuilds the nearby-item table from the customer tags that the remote beacon service holds for
 * this user. doInBackground reads a bearer token from the stored configuration, requests the
 * customer record with its tags, and passes the "data" array to fetchTags. fetchTags empties the
 * table, then looks up each tag id through a prepared query and stores one visible entry for every
 * matching action row. Failures are logged and swallowed, and the task returns nothing.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings.Secure;

import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.relations.NearByModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInBeaconTagsTask extends BaseAsyncTask<Void> {

    /**
     * The %s is filled with NetworkingUtils.getUserToken() and the result is appended to the
     * configured host.
     */
    public static final String IN_BEACON_GET_CUSTOMERS_URL = "bapi/v2/customer?include=customertags&name=%s";


    /**
     * The headers live on the instance, so running doInBackground again overwrites the same keys
     * instead of adding new ones.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private String androidId;

    public GetInBeaconTagsTask(Context context, boolean showLoadingDialog) {
        super(context, showLoadingDialog);
        // store the device android id
        androidId = "AN" + Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
    }

    @Override
    protected Void doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("Cache-Control", "no-cache");

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {

            // The token comes from the database config, and the server receives it as "Bearer
            // <token>".
            String token = ConfigUnits.getString(dbHelper, "inBeaconAuthorizationToken");
            httpHeaders.put("Authorization", String.format("Bearer %s", token));

            // fetch the customer with its tags for this user.
            String url = Settings.get().getString("inBeaconHost", "https://bapi.inbeacon.nl/") + String.format(IN_BEACON_GET_CUSTOMERS_URL, NetworkingUtils.getUserToken());
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            String data = Network.doRequest(request).readResponse();
            // The response must hold a top-level "data" array; otherwise a JSONException is caught
            // below and the table is left as it was.
            fetchTags(new JSONObject(data).getJSONArray("data"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }

    private void fetchTags(JSONArray jsonArray) throws JSONException, ParseException, SQLException {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<NearByModel, Integer>  dao = dbHelper.getNearByDAO();
            // delete all remaining
            DeleteBuilder<NearByModel, Integer> builder = dao.deleteBuilder();
            builder.delete();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // A customer object without customertags adds nothing.
                if (jsonObject.has("customertags")) {
                    JSONArray tagIds = jsonObject.getJSONArray("customertags");
                    for (int j = 0; j < tagIds.length(); j++) {
                        // Converting through a string accepts both numeric and string ids. A
                        // non-numeric value throws NumberFormatException and ends the whole fetch.
                        int actionId = Integer.valueOf(String.valueOf(tagIds.get(j)));

                        // we want to know what item type to relate with this actionId.
                        String[] COLUMNS = {"actionType", "itemId"};
                        Cursor cursor = null;
                        try {
                            // Each returned row becomes one entry with its action type and item
                            // id, so a tag with no matching rows adds nothing.
                            cursor = dbHelper.getPreparedQueries().getActionNearBy(actionId, COLUMNS);
                            if (cursor.moveToFirst()) {
                                do {
                                    NearByModel model = new NearByModel();
                                    model.setActionId(actionId);
                                    model.setItemId(cursor.getInt(cursor.getColumnIndex("itemId")));
                                    model.setActionType(cursor.getInt(cursor.getColumnIndex("actionType")));
                                    model.setVisible(true);
                                    dbHelper.getNearByDAO().createOrUpdate(model);
                                } while (cursor.moveToNext());
                            }

                        } finally {
                            // The cursor is closed in finally, so it is released even when
                            // createOrUpdate throws.
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
