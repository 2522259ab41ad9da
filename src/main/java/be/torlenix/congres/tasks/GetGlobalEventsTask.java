/*
 * Pulls the changed and deleted global events from the server and mirrors them into the local
 * database. doInBackground builds the request URL from the stored timestamp. On any status other
 * than 304 it hands the JSON body to fetch, then saves the response's timestamp header for the
 * next call. fetch removes deleted ids with their localizations, then rebuilds each updated event,
 * its image row and its per-language title and description, keeping the favorite flag from the
 * existing row. The task returns true only when data was applied; a 304 or any exception gives
 * false.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.text.TextUtils;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.localization.EventLocalization;
import be.torlenix.congres.models.mainmodels.GlobalEventModel;
import be.torlenix.congres.models.mainmodels.ImageModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.DateUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGlobalEventsTask extends BaseAsyncTask<Boolean> {

    public GetGlobalEventsTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Content-Type", "application/json");
        // The ORMLite helper is reference counted, so every getHelper here and in fetch,
        // saveLocalization and removeLocalization is paired with a releaseHelper in a finally
        // block.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // append the saved timestamp as query parameter
            String timestamp = Settings.get().getString("global_events_timestamp");

            // With a stored timestamp of "123" the URL becomes the resolved base URL plus
            // "?t=123"; with nothing stored no query string is added, so the server is asked for
            // everything.
            String url = String.format("%s%s", String.format("%s", ApiUrls.get(dbHelper, "globalevents.svc/events")), timestamp == null ? "" : "?t=" + timestamp);
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            NetworkResponse response = Network.doRequest(request);
            // read the status code
            int respCode = response.getResponseCode();
            String data = response.readResponse();
            // A 304 means nothing changed since the timestamp: the body is read but not parsed,
            // and the stored timestamp is left as it was.
            if (respCode != 304) {
                fetch(new JSONObject(data));
                // get the timestamp header and save it in the settings.
                Settings.get().putString("global_events_timestamp", response.connection.getHeaderField("EO-Timestamp"));
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return false;
    }

    private void fetch(JSONObject jsonObject) throws JSONException, ParseException, SQLException {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
        // getJSONArray throws if either key is missing, so a body without both arrays aborts
        // before any row is touched.
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<GlobalEventModel, Integer> dao = dbHelper.getGlobalEventsDAO();
            RuntimeExceptionDao<ImageModel, Integer> imagesDAO = dbHelper.getImageDAO();

        // Deletions run before updates, so an id listed in both arrays ends up re-created from its
        // updated data.
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            dao.deleteById(id);
            // also delete all associated localizations
            removeLocalization(EventLocalization.class, id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i);
            GlobalEventModel model = new GlobalEventModel();
            model.setId(data.optInt("id"));
            String startTime = data.optString("startTimeUtc");
                // An empty or missing time is stored as null. A non-empty string that does not
                // parse throws ParseException, which stops the rest of the batch; rows written
                // before it stay.
                model.setStartTime(!TextUtils.isEmpty(startTime) ? DateUtils.getContentPagesUTC().parse(startTime) : null);
            String endTime = data.optString("endTimeUtc");
            // A missing order becomes Integer.MAX_VALUE, so the event sorts after every event that
            // has an order.
            model.setOrder(data.optInt("order", Integer.MAX_VALUE));
            // A type of 1, or no type at all, maps to EVENT; any other value maps to CONTENT_PAGE.
            model.setType(data.optInt("type", 1) == 1 ? GlobalEventModel.ContentType.EVENT : GlobalEventModel.ContentType.CONTENT_PAGE);
                model.setCode(data.optString("code"));
                model.setEndTime(!TextUtils.isEmpty(endTime) ? DateUtils.getContentPagesUTC().parse(endTime) : null);
                // A missing imageId gives 0 and a missing imageUrl gives an empty string, and the
                // image row is still written under that id.
                int imageId = data.optInt("imageId");
                String imageUrl = data.optString("imageUrl");
                model.setImage(imageId);
                ImageModel imageModel = new ImageModel();
                imageModel.setId(imageId);
                imageModel.setUrl(imageUrl);
                imagesDAO.createOrUpdate(imageModel);

                // delete all localizations associated with this model.
                removeLocalization(EventLocalization.class, model.getId());

                if (data.has("localization")) {
                    // Entries are keyed by locale so that separate title and description entries
                    // merge into one row per language; for example {nl, title} and {nl,
                    // description} yield a single nl row.
                    HashMap<String, EventLocalization> localizations = new HashMap<>();
                    JSONArray locArray = data.getJSONArray("localization");
                    for (int j = 0; j < locArray.length(); j++) {
                        JSONObject fieldData = locArray.getJSONObject(j);
                        String locale = fieldData.optString("locale");
                        // Locales outside Global.availableLanguages are dropped. Field names other
                        // than title and description are ignored, and a repeated field keeps its
                        // last value.
                        if (Global.availableLanguages.contains(locale)) {
                            EventLocalization locModel = localizations.get(locale);
                            if (locModel == null) {
                                locModel = new EventLocalization();
                                locModel.setOwnerId(model.getId());
                                locModel.setLanguage(locale);
                                localizations.put(locale, locModel);
                            }
                            String value = fieldData.optString("value");
                            String field = fieldData.optString("field");
                            if ("title".equals(field)) {
                                locModel.setTitle(value);
                            } else if ("description".equals(field)) {
                                locModel.setDescription(value);
                            }
                        }
                    }
                    // add the new localization
                    saveLocalization(EventLocalization.class, localizations.values(), model.getId());
                }

                // retrieve if the item was maybe favorite
                GlobalEventModel oldModel = dao.queryForId(model.getId());

                model.setFavorite(oldModel != null && oldModel.isFavorite());
                // add the new item
                dao.createOrUpdate(model);
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Deletes every row of the given localization type whose owner column equals ownerId, then
     * writes each item, so the owner ends up with exactly the given set.
     */
    private <T extends BaseLocalization> void saveLocalization(Class<T> clazz, Collection<T> items, int ownerId) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(clazz);
            dao.delete(dao.queryForEq("owner", ownerId));
            for (T bl : items) {
                dao.createOrUpdate(bl);
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Deletes every row of the given localization type owned by ownerId without adding any.
     */
    private <T extends BaseLocalization> void removeLocalization(Class<T> clazz, int ownerId) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(clazz);
            dao.delete(dao.queryForEq("owner", ownerId));
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
