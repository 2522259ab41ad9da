/*
 * Builds read queries over the app's content tables and hands back cursors, or a string or number
 * taken from them. Each content table is joined to its localization table and filtered by
 * language. The inner class PreparedQueries keeps the join expressions as fields. Each of its
 * methods builds a WHERE clause with a StringBuilder: ids and flags are written straight into the
 * SQL, while language and search text go in as '?' placeholders. The argument array must list
 * values in the same order as those placeholders. Returned cursors belong to the caller, who must
 * close them; only the string and count helpers close their own.
 */
package be.torlenix.congres.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Extends OrmLite's SQLite open helper. The inner PreparedQueries class is not static and calls
 * this helper's getWritableDatabase, so it can only be created through an instance of this class.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Helper class with prepared requests with complex joins
     */
    public class PreparedQueries {

        /**
         * Expands to "Locations as L LEFT JOIN LocationLocalization as R on L._id = R.owner",
         * giving one row per localization of each location. A location with no localization still
         * yields one row with NULL R columns, which the "language = ?" filter in locationsByIds
         * then drops.
         */
        private String LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Locations",
                "LocationLocalization", "_id", "owner");

        /**
         * Same L/R pattern for timeline locations. timeLineLocationsByIds names columns without an
         * alias, so a name present in both joined tables would make SQLite reject the query as
         * ambiguous.
         */
        private String TIME_LINE_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "TimeLineLocations",
                "TimeLineLocationLocalization", "_id", "owner");

        /**
         * Novelties joined to their localizations; getNovelties filters the joined rows on
         * language, so each novelty appears once per matching localization row.
         */
        private String NOVELTY_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Novelties",
                "NoveltiesLocalization", "_id", "owner");

        /**
         * Participants joined to ParticipantLocalization. getParticipants requires the localized
         * name columns to be non-null, which excludes participants without a localization in the
         * requested language.
         */
        private String PARTICIPANTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Participants",
                "ParticipantLocalization", "_id", "owner");

        /**
         * Uses the aliases T and TL rather than L and R. touristsByCategory selects "T.image", so
         * renaming the alias would break that query.
         */
        private String TOURIST_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s", "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner");

        /**
         * Adds an INNER JOIN on ProgramsTourists (alias P), matching L._id to P.tourist. Only
         * tourist items linked to at least one program are returned, once per link, and
         * touristsInProgram filters and sorts on the P columns.
         */
        private String TOURISTS_IN_PROGRAM_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s INNER JOIN %s as P on L.%s = P.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "ProgramsTourists", "_id", "tourist");

        /**
         * Positional specifiers reuse the base table name, giving "News LEFT JOIN NewsLocalization
         * as NL ON News._id = NL.owner LEFT JOIN Submodule as SM ON SM._id = News.submoduleId".
         * News keeps no alias, so getNews must qualify its id as "News._id". Both joins are LEFT,
         * so news without a submodule still appear with NULL SM columns.
         */
        private String SUB_MODULES_NEWS_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s", "News",
                "NewsLocalization", "_id", "owner",
                "Submodule", "_id", "submoduleId");

        /**
         * Buildings joined to their localizations, read by allBuildings and, through it,
         * countOfBuildings.
         */
        private String BUILDINGS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Buildings",
                "BuildingLocalization", "_id", "owner");

        /**
         * Floors joined to their localizations, read by getFloors.
         */
        private String FLOORS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Floors",
                "FloorLocalization", "_id", "owner");

        /**
         * Video albums joined to their localizations; getVideoAlbums keeps only rows of one
         * language.
         */
        private String VIDEO_ALBUMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "VideoAlbums",
                "VideoAlbumsLocalization", "_id", "owner");

        /**
         * Video items joined to their localizations; getVideoItems restricts them by album and
         * language.
         */
        private String VIDEO_ITEMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "VideoItems",
                "VideoItemsLocalization", "_id", "owner");

        /**
         * Builds a comma-separated display list of the speakers of one schedule in the given
         * language, reading the name columns by name from the cursor that getItemRelations
         * returns. Returns an empty string when there are no rows.
         */
        public String getSpeakersListForSchedule(String language, int scheduleId) {
            StringBuilder builder = new StringBuilder();
            Cursor cursor = null;
            try {
                String[] speakerColumns = {"localizedSpeakerFirstName", "localizedSpeakerFullName", "insertion"};
                // The numeric arguments are passed to getItemRelations unchanged. The returned
                // cursor must expose the three columns listed above, because they are looked up by
                // name below.
                cursor = getItemRelations(true, 0, language, scheduleId, 1, 4, speakerColumns);
                if (cursor.moveToFirst()) {
                    do {
                        // The separator goes before every name except the first, so the result
                        // never ends in a comma.
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        // Example: first name "Ann", insertion "van" and full name "Berg" give
                        // "Ann van Berg". An empty first name or insertion is skipped together
                        // with its trailing space, so a row with only a full name adds just that
                        // name.
                        String speakerFirstName = cursor.getString(cursor.getColumnIndex("localizedSpeakerFirstName"));
                        if (!TextUtils.isEmpty(speakerFirstName)) {
                            builder.append(speakerFirstName).append(' ');
                        }
                        String insertion = cursor.getString(cursor.getColumnIndex("insertion"));
                        if (!TextUtils.isEmpty(insertion)) {
                            builder.append(insertion).append(' ');
                        }
                        builder.append(cursor.getString(cursor.getColumnIndex("localizedSpeakerFullName")));
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closing in finally releases the cursor even if reading throws. The null check
                // covers the case where getItemRelations fails before the cursor is assigned.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return builder.toString();
        }

        /**
         * Get the {@code Cursor} with all albums
         *
         * @param columns the columns to return
         * @return the {@code Cursor}
         */
        public Cursor getAlbums(String... columns) {
            // Sorts by sequence first, then by title with Android's locale-aware LOCALIZED
            // collation for equal sequence numbers. There is no WHERE clause, so every album row
            // is returned.
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query("Albums", columns, null, null, null, null, orderBy);

        }

        /**
         * Get the {@code Cursor} with all albums for passed {@code language}
         *
         * @param language the language
         * @param columns  the columns to return
         * @return the {@code Cursor}
         */
        public Cursor getVideoAlbums(String language, String... columns) {
            // The language is bound as a selection argument rather than written into the SQL.
            String selection = String.format("%s = ?", "language");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query(VIDEO_ALBUMS_TABLE, columns, selection, new String[]{language}, null, null, orderBy);
        }

        /**
         * Get the {@code Cursor} with all items for passed {@code albumId}
         *
         * @param language the language for localized data
         * @param albumId  the album id
         * @param columns  the columns to return
         * @return the {@code Cursor}
         */
        public Cursor getVideoItems(String language, int albumId, String... columns) {
            // The placeholders run album then language, which matches the argument array {albumId,
            // language}.
            String whereClause = String.format("%s = ? AND %s = ?", "album", "language");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query(VIDEO_ITEMS_TABLE, columns, whereClause, new String[]{String.valueOf(albumId), language}, null, null, orderBy);
        }

        /**
         * Get the {@code Cursor} with all user album for passed {@code userId}
         *
         * @param userId  the id of the current application user
         * @param columns the columns to return
         * @return the {@code Cursor}
         */
        public Cursor getUserAlbums(int userId, String... columns) {
            // The user id is written straight into the clause, e.g. userId 7 gives "user_id = 7",
            // so the query gets no selection arguments.
            String whereClause = String.format("%s = %s", "user_id", userId);
            String orderBy = String.format("%s COLLATE LOCALIZED", "title");
            return getWritableDatabase().query("UsersAlbums", columns, whereClause, null, null, null, orderBy);
        }

        /**
         * Returns participants in the given language that have both localized names. When isPublic
         * is true it selects isInEvent = 1 and restricts to eventId. When it is false it selects
         * isInEvent = 0 and ignores eventId. The order string is used verbatim as ORDER BY.
         */
        public Cursor getParticipants(String language, int eventId, boolean isPublic, boolean onlyFavorite, Set<Integer> participantIds,
                                      String filter, String order, String... columns) {

            StringBuilder whereClause = new StringBuilder();
            whereClause.append("localizedParticipantFirstName")
                    .append(" IS NOT NULL AND ")
                    .append("localizedParticipantFullName")
                    .append(" IS NOT NULL AND ")
                    .append("language")
                    .append(" = ? AND ")
                    .append("isInEvent")
                    .append(" = ")
                    .append(isPublic ? 1 : 0);
            if (isPublic) {
                whereClause.append(" AND ")
                        .append("eventId")
                        .append(" = ")
                        .append(eventId);
            }
            if (onlyFavorite) {
                whereClause.append(" AND ").append("favorite").append(" = 1");
            }
            // Ids are joined into an IN list, e.g. {3, 8} gives "_id in (3, 8)". A null or empty
            // set adds no restriction at all rather than matching nothing.
            if (participantIds != null && !participantIds.isEmpty()) {
                whereClause.append(" AND ")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", participantIds))
                        .append(")");
            }
            // Nine LIKE placeholders follow the language placeholder, so the argument array below
            // holds the language and then nine copies of filter. The filter is bound unchanged, so
            // a substring match needs the caller to include % wildcards.
            if (!TextUtils.isEmpty(filter)) {
                whereClause.append(" AND (")
                        .append("localizedParticipantFirstName")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedParticipantBriefDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedParticipantFullDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("insertion")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("company")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("position")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("address")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("nameTitle")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedParticipantFullName")
                        .append(" LIKE ?")
                        .append(")");
            }


            SQLiteDatabase dataBase = getWritableDatabase();
            // The argument count must equal the placeholder count: 1 without a filter, 10 with
            // one. Adding another LIKE column above needs another copy of filter here.
            Cursor result = dataBase.query(PARTICIPANTS_TABLE, columns, whereClause.toString(),
                    TextUtils.isEmpty(filter) ? new String[]{language} :
                            new String[]{language, filter, filter, filter, filter, filter, filter, filter, filter, filter},
                    null, null, order);

            return result;
        }

        /**
         * Returns localized news for one actionType in the given language. isExternalFavorite
         * requires favoriteSetFromBackEnd = 1 and onlyFavorite requires favorite = 1; when both
         * are set, both conditions apply.
         */
        public Cursor getNews(int actionType, boolean onlyFavorite, boolean canHaveNoActionType, boolean isExternalFavorite, String language,
                              Set<Integer> newsIds, String text, String... columns) {
            StringBuilder where = new StringBuilder();

            where.append('(')
                    .append("localizedNewsTitle")
                    .append(" is NOT NULL")
                    .append(") AND ")
                    .append("language")
                    .append(" = ?");
            if (isExternalFavorite) {
                where.append(" AND ")
                        .append("favoriteSetFromBackEnd")
                        .append(" = 1");
            }
            if (onlyFavorite) {
                where.append(" AND ")
                        .append("favorite")
                        .append(" = 1");
            }
            // Qualified as News._id because the joined Submodule table also has an _id column.
            if (newsIds != null && !newsIds.isEmpty()) {
                where.append(" AND ")
                        .append("News")
                        .append('.')
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", newsIds))
                        .append(")");
            }
            // These three placeholders come after the language placeholder, giving arguments
            // {language, text, text, text}. actionType is written into the SQL afterwards, so it
            // takes no argument.
            if (!TextUtils.isEmpty(text)) {
                where
                        .append(" AND ")
                        .append('(')
                        .append("localizedNewsTitle")
                        .append(" LIKE ? OR ")
                        .append("localizedNewsFullDescription")
                        .append(" LIKE ? OR ")
                        .append("localizedNewsBriefDescription")
                        .append(" LIKE ?")
                        .append(')');
            }
            // With canHaveNoActionType, rows whose actionType is NULL also match, e.g. actionType
            // 2 gives "((actionType = 2) OR (actionType IS NULL))". Otherwise only plain equality
            // is used, and that never matches NULL.
            if (canHaveNoActionType) {
                where.append(" AND (")
                        .append('(')
                        .append("actionType")
                        .append(" = ")
                        .append(actionType)
                        .append(')')
                        .append(" OR ")
                        .append('(')
                        .append("actionType")
                        .append(" IS NULL")
                        .append(')')
                        .append(')');
            } else {
                where.append(" AND (")
                        .append("actionType")
                        .append(" = ")
                        .append(actionType)
                        .append(')');
            }

            // Qualify the id column, since the joined tables also have one
            for(int iterator = 0; iterator < columns.length; iterator++) {
                // This rewrites entries of the columns array in place. A caller that passes its
                // own array and reuses it will afterwards find "News._id" in it. The builder size
                // is only a capacity hint.
                if ("_id".equals(columns[iterator])) {
                    StringBuilder stringBuilder = new StringBuilder(columns.length * 10);
                    columns[iterator] = stringBuilder.append("News").append('.').append(columns[iterator]).toString();
                }
            }

            String groupBy = null;
            // Newest date_column first; news with the same date fall back to locale-aware title
            // order. groupBy stays null, so rows are not grouped.
            String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED", "date_column", "localizedNewsTitle");

            SQLiteDatabase dataBase = getWritableDatabase();
            Cursor result = dataBase.query(SUB_MODULES_NEWS_TABLE, columns, where.toString(), TextUtils.isEmpty(text) ? new String[]{language} :
                    new String[]{language, text, text, text}, groupBy, null, orderBy);
            return result;
        }

        /**
         * Returns localized locations whose ids are in locationsIds, sorted by sequence and then
         * title. The ids are written into the SQL, so only the language takes an argument.
         */
        public Cursor locationsByIds(String language, Collection<? extends Integer> locationsIds, String... columns) {
            SQLiteDatabase dataBase = getWritableDatabase();
            StringBuilder where = new StringBuilder();
            where.append("localizedLocationTitle")
                    .append(" IS NOT NULL AND ")
                    .append("_id")
                    .append(" in (")
                    .append(TextUtils.join(", ", locationsIds))
                    .append(")")
                    .append(" AND ")
                    .append("language")
                    .append(" = ?");

            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedLocationTitle");
            Cursor result = dataBase.query(LOCATIONS_TABLE, columns, where.toString(), new String[]{language}, null, null, orderBy);
            return result;
        }

        /**
         * Same shape as locationsByIds, applied to the timeline location tables and their title
         * column.
         */
        public Cursor timeLineLocationsByIds(String language, Collection<? extends Integer> locationsIds, String... columns) {
            StringBuilder where = new StringBuilder();
            where.append("localizedTimeLineLocationTitle")
                    .append(" IS NOT NULL AND ")
                    .append("_id")
                    .append(" in (")
                    .append(TextUtils.join(", ", locationsIds))
                    .append(") AND ")
                    .append("language")
                    .append(" = ?");

            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedTimeLineLocationTitle");
            Cursor result = getWritableDatabase().query(TIME_LINE_LOCATIONS_TABLE, columns, where.toString(), new String[]{language}, null, null, orderBy);
            return result;
        }

        /**
         * Returns non-fictive locations (L.fictive = 0) together with their floors, requiring both
         * titles in the given language. The two language placeholders filter the LL and FL aliases
         * of FLOOR_LOCATIONS_TABLE and receive the same value.
         */
        public Cursor floorsWithLocationsByIds(String language, Collection<? extends Integer> locationsIds, String... columns) {
            String where = String.format("%s IS NOT NULL AND %s IS NOT NULL AND %s in (%s) AND LL.%s = ? AND FL.%s = ? AND L.%s = 0",
                    "localizedLocationTitle", "localizedFloorTitle",
                    "L._id", TextUtils.join(", ", locationsIds),
                    "language", "language", "fictive");
            // Location titles that contain letters sort as text, the others as numbers
            String orderBy = String.format("%3$s, %1$s, %4$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s ELSE CAST(%2$s AS int) END",
                    "localizedFloorTitle", "localizedLocationTitle",
                    "order_column", "sequence");
            // Rows sort by order_column, floor title, sequence, then location title. With titles
            // "10", "2" and "B", the numeric ones are cast to 2 and 10 and come before the text
            // one, because SQLite orders numbers before text, giving 2, 10, B.
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, where, new String[]{language, language}, null, null, orderBy);
        }

        /**
         * Returns tourist items linked to any of the given program ids, once per link, sorted by
         * the link's order_column and then by title. "P.tourist" is put in front of the requested
         * columns so each row carries the linked item id. A new array replaces the local
         * reference, so the caller's array is not changed.
         */
        public Cursor touristsInProgram(String language, Set<Integer> ids, String... columns) {
            SQLiteDatabase dataBase = getWritableDatabase();
            String where = String.format("%s IS NOT NULL AND %s in (%s) AND %s = ?", "localizedTitle", "program", TextUtils.join(", ", ids), "language");

            ArrayList<String> finalColumns = new ArrayList<>();
            finalColumns.add("P.tourist");
            finalColumns.addAll(Arrays.asList(columns));
            columns = finalColumns.toArray(new String[finalColumns.size()]);
            String orderBy = String.format("P.%s, %s COLLATE LOCALIZED", "order_column", "localizedTitle");
            Cursor result = dataBase.query(TOURISTS_IN_PROGRAM_TABLE, columns, where, new String[]{language}, null, null, orderBy);
            return result;
        }

        /**
         * Returns tourist items with their categories and requires both titles in the language;
         * the two language arguments bind TL.language and CL.language in that order. Sorting by
         * category sequence and title first keeps items grouped by category, followed by item
         * sequence and title.
         */
        public Cursor touristsWithCategories(String language, Set<Integer> ids, String... columns) {
            SQLiteDatabase dataBase = getWritableDatabase();
            StringBuilder where = new StringBuilder();
            where
                    .append("localizedTitle")
                    .append(" IS NOT NULL AND ")
                    .append("localizedCategoryTitle")
                    .append(" IS NOT NULL")
                    .append(" AND TL.")
                    .append("language")
                    .append(" = ?")
                    .append(" AND CL.")
                    .append("language")
                    .append(" = ?")
                    .append(" AND T.").append("_id")
                    .append(" in (")
                    .append(TextUtils.join(", ", ids))
                    .append(")");


            String orderBy = String.format("C.%s, CL.%s COLLATE LOCALIZED, T.%s, TL.%s COLLATE LOCALIZED", "sequence",
                    "localizedCategoryTitle",
                    "sequence", "localizedTitle");
            Cursor result = dataBase.query(TOURISTS_WITH_CATEGORIES_TABLE, columns, where.toString(), new String[]{language, language}, null, null, orderBy);
            return result;
        }

        /**
         * Returns non-private programs (private = 0) linked to one tourist item, sorted by start
         * time and then title. The id is written as a one-element IN list, e.g. 12 gives "tourist
         * in (12)".
         */
        public Cursor programsInTourists(String language, int touristId, String... columns) {
            SQLiteDatabase dataBase = getWritableDatabase();
            String where = String.format("%s IS NOT NULL AND %s = ? AND %s in (%s) and %s = 0", "localizedProgramsTitle", "language", "tourist", String.valueOf(touristId), "private");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
            Cursor result = dataBase.query(PROGRAM_IN_TOURISTS_TABLE, columns, where, new String[]{language}, null, null, orderBy);
            return result;
        }

        /**
         * Only buildings that have a title in the language are returned, sorted by order_column
         * and then title.
         */
        public Cursor allBuildings(String language, String... columns) {
            String where = String.format("%s IS NOT NULL AND %s = ?", "localizedBuildingTitle", "language");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "order_column", "localizedBuildingTitle");
            return getWritableDatabase().query(BUILDINGS_TABLE, columns, where, new String[]{language}, null, null, orderBy);
        }

        /**
         * Counts the rows of allBuildings with only _id selected. The finally block closes the
         * cursor after getCount has produced the return value.
         */
        public int countOfBuildings(String language) {
            Cursor cursor = allBuildings(language, "_id");
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        /**
         * Returns floors that have a title in the language, optionally limited to one building by
         * its id.
         */
        public Cursor getFloors(String language, int buildingId, String... columns) {
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append("localizedFloorTitle")
                    .append(" IS NOT NULL AND ")
                    .append("language")
                    .append(" = ?");

            // -1 means floors of all buildings
            if (buildingId != -1) {
                whereBuilder.append(" AND ")
                        .append("building")
                        .append(" in (")
                        .append(String.valueOf(buildingId))
                        .append(")");
            }

            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "order_column", "localizedFloorTitle");
            return getWritableDatabase().query(FLOORS_TABLE, columns, whereBuilder.toString(), new String[]{language}, null, null, orderBy);
        }

        /**
         * visited has three values: null adds no condition, true adds "visited = 1" and false adds
         * "visited = 0". The placeholders run language, then three copies of text; the ids are
         * written in afterwards and need no argument. The order string is used verbatim as ORDER
         * BY.
         */
        public Cursor getNovelties(String language, boolean favorite, Boolean visited, Set<Integer> noveltyIds, String text, String order, String... columns) {
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append("title")
                    .append(" IS NOT NULL AND ")
                    .append("language")
                    .append(" = ?");

            if (favorite) {
                whereBuilder.append(" AND ")
                        .append("favorite")
                        .append(" = 1");
            }
            if (visited != null) {
                whereBuilder.append(" AND ")
                        .append("visited")
                        .append(" = ")
                        .append(visited ? 1 : 0);
            }
            if (!TextUtils.isEmpty(text)) {
                whereBuilder.append(" AND (")
                        .append("title")
                        .append(" like ?")
                        .append(" OR ")
                        .append("briefDescription")
                        .append(" like ?")
                        .append(" OR ")
                        .append("fullDescription")
                        .append(" like ?")
                        .append(")");
            }
            if (noveltyIds != null && !noveltyIds.isEmpty()) {
                whereBuilder.append(" AND ")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", noveltyIds))
                        .append(")");
            }

            return getWritableDatabase().query(NOVELTY_TABLE, columns, whereBuilder.toString(), TextUtils.isEmpty(text) ? new String[]{language} : new String[]{language, text, text, text}, null, null, order);
        }

        /**
         * Returns the n_sequence of the first unvisited novelty in ascending n_sequence order,
         * which is the smallest such value, or 0 when there is none. Passing false for visited
         * adds "visited = 0". The null text and ids add no conditions.
         */
        public int getAvailableNoveltyOrder(String language) {
            Cursor cursor = null;
            try {
                cursor = getNovelties(language, false, false, null, null, "n_sequence", "n_sequence");
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex("n_sequence"));
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return 0;
        }

        /**
         * Returns one row per category (GROUP BY C._id) that has displayable tourist items in the
         * language. The items, isFavorite, text and touristIds filters narrow which items count
         * toward a category. noItemSelected appends "1 = 0", so the cursor has no rows but still
         * has its columns.
         */
        public Cursor categoriesInTourists(String language, String[] columns, Set<Integer> items,
                                           boolean isFavorite, Set<Integer> touristIds, String text,
                                           boolean noItemSelected) {
            SQLiteDatabase dataBase = getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("CL")
                    .append(".")
                    .append("language")
                    .append(" = ?")
                    .append(" AND TL")
                    .append(".")
                    .append("language")
                    .append(" = ?")
                    .append(" AND ")
                    .append("displayInInfoList")
                    .append(" = 1");
            if (noItemSelected) {
                sb.append(" AND ")
                        .append("1 = 0");
            }
            if (items != null && !items.isEmpty()) {
                sb
                        .append(" AND C")
                        .append(".")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", items))
                        .append(")");
            }
            if (isFavorite) {
                sb
                        .append(" AND ")
                        .append("favorite")
                        .append(" = 1");
            }
            if (!TextUtils.isEmpty(text)) {
                sb
                        .append(" AND (")
                        .append("localizedFullDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedTitle")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("address")
                        .append(" LIKE ?")
                        .append(')');
            }
            if (touristIds != null && !touristIds.isEmpty()) {
                sb.append(" AND T")
                        .append(".")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", touristIds))
                        .append(")");
            }

            ArrayList<String> finalColumns = new ArrayList<>();
            // C._id and the category image, aliased as category_logo, are put in front of the
            // caller's columns in a new array.
            finalColumns.add("C._id");
            finalColumns.add("C.image as category_logo");
            finalColumns.addAll(Arrays.asList(columns));
            columns = finalColumns.toArray(new String[finalColumns.size()]);

            String orderBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");
            // The argument order follows the clause: CL.language, TL.language, then three copies
            // of text. The ids are written into the SQL and take no arguments.
            String[] selectionArgs = TextUtils.isEmpty(text) ? new String[]{language, language} : new String[]{language, language, text, text, text};
            String groupBy = "C._id";
            Cursor result = dataBase.query(CATEGORIES_EXIST_IN_TOURISTS, columns, sb.toString(), selectionArgs, groupBy, null, orderBy);
            return result;
        }

        /**
         * Returns the displayable tourist items of one category; the category id is bound as a
         * string argument after the language. The caller cannot choose columns: a fixed list with
         * the aliases item_logo and item_title is always returned.
         */
        public Cursor touristsByCategory(String language, int categoryId, Set<Integer> items, boolean isFavorite, String text) {
            SQLiteDatabase dataBase = getWritableDatabase();
            StringBuilder where = new StringBuilder();
            where.append("language")
                    .append(" = ?")
                    .append(" AND ")
                    .append("category")
                    .append(" = ?")
                    .append(" AND ")
                    .append("displayInInfoList")
                    .append(" = 1");
            if (items != null && !items.isEmpty()) {
                where
                        .append(" AND ")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", items))
                        .append(")");
            }
            if (isFavorite) {
                where
                        .append(" AND ")
                        .append("favorite")
                        .append(" = 1");
            }
            if (!TextUtils.isEmpty(text)) {
                where
                        .append(" AND (")
                        .append("localizedFullDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedTitle")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("address")
                        .append(" LIKE ?")
                        .append(')');
            }

            ArrayList<String> finalColumns = new ArrayList<>();
            finalColumns.add("_id");
            finalColumns.add("category");
            finalColumns.add("favorite");
            finalColumns.add("T.image as item_logo");
            finalColumns.add("localizedTitle as item_title");
            finalColumns.add("status");
            String[] columns = finalColumns.toArray(new String[finalColumns.size()]);

            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedTitle");
            String[] selectionArgs = TextUtils.isEmpty(text) ? new String[]{language, String.valueOf(categoryId)} : new String[]{language, String.valueOf(categoryId), text, text, text};
            Cursor result = dataBase.query(TOURIST_TABLE, columns, where.toString(), selectionArgs, null, null, orderBy);
            return result;
        }

        /**
         * Returns displayable tourist items for the map, optionally limited by ids, favorites and
         * search text. Rows sort by category sequence in descending order, then item sequence,
         * then title using NOCASE rather than LOCALIZED.
         */
        public Cursor getTouristsForMap(String language, Set<Integer> touristIds, boolean isFavoriteChecked, boolean allObjectsSelected, String text, String... columns) {
            SQLiteDatabase dataBase = getWritableDatabase();
            StringBuilder where = new StringBuilder();
            where.append("language")
                    .append(" = ?")
                    .append(" AND ")
                    .append("displayInInfoList")
                    .append(" = 1");
            if (touristIds != null && !touristIds.isEmpty()) {
                where
                        .append(" AND ")
                        .append("T.")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", touristIds))
                        .append(")");
            }
            if (isFavoriteChecked) {
                where
                        .append(" AND ")
                        .append("favorite")
                        .append(" = 1");
            }
            if (!TextUtils.isEmpty(text)) {
                where
                        .append(" AND (")
                        .append("localizedFullDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedTitle")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("address")
                        .append(" LIKE ?")
                        .append(')');
            }

            String orderBy = String.format("C.%s DESC, T.%s, %s COLLATE NOCASE", "sequence", "sequence", "localizedTitle");
            // One language argument, plus three copies of text when a search text is given,
            // matching the placeholder order above.
            String[] selectionArgs = TextUtils.isEmpty(text) ? new String[]{language} : new String[]{language, text, text, text};
            Cursor result = dataBase.query(TOURIST_FOR_MAP_TABLE, columns, where.toString(), selectionArgs, null, null, orderBy);
            return result;
        }

    }

}
