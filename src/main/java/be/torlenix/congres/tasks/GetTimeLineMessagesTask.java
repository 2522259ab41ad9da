/*
 * Downloads timeline message changes for the whole app or for one event and mirrors them into the
 * local SQLite store. doInBackground builds the request headers and appends the last saved server
 * timestamp so that only changes since then are asked for. On a 2xx reply it hands the parsed body
 * to fetchTimeLineMessages, then saves the new timestamp from the EO-Timestamp response header.
 * fetchTimeLineMessages runs in one transaction: it removes deleted messages and stale tag and
 * logo relations, then upserts each updated message and calls fetchTagsRelations and fetchLogos to
 * rebuild its relations. Those two public static helpers open their own nested transactions on the
 * same database.
 */
package be.torlenix.congres.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.models.mainmodels.TimeLineMessageModel;
import be.torlenix.congres.models.relations.ItemRelations;
import be.torlenix.congres.models.relations.TagsRelations;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetchtask for TimeLineMessages
 */
public class GetTimeLineMessagesTask extends BaseAsyncTask<Boolean> {

    /**
     * Zero means the app-wide timeline; any other value is an event row id whose code selects the
     * Account-Code header, the timestamp key and the isInEvent flag.
     */
    private int eventId;

    /**
     * When true, doInBackground only reports whether the request returned 2xx and stores nothing.
     */
    private boolean checkIsNewOnly;

    public GetTimeLineMessagesTask(Context c, boolean progress, boolean checkIsNew, int eventId) {
        super(c, progress);
        checkIsNewOnly = checkIsNew;
        this.eventId = eventId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        // Acquired here and released in the finally block, so every path, including exceptions,
        // hands the helper back to OpenHelperManager.
        SQLiteDataHelper ormLiteDBHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // The User-Id header is only sent when ensureSelfUserExist returns something other
            // than -1.
            int userId = NetworkingUtils.ensureSelfUserExist(ormLiteDBHelper);
            if (userId != -1) {
                httpHeaders.put("User-Id", String.valueOf(userId));
            }
            if (this.eventId != 0) {
                httpHeaders.put("Account-Code", ormLiteDBHelper.getEventsDAO().queryForId(this.eventId).getCode());
            }

            String url = ApiUrls.get(ormLiteDBHelper, "mobile.svc/v3.2/timeline");
            // Each event keeps its own sync point: with eventId 0 the bare key is used, otherwise
            // the event code is appended, e.g. an event with code ABC reads and writes
            // time_line_messages_timestampABC.
            String timeLineMessagesTimestamp = "time_line_messages_timestamp";

            if (this.eventId != 0) {
                timeLineMessagesTimestamp += ormLiteDBHelper.getEventsDAO().queryForId(this.eventId).getCode();
            }
            String savedTimestamp = Settings.get().getString(timeLineMessagesTimestamp);
            // With no saved timestamp the full timeline is requested; otherwise the url becomes
            // the timeline url followed by ?t= and the saved value.
            if (!TextUtils.isEmpty(savedTimestamp)) {
                url = String.format("%s?t=%s", url, savedTimestamp);
            }

            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);

            NetworkResponse response = Network.doRequest(request);
            int responseCode = response.getResponseCode();
            // only report whether the request succeeded, without storing anything
            if (checkIsNewOnly) {
                // Returns before reading the body and before touching the saved timestamp, so a
                // later full run still fetches the same changes.
                return responseCode >= 200 && responseCode < 300;
            }
            String jsonResult = response.readResponse();
            if (responseCode >= 200 && responseCode < 300 && !TextUtils.isEmpty(jsonResult)) {

                JSONObject jObj = new JSONObject(jsonResult);

                fetchTimeLineMessages(jObj, ormLiteDBHelper, true, eventId);
                // Saved only after fetchTimeLineMessages returns normally; if storing throws, the
                // timestamp is not advanced and the same changes are requested again next time.
                Settings.get().putString(timeLineMessagesTimestamp, response.connection.getHeaderField("EO-Timestamp"));

                return true;
            }
            // Reached for a non-2xx status or an empty body; if the body is not a JSON object the
            // constructor throws, the catch logs it and false is returned without an error being
            // shown.
            Network.handleAndShowError(getContext(), new JSONObject(jsonResult));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (ormLiteDBHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return false;
    }

