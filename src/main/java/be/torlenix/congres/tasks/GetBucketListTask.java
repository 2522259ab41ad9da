/*
 * Downloads a user's bucket-list goals and mirrors them into the local database. doInBackground
 * builds the headers, fetches the JSON array and hands it to fetchBucketList for the upsert. It
 * then deletes cached rows for the same user or token whose ids the response lacks.
 * fetchBucketList is static and opens and releases its own database helper, so other callers can
 * pass it an array of their own; with deleteNotInTheList true it prunes every row outside the
 * array, whatever its owner. The task reports success as true and any exception as false.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.text.TextUtils;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.BucketModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBucketListTask extends BaseAsyncTask<Boolean> {
    private int userId;
    private String userToken;

    public GetBucketListTask(Context context, int userId) {
        super(context, true);
        // An id of -1 is stored as 0, and 0 selects the token path below: the request sends
        // User-Token, rows are tagged with the token, and pruning matches the token column.
        this.userId = userId == -1 ? 0 : userId;
        userToken = NetworkingUtils.getUserToken();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HashMap<String, String> httpHeaders = new HashMap<String, String>();
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");

        // Only the userId 0 case carries a token header; a real id travels in the URL alone.
        if (userId == 0) {
            httpHeaders.put("User-Token", userToken);
        }

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // ApiUrls.get resolves the path and the {id} placeholder is then filled, e.g. userId
            // 12 gives "mobile.svc/v3.2/bucketlist/12/goals".
            String url = ApiUrls.get(dbHelper, "mobile.svc/v3.2/bucketlist/{id}/goals").replace("{id}", String.valueOf(userId));
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            NetworkResponse response = Network.doRequest(request);
            String json = response.readResponse();
            JSONArray jsonArray = new JSONArray(json);
            // Passing false turns off the owner-blind prune inside fetchBucketList, because the
            // scoped delete below must not touch other users' goals.
            fetchBucketList(jsonArray, getContext(), false, userId == 0 ? userToken : null);
            // drop only this user's cached goals that the list no longer holds
            Set<Integer> ids = new HashSet<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                ids.add(jsonArray.getJSONObject(i).optInt("id"));
            }
            DeleteBuilder<BucketModel, Integer> deleteBuilder = dbHelper.getBucketsDAO().deleteBuilder();
            // For userId 0 the filter is the token column equal to userToken; otherwise it is the
            // user-id column equal to userId, the column that fetchBucketList fills from each
            // object's "userId" field.
            deleteBuilder.where().notIn("_id", ids).and().eq(userId == 0 ? BucketModel.USER_TOKEN_COLUMN : BucketModel.USER_ID_COLUMN, userId == 0 ? userToken : userId);
            deleteBuilder.delete();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Released in finally so that every path balances the getHelper call above.
            if (dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Upserts each object of the array by its "id"; missing fields fall back to the opt defaults
     * of 0, false or an empty string. userToken is stored on every row as given, which is null
     * when doInBackground has a real user id.
     */
    public static void fetchBucketList(JSONArray jsonArray, Context context, boolean deleteNotInTheList, String userToken) throws JSONException, ParseException, SQLException {
        SQLiteDataHelper dbHelper = null;
        try {
            dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            RuntimeExceptionDao<BucketModel, Integer> bucketsDAO = dbHelper.getBucketsDAO();
            Set<Integer> ids = new HashSet<>();

            JSONObject jsonObject;
            BucketModel bucketModel;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                bucketModel = new BucketModel();

                int id = jsonObject.optInt("id");
                ids.add(id);

                bucketModel.setId(id);
                bucketModel.setTitle(jsonObject.optString("title"));
                bucketModel.setStatus(jsonObject.optInt("status"));
                bucketModel.setIsCompleted(jsonObject.optBoolean("isCompleted"));
                bucketModel.setIsPrivate(jsonObject.optBoolean("isPrivate"));
                bucketModel.setDescription(jsonObject.optString("description"));
                bucketModel.setPriority(jsonObject.optInt("priority"));
                bucketModel.setUserId(jsonObject.optInt("userId"));
                bucketModel.setUserToken(userToken);
                // imageUrl is read only when imageId is non-zero, so goals without an image are
                // written with no URL.
                int imageId = jsonObject.optInt("imageId", 0);
                bucketModel.setImageId(imageId);
                if (imageId != 0) {
                    bucketModel.setImageUrl(jsonObject.optString("imageUrl"));
                }

                // optString yields an empty string for a missing key, which isEmpty skips; a
                // non-empty value that the UTC format cannot parse throws ParseException and ends
                // the loop, leaving earlier rows written.
                String d = jsonObject.optString("dueDateUtc");

                if (!TextUtils.isEmpty(d)) {
                    bucketModel.setDueDate(DateUtils.getUTCFormJSON().parse(d));
                }

                d = jsonObject.optString("achievedDateUtc");
                if (!TextUtils.isEmpty(d)) {
                    bucketModel.setAchievedDate(DateUtils.getUTCFormJSON().parse(d));
                } else {
                    bucketModel.setAchievedDate(null);
                }

                bucketsDAO.createOrUpdate(bucketModel);
            }

            // This prune has no owner filter, so it removes the goals of every user whose ids are
            // not in this array.
            if (deleteNotInTheList) {
                DeleteBuilder<BucketModel, Integer> deleteBuilder = bucketsDAO.deleteBuilder();
                deleteBuilder.where().notIn("_id", ids);
                deleteBuilder.delete();
            }


        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

    }
}
