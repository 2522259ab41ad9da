/*
 * Loads one timeline message with its likes and reactions from the server and merges it into local
 * tables inside one SQLite transaction. doInBackground fetches the message by id in the current
 * language and passes a successful body to fetchTimeLineMessagesDetails, which is public and
 * static so other code can call it with its own helper. Likes and reactions are written as raw
 * ContentValues with replace-on-conflict. The message itself is then wrapped as an updated list
 * and handed to GetTimeLineMessagesTask.fetchTimeLineMessages.
 */
package be.torlenix.congres.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.TimeLineMessageReactionModel;
import be.torlenix.congres.models.relations.TimeLineMessagesLikes;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.DateUtils;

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

public class GetTimeLineMessageDetailsTask extends BaseAsyncTask<Boolean> {

    private int messageId;
    private int eventId;

    public GetTimeLineMessageDetailsTask(Context context, boolean needProgress, int messageId, int eventId) {
        super(context, needProgress);
        this.messageId = messageId;
        this.eventId = eventId;
    }


    @Override
    protected Boolean doInBackground(Void... voids) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("EO-Event-Code", "394");
        headers.put("Accept", "json");
        headers.put("Content-Type", "application/json");
        headers.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            String url = ApiUrls.get(dbHelper, "mobile.svc/v3.2/timeline/{id}").replace("{id}", String.valueOf(messageId));
            NetworkResponse networkResponse = Network.doRequest(new NetworkRequest(url, null, NetworkRequest.Method.GET, headers));
            String s = networkResponse.readResponse();
            int responseCode = networkResponse.getResponseCode();
            // A success code with an empty body also goes to the else branch; there, parsing an
            // empty or non-JSON body throws, and the catch returns false without showing an error.
            if (responseCode >= 200 && responseCode < 300 && !TextUtils.isEmpty(s)) {
                JSONObject response = new JSONObject(s);
                // true asks to drop the likes and reactions of this message that the response no
                // longer lists.
                fetchTimeLineMessagesDetails(response, dbHelper, messageId, true, eventId);
            } else {
                JSONObject error = new JSONObject(s);
                Network.handleAndShowError(getContext(), error);
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    public static void fetchTimeLineMessagesDetails(JSONObject response, SQLiteDataHelper dbHelper, int messageId, boolean deleteNotInTheList, int eventId) throws JSONException, SQLException, ParseException {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // All deletes and inserts below commit together: setTransactionSuccessful is reached only
        // without an exception, otherwise endTransaction rolls everything back.
        database.beginTransaction();
        try {
            RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> dao = dbHelper.getTimeLineMessageReactiesDAO();
            // Both ContentValues are reused on every pass; each put overwrites the same keys, so
            // no value carries over from the previous row.
            ContentValues likes = new ContentValues();
            ContentValues reacties = new ContentValues();
            // Likes are cleared before re-inserting, so afterwards the table holds exactly the
            // user ids listed in the response for this message.
            if (deleteNotInTheList) {
                RuntimeExceptionDao<TimeLineMessagesLikes, Integer> likesDao = dbHelper.getTimeLineMessageLikesDAO();
                DeleteBuilder<TimeLineMessagesLikes, Integer> deleteBuilder = likesDao.deleteBuilder();
                deleteBuilder.where().eq("message", messageId);
                deleteBuilder.delete();
            }
            Set<Integer> reactionIds = new HashSet<>();
            if (response.has("likes")) {
                JSONArray likesIds = response.getJSONArray("likes");
                for (int j = 0; j < likesIds.length(); j++) {
                    likes.put("message", messageId);
                    likes.put("user", likesIds.getInt(j));
                    database.insertWithOnConflict("TimeLineMessagesLikes", null, likes, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            if (response.has("reactions")) {
                JSONArray reactions = response.getJSONArray("reactions");
                for (int i = 0; i < reactions.length(); i++) {
                    JSONObject jsonModel = reactions.getJSONObject(i);
                    int id = jsonModel.optInt("id");
                    // Each received id is collected for the cleanup of missing reactions at the
                    // end.
                    reactionIds.add(id);
                    TimeLineMessageReactionModel existing = dao.queryForId(id);

                    reacties.put("_id", id);
                    reacties.put("message", jsonModel.optString("message"));
                    reacties.put("user_id", jsonModel.optInt("userId"));
                    reacties.put("parent_message_id", messageId);
                    // postedAtUtc is stored as epoch milliseconds; a missing or malformed value
                    // throws and rolls back the whole transaction.
                    reacties.put("postedAt", DateUtils.getUTCFormJSON().parse(jsonModel.optString("postedAtUtc")).getTime());
                    // The flag exists only locally, so it is carried over from the stored
                    // reaction, and a new reaction starts unflagged.
                    reacties.put("is_flaged", existing != null && existing.isFlagged());

                    database.insertWithOnConflict("TimeLineMessageReactie", null, reacties, SQLiteDatabase.CONFLICT_REPLACE);
                }
                // Reactions are removed from the JSON before it is reused as the parent message,
                // so the message update below does not receive them.
                response.remove("reactions");
            }
            // A response without userId leaves the parent row untouched. Otherwise the object is
            // wrapped as an updated list with an empty deleted list, the shape
            // fetchTimeLineMessages is given here.
            if (response.optInt("userId", -1) != -1) {
                String jsonResponse = String.format("{\"updated\": [%s], \"deleted\": []}", response);
                JSONObject parentMessage = new JSONObject(jsonResponse);
                GetTimeLineMessagesTask.fetchTimeLineMessages(parentMessage, dbHelper, false, eventId);
            }
            if (deleteNotInTheList) {
                DeleteBuilder<TimeLineMessageReactionModel, Integer> deleteBuilder = dao.deleteBuilder();
                // Reactions of this message whose ids were not in the response are deleted, so the
                // local list mirrors the server list.
                deleteBuilder.where().notIn("_id", reactionIds).and().eq("parent_message_id", messageId);
                deleteBuilder.delete();
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }
}
