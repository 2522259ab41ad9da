package be.torlenix.congres.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.localization.FacilityLocalization;
import be.torlenix.congres.models.localization.FileEntityLocalization;
import be.torlenix.congres.models.localization.PollAnswerLocalization;
import be.torlenix.congres.models.localization.PollLocalization;
import be.torlenix.congres.models.localization.SectionLocalization;
import be.torlenix.congres.models.mainmodels.FacilityModel;
import be.torlenix.congres.models.mainmodels.FileEntityModel;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.models.mainmodels.PollAnswerModel;
import be.torlenix.congres.models.mainmodels.PollModel;
import be.torlenix.congres.models.mainmodels.Ratings;
import be.torlenix.congres.models.mainmodels.SectionModel;
import be.torlenix.congres.models.relations.Localizations;
import be.torlenix.congres.models.relations.TagsRelations;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.FilesUtils;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {

    private SQLiteDataHelper dbHelper;

    private void fetchFacility(JSONObject jsonObj) throws JSONException {
        JSONArray updated = jsonObj.getJSONArray("updated");
        JSONArray deleted = jsonObj.getJSONArray("deleted");

        RuntimeExceptionDao<FacilityModel, Integer> facilitiesDAO = dbHelper.getFacilitiesDao();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            facilitiesDAO.deleteById(id);
            removeLocalization(FacilityLocalization.class, id);
            deleteTagsRelations(29, id, tagsRelationsDAO);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            FacilityModel model = new FacilityModel();
            int id = data.optInt("id");
            model.setId(id);
            model.setImage(data.optInt("logo-id", -1));
            model.setCategory(data.optInt("categoryId"));
            model.setLocation(data.optInt("locationId"));
            model.setOrder(data.optInt("order"));
            model.setUrl(data.optString("url"));

            deleteTagsRelations(29, id, tagsRelationsDAO);
            removeLocalization(FacilityLocalization.class, model.getId());

            fetchTagsRelations(29, model.getId(), data, tagsRelationsDAO);

            if (data.has("localization")) {
                HashMap<String, FacilityLocalization> localizations = new HashMap<>();
                JSONArray localizationArray = data.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject fieldData = localizationArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        FacilityLocalization loc = localizations.get(locale);
                        if (loc == null) {
                            loc = new FacilityLocalization();
                            loc.setOwnerId(model.getId());
                            loc.setLanguage(locale);
                            localizations.put(locale, loc);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("title".equals(field)) {
                            loc.setTitle(value);
                        } else if ("briefDescription".equals(field)) {
                            loc.setBriefDescription(value);
                        } else if ("fullDescription".equals(field)) {
                            loc.setFullDescription(value);
                        }
                    }
                }
                saveLocaLization(FacilityLocalization.class, localizations.values(), model.getId());
            }
            facilitiesDAO.createOrUpdate(model);
        }
    }

    private void fetchFileEntities(JSONObject jsonObj) throws JSONException {
        JSONArray updated = jsonObj.getJSONArray("updated");
        JSONArray deleted = jsonObj.getJSONArray("deleted");

        RuntimeExceptionDao<FileEntityModel, Integer> fileEntityDao = dbHelper.getFileEntityDao();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            fileEntityDao.deleteById(id);
            removeLocalization(FileEntityLocalization.class, id);
            FilesUtils.deletePdfFile(getContext(), id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            FileEntityModel model = new FileEntityModel();
            model.setId(data.optInt("id"));
            model.setLink(data.optString("link"));
            model.setCategory(data.optInt("categoryId"));
            removeLocalization(FileEntityLocalization.class, model.getId());

            if (data.has("localization")) {
                HashMap<String, FileEntityLocalization> localizations = new HashMap<>();
                JSONArray localizationArray = data.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject fieldData = localizationArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        FileEntityLocalization loc = localizations.get(locale);
                        if (loc == null) {
                            loc = new FileEntityLocalization();
                            loc.setOwnerId(model.getId());
                            loc.setLanguage(locale);
                            localizations.put(locale, loc);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title")) {
                            loc.setTitle(value);
                        }
                    }
                }
                saveLocaLization(FileEntityLocalization.class, localizations.values(), model.getId());
            }
            FileEntityModel oldModel = fileEntityDao.queryForId(model.getId());
            if (oldModel != null && FilesUtils.isPdfFileExists(getContext(), model.getId())) {
                model.setIsNeedUpdate(oldModel.isNeedUpdate() ||
                        !oldModel.getLink().equalsIgnoreCase(model.getLink()));
            }
            fileEntityDao.createOrUpdate(model);
        }
    }

    private void fetchSections(JSONObject jsonObj) throws JSONException {
        JSONArray updated = jsonObj.getJSONArray("updated");
        JSONArray deleted = jsonObj.getJSONArray("deleted");

        RuntimeExceptionDao<SectionModel, Integer> sectionsDAO = dbHelper.getSectionsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            sectionsDAO.deleteById(id);
            removeLocalization(SectionLocalization.class, id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            SectionModel model = new SectionModel();
            model.setId(object.optInt("id"));
            model.setCategory(object.optInt("category"));
            model.setOrder(object.optInt("order", Integer.MAX_VALUE));

            removeLocalization(SectionLocalization.class, model.getId());

            if (object.has("localization")) {
                HashMap<String, SectionLocalization> localizations = new HashMap<>();
                JSONArray localizationArray = object.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject fieldData = localizationArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        SectionLocalization loc = localizations.get(locale);
                        if (loc == null) {
                            loc = new SectionLocalization();
                            loc.setOwnerId(model.getId());
                            loc.setLanguage(locale);
                            localizations.put(locale, loc);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("title".equals(field)) {
                            loc.setTitle(value);
                        } else if ("description".equals(field)) {
                            loc.setDescription(value);
                        }
                    }
                }
                saveLocaLization(SectionLocalization.class, localizations.values(), model.getId());
            }
            sectionsDAO.createOrUpdate(model);
        }
    }

    private void fetchPolls(JSONObject jsonObject) throws JSONException, ParseException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");

        RuntimeExceptionDao<PollModel, Integer> pollsDAO = dbHelper.getPollDao();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            pollsDAO.deleteById(id);
            removeLocalization(PollLocalization.class, id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            PollModel model = new PollModel();
            model.setId(object.optInt("id"));
            model.setStartDate(DateUtils.getUTCFormJSON().parse(object.optString("startUtc")));
            model.setEndDate(DateUtils.getUTCFormJSON().parse(object.optString("endUtc")));
            model.setOrder(object.optInt("order"));
            model.setIsInEvent(object.optBoolean("hasAccount"));
            model.setEventId(object.optInt("accountId", 0));
            model.setSeriesId(object.optInt("seriesId", 0));

            removeLocalization(PollLocalization.class, model.getId());

            if (object.has("localization")) {
                HashMap<String, PollLocalization> localizations = new HashMap<>();
                JSONArray localizationArray = object.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject fieldData = localizationArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        PollLocalization loc = localizations.get(locale);
                        if (loc == null) {
                            loc = new PollLocalization();
                            loc.setOwnerId(model.getId());
                            loc.setLanguage(locale);
                            localizations.put(locale, loc);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("title".equals(field)) {
                            loc.setTitle(value);
                        } else if ("description".equals(field)) {
                            loc.setDescription(value);
                        } else if ("thankYouTitle".equals(field)) {
                            loc.setThanksTitle(value);
                        } else if ("thankYouDescription".equals(field)) {
                            loc.setThanksDescription(value);
                        }
                    }
                }
                saveLocaLization(PollLocalization.class, localizations.values(), model.getId());
            }
            pollsDAO.createOrUpdate(model);
        }
    }

    private void fetchPollAnswers(JSONObject jsonObj) throws JSONException {
        JSONArray updated = jsonObj.getJSONArray("updated");
        JSONArray deleted = jsonObj.getJSONArray("deleted");

        RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswersDAO = dbHelper.getPollAnswerDao();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            pollAnswersDAO.deleteById(id);
            removeLocalization(PollAnswerLocalization.class, id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            PollAnswerModel model = new PollAnswerModel();
            model.setId(object.optInt("id"));
            model.setImage(object.optInt("logo-id", -1));
            model.setPoll(object.optInt("pollId"));
            model.setOrder(object.optInt("order"));

            removeLocalization(PollAnswerLocalization.class, model.getId());

            if (object.has("localization")) {
                HashMap<String, PollAnswerLocalization> localizations = new HashMap<>();
                JSONArray localizationArray = object.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject fieldData = localizationArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        PollAnswerLocalization loc = localizations.get(locale);
                        if (loc == null) {
                            loc = new PollAnswerLocalization();
                            loc.setOwnerId(model.getId());
                            loc.setLanguage(locale);
                            localizations.put(locale, loc);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("answer".equals(field)) {
                            loc.setTitle(value);
                        } else if ("detailedAnswer".equals(field)) {
                            loc.setDescription(value);
                        }
                    }
                }
                saveLocaLization(PollAnswerLocalization.class, localizations.values(), model.getId());
            }
            pollAnswersDAO.createOrUpdate(model);
        }
    }

    public static void fetchNetworkingUsers(Context context, SQLiteDataHelper dbHelper, JSONObject jsonObj,
            boolean fromDiffUpdate) throws JSONException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            JSONArray updated = jsonObj.getJSONArray("updated");
            JSONArray deleted = jsonObj.getJSONArray("deleted");

            RuntimeExceptionDao<MMUserModel, Integer> dao = dbHelper.getMMUserDAO();

            int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);

            //delete old values
            if (deleted.length() > 0) {
                HashSet<Integer> userIds = new HashSet<>();
                for (int i = 0; i < deleted.length(); i++) {
                    userIds.add(deleted.getInt(i));
                }
                String usersToDelete = TextUtils.join(", ", userIds);
                dbHelper.deleteItems(usersToDelete, "MMUsers", "_id");
                dbHelper.deleteItems(usersToDelete, "MMUserLocalization", "owner");
                dbHelper.deleteTagsRelations(usersToDelete, 62);
                dbHelper.deleteItemRelations(2, 62, usersToDelete, false);
            }

            //clear localizations and relations of users that will be updated
            if (updated.length() > 0) {
                HashSet<Integer> userIds = new HashSet<>();
                for (int i = 0; i < updated.length(); i++) {
                    JSONObject fields = updated.getJSONObject(i).getJSONObject("fields");
                    userIds.add(fields.optInt("id"));
                }
                String usersToDelete = TextUtils.join(", ", userIds);
                dbHelper.deleteItems(usersToDelete, "MMUserLocalization", "owner");
                dbHelper.deleteTagsRelations(usersToDelete, 62);
                dbHelper.deleteItemRelations(2, 62, usersToDelete, false);
            }

            for (int i = 0; i < updated.length(); i++) {
                JSONObject fields = updated.getJSONObject(i).getJSONObject("fields");
                int id = fields.optInt("id");
                values.put("_id", id);
                values.put("full_name", fields.optString("name"));
                values.put("first_name", fields.optString("first-name"));
                values.put("last_name", fields.optString("last-name"));
                values.put("name_insertion", fields.optString("insertion"));
                values.put("title", fields.optString("title"));
                values.put("address", fields.optString("address"));
                values.put("sector", fields.optString("sector"));
                values.put("expertise", fields.optString("expertise"));
                values.put("expertiseShort", fields.optString("expertiseShort"));
                values.put("phone", fields.optString("phone"));
                values.put("web_site", fields.optString("web-site"));
                values.put("position", fields.optString("position"));
                values.put("company", fields.optString("company"));
                if (fromDiffUpdate) {
                    values.put("image", fields.optInt("logo-id"));
                } else {
                    Settings.get().putString("jwt", fields.getString("jwt"));
                    int imageId = fields.getInt("photo-id");
                    values.put("image", imageId);
                    String imageUrl = fields.optString("photo-url");
                    ContentValues irValues = new ContentValues();
                    irValues.put("_id", imageId);
                    irValues.put("url", imageUrl);
                    irValues.put("originalUrl", fields.optString("originalLogoLink"));
                    try {
                        NetworkRequest imageRequest = new NetworkRequest(imageUrl);
                        Network.downloadImage(ImageUtils.getImageFile(imageId), imageRequest);
                        db.insertWithOnConflict("images", null, irValues, SQLiteDatabase.CONFLICT_REPLACE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                values.put("location_id", fields.optInt("location-id"));
                values.put("hidden", fields.optBoolean("hidden", false));
                values.put("about", fields.optString("about"));
                values.put("industry", fields.optString("industry"));
                values.put("hasEmail", fields.optBoolean("hasEmail"));
                values.put("linkedInUrl", fields.optString("linkedin-url"));
                values.put("linkedInFullName", fields.optString("linkedinFullname"));
                values.put("linkedInId", fields.optString("linkedinId"));
                values.put("location", fields.optString("location"));
                values.put("twitterUrl", fields.optString("twitter-url"));
                values.put("facebookUrl", fields.optString("facebook-url"));
                values.put("googlePlusUrl", fields.optString("googleplusUrl"));
                values.put("description", fields.optString("description"));
                values.put("twitterScreenName", fields.optString("twitter-screen-name"));

                fetchTagsRelations(62, id, fields, dbHelper);
                fetchItemRelationsFromArray("exhibitors",
                        2, 62, id, fields, false, dbHelper);
                if (currentUserId == id) {
                    Settings.get().putBoolean("networkingCurrentUserDownloaded", true);
                }
                MMUserModel oldModel = dao.queryForId(id);
                values.put("favorite", oldModel != null && oldModel.isFavorite());
                db.insertWithOnConflict("MMUsers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void fetchRatings(JSONObject jsonObj) throws JSONException {
        JSONArray updated = jsonObj.getJSONArray("updated");
        JSONArray deleted = jsonObj.getJSONArray("deleted");

        RuntimeExceptionDao<Ratings, Integer> dao = dbHelper.getRatingsDAO();
        RuntimeExceptionDao<Localizations, Integer> localizationsDao = dbHelper.getLocalizationsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            dao.deleteById(id);
            deleteLocalizations(1004, id, localizationsDao);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            int id = data.optInt("id");
            Ratings ratingsModel = new Ratings();
            ratingsModel.setOrder(data.optInt("order", Integer.MAX_VALUE));
            ratingsModel.setId(id);
            ratingsModel.setStarsCount(data.optInt("starsCount", 1));

            deleteLocalizations(1004, id, localizationsDao);
            fetchLocalizations(1004, id, data, "title", null, localizationsDao);

            dao.createOrUpdate(ratingsModel);
        }
    }

    public static class UpdateResult {
        private boolean isSuccess = false;
        private int eventId = 0;

        public UpdateResult(boolean isSuccess, int eventId) {
            this.isSuccess = isSuccess;
            this.eventId = eventId;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public int getEventId() {
            return eventId;
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }
    }
}
