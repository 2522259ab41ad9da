/*
 * Downloads the current user's coupons and replaces the cached copies. doInBackground makes sure a
 * self user exists, sends its id as a header and, on a 2xx reply, walks the "sections" array. The
 * "coupons" section's "updated" list goes to fetch, the "logos" section goes to
 * DiffUpdateTask.fetchLogos, and other titles are ignored. fetch empties the coupon table first,
 * then rebuilds each coupon with its localized title and description. Errors are only printed, and
 * the task always returns null.
 */
package be.torlenix.congres.tasks;

import android.content.Context;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.CouponModel;
import be.torlenix.congres.models.relations.Localizations;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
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

public class GetCouponsTask extends BaseAsyncTask<Void> {

    public GetCouponsTask(Context context) {
        super(context, true);
    }

    @Override
    protected Void doInBackground(Void... params) {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "json");
        headers.put("Content-Type", "application/json");
        headers.put("EO-Event-Code", "394");

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // This must run before the request because the id it returns becomes the User-Id
            // header.
            int selfUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            headers.put("User-Id", String.valueOf(selfUserId));
            String url = ApiUrls.get(dbHelper, "meetandmatch.svc/users/coupons");
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, headers);
            NetworkResponse response = Network.doRequest(request);


            // Integer division keeps the first digit: 204 / 100 = 2 passes, while 304 / 100 = 3
            // skips parsing and leaves the cache untouched.
            if (response.getResponseCode() / 100 == 2) {
                JSONObject jsonObject = new JSONObject(response.readResponse());
                JSONArray sections = jsonObject.getJSONArray("sections");

                for (int i = 0; i < sections.length(); i++) {
                    // A missing title defaults to "", which matches neither branch.
                    String sectionType = sections.getJSONObject(i).optString("title", "");
                    if ("coupons".equals(sectionType)) {
                        fetch(sections.getJSONObject(i).getJSONArray("updated"), dbHelper);
                    }

                    if ("logos".equals(sectionType)) {
                        DiffUpdateTask.fetchLogos(sections.getJSONObject(i), dbHelper);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
        return null;
    }

    /**
     * Full replacement: every coupon row is deleted before the loop, so coupons absent from items
     * disappear, and if parsing throws midway only the coupons processed so far remain.
     */
    private void fetch(JSONArray items, SQLiteDataHelper dbHelper) throws JSONException, ParseException, SQLException {
        RuntimeExceptionDao<CouponModel, Integer> dao = dbHelper.getCouponsDAO();
        RuntimeExceptionDao<Localizations, Integer> localizationsrDAO = dbHelper.getLocalizationsDAO();

        DeleteBuilder<CouponModel, Integer> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.delete();

        // The same parentType goes to both DiffUpdateTask calls, so the deletion and the insertion
        // address the same localization rows for each coupon id.
        int parentType = 74;

        for (int i = 0; i < items.length(); i++) {
            JSONObject jsonObject = items.getJSONObject(i);

            // Each item wraps its data in a "fields" object; getJSONObject throws if it is absent,
            // which ends the loop.
            jsonObject = jsonObject.getJSONObject("fields");

            CouponModel couponModel = new CouponModel();

            int id = jsonObject.optInt("id");

            couponModel.setId(id);
            couponModel.setImage(jsonObject.optInt("logoId"));
            couponModel.setCode(jsonObject.optString("code"));
            couponModel.setActivated(jsonObject.optBoolean("activated"));


            // Old localizations of this coupon are removed before the new ones are read, so a
            // re-sent coupon keeps no stale or duplicate text.
            DiffUpdateTask.deleteLocalizations(parentType, id, localizationsrDAO);
            DiffUpdateTask.fetchLocalizations(parentType, id, jsonObject, "title", "description", localizationsrDAO);

            dao.createOrUpdate(couponModel);
        }

    }
}
