/*
 * Builds and runs raw SQLite queries for networking users, public messages, auctions, content-list
 * menus, meeting floors and locations, invitations, unavailable meeting times and user ratings.
 * The inner PreparedQueries class builds each WHERE clause with a StringBuilder. Free-text search
 * and language values are bound as ? arguments, while ids and filter values are written straight
 * into the SQL. The clause is passed with a joined-table string to the outer helper's
 * getWritableDatabase() or getReadableDatabase().query, and each returned Cursor belongs to the
 * caller, who must close it. getNetworkingUsers can also read saved filters first, and the rating
 * upsert runs inside a single transaction.
 */
package be.torlenix.congres.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.fragments.NetworkingListFragment;
import be.torlenix.congres.models.mainmodels.InvitationModel;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.models.mainmodels.MMUserRatingsModel;
import be.torlenix.congres.models.mainmodels.UsersFilterModel;
import be.torlenix.congres.utils.DateUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Extends OrmLite's SQLite open helper, so the inner query class can reach this helper's database
 * getters and its context.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {


    /**
     * Read only by getNotAvailableMeetingTimeForUser, which passes it to DateUtils.format when
     * turning stored times into display text.
     */
    private Context context;

    /**
     * A non-static inner class, so every instance needs an enclosing SQLiteDataHelper and shares
     * its database and context.
     */
    public class PreparedQueries {

        /**
         * MMUsers is aliased L and left-joined to its localization R by owner and to ratings UR by
         * other_user. Because the joins are LEFT, a user row with no rating still appears, with UR
         * columns null, which is why the WHERE clause accepts UR.this_user IS NULL.
         */
        private String NETWORKING_USERS =
                String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as UR on L.%s = UR.%s",
                        "MMUsers", "MMUserLocalization", "_id", "owner",
                        "MMUserRatings", "_id", "other_user"
                );

        /**
         * Chains Submodule to Contentlist by submoduleId, then to ContentListLocalization by
         * owner, so each content item appears once per localization row and the language condition
         * picks one.
         */
        private final String HAMBURGER_ITEMS_TABLE =
                String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                        "Submodule", "Contentlist", "_id", "submoduleId",
                        "ContentListLocalization", "_id", "owner"
                );

        /**
         * Same join string as the hamburger table; tutorialContentListItems tells the two apart
         * only by its actionType condition.
         */
        private final String TUTORIAL_ITEMS_TABLE =
                String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                        "Submodule", "Contentlist", "_id", "submoduleId",
                        "ContentListLocalization", "_id", "owner"
                );

        /**
         * Returns users that match the search text, the one-off filters and, when useFilters is
         * set, the saved filters, with all conditions joined by AND. The columns are passed
         * unchanged to query, so they must be names or expressions valid on the L/R/UR join.
         */
        public Cursor getNetworkingUsers(int currentUserId, boolean favoritesOnly, boolean showAllEnabled, Set<Integer> ids, String query,
                                         String orderBy, String locationFilter, String positionFilter, String expertiseFilter,
                                         String sectorFilter, boolean ignoreHidden, boolean emptyMode, boolean useFilters, String... columns) {

            // Starts true only when there is no search text, and each non-empty filter below
            // clears it. If showAllEnabled is false and nothing narrows the list, the query
            // matches no rows.
            boolean emptyRequest = TextUtils.isEmpty(query);

            StringBuilder whereClause = new StringBuilder();
            // Base rule: the user needs a full or a last name, and the joined rating row must be
            // the current user's or missing. A rating made by another user alone therefore does
            // not let that row through.
            whereClause.append("(")
                    .append("full_name").append(" IS NOT NULL OR ")
                    .append("last_name").append(" IS NOT NULL) AND ")
                    .append("(UR.").append("this_user").append(" = ").append(currentUserId)
                    .append(" OR UR.").append("this_user").append(" IS NULL)");
            // Hidden users are left out unless the caller asks for them with ignoreHidden.
            if (!ignoreHidden)
                whereClause.append(" AND ").append("hidden").append(" = 0");

            if (!TextUtils.isEmpty(query)) {
                // Nine LIKE placeholders, matched by the nine copies of query bound in the final
                // call. The query text is bound as given, so any % wildcards must already be in
                // it.
                whereClause.append(" AND (")
                        .append("full_name").append(" LIKE ? OR ")
                        .append("first_name").append(" LIKE ? OR ")
                        .append("last_name").append(" LIKE ? OR ")
                        .append("company").append(" LIKE ? OR ")
                        .append("sector").append(" LIKE ? OR ")
                        .append("expertise").append(" LIKE ? OR ")
                        .append("name_insertion").append(" LIKE ? OR ")
                        .append("address").append(" LIKE ? OR ")
                        .append("position").append(" LIKE ?)");
            }
            if (!TextUtils.isEmpty(locationFilter)) {
                emptyRequest = false;
                // quotes are doubled so the value stays inside the SQL string literal
                locationFilter = locationFilter.replace("'", "''");
                // locationFilter is compared to the company column as an exact match under the
                // LOCALIZED collation.
                whereClause.append(" AND ")
                        .append("company").append(" = '")
                        .append(locationFilter).append("' COLLATE LOCALIZED");
            }
            if (!TextUtils.isEmpty(positionFilter)) {
                emptyRequest = false;
                positionFilter = positionFilter.replace("'", "''");
                whereClause.append(" AND ")
                        .append("position").append(" = '")
                        .append(positionFilter).append("' COLLATE LOCALIZED");
            }
            if (!TextUtils.isEmpty(sectorFilter)) {
                emptyRequest = false;
                sectorFilter = sectorFilter.replace("'", "''");
                // The four patterns match the filter as the middle, last, first or only item of a
                // value separated by "+ " and " +". For example, "A + B" matches filter B through
                // "%+ B" and filter A through "A +%".
                whereClause.append(" AND (")
                        .append("sector").append(" LIKE '").append("%+ ").append(sectorFilter).append(" +%' COLLATE LOCALIZED OR ")
                        .append("sector").append(" LIKE '").append("%+ ").append(sectorFilter).append("' COLLATE LOCALIZED OR ")
                        .append("sector").append(" LIKE '").append(sectorFilter).append(" +%' COLLATE LOCALIZED OR ")
                        .append("sector").append(" LIKE '").append(sectorFilter).append("' COLLATE LOCALIZED)");
            }
            if (!TextUtils.isEmpty(expertiseFilter)) {
                emptyRequest = false;
                expertiseFilter = expertiseFilter.replace("'", "''");
                // Same four-pattern item match as the sector filter, applied to expertiseShort.
                whereClause.append(" AND (")
                        .append("expertiseShort").append(" LIKE '").append("%+ ").append(expertiseFilter).append(" +%' COLLATE LOCALIZED OR ")
                        .append("expertiseShort").append(" LIKE '").append("%+ ").append(expertiseFilter).append("' COLLATE LOCALIZED OR ")
                        .append("expertiseShort").append(" LIKE '").append(expertiseFilter).append(" +%' COLLATE LOCALIZED OR ")
                        .append("expertiseShort").append(" LIKE '").append(expertiseFilter).append("' COLLATE LOCALIZED)");
            }
            // Restricts to rows whose favorite column is 1. Note that this also clears
            // emptyRequest, so a favorites-only list shows even without search text.
            if (favoritesOnly) {
                emptyRequest = false;
                whereClause.append(" AND ")
                        .append("favorite").append(" = 1");
            }
            // Ids are written into the SQL, not bound. For example, {3, 7} becomes "_id in (3,
            // 7)". An empty or null set adds no condition.
            if (ids != null && !ids.isEmpty()) {
                emptyRequest = false;
                whereClause.append(" AND ").append("_id").append(" in (")
                        .append(TextUtils.join(", ", ids)).append(")");
            }
            // "1 = 0" keeps a valid cursor with the requested columns but no rows. emptyMode
            // forces it whatever the other filters are.
            if ((!showAllEnabled && emptyRequest) || emptyMode)
                whereClause.append(" AND 1 = 0");

            if (useFilters) {
                Cursor cursor = null;
                try {
                    // Rows must come back grouped by type, because a new AND group starts only
                    // when a row's type differs from the row before it.
                    cursor = getSavedUserFilters(null, true);
                    if (cursor.moveToFirst()) {
                        whereClause.append(" AND (");

                        int typeIndex = cursor.getColumnIndex("type");
                        int valueIndex = cursor.getColumnIndex("value");

                        // filters of the same type are OR-ed, groups of different types are AND-ed
                        boolean firstGroup = true;
                        UsersFilterModel.Type type = null;
                        // Trace with rows COMPANY a, COMPANY b, SECTOR c: the loop appends
                        // "((company = 'a' … OR company = 'b' …) AND (sector patterns for c))"
                        // after the " AND (" above, and the closing "))" then ends both groups.
                        for (int i = 0; i < cursor.getCount(); i++) {
                            String value = cursor.getString(valueIndex);
                            if (value != null)
                                value = value.replace("'", "''");
                            // The stored type string must name a UsersFilterModel.Type constant,
                            // otherwise valueOf throws. The finally block still closes the cursor.
                            UsersFilterModel.Type tempType = UsersFilterModel.Type.valueOf(cursor.getString(typeIndex));

                            if (i == 0)
                                type = tempType;
                            // True only when this row's type differs from the previous row's. The
                            // first row is handled by the i == 0 test below.
                            boolean firstItemInGroup = (tempType != type);
                            type = tempType;

                            if (firstItemInGroup || i == 0) {
                                if (firstGroup) {
                                    whereClause.append("(");
                                    firstGroup = false;
                                } else {
                                    whereClause.append(") AND (");
                                }
                            } else {
                                whereClause.append(" OR ");
                            }
                            // type now holds this row's type, so each switch case appends that
                            // type's condition using the quote-doubled value.
                            switch (type) {
                                case COMPANY:
                                    whereClause.append("company").append(" = '").append(value).append("' COLLATE LOCALIZED");
                                    break;
                                case POSITION:
                                    whereClause.append("position").append(" = '").append(value).append("' COLLATE LOCALIZED");
                                    break;
                                case EXPERTISE:
                                    whereClause.append("(").append("expertiseShort").append(" LIKE '").append("%+ ").append(value).append(" +%' COLLATE LOCALIZED OR ")
                                            .append("expertiseShort").append(" LIKE '").append("%+ ").append(value).append("' COLLATE LOCALIZED OR ")
                                            .append("expertiseShort").append(" LIKE '").append(value).append(" +%' COLLATE LOCALIZED OR ")
                                            .append("expertiseShort").append(" LIKE '").append(value).append("' COLLATE LOCALIZED)");
                                    break;
                                case SECTOR:
                                    whereClause.append("(").append("sector").append(" LIKE '").append("%+ ").append(value).append(" +%' COLLATE LOCALIZED OR ")
                                            .append("sector").append(" LIKE '").append("%+ ").append(value).append("' COLLATE LOCALIZED OR ")
                                            .append("sector").append(" LIKE '").append(value).append(" +%' COLLATE LOCALIZED OR ")
                                            .append("sector").append(" LIKE '").append(value).append("' COLLATE LOCALIZED)");
                                    break;
                                default:
                                    break;
                            }
                            // Moves the cursor by hand, once per loop step, so exactly getCount()
                            // rows are read starting from the first.
                            cursor.moveToNext();
                        }
                        whereClause.append("))");
                    }
                } finally {
                    // Closes the filter cursor on every path, including when valueOf or a cursor
                    // read throws.
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            }

            // With no search text the bound arguments are an empty array, which matches the WHERE
            // clause having no ? placeholders.
            return getWritableDatabase().query(NETWORKING_USERS,
                    columns,
                    whereClause.toString(),
                    TextUtils.isEmpty(query) ? new String[0] : new String[]{query, query, query, query, query, query, query, query, query},
                    null, null, orderBy);
        }

        /**
         * Returns named, non-hidden users from MMUsers alone, optionally limited to the given ids.
         * There is no rating join, so each user appears once.
         */
        public Cursor getNetworkingUsersFiltersData(int currentUserId, Set<Integer> ids, String... columns) {
            StringBuilder where = new StringBuilder();
            where.append("(")
                    .append("full_name").append(" IS NOT NULL OR ")
                    .append("last_name").append(" IS NOT NULL) AND ")
                    .append("hidden").append(" = 0");
            if (ids != null && !ids.isEmpty()) {
                where.append(" AND ").append("_id").append(" in (")
                        .append(TextUtils.join(", ", ids)).append(")");
            }
            return getWritableDatabase().query("MMUsers", columns, where.toString(), null, null, null, null);
        }

        /**
         * Returns top-level messages from tableName, aliased M, newest first. Each row carries a
         * reactionsCount column, and the list can be narrowed by type, ids and search text.
         */
        public Cursor getNetworkingPublicMessages(String tableName, NetworkingListFragment.NetworkingListType type, int userId, Set<Integer> ids, String query, boolean searchUsedInActionBar, String... columns) {

            String table = String.format("%s as M", tableName);
            StringBuilder whereClause = new StringBuilder();
            // Only rows with parent_msg_id -1 are listed. The reactionsCount subquery counts rows
            // whose parent_msg_id equals the listed message's _id.
            whereClause.append("parent_msg_id").append(" = -1");
            // MY keeps messages written by userId, FAVORITE keeps messages flagged 1, and every
            // other type adds no condition here.
            switch (type) {
                case MY:
                    whereClause.append(" AND ").append("author_id").append(" = ").append(userId);
                    break;
                case FAVORITE:
                    whereClause.append(" AND ").append("favorite").append(" = 1");
                    break;
                default:
                    break;
            }
            if (ids != null && !ids.isEmpty()) {
                whereClause.append(" AND ").append("_id").append(" in (")
                        .append(TextUtils.join(", ", ids)).append(")");
            }
            ArrayList<String> queryColumns = new ArrayList<>();
            // The correlated subquery is added as the first column, so the caller's columns follow
            // it in the cursor.
            queryColumns.add(String.format("(SELECT COUNT(%s) FROM %s WHERE %s = M.%s) as %s",
                    "_id", tableName, "parent_msg_id", "_id", "reactionsCount"));
            queryColumns.addAll(Arrays.asList(columns));
            columns = queryColumns.toArray(new String[queryColumns.size()]);
            String orderBy;
            orderBy = String.format("%s DESC", "created");

            String[] selection = null;

            // The LIKE is added when action-bar search is used with non-empty text, or when type
            // is SEARCH and the action bar is not used, even if the text is then empty. Action-bar
            // search with empty text lists messages unfiltered.
            if ((searchUsedInActionBar || type == NetworkingListFragment.NetworkingListType.SEARCH) &&
                    !(searchUsedInActionBar && TextUtils.isEmpty(query))) {
                whereClause.append(" AND ").append("text").append(" LIKE ?");
                selection = new String[]{query};
            }
            return getWritableDatabase().query(table, columns, whereClause.toString(), selection, null, null, orderBy);
        }


        /**
         * Returns auctions with a title in the given language that also have either an exhibitor
         * title or a facility title in that language, ordered by localized title. AUCTIONS_TABLE
         * must expose the aliases A, ALOC, E, ELOC, F and FLOC used here.
         */
        public Cursor getAuctions(String language, Set<Integer> ids, Set<Integer> exhibitorIds, Set<Integer> facilityIds, String... columns) {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("ALOC.").append("localizedAuctionTitle").append(" IS NOT NULL AND ")
                    .append("ALOC.").append("language").append(" = ? AND (")
                    .append("(ELOC.").append("title").append(" IS NOT NULL AND ").append("ELOC.").append("language").append(" = ?")
                    .append(") OR (")
                    .append("FLOC.").append("localizedFacilityTitle").append(" IS NOT NULL AND ").append("FLOC.").append("language").append(" = ?")
                    .append("))");
            // Each id set is written into the SQL and narrows by its own alias: auctions by A,
            // exhibitors by E, facilities by F. Null or empty sets add nothing.
            if (ids != null && !ids.isEmpty()) {
                whereClause.append(" AND A.").append("_id").append(" in (")
                        .append(TextUtils.join(", ", ids)).append(")");
            }
            if (exhibitorIds != null && !exhibitorIds.isEmpty()) {
                whereClause.append(" AND E.").append("_id").append(" in (")
                        .append(TextUtils.join(", ", exhibitorIds)).append(")");
            }
            if (facilityIds != null && !facilityIds.isEmpty()) {
                whereClause.append(" AND F.").append("_id").append(" in (")
                        .append(TextUtils.join(", ", facilityIds)).append(")");
            }
            String orderBy = String.format("%s COLLATE LOCALIZED", "localizedAuctionTitle");

            // The three ? placeholders, for ALOC, ELOC and FLOC, are all bound to the same
            // language.
            return getWritableDatabase().query(AUCTIONS_TABLE, columns, whereClause.toString(), new String[]{language, language, language}, null, null, orderBy);
        }

        /**
         * Returns the content-list items under parentId for the submodule with the given fixed
         * actionType, in one language, sorted by _order and then by localized title.
         */
        public Cursor hamburgerMenuContentListItems(String language, int parentId, String... columns) {
            StringBuilder where = new StringBuilder();
            where.append("(").append("Submodule").append(".");
            where.append("actionType")
                    .append(" = ").append(51);
            where.append(") AND ").append("language").append(" = ? AND ");
            where.append("language").append(" IS NOT NULL AND ");
            where.append("parentId").append(" = ").append(parentId);
            String orderBy = String.format("%1$s.%2$s, %3$s.%4$s COLLATE LOCALIZED",
                    "Contentlist", "_order",
                    "ContentListLocalization", "localized_title");
            // Only the language is bound; parentId and actionType are written into the SQL.
            return getReadableDatabase().query(HAMBURGER_ITEMS_TABLE, columns, where.toString(), new String[]{language}, null, null, orderBy);
        }

        /**
         * Same query shape as the hamburger items, with a different fixed actionType and no
         * parentId condition.
         */
        public Cursor tutorialContentListItems(String language, String... columns) {
            StringBuilder where = new StringBuilder();
            where.append("(").append("Submodule").append(".");
            where.append("actionType")
                    .append(" = ").append(67);
            where.append(") AND ").append("language").append(" = ? AND ");
            where.append("language").append(" IS NOT NULL ");
            String orderBy = String.format("%1$s.%2$s, %3$s.%4$s COLLATE LOCALIZED",
                    "Contentlist", "_order",
                    "ContentListLocalization", "localized_title");
            return getReadableDatabase().query(TUTORIAL_ITEMS_TABLE, columns, where.toString(), new String[]{language}, null, null, orderBy);
        }

        /**
         * Returns floors that have at least one meeting location with both location and floor
         * titles in the given language.
         */
        public Cursor getFloorsForMeetings(String language, String... columns) {

            String where = String.format("%s IS NOT NULL AND %s IS NOT NULL AND LL.%s = ? AND FL.%s = ? AND L.%s = 1",
                    "localizedLocationTitle",
                    "localizedFloorTitle",
                    "language",
                    "language",
                    "usedForMeetings");

            String orderBy = String.format("%1$s, %2$s COLLATE LOCALIZED", "order_column", "localizedFloorTitle");

            // Grouping by F._id folds the one-row-per-location join into one row per floor before
            // sorting by order_column and floor title.
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, where, new String[]{language, language}, "F._id", null, orderBy);
        }

        /**
         * Returns meeting locations with both titles in the given language, optionally limited to
         * one floor.
         */
        public Cursor getLocationsForMeetings(String language, int floorId, String... columns) {
            StringBuilder where = new StringBuilder();
            where.append("localizedLocationTitle").append(" IS NOT NULL AND ")
                    .append("localizedFloorTitle").append(" IS NOT NULL AND ")
                    .append("LL.").append("language").append(" = ? AND ")
                    .append("FL.").append("language").append(" = ? AND ")
                    .append("L.").append("usedForMeetings").append(" = 1");
            // A floorId of -1 means all floors; any other value is written into the SQL as F._id.
            if (floorId != -1) {
                where.append(" AND ").append("F.").append("_id").append(" = ").append(floorId);
            }
            // titles containing letters sort as text, purely numeric titles sort as numbers
            String orderBy = String.format("%1$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s  COLLATE LOCALIZED ELSE CAST(%2$s AS int) END",
                    "sequence", "localizedLocationTitle");

            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, where.toString(), new String[]{language, language}, null, null, orderBy);
        }

        /**
         * Runs the location query with no columns listed, so the answer depends only on whether
         * any row matches. The cursor is closed on both return paths.
         */
        public boolean haveLocationsForMeetings(String language) {
            Cursor cursor = getLocationsForMeetings(language, -1);
            try {
                if (cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                cursor.close();
            }
            return false;
        }

        /**
         * Returns the row for one location id together with its floor data in the given language;
         * locationId is written into the SQL.
         */
        public Cursor getOneFloorWithLocationForMeetings(String language, int locationId, String... columns) {

            String where = String.format("L.%s = %d AND LL.%s = ? AND FL.%s = ?",
                    "_id", locationId,
                    "language",
                    "language");

            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, where, new String[]{language, language}, null, null, null);
        }

        /**
         * Returns invitations still in the UNKNOWN state whose meeting has a title and whose
         * author has a name, ordered by start time, end time and then author name.
         */
        public Cursor getInvitations(String language, int invitationId, int currentUserId, boolean newOnly, String... columns) {

            // The chain links invitations to their meeting, author, the author's ratings, and the
            // meeting's location and floor localizations. All joins are LEFT, so a missing
            // location or rating leaves nulls instead of dropping the invitation.
            String INVITATIONS_TABLE = String.format("%s as I LEFT JOIN %s as M on I.%s = M.%s LEFT JOIN %s as U on I.%s = U.%s LEFT JOIN %s as R on U.%s = R.%s LEFT JOIN %s as L on M.%s = L.%s LEFT JOIN %s as LL on L.%s = LL.%s LEFT JOIN %s as FL on L.%s = FL.%s",
                    "Invitations", "Meetings", "meetingId", "_id", "MMUsers", "authorId", "_id", "MMUserRatings", "_id", "other_user", "Locations", "locationId", "_id", "LocationLocalization", "_id", "owner", "FloorLocalization", "floor", "owner"
            );

            // The two language conditions also accept NULL, so invitations whose meeting has no
            // location still pass. The rating condition keeps only the current user's rating or
            // none.
            StringBuilder where = new StringBuilder();
            where.append("M.").append("title").append(" IS NOT NULL AND ")
                    .append("state").append(" = '").append(InvitationModel.State.UNKNOWN).append("' AND (")
                    .append("U.").append("full_name").append(" IS NOT NULL OR U.").append("last_name").append(" IS NOT NULL) AND (")
                    .append("R.").append("this_user").append(" = ").append(currentUserId)
                    .append(" OR R.").append("this_user").append(" IS NULL)")
                    .append(" AND (FL.").append("language").append(" = ? OR FL.").append("language").append(" IS NULL)")
                    .append(" AND (LL.").append("language").append(" = ? OR LL.").append("language").append(" IS NULL)");
            // newOnly keeps rows whose is_new column is 1, and an invitationId other than -1
            // narrows the result to that one invitation.
            if (newOnly)
                where.append(" AND ").append("is_new").append(" = 1");
            if (invitationId != -1) {
                where.append(" AND I.").append("_id").append(" = ").append(invitationId);
            }
            // MMUserModel.ORDER_BY_CURRENT_NAME is put in as the third sort key exactly as that
            // model defines it.
            String orderBy = String.format("%s, %s, %s", "startTime", "endTime", MMUserModel.ORDER_BY_CURRENT_NAME);

            return getWritableDatabase().query(INVITATIONS_TABLE, columns, where.toString(), new String[]{language, language}, null, null, orderBy);
        }

        /**
         * Returns one line per unavailable slot of userId, in "date | start - end" form and
         * ordered by start, or null when the user has none.
         */
        public String getNotAvailableMeetingTimeForUser(int userId) {
            String where = String.format("%s = %d", "userId", userId);
            String orderBy = String.format("%s, %s", "startTime", "endTime");
            Cursor cursor = getWritableDatabase().query("MeetingNotAvailable",
                    new String[]{"startTime", "endTime"},
                    where, null, null, null, orderBy);
            try {
                if (cursor.moveToFirst()) {
                    StringBuilder result = new StringBuilder();
                    do {
                        // Times are stored as SQL date strings and go through
                        // DateUtils.parseSqlDate before formatting in Global.currentLanguage.
                        String dirtyStartTime = cursor.getString(cursor.getColumnIndex("startTime"));
                        String dirtyEndTime = cursor.getString(cursor.getColumnIndex("endTime"));
                        try {
                            Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
                            Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
                            result.append(String.format("%s | %s - %s",
                                    DateUtils.PROGRAMS_TO_DATE.format(pureStartTime),
                                    DateUtils.format(context, DateUtils.Type.SCHEDULE, pureStartTime, false, null, Global.currentLanguage),
                                    DateUtils.format(context, DateUtils.Type.SCHEDULE, pureEndTime, false, null, Global.currentLanguage)
                            ));
                            // A newline goes only between entries, so the result has no trailing
                            // line break when the last row parses.
                            if (!cursor.isLast())
                                result.append("\n");
                        } catch (Exception e) {
                            // A row that fails to parse or format is skipped and the rest are
                            // still added.
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());

                    return result.toString();
                }
            } finally {
                cursor.close();
            }
            return null;
        }

        /**
         * Returns the rating currentUserId gave userId, or 0 when no such row exists; the cursor
         * is closed on both paths.
         */
        public int getScoreForOneUser(int userId, int currentUserId) {
            String where = String.format("%s = %d AND %s = %d",
                    "this_user", currentUserId, "other_user", userId);
            Cursor cursor = getWritableDatabase().query("MMUserRatings", new String[]{"rating"}, where, null, null, null, null);
            try {
                if (cursor.moveToFirst())
                    return cursor.getInt(cursor.getColumnIndex("rating"));
            } finally {
                cursor.close();
            }
            return 0;
        }

        /**
         * Saves each rating and returns how many were updated or inserted, with each rating
         * counted at most once. An existing row is updated only while its like_status is
         * NOT_CHOSEN.
         */
        public int createOrUpdateRatingInstances(List<MMUserRatingsModel> userRatingsToUpdate) {
            int nUpdated = 0;
            SQLiteDatabase db = getWritableDatabase();
            // All updates and inserts commit together, and an exception before
            // setTransactionSuccessful rolls back the whole batch.
            db.beginTransaction();
            try {
                for (MMUserRatingsModel rating : userRatingsToUpdate) {
                    ContentValues values = new ContentValues();
                    values.put("rating", rating.getRating());
                    // composite_id and the NOT_CHOSEN status name are written into the SQL as
                    // quoted strings, so only the rating column changes on a match.
                    String updWhere = String.format("%1$s = '%3$s' AND %2$s = '%4$s'",
                            "composite_id", "like_status",
                            rating.getId(), MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN);
                    int updated = db.update("MMUserRatings", values, updWhere, null);
                    if (updated == 0) {
                        // No row was updated. If a rating already exists for this pair of users,
                        // for example one whose like status is already chosen, it is left
                        // untouched and not counted.
                        if (checkUserRatingExist(db, rating.getThisUserId(), rating.getOtherUserId().getId())) {
                            continue;
                        }
                        // values already holds the rating, and the remaining fields are added so
                        // the insert writes a full row.
                        values.put("composite_id", rating.getId());
                        values.put("this_user", rating.getThisUserId());
                        values.put("other_user", rating.getOtherUserId().getId());
                        values.put("like_status", rating.getLikeStatus().toString());
                        values.put("committed", rating.isCommitted());
                        values.put("status_uploaded", rating.wasLikeStatusUploaded() ? 1 : 0);

                        long id = db.insert("MMUserRatings", null, values);
                        // SQLiteDatabase.insert returns -1 on failure, so only rows that were
                        // actually inserted raise the count.
                        nUpdated += (id > 0 ? 1 : 0);
                    } else {
                        nUpdated++;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return nUpdated;
        }
    }
}
