package be.torlenix.congres.tasks;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.localization.CategoryLocalization;
import be.torlenix.congres.models.localization.NoveltiesLocalization;
import be.torlenix.congres.models.localization.RangeLocalization;
import be.torlenix.congres.models.localization.TouristicInfoLocalization;
import be.torlenix.congres.models.mainmodels.ActionModel;
import be.torlenix.congres.models.mainmodels.CategoryModel;
import be.torlenix.congres.models.mainmodels.GeoLocationModel;
import be.torlenix.congres.models.mainmodels.MapIconModel;
import be.torlenix.congres.models.mainmodels.NoveltiesModel;
import be.torlenix.congres.models.mainmodels.RangeModel;
import be.torlenix.congres.models.mainmodels.TouristInfoModel;
import be.torlenix.congres.models.relations.ActionNearBy;
import be.torlenix.congres.models.relations.ItemRelations;
import be.torlenix.congres.models.relations.PdfRelations;
import be.torlenix.congres.models.relations.ProgramsTourists;
import be.torlenix.congres.models.relations.TagsRelations;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
    private SQLiteDataHelper dbHelper;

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

    public void fetchNovelties(JSONObject jsonObject) throws Exception {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        int actionType = 13; // novelties module
        JSONObject data;
        RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDAO = dbHelper.getNoveltiesDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            noveltiesDAO.deleteById(id);
            removeLocalization(NoveltiesLocalization.class, id);
            deleteTagsRelations(actionType, id, tagsRelationsDAO);
            deleteItemRelations(actionType, 3, id, true, itemRelationsDAO);
            deleteItemRelations(actionType, 2, id, true, itemRelationsDAO);
            deleteItemRelations(actionType, 4, id, true, itemRelationsDAO);
            deleteItemRelations(actionType, 1, id, true, itemRelationsDAO);
        }
        for (int i = 0; i < updated.length(); i++) {
            data = updated.getJSONObject(i).getJSONObject("fields");
            NoveltiesModel model = new NoveltiesModel();
            int id = data.getInt("id");
            model.setId(id);
            model.setImage(data.optInt("logo-id"));
            model.setLink(data.optString("linkToJuryReport"));
            model.setRange(data.optInt("ratingId", -1));
            model.setOrder(data.optInt("order"));
            model.setYoutube(data.optString("youtubeUrlLink"));

            removeLocalization(NoveltiesLocalization.class, id);
            deleteTagsRelations(actionType, id, tagsRelationsDAO);
            deleteItemRelations(actionType, 3, id, true, itemRelationsDAO);
            deleteItemRelations(actionType, 2, id, true, itemRelationsDAO);
            deleteItemRelations(actionType, 4, id, true, itemRelationsDAO);
            deleteItemRelations(actionType, 1, id, true, itemRelationsDAO);

            fetchTagsRelations(actionType, id, data, tagsRelationsDAO);
            fetchItemRelations("exhibitors", actionType, 2, id, data, true, itemRelationsDAO);
            fetchItemRelations("speakers", actionType, 4, id, data, true, itemRelationsDAO);
            fetchItemRelations("schedules", actionType, 1, id, data, true, itemRelationsDAO);
            fetchItemRelationsFromArray("locations", actionType, 3, id, data, true, itemRelationsDAO);

            if (data.has("localization")) {
                Map<String, NoveltiesLocalization> localizations = new HashMap<>();

                JSONArray locArray = data.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        NoveltiesLocalization nol = localizations.get(locale);
                        if (nol == null) {
                            nol = new NoveltiesLocalization();
                            nol.setOwnerId(id);
                            nol.setLanguage(locale);
                            localizations.put(locale, nol);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title")) {
                            nol.setTitle(value);
                        } else if (field.equals("briefDescription")) {
                            nol.setBriefDescription(value);
                        } else if (field.equals("fullDescription")) {
                            nol.setFullDescription(value);
                        }
                    }
                }

                saveLocaLization(NoveltiesLocalization.class, localizations.values(), id);
            }

            NoveltiesModel favoriteModel = noveltiesDAO.queryForId(id);
            model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());
            model.setVisited(favoriteModel != null && favoriteModel.isVisited());
            noveltiesDAO.createOrUpdate(model);
        }
    }

    public void fetchRanges(JSONObject jsonObject) throws Exception {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<RangeModel, Integer> rangesDAO = dbHelper.getRangesDAO();
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            rangesDAO.deleteById(id);
            removeLocalization(RangeLocalization.class, id);
        }
        for (int i = 0; i < updated.length(); i++) {
            JSONObject rangesData = updated.getJSONObject(i).getJSONObject("fields");
            RangeModel model = new RangeModel();
            model.setId(rangesData.getInt("id"));
            model.setImage(rangesData.optInt("logo-id"));
            model.setValue(rangesData.optInt("value"));

            removeLocalization(RangeLocalization.class, model.getId());
            if (rangesData.has("localization")) {
                Map<String, RangeLocalization> localizations = new HashMap<>();
                JSONArray locArray = rangesData.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        RangeLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new RangeLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("alias")) {
                            localization.setAlias(value);
                        }
                    }
                }

                saveLocaLization(RangeLocalization.class, localizations.values(), model.getId());
            }

            rangesDAO.createOrUpdate(model);
        }
    }

    private void fetchTouristInfo(JSONObject jsonObject) throws JSONException {
        int actionType = 15; // touristic info module
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<TouristInfoModel, Integer> touristInfoDAO = dbHelper.getTouristDAO();
        RuntimeExceptionDao<ProgramsTourists, Integer> programTouristsDAO = dbHelper.getProgramsTouristsDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();
        RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDAO = dbHelper.getPdfRelationsDao();
        List<Integer> pdfToDelete = new ArrayList<>();
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            touristInfoDAO.deleteById(id);
            removeLocalization(TouristicInfoLocalization.class, id);
            programTouristsDAO.delete(programTouristsDAO.queryForEq("tourist", id));
            deleteTagsRelations(actionType, id, tagsRelationsDAO);
            deleteItemRelations(actionType, actionType, id, true, itemRelationsDAO);
            pdfToDelete.addAll(deletePdfRelations(15, id, pdfRelationsDAO));
        }
        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            int id = data.optInt("id");
            TouristInfoModel model = new TouristInfoModel();
            model.setId(id);
            model.setOrder(data.optInt("order"));
            model.setImage(data.optInt("logo-id", -1));
            model.setMapIcon(data.optInt("mapIconId"));
            model.setWebSite(data.optString("website"));
            model.setEMail(data.optString("email"));
            model.setPhone(data.optString("phone"));
            model.setAddress(data.optString("address"));
            model.setLatitude((float) data.optDouble("latitude", 0));
            model.setLongitude((float) data.optDouble("longitude", 0));
            model.setYoutube(data.optString("youtubeUrlLink"));
            model.setPdfUrl(data.optString("pdfUrl"));
            model.setCategory(data.optInt("categoryId"));
            model.setAltitude(data.optInt("altitude", 0));
            model.setDisplayInInfoList(data.optBoolean("displayInInfoList", true));
            model.setDisplayInPoiList(data.optBoolean("displayInPoiList", false));
            model.setStatus(data.optInt("crowdStatus", 0));

            deleteTagsRelations(actionType, id, tagsRelationsDAO);
            deleteItemRelations(actionType, actionType, id, true, itemRelationsDAO);
            removeLocalization(TouristicInfoLocalization.class, model.getId());
            programTouristsDAO.delete(programTouristsDAO.queryForEq("tourist", model.getId()));
            pdfToDelete.addAll(deletePdfRelations(15, id, pdfRelationsDAO));

            fetchPdfRelations(getContext(), dbHelper, 15, id, data, pdfRelationsDAO, pdfToDelete);
            fetchTagsRelations(actionType, model.getId(), data, tagsRelationsDAO);
            fetchItemRelations("touristicInfosA", actionType, actionType, id, data, true, itemRelationsDAO);


            if (data.has("schedules")) {
                JSONArray tempArray = data.optJSONArray("schedules");
                ProgramsTourists pt;
                JSONObject object;
                for (int j = 0; j < tempArray.length(); j++) {
                    pt = new ProgramsTourists();
                    object = tempArray.getJSONObject(j);
                    pt.setProgram(object.optInt("id"));
                    pt.setPerson(model.getId());
                    pt.setSequenceNumber(object.optInt("order"));
                    programTouristsDAO.createOrUpdate(pt);
                }
            }

            if (data.has("localization")) {
                Map<String, TouristicInfoLocalization> localizations = new HashMap<>();

                JSONArray locArray = data.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        TouristicInfoLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new TouristicInfoLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title")) {
                            localization.setTitle(value);
                        } else if (field.equals("briefDescription")) {
                            localization.setBriefDescription(value);
                        } else if (field.equals("fullDescription")) {
                            localization.setFullDescription(value);
                        }
                    }
                }
                saveLocaLization(TouristicInfoLocalization.class, localizations.values(), model.getId());
            }


            TouristInfoModel favoriteModel = touristInfoDAO.queryForId(model.getId());
            model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());
            touristInfoDAO.createOrUpdate(model);

        }
    }

    private void fetchCategories(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<CategoryModel, Integer> categoriesDAO = dbHelper.getCategoriesDAO();
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            categoriesDAO.deleteById(id);
            removeLocalization(CategoryLocalization.class, id);
        }
        for (int i = 0; i < updated.length(); i++) {
            JSONObject categoryData = updated.getJSONObject(i).getJSONObject("fields");
            CategoryModel model = new CategoryModel();
            model.setId(categoryData.optInt("id"));
            model.setOrder(categoryData.optInt("order"));
            model.setImage(categoryData.optInt("logo-id", -1));

            removeLocalization(CategoryLocalization.class, model.getId());
            if (categoryData.has("localization")) {
                Map<String, CategoryLocalization> localizations = new HashMap<>();
                JSONArray locArray = categoryData.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        CategoryLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new CategoryLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title")) {
                            localization.setTitle(value);
                        }
                    }
                }

                saveLocaLization(CategoryLocalization.class, localizations.values(), model.getId());
            }

            categoriesDAO.createOrUpdate(model);
        }
    }

    private void fetchMapIcons(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<MapIconModel, Integer> mapIconsDAO = dbHelper.getMapIconsDAO();
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            mapIconsDAO.deleteById(id);
        }
        for (int i = 0; i < updated.length(); i++) {
            JSONObject mapIconData = updated.getJSONObject(i).getJSONObject("fields");
            MapIconModel model = new MapIconModel();
            model.setId(mapIconData.optInt("id"));
            model.setImage(mapIconData.optInt("logo-id"));
            mapIconsDAO.createOrUpdate(model);
        }
    }

    private void fetchGeoLocations(JSONObject jObject) throws JSONException {
        JSONArray updated = jObject.getJSONArray("updated");
        JSONArray deleted = jObject.getJSONArray("deleted");
        RuntimeExceptionDao<GeoLocationModel, Integer> geoLocationsDAO = dbHelper.getGeoLocationsDAO();
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            geoLocationsDAO.deleteById(id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            GeoLocationModel model = new GeoLocationModel();
            int id = data.optInt("id");
            model.setId(id);
            model.setLongitude((float) data.optDouble("longitude", 0));
            model.setLatitude((float) data.optDouble("latitude", 0));
            model.setRadius(data.optInt("radius", 0));
            model.setActionId(data.optInt("action_id", 0));
            geoLocationsDAO.createOrUpdate(model);
        }
    }

    private void fetchActions(JSONObject jObject) throws JSONException, SQLException {
        JSONArray updated = jObject.getJSONArray("updated");
        JSONArray deleted = jObject.getJSONArray("deleted");
        RuntimeExceptionDao<ActionModel, Integer> dao = dbHelper.getActionsDAO();
        RuntimeExceptionDao<ActionNearBy, Integer> nearBy = dbHelper.getActionNearByDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            dao.deleteById(id);
            DeleteBuilder<ActionNearBy, Integer> delete = nearBy.deleteBuilder();
            delete.where().in("actionId", id);
            delete.delete();
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            ActionModel model = new ActionModel();
            int actionId = data.optInt("id");
            model.setId(actionId);
            model.setActionMessage(data.optString("actionMessage", ""));
            model.setActionTitle(data.optString("actionTitle", ""));
            model.setLink(data.optString("actionUrl", null));
            model.setContentPageId(data.optInt("contentPageId", -1));
            model.setRepeatable(data.optBoolean("isRepeatable"));
            model.setRepeatInterval(data.optInt("repeatInterval"));
            model.setNeedSaveNotificationToDb(data.optBoolean("displayInList"));
            model.setModuleActionType(data.optInt("moduleActionType", 0));
            model.setModuleItemId(data.optString("moduleItemId"));
            model.setActionType(ActionModel.ActionType.getActionTypeByIntValue(data.optInt("actionType", -1)));

            DeleteBuilder<ActionNearBy, Integer> delete = nearBy.deleteBuilder();
            delete.where().in("actionId", actionId);
            delete.delete();

            if (data.has("modules")) {
                JSONArray modules = data.getJSONArray("modules");
                for (int j = 0; j < modules.length(); j++) {
                    JSONObject jsonObject = modules.getJSONObject(j);
                    int actionType = jsonObject.optInt("actionType");
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int k = 0; k < items.length(); k++) {
                        ActionNearBy actionNearBy = new ActionNearBy();
                        actionNearBy.setActionType(actionType);
                        actionNearBy.setActionId(actionId);
                        actionNearBy.setItemId(items.getInt(k));
                        nearBy.createOrUpdate(actionNearBy);
                    }

                }
            }
            dao.createOrUpdate(model);
        }
    }

}