    /**
     * Requires both "updated" and "deleted" arrays in jObj, since getJSONArray throws
     * JSONException otherwise. Any exception leaves setTransactionSuccessful unreached, so
     * endTransaction rolls back every delete and insert of the batch. When fetchCheers is false,
     * each message keeps its locally stored cheer state instead of the server's youLikedIt.
     */
    public static void fetchTimeLineMessages(JSONObject jObj, SQLiteDataHelper ormLiteDBHelper, boolean fetchCheers, int eventId) throws JSONException, SQLException, ParseException {
        SQLiteDatabase db = ormLiteDBHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            JSONArray arr = jObj.getJSONArray("updated");
            JSONArray deleted = jObj.getJSONArray("deleted");
            final int timeLineMessageActionType = 66;
            RuntimeExceptionDao<TimeLineMessageModel, Integer> timeLineMessagesDao = ormLiteDBHelper.getTimeLineMessagesDAO();
            RuntimeExceptionDao<TagsRelations, Integer> tagsDao = ormLiteDBHelper.getTagsRelationsDAO();
            RuntimeExceptionDao<ItemRelations, Integer> relationsDao = ormLiteDBHelper.getItemRelationsDAO();

            // Deleted ids are deduplicated through a HashSet and joined as, for example, "3, 7,
            // 12" before being passed to the helper delete methods, which remove the messages plus
            // their tag and item relations under action type 66.
            if (deleted.length() > 0) {
                Set<Integer> set = new HashSet<>();
                for (int i = 0; i < deleted.length(); i++) {
                    set.add(deleted.getInt(i));
                }
                String idStrings2Del = TextUtils.join(", ", set);
                ormLiteDBHelper.deleteItems(idStrings2Del, "TimeLineMessages", "_id");
                ormLiteDBHelper.deleteTagsRelations(idStrings2Del, timeLineMessageActionType);
                ormLiteDBHelper.deleteItemRelations(timeLineMessageActionType, 1007, idStrings2Del, true);
            }

            if (arr.length() > 0) {
                // For updated messages only the relations are cleared here; the message rows
                // themselves are overwritten below by the REPLACE insert. A missing id becomes 0
                // through optInt.
                Set<Integer> set = new HashSet<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject object = arr.getJSONObject(i);
                    set.add(object.optInt("id"));
                }
                String idStrings2Del = TextUtils.join(", ", set);
                ormLiteDBHelper.deleteTagsRelations(idStrings2Del, timeLineMessageActionType);
                ormLiteDBHelper.deleteItemRelations(timeLineMessageActionType, 1007, idStrings2Del, true);
            }

            // One ContentValues is reused for every message; each key is put again on every
            // iteration (cheers in one of the two branches), so no value carries over from one
            // message to the next.
            ContentValues values = new ContentValues();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject object = arr.getJSONObject(i);
                int objectId = object.optInt("id");
                values.put(BaseColumns._ID, objectId);
                values.put("content_data", object.optString("entityId"));
                values.put("content_type", object.optInt("actionType", 0));

                values.put("user_id", object.optInt("userId"));

                values.put("message", object.optString("message"));
                values.put("eventId", eventId);
                values.put("isInEvent", eventId != 0 ? true : false);

                // The -1 default marks the field as absent or not numeric and falls back to the
                // other field name: {"likesNumber":5} gives 5, and if neither field is present the
                // count is 0. Reactions below follow the same rule with reactionsNumber.
                int cheersCount = object.optInt("cheers", -1);
                if (cheersCount == -1) {
                    cheersCount = object.optInt("likesNumber");
                }
                values.put("cheers_count", cheersCount);

                int reactionsCount = object.optInt("reactions", -1);
                if (reactionsCount == -1) {
                    reactionsCount = object.optInt("reactionsNumber");
                }
                values.put("reactions", reactionsCount);

