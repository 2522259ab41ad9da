/*
 * Answers read-only questions about the local event database for the app's screens and background
 * tasks, and also runs a few deletions and background jobs. The inner PreparedQueries class
 * borrows its outer helper's database and DAOs, so it can only be created through a
 * SQLiteDataHelper instance. Most methods build a where clause, run one query and turn the cursor
 * into a scalar, closing it in a finally block. The allXForDeleteEvent and allXForEvent methods
 * instead return open cursors, so the caller must close them. The event list query joins events
 * with content pages and their localizations and chooses its filter, bind arguments and sort order
 * from the list mode.
 */
package be.torlenix.congres.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;
import be.torlenix.congres.fragments.EventsListFragment;
import be.torlenix.congres.fragments.GlobalEventsListFragment;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.tasks.RegisterEventNotifications;
import be.torlenix.congres.tasks.UpdateEventsListTask;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Extends the OrmLite open helper, which supplies getWritableDatabase and the DAO access used by
 * PreparedQueries.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper{


    /*
     * Raw SQL queries over the look and feel, event, global event and event-related tables.
     */
    public class PreparedQueries {
        /**
         * The join strings below are passed to query() as the table name, and their aliases (S/SL,
         * L/R, E/EL) are what qualified column names elsewhere must use; LEFT JOIN keeps base rows
         * that have no localization, with null localized columns.
         */
        private String PROGRAMS_TABLE = String.format("%s as S LEFT JOIN %s as SL on S.%s = SL.%s", "Programs", "ProgramLocalization", "_id", "owner");
        private String CONTENT_PAGES_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "ContentPages", "ContentPageLocalization", "_id", "owner");
        private String HOME_BUTTONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "LooknFeel", "LooknFeelLocalization", "_id", "owner");
        private String GLOBAL_EVENTS_TABLE = String.format("%s as E LEFT JOIN %s as EL on E.%s = EL.%s", "GlobalEvents", "GlobalEventLocalization", "_id", "owner");

        public String getLooknFeelParameter(String owner, int type) {
            String where = String.format("%s = ? AND %s = ?", "owner", "type");
            // Returns the first matching row's parameter, or an empty string when owner and type
            // match nothing.
            Cursor c = getWritableDatabase().query("LooknFeelParameters", new String[]{"parameter"}, where, new String[]{owner, String.valueOf(type)}, null, null, null);
            try {
                if (!c.moveToFirst())
                    return "";
                return c.getString(c.getColumnIndex("parameter"));
            } finally {
                c.close();
            }
        }

        public int getLooknFeelImage(String owner, int type, LFUtils.Dpi dpi) {

            String image = "";

            // Each density selects its own image column; for example HDPI reads imageHdpi from the
            // matching LooknFeelImage row.
            switch(dpi){
                case MDPI:
                    image = "imageMdpi";
                    break;
                case HDPI:
                    image = "imageHdpi";
                    break;
                case XHDPI:
                    image = "imageXHdpi";
                    break;
                case XXHDPI:
                    image = "imageXXHdpi";
                    break;
                default:
                    break;
            }

            String where = String.format("%s = ? AND %s = ?", "owner", "type");
            Cursor c = getWritableDatabase().query("LooknFeelImage", new String[]{image}, where, new String[]{owner, String.valueOf(type)}, null, null, null);
            try {
                // No matching row yields 0 rather than an exception, so callers get 0 when no
                // image is stored.
                if (!c.moveToFirst())
                    return 0;
                return c.getInt(c.getColumnIndex(image));
            } finally {
                c.close();
            }
        }

        public boolean isGalleryImage(int imageId) {
            Cursor c = null;
            try {
                c = getWritableDatabase().query("AlbumsImages", new String[]{"_id"}, "image = " + imageId, null, null, null, null);
                // True as soon as any AlbumsImages row references the image id; the row contents
                // are never read.
                return c.moveToFirst();
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        public boolean isModulePublic(String language, int actionTpe) {
            // Starts as true so a module with no LooknFeel row for this language counts as public;
            // only a stored isPublic other than 1 makes it false.
            boolean isPublic = true;

            String where = String.format("%s = ? AND %s = %d", "language", "actionType", actionTpe);
            Cursor c = getWritableDatabase().query(HOME_BUTTONS_TABLE,
                    new String[]{"isPublic"}, where,
                    new String[]{language}, null, null, null);

            try {
                if (c.moveToFirst()) {
                    if (c.getInt(c.getColumnIndex("isPublic")) == 1) {
                        isPublic = true;
                    } else {
                        isPublic = false;
                    }
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }

            return isPublic;
        }

        public boolean isModuleEnabled(int actionTpe) {
            String where = String.format("%s = %d", "actionType", actionTpe);
            // Unlike isModulePublic, a missing row here means disabled, because the method returns
            // false when no row matches.
            Cursor c = getWritableDatabase().query("LooknFeel",
                    new String[]{"enabled"}, where,
                    null, null, null, null);

            try {
                if (c.moveToFirst()) {
                    return c.getInt(c.getColumnIndex("enabled")) == 1;
                } else {
                    return false;
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        public boolean isContentListContains(int actionTpe) {
            // Matches on content_type, not on an action type column, and reports only whether any
            // Contentlist row exists.
            String where = String.format("%s = %d", "content_type", actionTpe);
            Cursor c = getWritableDatabase().query("Contentlist",
                    new String[]{"_id"}, where,
                    null, null, null, null);

            try {
                return c.moveToFirst();
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        public Cursor getEvents(String language, EventsListFragment.Mode mode, Set<Integer> eventIds, Set<Integer> contentPageIds, String[] columns) {
            String now = DateUtils.getNow();
            StringBuilder where = new StringBuilder();
            where.append("((EL.").append("localizedPublicEventTitle").append(" IS NOT NULL AND EL").append(".").append("language").append(" = ?) OR ").append("(CL.").append("localizedContentPageTitle").append(" IS NOT NULL AND CL").append(".").append("language").append(" = ?)) AND (E.").append("startTime").append(" IS NOT NULL OR C.").append("startTime").append(" IS NOT NULL)");

            // FILTERS and FULL keep events that have not ended yet, PAST keeps ended ones,
            // FAVORITES keeps downloaded or favourite ones; only FULL and PAST also require
            // isPublic = 1.
            if (mode != null) {
                switch (mode) {
                    case FILTERS:
                        where.append(" AND ((SUBSTR(E.").append("endTime").append(",1,16) >= ? OR E.").append("endTime").append(" IS NULL) OR (SUBSTR(C.").append("endTime").append(",1,16) >= ?))");
                        break;
                    case PAST:
                        where.append(" AND (SUBSTR(E.").append("endTime").append(",1,16) < ? OR SUBSTR(C.").append("endTime").append(",1,16) < ?) AND ").append("isPublic").append(" = 1");
                        break;
                    case FULL:
                        where.append(" AND ((SUBSTR(E.").append("endTime").append(",1,16) >= ? OR E.").append("endTime").append(" IS NULL) OR (SUBSTR(C.").append("endTime").append(",1,16) >= ?)) AND ").append("isPublic").append(" = 1");
                        break;
                    case FAVORITES:
                        where.append(" AND (").append("isDownload").append(" = 1 OR ").append("favorite").append(" = 1)");
                        break;
                    default:
                        break;
                }
            }

            // With both id sets non-empty the two lists are ORed; for example eventIds {3, 7} and
            // contentPageIds {12} append " AND (E._id in (3, 7) OR C._id in (12))". With only one
            // set non-empty that set alone restricts the rows.
            if (eventIds != null && !eventIds.isEmpty() && contentPageIds != null && !contentPageIds.isEmpty()) {
                where.append(" AND (E.").append("_id").append(" in (").append(TextUtils.join(", ", eventIds)).append(")");
                where.append(" OR C.").append("_id").append(" in (").append(TextUtils.join(", ", contentPageIds)).append("))");
            } else {
                if (eventIds != null && !eventIds.isEmpty()) {
                    where.append(" AND E.").append("_id").append(" in (").append(TextUtils.join(", ", eventIds)).append(")");
                }
                if (contentPageIds != null && !contentPageIds.isEmpty()) {
                    where.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", contentPageIds)).append(")");
                }
            }

            // Each CASE falls back from the event column to the content page column when the event
            // value is null or empty, so rows sort by start, then end, then title; PAST puts DESC
            // on start and end so the latest events come first.
            String order = String.format("(CASE WHEN (%1$s IS NULL or %1$s = '') THEN (%4$s) ELSE (%1$s) END) %7$s, (CASE WHEN (%2$s IS NULL or %2$s = '') THEN (%5$s) ELSE (%2$s) END) %7$s, (CASE WHEN (%3$s IS NULL or %3$s = '') THEN (%6$s COLLATE LOCALIZED) ELSE (%3$s COLLATE LOCALIZED) END)", "E.startTime", "E.endTime", "EL.localizedPublicEventTitle", "C.startTime", "C.endTime", "CL.localizedContentPageTitle", mode != null && mode == EventsListFragment.Mode.PAST ? "DESC" : "");

            // Prepending isDownload DESC lists downloaded favourites before those that are only
            // marked favourite, keeping the normal order inside each group.
            if (mode != null && mode == EventsListFragment.Mode.FAVORITES)
                order = String.format("%s DESC, %s", "isDownload", order);

            // The bind arguments must match the ? count built above: the two language values, plus
            // now twice for FILTERS, PAST and FULL. Grouping by E._id collapses the repeated rows
            // the localization joins produce for one event.
            return getWritableDatabase().query(EVENTS_TABLE, columns, where.toString(), mode != null && mode != EventsListFragment.Mode.FAVORITES ? new String[]{language, language, now, now} : new String[]{language, language}, "E._id", null, order);
        }

        public Cursor getGlobalEvents(String language, GlobalEventsListFragment.Mode mode, String[] columns) {
            String now = DateUtils.getNow();
            StringBuilder where = new StringBuilder();
            where.append("(EL.").append("localizedGlobalEventTitle").append(" IS NOT NULL AND EL.").append("language").append(" = ?) AND ").append("E.").append("startTime").append(" IS NOT NULL");

            if (mode != null) {
                switch (mode) {
                    case PAST:
                        where.append(" AND SUBSTR(E.").append("endTime").append(",1,16) < ?");
                        break;
                    case FULL:
                        where.append(" AND SUBSTR(E.").append("endTime").append(",1,16) >= ?");
                        break;
                    case FAVORITES:
                        where.append(" AND ").append("favorite").append(" = 1");
                        break;
                    default:
                        break;
                }
            }

            // Sorts by sequence first, then start and end time (descending in PAST mode), then
            // title, so sequence always outranks the dates.
            String order = String.format("%1$s, %2$s %5$s, %3$s %5$s, %4$s", "sequence", "E.startTime", "E.endTime", "EL.localizedGlobalEventTitle", mode == GlobalEventsListFragment.Mode.PAST ? "DESC" : "");

            // FAVORITES and a null mode add no date placeholder, so they bind only the language.
            return getWritableDatabase().query(GLOBAL_EVENTS_TABLE, columns, where.toString(), mode != null && mode != GlobalEventsListFragment.Mode.FAVORITES ? new String[]{language, now} : new String[]{language}, null, null, order);
        }

        public int getEventActionBarColor(int eventId) {
            // Stays 0 when no event has this id, or when a non-public event has no content page.
            int color = 0;
            EventModel event = getEventsDAO().queryForId(eventId);
            if (event != null) {
                if (event.isPublic()) {
                    // Public events use their own action bar color; others take the color of the
                    // first content page linked by eventId. Color.parseColor throws on a string it
                    // cannot parse.
                    color = Color.parseColor(event.getActionBarColor());
                } else {
                    List<ContentPageModel> pages = getContentPagesDAO().queryForEq("eventId", eventId);
                    if (pages.size() != 0)
                        color = Color.parseColor(pages.get(0).getActionBarColor());
                }
            }
            return color;
        }

        public boolean isEventAvailable(String language, int eventId) {
            boolean isAvailableEvent = false;
            boolean isAvailableContentPage = false;

            Cursor c = null;

            try {
                // First checks for a content page titled in the language for this event; this
                // cursor is closed explicitly because c is reused below and the finally block
                // closes only the last one.
                c = getWritableDatabase().query(CONTENT_PAGES_TABLE, new String[]{"_id"}, String.format("%s IS NOT NULL AND %s = ? AND %s = ?", "localizedContentPageTitle", "language", "eventId"), new String[]{language, String.valueOf(eventId)}, null, null, null);
                isAvailableContentPage = c.moveToFirst();
                c.close();

                // Then checks the joined events table for the same event with either localized
                // title; either check being true makes the event available.
                c = getWritableDatabase().query(EVENTS_TABLE, new String[]{"E._id"}, String.format("((EL.%s IS NOT NULL AND EL.%s = ?) OR (CL.%s IS NOT NULL AND CL.%s = ?)) AND E.%s = ?", "localizedPublicEventTitle", "language", "localizedContentPageTitle", "language", "_id"), new String[]{language, String.valueOf(eventId)}, null, null, null);
                isAvailableEvent = c.moveToFirst();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return isAvailableContentPage || isAvailableEvent;
        }

        public void deleteNotificationsForEvent(int eventId) {
            String where = String.format("%s = %s", "eventId", eventId);
            // Removes every PushNotification row linked to the event and returns nothing about how
            // many rows went.
            getWritableDatabase().delete("PushNotification", where, null);
        }

        public Cursor allProgramForDeleteEvent(int eventId, String... columns) {
            SQLiteDatabase db = getWritableDatabase();

            // Only programs flagged isInEvent = 1 are returned, and because of the localization
            // join one program can appear once per localization row.
            String where = String.format("%s = 1 AND %s = %d", "isInEvent", "eventId", eventId);
            Cursor c = db.query(PROGRAMS_TABLE, columns, where, null, null, null, null);

            // The cursor is returned open; the caller owns it and must close it.
            return c;
        }

        public Cursor allSpeakersForDeleteEvent(int eventId, String... columns) {
            String where = String.format("%s = %d", "eventId", eventId);
            // Like the other allXForDeleteEvent methods, this returns an open cursor over every
            // row with this eventId and leaves closing to the caller.
            Cursor c = getWritableDatabase().query("Speakers", columns, where, null, null, null, null);
            return c;
        }

        public Cursor allTimeLineMessagesForDeleteEvent(int eventId, String... columns) {
            String where = String.format("%s = %d", "eventId", eventId);
            Cursor c = getWritableDatabase().query("TimeLineMessages", columns, where, null, null, null, null);
            return c;
        }

        public Cursor allParticipantsForDeleteEvent(int eventId, String... columns) {
            String where = String.format("%s = %d", "eventId", eventId);
            Cursor c = getWritableDatabase().query("Participants", columns, where, null, null, null, null);
            return c;
        }

        public Cursor allMyContentForDeleteEvent(int eventId, String... columns) {
            String where = String.format("%s = %d", "eventId", eventId);
            Cursor c = getWritableDatabase().query("MyContent", columns, where, null, null, null, null);
            return c;
        }

        public Cursor allContentPageForDeleteEvent(int eventId, String... columns) {
            String where = String.format("%s = %d", "eventId", eventId);
            Cursor c = getWritableDatabase().query("ContentPages", columns, where, null, null, null, null);
            return c;
        }

        public Cursor allContentListForEvent(int eventId, String... columns) {
            Cursor cursor = null;
            // The event id is written as a quoted literal here, unlike the unquoted %d used by the
            // methods above.
            String where = String.format("%s = '%s'", "eventId", eventId);
            cursor = getWritableDatabase().query("Contentlist", columns, where, null, null, null, null);
            return cursor;
        }

        public Cursor allPollsForEvent(int eventId, String... columns) {
            Cursor cursor = null;
            String where = String.format("%s = '%s'", "eventId", eventId);
            cursor = getWritableDatabase().query("Polls", columns, where, null, null, null, null);
            return cursor;
        }

        /**
         * Returns true when no row of tableName still has this image id; getCount forces the whole
         * result to be counted rather than stopping at the first row.
         */
        public boolean shouldWeRemoveImage(String tableName, int imageID) {
            String where = String.format("%s = %d", "image", imageID);
            Cursor c;
            c = getWritableDatabase().query(tableName, new String[]{"image"}, where, null, null, null, null);

            try {
                return c.getCount() == 0;
            } finally {
                c.close();
            }
        }

        /**
         * Runs exactly the same query as shouldWeRemoveImage against whatever table it is given.
         */
        public boolean shouldWeRemoveMMImage(String tableName, int imageID) {
            String where = String.format("%s = %d", "image", imageID);
            Cursor c;
            c = getWritableDatabase().query(tableName, new String[]{"image"}, where, null, null, null, null);

            try {
                return c.getCount() == 0;
            } finally {
                c.close();
            }
        }

        /**
         * The following methods repeat the same zero-count check against a fixed table: Albums,
         * AlbumsImages, VideoAlbums and VideoItems.
         */
        public boolean shouldWeRemoveAlbumImage(int imageID) {
            String where = String.format("%s = %d", "image", imageID);
            Cursor c;
            c = getWritableDatabase().query("Albums", new String[]{"image"}, where, null, null, null, null);

            try {
                return c.getCount() == 0;
            } finally {
                c.close();
            }
        }

        public boolean shouldWeRemoveAlbumImageImage(int imageID) {
            String where = String.format("%s = %d", "image", imageID);
            Cursor c;
            c = getWritableDatabase().query("AlbumsImages", new String[]{"image"}, where, null, null, null, null);

            try {
                return c.getCount() == 0;
            } finally {
                c.close();
            }
        }

        public boolean shouldWeRemoveVideoAlbumImage(int imageID) {
            String where = String.format("%s = %d", "image", imageID);
            Cursor c;
            c = getWritableDatabase().query("VideoAlbums", new String[]{"image"}, where, null, null, null, null);

            try {
                return c.getCount() == 0;
            } finally {
                c.close();
            }
        }

        public boolean shouldWeRemoveVideoItemImage(int imageID) {
            String where = String.format("%s = %d", "image", imageID);
            Cursor c;
            c = getWritableDatabase().query("VideoItems", new String[]{"image"}, where, null, null, null, null);

            try {
                return c.getCount() == 0;
            } finally {
                c.close();
            }
        }

        public void deleteAllConnectionBetweenEventsAndPush(Context context) {
            final RuntimeExceptionDao<EventModel, Integer> eventsDao;

            try {
                eventsDao = getEventsDAO();
                // Picks every event still flagged as having a push registration that was not
                // removed.
                final List<EventModel> events = getEventsDAO().queryBuilder().where().in("isConnectionBetweenEventAndPushNotDeleted", true).query();

                // The list refresh task starts once, and only when at least one event is flagged,
                // not once per event.
                if (events.size() > 0)
                    new UpdateEventsListTask(context, false).execute();

                for (int i = 0; i < events.size(); i++) {
                    // Copying i into a final local lets the anonymous task read its own event; the
                    // captured events list and DAO are final for the same reason.
                    final int j = i;
                    // Each flagged event gets its own RegisterEventNotifications task in DELETE
                    // mode, keyed by the event code.
                    new RegisterEventNotifications(context, RegisterEventNotifications.Mode.DELETE, events.get(j).getCode()) {

                        @Override
                        protected void onPostExecute(Boolean isSuccess) {

                            // The flag is cleared and saved only when the delete reports success,
                            // so failed events stay flagged and are picked up again on the next
                            // call.
                            if (isSuccess) {
                                EventModel event = events.get(j);
                                event.setIsConnectionBetweenEventAndPushNotDeleted(false);
                                eventsDao.createOrUpdate(event);
                            }
                        }
                    }.execute();
                }
            } catch (Exception e) {
                // Any exception while querying or starting tasks is printed and swallowed, so the
                // caller gets no failure signal.
                e.printStackTrace();
            }
        }

        public String getAllDownloadedEventsCodes(Context context) {

            String whereString = null;

            try {

                // A set removes repeated codes, so codes A, B, A give two entries; HashSet
                // iteration order is not defined, so the joined order is not fixed.
                Set<String> list = new HashSet<>();
                List<EventModel> events = getEventsDAO().queryBuilder().where().in("isDownload", true).query();

                for (int i = 0; i < events.size(); i++)
                    list.add(events.get(i).getCode());

                // Joins codes with ", "; no downloaded events gives an empty string.
                whereString = TextUtils.join(", ", list);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stays null only if the query threw, which lets callers tell a failed query from an
            // empty result.
            return whereString;
        }
    }

}
