/*
 * Applies an incremental update of public events. The last synced version stored under
 * curVersionEvents is appended to the update url, the server answers with updated and deleted
 * lists, and the returned last-version is stored for the next call. fetchPublicEvents removes
 * deleted public events, then rebuilds each updated event from JSON, replacing its image record,
 * tag relations and localizations while keeping local-only flags from any existing row.
 * saveLocalization and removeLocalization each take their own helper reference. No transaction
 * wraps this work, so rows written before a failure stay in place.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.text.TextUtils;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.localization.EventLocalization;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.models.mainmodels.ImageModel;
import be.torlenix.congres.models.relations.TagsRelations;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LocalConfigUnits;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPublicEventsTask extends BaseAsyncTask<Boolean> {
    public GetPublicEventsTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("EO-Event-Code", "394");
        headers.put("Accept", "json");
        headers.put("Deny-Cache", "true");
        headers.put("Content-Type", "application/json");
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // The version moves forward only when fetchPublicEvents returns without throwing; any
            // failure skips the save, so the next run asks again from the old version.
            int currentVersion = LocalConfigUnits.getInt(dbHelper, "curVersionEvents");
            // The version is appended straight after the path; for example, stored version 17
            // gives the base url followed by 17.
            String url = String.format("%s%s", ApiUrls.get(dbHelper, "mobile.svc/v3/accounts/public/update/"), currentVersion);
            String json = Network.doRequest(new NetworkRequest(url, null, NetworkRequest.Method.GET, headers)).readResponse();
            JSONObject response = new JSONObject(json);
            int lastVersion = fetchPublicEvents(response);
            // If last-version is absent, optInt yields 0 and 0 is stored, so the next request
            // starts from version 0.
            LocalConfigUnits.saveToConfig(dbHelper, "curVersionEvents", String.valueOf(lastVersion));

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // false tells the caller the sync failed; the exception itself is only logged.
            return false;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private int fetchPublicEvents(JSONObject response) throws JSONException, ParseException, SQLException {
        // A second helper reference is taken here even though doInBackground already holds one;
        // each is released separately.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // getJSONArray throws if either list is missing, which aborts the whole sync before
            // any row is changed.
            JSONArray updated = response.getJSONArray("updated");
            JSONArray deleted = response.getJSONArray("deleted");

            final RuntimeExceptionDao<EventModel, Integer> publicEventsDAO = dbHelper.getEventsDAO();
            RuntimeExceptionDao<ImageModel, Integer> imagesDAO = dbHelper.getImageDAO();
            RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();

            // Delete
            for (int i = 0; i < deleted.length(); i++) {
                final int id = deleted.getInt(i);
                EventModel model = publicEventsDAO.queryForId(id);
                // Ids unknown locally or belonging to non-public events are ignored, so this
                // update never removes private events.
                if (model != null && model.isPublic()) {
                    // A downloaded event is removed through DeleteEventTask and then through
                    // unregistering its notifications by event code. Its row, localizations and
                    // tags are deleted only after both tasks finish, in the innermost
                    // onPostExecute.
                    if (model.isDownload()) {

                        new DeleteEventTask(getContext(), id) {
                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                new RegisterEventNotifications(getContext(), RegisterEventNotifications.Mode.DELETE, model.getCode()) {
                                    @Override
                                    protected void onPostExecute(Boolean isSuccess) {
                                        super.onPostExecute(isSuccess);
                                        // This callback runs after fetchPublicEvents has released
                                        // its helper, so it takes and releases a reference of its
                                        // own.
                                        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                                        try {
                                            helper.getEventsDAO().deleteById(id);
                                            removeLocalization(EventLocalization.class, id);
                                            // Tag relations are removed with the same 27 used when
                                            // inserting them below, so both sides address the same
                                            // rows.
                                            DiffUpdateTask.deleteTagsRelations(27, id, helper.getTagsRelationsDAO());
                                        } finally {
                                            OpenHelperManager.releaseHelper();
                                        }
                                    }
                                }.execute();
                            }
                        }.execute();

                    } else {
                        // A non-downloaded event is removed at once, together with its
                        // localizations and tags.
                        publicEventsDAO.deleteById(id);
                        removeLocalization(EventLocalization.class, id);
                        // tags delete
                        DiffUpdateTask.deleteTagsRelations(27, id, tagsRelationsDAO);

                    }
                }
            }

            // Save
            for (int i = 0; i < updated.length(); i++) {
                JSONObject jsonModel = updated.getJSONObject(i);
                // A fresh model is built for each entry, so any field not set here keeps
                // EventModel's default, except the three flags copied from the stored row at the
                // end.
                EventModel model = new EventModel();
                model.setId(jsonModel.optInt("id"));
                String startDateUtc = jsonModel.optString("startTimeUtc");
                // An absent or empty time leaves the date null; a non-empty value that does not
                // match the format throws ParseException and aborts the sync.
                model.setStartTime(!TextUtils.isEmpty(startDateUtc) ? DateUtils.getContentPagesUTC().parse(startDateUtc) : null);
                String endDateUtc = jsonModel.optString("endTimeUtc");
                model.setEndTime(!TextUtils.isEmpty(endDateUtc) ? DateUtils.getContentPagesUTC().parse(endDateUtc) : null);
                model.setActionBarColor(jsonModel.optString("actionBarColor"));
                model.setButtonsColor(jsonModel.optString("buttonColor"));
                model.setCode(jsonModel.optString("code"));
                model.setPrice(jsonModel.optString("price"));
                model.setIsPublic(true);
                // The explicit null fallback keeps a missing link as null instead of an empty
                // string.
                model.setRegistrationUrl(jsonModel.optString("registrationLink", null));

                // Unlike the optional fields, address is required: getJSONObject throws if it is
                // absent, aborting the sync.
                JSONObject address = jsonModel.getJSONObject("address");
                // Missing coordinates become 0, and the doubles are narrowed to float.
                model.setLongitude(((float) address.optDouble("longitude", 0)));
                model.setLatitude(((float) address.optDouble("latitude", 0)));
                String street = address.optString("street");
                String postalCode = address.optString("postalCode");
                String city = address.optString("city");
                String country = address.optString("country");

                // Separators depend on which earlier parts exist. With street S, postal code P,
                // city C and country N the steps give S, then S - P with a trailing space, then S
                // - P - C, then S - P - C, N. Without a city the country step yields S - P , N,
                // which the replaceAll below turns into S - P, N. With only city and country the
                // result is C, N.
                String addressStr = "";
                if (!street.isEmpty()) {
                    addressStr += street;
                }
                if (!postalCode.isEmpty()) {
                    addressStr += String.format(street.isEmpty() ? "%s " : " - %s ", postalCode);
                }
                if (!city.isEmpty()) {
                    addressStr += String.format((street.isEmpty() && postalCode.isEmpty()) ? "%s" : (postalCode.isEmpty() ? " - %s" : "- %s"), city);
                }
                if (!country.isEmpty()) {
                    addressStr += String.format((street.isEmpty() && postalCode.isEmpty() && city.isEmpty()) ? "%s" : ", %s", country);
                }
                addressStr = addressStr.replaceAll(" ,", ",");

                model.setAddress(addressStr);

                model.setWithoutContent(jsonModel.optBoolean("withoutContent"));
                model.setLoginRequired(jsonModel.optBoolean("loginRequired"));

                // An image failure is logged and skipped, so the event itself is still saved.
                if (jsonModel.has("image")) {
                    try {
                        JSONObject imageObject = jsonModel.getJSONObject("image");
                        int id = imageObject.optInt("id");
                        String imageUrl = imageObject.optString("url");
                        model.setImage(id);
                        ImageModel imageModel = new ImageModel();
                        imageModel.setId(id);
                        imageModel.setUrl(imageUrl);
                        imagesDAO.createOrUpdate(imageModel);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Remove Localizations
                removeLocalization(EventLocalization.class, model.getId());
                // remove tags
                DiffUpdateTask.deleteTagsRelations(27, jsonModel.optInt("id"), tagsRelationsDAO);
                // tags insert
                DiffUpdateTask.fetchTagsRelations(27, jsonModel.optInt("id"), jsonModel, tagsRelationsDAO);
                // Localizations
                if (jsonModel.has("localization")) {
                    // The server sends one field per object, so entries are grouped per locale:
                    // two objects for locale fr, one title and one description, fill a single
                    // EventLocalization. Locales outside Global.availableLanguages and fields
                    // other than title and description are dropped.
                    HashMap<String, EventLocalization> localizations = new HashMap<>();
                    JSONArray localization = jsonModel.getJSONArray("localization");
                    for (int j = 0; j < localization.length(); j++) {
                        JSONObject localizedField = localization.getJSONObject(j);
                        String lang = localizedField.optString("locale");
                        if (Global.availableLanguages.contains(lang)) {
                            EventLocalization el = localizations.get(lang);
                            if (el == null) {
                                el = new EventLocalization();
                                el.setOwnerId(model.getId());
                                el.setLanguage(lang);
                                localizations.put(lang, el);
                            }

                            String value = localizedField.optString("value");
                            String field = localizedField.optString("field");

                            if ("title".equals(field)) {
                                el.setTitle(value);
                            } else if ("description".equals(field)) {
                                el.setDescription(value);
                            }
                        }
                    }
                    // saveLocalization deletes by owner again before inserting, so the stored set
                    // ends up exactly equal to the grouped values.
                    saveLocalization(EventLocalization.class, localizations.values(), model.getId());
                }

                // Check if already exists
                EventModel existingModel = publicEventsDAO.queryForId(model.getId());
                model.setIsDownload(existingModel != null && existingModel.isDownload());
                model.setIsConnectionBetweenEventAndPushNotDeleted(existingModel != null && existingModel.isConnectionBetweenEventAndPushNotDeleted());
                model.setFavorite(existingModel != null && existingModel.isFavorite());
                publicEventsDAO.createOrUpdate(model);
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        // Reached only when every write above succeeded, since any exception propagates out first.
        return response.optInt("last-version");
    }

    /**
     * Replaces all rows of the given localization table whose owner equals id with the supplied
     * collection.
     */
    private <T extends BaseLocalization> void saveLocalization(Class<T> modelClass, Collection<T> localizations, int id) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(modelClass);
            // Deleting by owner first makes the collection replace what is stored rather than
            // merge with it.
            dao.delete(dao.queryForEq("owner", id));
            for (T localization : localizations) {
                dao.createOrUpdate(localization);
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Deletes every localization row of the given class owned by id; it is used both for deleted
     * events and before re-saving updated ones.
     */
    private <T extends BaseLocalization> void removeLocalization(Class<T> modelClass, int id) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(modelClass);
            dao.delete(dao.queryForEq("owner", id));
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