                if (fetchCheers) {
                    values.put("cheers", object.optBoolean("youLikedIt", false));
                }
                // postedAtUtc is parsed with the shared UTC format into epoch milliseconds; a
                // missing or malformed value throws ParseException and rolls back the whole batch.
                values.put("postedAt", DateUtils.getUTCFormJSON().parse(object.optString("postedAtUtc")).getTime());

                // These per-message deletes repeat the batch deletes above, just before the tags
                // and logos of this message are written again from its JSON.
                DiffUpdateTask.deleteTagsRelations(timeLineMessageActionType, objectId, tagsDao);
                DiffUpdateTask.deleteItemRelations(timeLineMessageActionType, 1007, objectId, true, relationsDao);
                fetchTagsRelations(timeLineMessageActionType, objectId, object, ormLiteDBHelper);
                fetchLogos(timeLineMessageActionType, objectId, object, ormLiteDBHelper);

                // keep the locally stored flag and cheer state
                TimeLineMessageModel objFromDb = timeLineMessagesDao.queryForId(objectId);

                // CONFLICT_REPLACE replaces the whole row, so the locally kept columns must be put
                // again on every upsert; a message not yet in the database gets false for both.
                values.put("is_flaged", objFromDb != null && objFromDb.isFlagged());
                if (!fetchCheers) {
                    values.put("cheers", objFromDb != null && objFromDb.isCheers());
                }
                db.insertWithOnConflict("TimeLineMessages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            // Marks only the outer transaction; the nested transactions opened by
            // fetchTagsRelations and fetchLogos each mark themselves successful before ending,
            // since on Android an unmarked inner transaction makes the outer one roll back too.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Does nothing when the object has no "tags" key. Each tag id must be an integer, or getInt
     * throws; each one becomes a TagsRelations row linking objectId under settingsActionType, and
     * every row gets ord Integer.MAX_VALUE. Old rows are not removed here, so callers delete them
     * first, as fetchTimeLineMessages does.
     */
    public static void fetchTagsRelations(int settingsActionType, int objectId, JSONObject object, SQLiteDataHelper ormLiteDBHelper) throws JSONException {
        if (object.has("tags")) {
            JSONArray tags = object.getJSONArray("tags");
            SQLiteDatabase db = ormLiteDBHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                for (int i = 0; i < tags.length(); i++) {
                    values.put("ord", Integer.MAX_VALUE);
                    values.put("itemId", objectId);
                    values.put("tagId", tags.getInt(i));
                    values.put("actionType", settingsActionType);
                    db.insertWithOnConflict("TagsRelations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Does nothing without a "logos" key. For each logo it writes an ItemRelations row from
     * objectId under leftActionType to the image id under right type 1007, plus an images row
     * holding that id and its imageUrl. REPLACE keeps one images row per id, so a repeated logo
     * just refreshes its url, and a logo without imageId is stored under id 0.
     */
    public static void fetchLogos(int leftActionType, int objectId, JSONObject object, SQLiteDataHelper ormLiteDBHelper) throws JSONException {
        if (object.has("logos")) {
            JSONArray logos = object.getJSONArray("logos");
            SQLiteDatabase db = ormLiteDBHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues logosRelationsValues = new ContentValues();
                ContentValues logoValues = new ContentValues();
                for (int i = 0; i < logos.length(); i++) {
                    JSONObject logo = logos.getJSONObject(i);
                    int logoId = logo.optInt("imageId");
                    logosRelationsValues.put("left_item_id", objectId);
                    logosRelationsValues.put("right_item_id", logoId);
                    logosRelationsValues.put("left_action_type", leftActionType);
                    logosRelationsValues.put("right_action_type", 1007);
                    db.insertWithOnConflict("ItemRelations", null, logosRelationsValues, SQLiteDatabase.CONFLICT_REPLACE);

                    logoValues.put(BaseColumns._ID, logoId);
                    logoValues.put("url", logo.optString("imageUrl"));
                    db.insertWithOnConflict("images", null, logoValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
