/*
 * Runs SQL selections over the app's local SQLite tables and returns cursors, counts or id sets
 * for suggestion ratings, geo locations with beacon actions, localized polls and answers, buckets,
 * timeline messages with likes and reactions, PDFs and nearby items. The inner PreparedQueries
 * class builds WHERE and ORDER BY text with StringBuilder or String.format, then runs it on the
 * outer helper's readable or writable database. Methods that return a Cursor leave closing it to
 * the caller, while the count and set methods close their own cursor in a finally block. A
 * suggestion rating moves through three steps: its like_status is set while uncommitted, then rows
 * are committed in bulk, then they are marked uploaded by other_user id.
 */
package be.torlenix.congres.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.fragments.BucketsFragment;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.models.mainmodels.MMUserRatingsModel;
import be.torlenix.congres.models.mainmodels.PollModel;
import be.torlenix.congres.tasks.SendVoteTask;
import be.torlenix.congres.utils.DateUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * This is a non-static inner class, so it needs an enclosing SQLiteDataHelper instance and
     * reaches that instance's getWritableDatabase, getReadableDatabase and getPollDao.
     */
    public class PreparedQueries {

        /**
         * Checks if UserRating exist
         */
        private boolean checkUserRatingExist(SQLiteDatabase db, int thisUser, int otherUser) {
            // Positional indices put the two column names first and the ids after, so thisUser 5
            // and otherUser 9 give "this_user = 5 AND other_user = 9".
            String where = String.format("%1$s = %3$d AND %2$s = %4$d", "this_user", "other_user", thisUser, otherUser);
            Cursor result = db.query("MMUserRatings", new String[] {"rating"}, where, null, null, null, null);
            try {
                // Only the row count matters; the rating column is selected just to give the query
                // a projection, and the cursor is closed even if getCount throws.
                return result.getCount() > 0;
            } finally {
                result.close();
            }
        }

        /**
         * Deletes this user's ratings whose other_user is not in the given list, but only rows
         * still NOT_CHOSEN, so liked or disliked rows survive, and returns the deleted count. For
         * example, thisUser 3 with ratings for users 7 and 8 gives "(this_user = 3) AND
         * (other_user NOT IN (7, 8)) AND (like_status = ?)".
         */
        public int removeNotNeededUserRatings(int thisUser, List<MMUserRatingsModel> userRatingsToUpdate) {
            StringBuilder where = new StringBuilder(String.format("(%s = %d) AND (%s NOT IN (", "this_user", thisUser, "other_user"));

            // The first flag puts a comma only between ids, never before the first one.
            boolean first = true;
            for (MMUserRatingsModel userRating : userRatingsToUpdate) {
                if (!first) {
                    where.append(", ");
                } else {
                    first = false;
                }

                where.append(userRating.getOtherUserId().getId());
            }
            where.append("))");
            // keep if user have LikeDislikeStatus
            where.append(" AND (").append("like_status").append(" = ?)");

            // The status is bound through its toString form, the same text that
            // updateLikeStatusForSuggestion writes.
            return getWritableDatabase().delete("MMUserRatings", where.toString(), new String[] {MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN.toString()});
        }

        /**
         * Only rows with committed = 0 can change; after commitAllPreparedSuggestion has run, the
         * WHERE matches nothing and the method returns false. It returns true only when exactly
         * one row was updated.
         */
        public boolean updateLikeStatusForSuggestion(int thisUser, int otherUser, MMUserRatingsModel.LikeDislikeStatus likeStatus) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("like_status", likeStatus.toString());
            String where = String.format("%1$s = %4$d AND %2$s = %5$d AND %3$s = 0", "this_user", "other_user", "committed", thisUser, otherUser);
            int updatedEntitys = db.update("MMUserRatings", contentValues, where, null);
            return updatedEntitys == 1;
        }

        /**
         * Sets status_uploaded on committed ratings of the listed other users; uncommitted rows
         * are never touched. With thisUser 2 and otherUsers 4 and 6 the clause reads "((this_user
         * = 2) AND (committed = 1) AND (other_user IN (4, 6)))". Returns the number of rows
         * updated.
         */
        public int setUploadedForSuggestions(int thisUser, int... otherUsers) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("status_uploaded", 1);
            StringBuilder where = new StringBuilder(String.format("((%1$s = %4$d) AND (%2$s = 1) AND (%3$s IN (", "this_user", "committed", "other_user", thisUser));
            boolean first = true;
            for (int otherUser : otherUsers) {
                if (!first) {
                    where.append(", ");
                } else {
                    first = false;
                }
                where.append(otherUser);
            }
            where.append(")))");
            int updatedEntitys = db.update("MMUserRatings", contentValues, where.toString(), null);
            return updatedEntitys;
        }

        /**
         * Commits every uncommitted rating of this user whose status is LIKED or DISLIKED;
         * NOT_CHOSEN rows stay uncommitted. The enum values are inlined in quotes through their
         * toString form. Returns the updated row count.
         */
        public int commitAllPreparedSuggestion(int thisUser) {
            String where = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))", "this_user", "committed", "like_status", thisUser, MMUserRatingsModel.LikeDislikeStatus.LIKED, MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
            ContentValues cv = new ContentValues();
            cv.put("committed", 1);
            return getWritableDatabase().update("MMUserRatings", cv, where, null);
        }

        /**
         * Uses the same selection as commitAllPreparedSuggestion, so with no writes in between the
         * count equals the rows a following commit would update.
         */
        public int getNReadyForCommitSuggestions(int thisUser) {
            String where = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))", "this_user", "committed", "like_status", thisUser, MMUserRatingsModel.LikeDislikeStatus.LIKED, MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
            SQLiteDatabase db = getReadableDatabase();
            Cursor query = db.query("MMUserRatings", new String[]{"other_user"}, where, null, null, null, null);
            try {
                return query.getCount();
            } finally {
                query.close();
            }
        }

        /**
         * The WHERE and ORDER BY name the aliases M and R, so MATCHED_USERS_TABLE must define
         * both. Rows where both name columns are null are dropped, and the rest are sorted by
         * rating, highest first, then by name. The caller chooses the columns and must close the
         * cursor.
         */
        public Cursor selectMatchedUsers(int thisUserId, String... counselingColumns) {
            String where = String.format("M.%1$s = %2$d AND (%3$s IS NOT NULL OR %4$s IS NOT NULL)", "this_user", thisUserId, "full_name", "last_name");
            String orderBy = String.format("R.%1$s DESC, %2$s", "rating", MMUserModel.ORDER_BY_CURRENT_NAME);

            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(MATCHED_USERS_TABLE, counselingColumns, where, null, null, null, orderBy);
            return cursor;
        }

        /**
         * Collects candidate user ids for suggestions: users left joined to ratings, excluding
         * thisUser itself, keeping rows that have no rating or a rating by thisUser that is not
         * yet committed, and only users with some name.
         */
        public Set<Integer> getValidSuggestionsUserIds(int thisUser, long limit) {
            //User left join THIS_USER_RATINGS ON id == OTHER_USER AND hidden == 0
            String tables = String.format("%s as U LEFT JOIN %s as UR on U.%s = UR.%s AND U.%s = 0", "MMUsers", "MMUserRatings", "_id", "other_user", "hidden");
            // "UR.rating IS NULL" is 1 for unrated rows, so they sort after rated ones. Rated rows
            // sort by rating, highest first, then by name. This order only decides which rows fit
            // inside the limit; the returned HashSet keeps no order.
            String orderBy = String.format("UR.%s IS NULL, UR.%s DESC, %s", "rating", "rating", MMUserModel.ORDER_BY_CURRENT_NAME);

            SQLiteDatabase db = getReadableDatabase();
            // A limit of -1 passes null, which means the query has no LIMIT.
            Cursor cursor = db.query(tables, new String[] {"_id"}, "(this_user = " + thisUser + " OR this_user IS NULL) AND _id != " + thisUser + " AND (committed = 0 OR committed IS NULL) AND (U.full_name IS NOT NULL OR U.last_name IS NOT NULL)", null, null, null, orderBy, limit == -1 ? null : String.valueOf(limit));

            try {
                Set<Integer> temp = new HashSet<>();
                if (cursor.moveToFirst()) {
                    do {
                        temp.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    } while (cursor.moveToNext());
                }
                return temp;
            } finally {
                cursor.close();
            }
        }


        /**
         * Each join text is built once per PreparedQueries instance. The aliases defined here
         * (L/R, GL/A, T/TLOC/U) are the prefixes the query methods use in their clauses, such as
         * GL._id, A._id and T._id.
         */
        private String PDFS_RELATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PdfRelations",
                "Pdfs",
                "pdfId",
                "_id");

        /**
         * Because this is a LEFT JOIN, a location without a matching action comes back with null A
         * columns; getGeoLocations removes those rows with "A._id IS NOT NULL".
         */
        private String GEO_LOCATION_WITH_ACTIONS_TABLE = String.format("%s as GL LEFT JOIN %s as A on GL.%s = A.%s",
                "GeoLocations",
                "BeaconActions",
                "actionId",
                "_id");

        /**
         * A poll appears once per localization row; getPolls narrows this to one language with its
         * "language LIKE ?" argument.
         */
        private String POLLS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Polls",
                "PollLocalization",
                "_id",
                "owner");

        private String POLL_ANSWERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PollAnswers",
                "PollAnswerLocalization",
                "_id",
                "owner");

        /**
         * Messages are joined to their localization and to the posting user; getTimeLineMessages
         * keeps only rows where the user has a name, which also removes messages with no matching
         * user row.
         */
        private String TIME_LINE_MESSAGES_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s LEFT JOIN %s as U on T.%s = U.%s",
                "TimeLineMessages",
                "TimeLineMessageLocalization",
                "_id",
                "owner",
                "MMUsers",
                "user_id",
                "_id");

        /**
         * Each like row is joined to the liking user through the user column, so the name filter
         * and name ordering in getTimeLineMessageLikes can apply.
         */
        private String TIME_LINE_MESSAGE_LIKES_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
                "TimeLineMessagesLikes",
                "MMUsers",
                "user",
                "_id");

        /**
         * Each reaction row is joined to its author through user_id, so getTimeLineMessageReacties
         * can filter and sort by name.
         */
        private String TIME_LINE_MESSAGE_REACTIONS_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
                "TimeLineMessageReactie",
                "MMUsers",
                "user_id",
                "_id");

        @SuppressWarnings("UnnecessaryLocalVariable")
        public Cursor getGeoLocations(int id, String... columns) {
            // Keeps locations with a positive radius and coordinates strictly inside the bounds:
            // latitude between -89.0 and 89.0 and longitude between -180 and 180, all bounds
            // excluded. Only locations with an existing action are kept. An id of -1 skips the id
            // filter.
            StringBuilder where = new StringBuilder();
            where.append("radius").append(" > 0").append(" AND ");
            where.append("latitude").append(" > ").append(-89.0F).append(" AND ");
            where.append("latitude").append(" < ").append(89.0F).append(" AND ");
            where.append("longitude").append(" > ").append(-180).append(" AND ");
            where.append("longitude").append(" < ").append(180).append(" AND ");
            where.append("A.").append("_id").append(" IS NOT NULL");
            if (id != -1) {
                where.append(" AND ").append("GL.").append("_id").append(" in (").append(String.valueOf(id)).append(")");
            }
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(GEO_LOCATION_WITH_ACTIONS_TABLE, columns, where.toString(), null, null, null, null);
            return cursor;
        }

        /**
         * Counts the same rows getGeoLocations(-1) returns, selecting only GL._id, and closes the
         * cursor before returning.
         */
        public int getGeoLocationsCount() {
            Cursor cursor = getGeoLocations(-1, "GL._id");
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        /**
         *
         * @param language
         * @param id = -1 to get any id
         * @param seriesId - id of series = -1 to get any seriesId
         * @param limit - max post for element = -1 to get all polls
         * @param voted - Select from polls with user vote/without user vote or all
         * @param isSpecial - Select only polls whose start and end date enclose the current date
         * @param notSent - Select only not sent polls
         */
        public Cursor getPolls(String language, int id, int seriesId, int limit, Boolean voted, boolean notSent, boolean isSpecial, boolean showFuture, int currentEventId, Boolean is_in_event, String... columns) {
            // The current time is used only as a bound argument. It is compared as text against
            // the first 16 characters of startDate and endDate, so both sides must share one
            // format for the comparison to order correctly.
            String date = DateUtils.getNow();

            // Generate query
            StringBuilder where = new StringBuilder();
            where.append("title").append(" IS NOT NULL").append(" AND ");
            where.append("language").append(" LIKE ?").append(" AND ");
            where.append("not_sent").append(" = ").append(notSent ? 1 : 0);
            // A null voted adds no voted filter, so polls are returned whether or not the user
            // voted.
            if (voted != null) {
                where.append(" AND ").append("voted").append(" = ").append(voted ? 1 : 0);
            }
            // The event filter is added only when is_in_event is TRUE; with null or false,
            // currentEventId is ignored.
            if (is_in_event != null && is_in_event) {
                where.append(" AND ").append("eventId").append(" = ").append(currentEventId);
            }
            // Every ? added here and in the showFuture block needs a matching entry in
            // selectedArgs, in the same order, after the language argument.
            if (isSpecial) {
                where.append(" AND ").append("SUBSTR(").append("startDate").append(",1,16)").append(" <= ?").append(" AND ");
                where.append("SUBSTR(").append("endDate").append(",1,16)").append(" >= ?");
            }
            if (showFuture) {
                where.append(" AND ");
                where.append("SUBSTR(").append("startDate").append(",1,16)").append(" >= ? ");
            }
            if (id != -1) {
                where.append(" AND ").append("_id").append(" in (").append(String.valueOf(id)).append(")");
            }
            if (seriesId != -1) {
                where.append(" AND ").append("seriesId").append(" in (").append(String.valueOf(seriesId)).append(")");
            }

            // Generate sort
            StringBuilder orderBy = new StringBuilder();
            // Sorts by sequence, then by startDate when future polls are shown, then by title
            // using Android's locale-aware LOCALIZED collation.
            orderBy.append("sequence").append(", ");
            if (showFuture) {
                orderBy.append("startDate").append(", ");
            }
            orderBy.append("title").append(" COLLATE LOCALIZED");

            // The argument array mirrors the placeholders: language alone, then the date twice for
            // isSpecial or once for showFuture.
            String[] selectedArgs = new String[]{language};
            if (isSpecial) {
                selectedArgs = new String[]{language, date, date};
            } else if (showFuture) {
                selectedArgs = new String[]{language, date};
            }

            SQLiteDatabase db = getWritableDatabase();
            // A limit of -1 passes null, so no LIMIT is applied; the caller must close the
            // returned cursor.
            Cursor cursor = db.query(POLLS_TABLE, columns, where.toString(), selectedArgs, null, null, orderBy.toString(), limit == -1 ? null : String.valueOf(limit));
            return cursor;
        }

        /**
         *
         * @param language - current language for query
         * @param id = -1 to get any id
         * @param pollId - id of poll = -1 to get any pollId
         * @param onlyChecked - get only voted answer
         */
        public Cursor getPollAnswers(String language, int id, int pollId, boolean onlyChecked, String... columns) {
            // Answers are limited to one language through the bound LIKE argument; id and pollId
            // of -1 each skip their filter.
            StringBuilder where = new StringBuilder();
            where.append("title").append(" IS NOT NULL").append(" AND ");
            where.append("language").append(" LIKE ?");
            if (onlyChecked) {
                where.append("AND ").append("checked").append(" = 1");
            }
            if (id != -1) {
                where.append(" AND ").append("_id").append(" in (").append(String.valueOf(id)).append(")");
            }
            if (pollId != -1) {
                where.append(" AND ").append("poll").append(" in (").append(String.valueOf(pollId)).append(")");
            }
            // Answers sort by sequence and then by localized title, so the first checked row is
            // the lowest in sequence.
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(POLL_ANSWERS_TABLE, columns, where.toString(), new String[]{language}, null, null, orderBy);
            return cursor;
        }

        /**
         * Sends all voted polls that are marked as not sent
         * @param context is just to pass it to async task
         */
        public void sendNotSendPollsToServer(final Context context, final int currentUserId) {
            // Nothing is sent when there is exactly one poll
            if (getPollDao().queryForAll().size() == 1) {
                return;
            }

            // Selects up to 24 polls in the current language that are voted and still marked not
            // sent, with no date, series or event filter, reading only _id.
            Cursor pollsCursor = getPolls(Global.currentLanguage, -1, -1, 24, true, true, false, false, 0, null, "_id");

            try {
                if (pollsCursor.moveToFirst()) {
                    do {
                        final int pollId = pollsCursor.getInt(pollsCursor.getColumnIndex("_id"));
                        // Get voted answers from poll
                        Cursor answersCursor = getPollAnswers(Global.currentLanguage, -1, pollId, true, "_id");
                        try {
                            if (answersCursor.moveToFirst()) {
                                // Send 1st voted answer as answer to server
                                new SendVoteTask(context, currentUserId, pollId, answersCursor.getInt(answersCursor.getColumnIndex("_id"))) {
                                    @Override
                                    protected void onPostExecute(Boolean success) {
                                        super.onPostExecute(success);
                                        // Get poll from DB
                                        PollModel poll = getPollDao().queryForId(pollId);

                                        // Set notSent flag and update in DB if sending is not successfully
                                        if (success != null && success) {
                                            poll.setNotSent(false);
                                        } else {
                                            poll.setNotSent(true);
                                        }

                                        getPollDao().createOrUpdate(poll);
                                    }
                                }.execute();
                            } else {
                                // A poll marked voted but with no checked answer has nothing to
                                // send; clearing notSent keeps it from being selected on every
                                // later call.
                                PollModel poll = getPollDao().queryForId(pollId);
                                poll.setNotSent(false);
                                getPollDao().createOrUpdate(poll);
                            }
                        } finally {
                            // The null and isClosed checks let the finally block close the cursor
                            // only when it is still open.
                            if (answersCursor != null && !answersCursor.isClosed()) {
                                answersCursor.close();
                            }
                        }
                    } while (pollsCursor.moveToNext());
                }
            } finally {
                if (pollsCursor != null && !pollsCursor.isClosed()) {
                    pollsCursor.close();
                }
            }
        }

        /**
         *
         * @param userToken - Only if userId equal to 0
         */
        public Cursor getBuckets(int id, int userId, String userToken, boolean onOtherProfile, BucketsFragment.Mode type, String... columns) {
            // user_id is matched with LIKE against the userId text. The isCompleted flag is 1 only
            // for COMPLETED mode, so every other mode lists incomplete buckets.
            StringBuilder where = new StringBuilder();
            where.append("user_id").append(" LIKE ?");
            where.append(" AND ").append("isCompleted").append(" = ").append(type == BucketsFragment.Mode.COMPLETED ? 1 : 0);
            // The userToken placeholder is added only when userId is 0; the args array below
            // follows the same rule, so userId 0 gives {"0", userToken}.
            if (userId == 0) {
                where.append(" AND ").append("userToken").append(" LIKE ?");
            }
            // Show only public buckets
            if (onOtherProfile) {
                where.append(" AND ").append("isPrivate").append(" = 0");
            }
            if (id != -1) {
                where.append(" AND ").append("_id").append(" in (").append(String.valueOf(id)).append(")");
            }
            // Completed buckets sort by achievedDate, newest first, and the others by status,
            // highest first; both then sort by localized title.
            String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED", type == BucketsFragment.Mode.COMPLETED ? "achievedDate" : "status", "title");
            String[] args = userId != 0 ? new String[]{String.valueOf(userId)} : new String[]{String.valueOf(userId), userToken};
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query("Buckets", columns, where.toString(), args, null, null, orderBy);
            return cursor;
        }

        public Cursor getTimeLineMessages(int currentUserId, boolean onlyFavorites, boolean onlyMy, Set<Integer> allowedMessagesIds, String innerMessageQuery, int forEventId, String... columns) {
            // The event filter has three cases. A non-zero forEventId keeps only that event. Zero
            // with no allowed ids keeps only eventId 0. Zero with allowed ids adds no event
            // filter, and the id list alone decides.
            StringBuilder where = new StringBuilder();
            where.append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL)");
            if (forEventId != 0) {
                where.append(" AND ").append("eventId").append(" = ").append(forEventId);
            } else if (allowedMessagesIds == null || allowedMessagesIds.isEmpty()) {
                where.append(" AND ").append("eventId").append(" = ").append(0);
            }
            // The search text is bound as the LIKE argument exactly as given, so any % wildcards
            // must come from the caller; with no text the argument array is empty.
            if (!TextUtils.isEmpty(innerMessageQuery)) {
                where.append(" AND (").append("message").append(" LIKE ?").append(")");
            }
            // The id is qualified as T._id because the joined MMUsers table also has an _id
            // column.
            if (allowedMessagesIds != null && !allowedMessagesIds.isEmpty()) {
                where.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", allowedMessagesIds)).append(")");
            }
            if (onlyFavorites) {
                where.append(" AND ").append("cheers").append(" = 1 ");
            }
            if (onlyMy) {
                where.append(" AND ").append("user_id").append(" = ").append(currentUserId);
            }
            // Messages are ordered newest postedAt first, with the poster's name breaking ties.
            String orderBy = String.format("%s DESC, %s", "postedAt", MMUserModel.ORDER_BY_CURRENT_NAME);

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(TIME_LINE_MESSAGES_TABLE, columns, where.toString(), TextUtils.isEmpty(innerMessageQuery) ? new String[0] : new String[]{innerMessageQuery}, null, null, orderBy);
            return cursor;
        }

        /**
         * Returns the likes of one message from users that have a name, sorted by name; the caller
         * must close the cursor.
         */
        public Cursor getTimeLineMessageLikes(int messageId, String... projection) {

            String orderBy = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);
            SQLiteDatabase db = getWritableDatabase();
            Cursor likes = db.query(TIME_LINE_MESSAGE_LIKES_TABLE, projection,
                    "(" + "full_name" + " IS NOT NULL OR " + "last_name" + " IS NOT NULL)" + " AND " +
                            "message" + " = " + messageId,
                    null, null, null, orderBy);
            return likes;
        }

        /**
         * Returns the reactions whose parent_message_id is the given message, newest first, from
         * users that have a name.
         */
        public Cursor getTimeLineMessageReacties(int parrentMessageId, String... projection) {
            String orderBy = String.format("%s DESC, %s", "postedAt", MMUserModel.ORDER_BY_CURRENT_NAME);
            SQLiteDatabase db = getWritableDatabase();
            Cursor likes = db.query(TIME_LINE_MESSAGE_REACTIONS_TABLE, projection,
                    "(" + "full_name" + " IS NOT NULL OR " + "last_name" + " IS NOT NULL)" + " AND " +
                            "parent_message_id" + " = " + parrentMessageId,
                    null, null, null, orderBy);
            return likes;
        }

        /**
         * Returns list of Attachments with title as ordering parameter
         * @param itemId = Id of concrete item where located pdf
         * @param requiredActionType = action type
         */
        public Cursor getPdfs(int itemId, int requiredActionType, String... projection) {
            // Keeps only relations with a title for the given item and action type, sorted by
            // localized title.
            StringBuilder where = new StringBuilder();
            where.append("title").append(" IS NOT NULL").append(" AND ");
            where.append("itemId").append(" = ").append(itemId).append(" AND ");
            where.append("actionType").append(" = ").append(requiredActionType);
            String orderBy = String.format("%s COLLATE LOCALIZED", "title");

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(PDFS_RELATIONS_TABLE, projection, where.toString(), null, null, null, orderBy);
            return cursor;
        }

        /**
         * Collects the itemIds of visible NearBy rows for one action type; duplicates collapse in
         * the set, and an empty set means none matched.
         */
        public HashSet<Integer> getNearBy(int requiredActionType) {
            HashSet<Integer> nearByItems = new HashSet<>();
            String where = String.format("%s = 1 AND %s = %d", "isVisible", "actionType", requiredActionType);

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query("NearBy", new String[]{"itemId"}, where, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        nearByItems.add(cursor.getInt(cursor.getColumnIndex("itemId")));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return nearByItems;
        }

        /**
         * Returns the ActionNearBy rows of one action with the caller's columns; the caller must
         * close the cursor.
         */
        public Cursor getActionNearBy(int actionId, String... columns) {
            String where = String.format("%s = %d", "actionId", actionId);
            SQLiteDatabase db = getWritableDatabase();
            return db.query("ActionNearBy", columns, where, null, null, null, null);
        }
    }

}
