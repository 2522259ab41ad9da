package be.torlenix.congres.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.localization.LabelsModelLocalization;
import be.torlenix.congres.models.mainmodels.InteractionModel;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.MyContent;
import be.torlenix.congres.models.mainmodels.PdfModel;
import be.torlenix.congres.models.relations.ItemRelations;
import be.torlenix.congres.models.relations.Localizations;
import be.torlenix.congres.models.relations.PdfRelations;
import be.torlenix.congres.models.relations.TagsRelations;
import be.torlenix.congres.utils.FilesUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies server diffs to the local database: labels, my-content, interactions, and the relations,
 * localizations and PDFs linked to them.
 */
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {

    private SQLiteDataHelper dbHelper;
    private int eventId;

    private void fetchLabels(JSONObject jObj) throws JSONException, SQLException {

        JSONArray updated = jObj.getJSONArray("updated");
        JSONArray deleted = jObj.getJSONArray("deleted");

        RuntimeExceptionDao<LabelsModel, Integer> labelsDAO = dbHelper.getLabelsDao();
        RuntimeExceptionDao<LabelsModelLocalization, Integer> localizationDao = dbHelper.getRuntimeExceptionDao(LabelsModelLocalization.class);
        if (deleted.length() > 0) {
            Integer[] toDel = new Integer[deleted.length()];
            for (int i = 0; i < toDel.length; i++) {
                toDel[i] = deleted.getInt(i);
            }

            DeleteBuilder<LabelsModel, Integer> delModel = labelsDAO.deleteBuilder();
            delModel.where().in("_id", (Object[]) toDel);
            delModel.delete();

            DeleteBuilder<LabelsModelLocalization, Integer> delLocalizations = localizationDao.deleteBuilder();
            delLocalizations.where().in("owner", (Object[]) toDel);
            delLocalizations.delete();
        }
        // loop over all labels that were updated
        for (int i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i).getJSONObject("fields");

            LabelsModel model = new LabelsModel();
            model.setId(object.optInt("id"));
            model.setImage(object.optInt("logo-id", -1));
            model.setKey(object.optString("key", ""));

            DeleteBuilder<LabelsModelLocalization, Integer> delLocalizations = localizationDao.deleteBuilder();
            delLocalizations.where().eq("owner", model.getId());
            delLocalizations.delete();

            // localizations

            if (object.has("localization")) {
                HashMap<String, LabelsModelLocalization> localizations = new HashMap<>();
                JSONArray locArray = object.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) { // loop over localizations
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    // load the localization if we support the language
                    if (Global.availableLanguages.contains(locale)) {
                        // get or create the stored localization
                        LabelsModelLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new LabelsModelLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        // load the language specific field into the model
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("text".equals(field)) {
                            localization.setText(value);
                        }
                    }
                }
                for (LabelsModelLocalization loc : localizations.values()) {
                    localizationDao.createOrUpdate(loc);
                }
            }


            labelsDAO.createOrUpdate(model);
        }

    }

    private void fetchMyContent(JSONObject jsonObject) throws JSONException {
        int actionType = 71;
        int[] RELATED_MODULES = {4, 1, 2};
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");

        RuntimeExceptionDao<MyContent, Integer> dao = dbHelper.getMyContentDAO();
        RuntimeExceptionDao<Localizations, Integer> localizationsDao = dbHelper.getLocalizationsDAO();
        RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();

        // my-content files are stored under their id offset by 1000000
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            // delete the item
            dao.deleteById(id);
            // delete the localizations
            deleteLocalizations(actionType, id, localizationsDao);
            // delete the item relations
            deleteItemRelations(actionType, actionType, id, true, itemRelationsDAO);
            for (int type : RELATED_MODULES) {
                deleteItemRelations(actionType, type, id, true, itemRelationsDAO);
            }
            if (FilesUtils.isPdfFileExists(getContext(), 1000000 + id)) {
                // delete the pdf
                FilesUtils.deletePdfFile(getContext(), 1000000 + id);
            }
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            int id = data.optInt("id");
            String url = data.optString("url");
            String fileUrl = data.optString("file");
            MyContent model = new MyContent();
            model.setId(id);
            model.setUrl(url);
            model.setFileUrl(fileUrl);
            model.setQrCode(data.optString("qrCode"));
            model.setInEvent(data.optBoolean("hasAccount"));
            model.setEventId(data.optInt("accountId", 0));
            model.setOrder(data.optInt("order", Integer.MAX_VALUE));
            if (FilesUtils.isPdfFileExists(getContext(), 1000000 + id)) {
                // check if the url matches
                MyContent oldModel = dao.queryForId(id);
                if (TextUtils.isEmpty(fileUrl)
                        || (oldModel != null
                        && !fileUrl.equals(oldModel.getFileUrl()))) {
                    FilesUtils.deletePdfFile(getContext(), 1000000 + id);
                }
            }
            deleteLocalizations(actionType, id, localizationsDao);
            deleteItemRelations(actionType, actionType, id, true, itemRelationsDAO);
            for (int type : RELATED_MODULES) {
                deleteItemRelations(actionType, type, id, true, itemRelationsDAO);
            }
            // localizations
            fetchLocalizations(actionType, id, data, "title", null, localizationsDao);

            fetchItemRelations("myContent", actionType, actionType, id, data, true, itemRelationsDAO);
            //read the item relations to the drawer sections
            if (data.has("actionType")) {
                int rightActionType = Integer.valueOf(data.getString("actionType"));
                for (int type : RELATED_MODULES) {
                    if (type == rightActionType) {
                        ItemRelations ir = new ItemRelations();
                        ir.setLeftItemId(id);
                        ir.setRightItemId(Integer.valueOf(data.optString("value")));
                        ir.setLeftActionType(actionType);
                        ir.setRightActionType(type);
                        itemRelationsDAO.createOrUpdate(ir);
                        break;
                    }
                }
            }

            MyContent oldModel = dao.queryForId(id);
            model.setMy(oldModel != null && oldModel.isMy());

            dao.createOrUpdate(model);
        }


    }

    private void fetchInteractions(JSONObject jsonObject) throws JSONException {
        int actionType = 73;
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");

        RuntimeExceptionDao<InteractionModel, Integer> dao = dbHelper.getInteractionsDAO();
        RuntimeExceptionDao<Localizations, Integer> localizationsDao = dbHelper.getLocalizationsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            // delete the item
            dao.deleteById(id);
            // delete the localizations
            deleteLocalizations(actionType, id, localizationsDao);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            int id = data.optInt("id");
            InteractionModel model = new InteractionModel();
            model.setId(id);
            model.setUrl(data.optString("url"));
            model.setCode(data.optString("code"));
            deleteLocalizations(actionType, id, localizationsDao);
            fetchLocalizations(actionType, id, data, "title", null, localizationsDao);

            dao.createOrUpdate(model);
        }

    }


    public static void fetchTagsRelations(int actionType, int itemId, JSONObject data, RuntimeExceptionDao<TagsRelations, Integer> relationsDAO) throws JSONException {
        if (data.has("tags")) {
            JSONArray tags = data.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tagData = tags.getJSONObject(i);

                TagsRelations tg = new TagsRelations();
                tg.setOrder(tagData.optInt("order", 0));
                tg.setItemId(itemId);
                tg.setTagId(tagData.optInt("id"));
                tg.setActionType(actionType);
                relationsDAO.createOrUpdate(tg);
            }
        }
    }

    public static void fetchTagsRelations(int actionType, int itemId, JSONObject data, SQLiteDataHelper helper) throws JSONException {
        if (data.has("tags")) {
            JSONArray tags = data.getJSONArray("tags");
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject tagData = tags.getJSONObject(i);
                    contentValues.put("ord", tagData.optInt("order", 0));
                    contentValues.put("itemId", itemId);
                    contentValues.put("tagId", tagData.optInt("id"));
                    contentValues.put("actionType", actionType);

                    db.insertWithOnConflict("TagsRelations", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public static void deleteTagsRelations(int actionType, int itemId, RuntimeExceptionDao<TagsRelations, Integer> relationsDAO) {
        try {
            DeleteBuilder<TagsRelations, Integer> builder = relationsDAO.deleteBuilder();
            builder.where().in("itemId", itemId).and().eq("actionType", actionType);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates or updates the item relations listed in a section of the item data.
     *
     * @param sectionName     the key of the relations array in the data
     * @param actionType      the left action type of the relations
     * @param rightActionType the right action type of the relations
     * @param itemId          the identifier of the item we are working on
     * @param data            the item we pull the relations from
     * @param leftToRight     whether the item is the left side of the relations
     */
    private static void fetchItemRelations(String sectionName, int actionType, int rightActionType,
                                           int itemId, JSONObject data, boolean leftToRight,
                                           RuntimeExceptionDao<ItemRelations, Integer> dao) throws JSONException {
        if (data.has(sectionName)) {
            JSONArray relations = data.getJSONArray(sectionName);
            for (int i = 0; i < relations.length(); i++) {
                JSONObject relationData = relations.getJSONObject(i);

                ItemRelations ir = new ItemRelations();
                ir.setOrder(relationData.optInt("order", 0));
                if (leftToRight) {
                    ir.setLeftItemId(itemId);
                    ir.setRightItemId(relationData.optInt("id"));
                } else {
                    ir.setLeftItemId(relationData.optInt("id"));
                    ir.setRightItemId(itemId);
                }
                ir.setLeftActionType(actionType);
                ir.setRightActionType(rightActionType);
                dao.createOrUpdate(ir);
            }
        }
    }

    private static void fetchItemRelationsFromArray(String sectionName, int actionType, int rightActionType,
                                                    int itemId, JSONObject data, boolean leftToRight,
                                                    RuntimeExceptionDao<ItemRelations, Integer> relationsDAO) throws JSONException {
        if (data.has(sectionName)) {
            JSONArray relations = data.getJSONArray(sectionName);
            for (int i = 0; i < relations.length(); i++) {
                ItemRelations ir = new ItemRelations();
                if (leftToRight) {
                    ir.setLeftItemId(itemId);
                    ir.setRightItemId(relations.getInt(i));
                } else {
                    ir.setLeftItemId(relations.getInt(i));
                    ir.setRightItemId(itemId);
                }
                ir.setLeftActionType(actionType);
                ir.setRightActionType(rightActionType);
                relationsDAO.createOrUpdate(ir);
            }
        }
    }

    private static void fetchItemRelationsFromArray(String sectionName, int leftActionType, int rightActionType, int leftItemId, JSONObject data, boolean leftToRight, SQLiteDataHelper helper) throws JSONException {
        if (data.has(sectionName)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                JSONArray relations = data.getJSONArray(sectionName);
                for (int i = 0; i < relations.length(); i++) {
                    contentValues.put("left_item_id", leftToRight ? leftItemId : relations.getInt(i));
                    contentValues.put("right_item_id", leftToRight ? relations.getInt(i) : leftItemId);
                    contentValues.put("left_action_type", leftActionType);
                    contentValues.put("right_action_type", rightActionType);
                    db.insertWithOnConflict("ItemRelations", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public static void deleteItemRelations(int actionType, int rightActionType,
                                           int itemId, boolean leftToRight, RuntimeExceptionDao<ItemRelations, Integer> dao) {
        if (actionType == rightActionType) {
            try {
                DeleteBuilder<ItemRelations, Integer> db = dao.deleteBuilder();
                db.where().in("left_action_type", actionType).and()
                        .eq("right_action_type", rightActionType).and().eq("left_item_id", itemId);
                db.delete();
                db = dao.deleteBuilder();
                db.where().in("left_action_type", actionType).and()
                        .eq("right_action_type", rightActionType).and().eq("right_item_id", itemId);
                db.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {

            try {
                DeleteBuilder<ItemRelations, Integer> builder = dao.deleteBuilder();
                builder.where().in("left_action_type", actionType)
                        .and().eq("right_action_type", rightActionType).and().
                        eq(leftToRight ? "left_item_id" : "right_item_id", itemId);
                builder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }


    }

    private static void fetchPdfRelations(Context context, SQLiteDataHelper dbHelper, int actionType, int itemId, JSONObject data, RuntimeExceptionDao<PdfRelations, Integer> relationsDAO, List<Integer> deletedItemsIds) throws JSONException {
        if (data.has("pdfs")) {
            JSONArray pdfArray = data.getJSONArray("pdfs");
            for (int j = 0; j < pdfArray.length(); j++) {
                JSONObject pdfObject = pdfArray.getJSONObject(j);
                PdfModel pdf = new PdfModel();
                pdf.setId(pdfObject.getInt("id"));
                pdf.setTitle(pdfObject.getString("title"));
                pdf.setLink(pdfObject.getString("link"));

                PdfRelations pdfRelation = new PdfRelations();
                pdfRelation.setPdfId(pdf.getId());
                pdfRelation.setItemId(itemId);
                pdfRelation.setActionType(actionType);
                RuntimeExceptionDao<PdfModel, Integer> pdfModelDAO = dbHelper.getPdfModelDao();
                pdfModelDAO.createOrUpdate(pdf);
                relationsDAO.createOrUpdate(pdfRelation);

                if (deletedItemsIds.indexOf(pdf.getId()) != -1) {
                    deletedItemsIds.remove(deletedItemsIds.indexOf(pdf.getId()));
                }
            }
        }

        for (int pdfId : deletedItemsIds) {
            File file = FilesUtils.getPdfFile(context, pdfId);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private static List<Integer> deletePdfRelations(int actionType, int itemId, RuntimeExceptionDao<PdfRelations, Integer> relationsDAO) {
        List<Integer> ret = new ArrayList<>();
        try {
            for (PdfRelations model : relationsDAO.queryBuilder().where().in("itemId", itemId).and().eq("actionType", actionType).query()) {
                ret.add(model.getPdfId());
            }
            DeleteBuilder<PdfRelations, Integer> builder = relationsDAO.deleteBuilder();
            builder.where().in("itemId", itemId).and().eq("actionType", actionType);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void fetchLocalizations(int actionType, int itemId, JSONObject data, String titleField,
                                          String descriptionField, RuntimeExceptionDao<Localizations, Integer> dao) throws JSONException {
        if (data.has("localization")) {
            HashMap<String, Localizations> localizations = new HashMap<>();
            JSONArray localizationsData = data.getJSONArray("localization");
            for (int j = 0; j < localizationsData.length(); j++) { // loop over localizations
                JSONObject object = localizationsData.getJSONObject(j);
                String locale = object.optString("locale");
                // load the localization if we support the language
                if (Global.availableLanguages.contains(locale)) {
                    String value = object.optString("value");
                    String field = object.optString("field");
                    // get or create the stored localization
                    Localizations localization = localizations.get(locale);
                    if (localization == null) {
                        localization = new Localizations();
                        localization.setItemId(itemId);
                        localization.setActionType(actionType);
                        localization.setLanguage(locale);
                        localizations.put(locale, localization);
                    }
                    // load the language specific fields into the model
                    if (!TextUtils.isEmpty(titleField) && titleField.equals(field)) {
                        localization.setTitle(value);
                    }
                    if (!TextUtils.isEmpty(descriptionField) && descriptionField.equals(field)) {
                        localization.setDescription(value);
                    }
                }
            }
            for (Localizations localization : localizations.values()) {
                dao.createOrUpdate(localization);
            }
        }
    }

    public static void deleteLocalizations(int actionType, int itemId, RuntimeExceptionDao<Localizations, Integer> dao) {
        try {
            // delete the localizations
            DeleteBuilder<Localizations, Integer> builder = dao.deleteBuilder();
            builder.where().in("itemId", itemId).and().eq("actionType", actionType);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private <T extends BaseLocalization> void saveLocaLization(final Class<T> cls, final Collection<T> localizations,
                                                               final int owner_id) {
        final RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", owner_id));
        for (T bl : localizations) {
            dao.createOrUpdate(bl);
        }
    }

    private <T extends BaseLocalization> void removeLocalization(final Class<T> cls, final int ownerId) {
        final RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", ownerId));
    }


    public static <T extends BaseLocalization> void staticSaveLocaLization(final SQLiteDataHelper helper,
                                                                           final Class<T> cls, final Collection<T> localizations,
                                                                           final int owner_id) {
        final RuntimeExceptionDao<T, Integer> dao = helper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", owner_id));
        for (T bl : localizations) {
            dao.createOrUpdate(bl);
        }
    }

    public static <T extends BaseLocalization> void staticRemoveLocalization(SQLiteDataHelper helper, Class<T> cls,
                                                                             int ownerId) {
        final RuntimeExceptionDao<T, Integer> dao = helper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", ownerId));
    }


    public static class UpdateResult {
        private boolean isSuccess = false;
        private int eventId = 0;

        public UpdateResult(boolean isSuccess, int eventId) {
            super();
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

    public enum Mode {
        DIFF_UPDATE,
        PRIVATE_EVENT,
        PUBLIC_EVENT
    }
}
