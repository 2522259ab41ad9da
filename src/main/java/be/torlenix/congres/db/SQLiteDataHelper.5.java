/*
 * Builds the raw SQL behind the app's list and detail screens and runs it against the SQLite
 * database of the enclosing ORMLite open helper. Each entity table is LEFT JOINed to its
 * localization table, so a row with no translation still comes back, with null localized columns.
 * The query methods then add filters that drop untranslated rows or rows in another language. Most
 * methods return an open Cursor that the caller must close; the scalar lookups read the first row
 * and close their cursor in a finally block. Every "?" in a selection is bound positionally, so
 * the argument arrays must follow the order in which the placeholders are appended.
 */
package be.torlenix.congres.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Non-static inner class, so an instance needs an enclosing SQLiteDataHelper, for example
	 * helper.new PreparedQueries(), and every query goes through that helper's database.
	 */
	public class PreparedQueries {
		/**
		 * Join of speakers to their localizations on owner; the unqualified columns used in
		 * getSpeakers resolve against either side of this join.
		 */
		private String SPEAKERS_TABLE = String.format(
			"%s as L LEFT JOIN %s as R on L.%s = R.%s",
			"Speakers", "SpeakerLocalization", "_id", "owner");
		private String NOTIFICATIONS_TABLE = String.format(
			"%s as L LEFT JOIN %s as R on L.%s = R.%s",
			"PushNotification", "PushNotificationsLocalization", "_id", "owner");
		private String PROGRAMS_TABLE = String.format(
			"%s as S LEFT JOIN %s as SL on S.%s = SL.%s",
			"Programs", "ProgramLocalization", "_id", "owner");
		/**
		 * Sessions are ProgramSession rows whose session column points at a Programs row, and the
		 * titles come from that program's localization through the PLOC alias.
		 */
		private String SESSIONS_TABLE = String.format(
			"%s as S LEFT JOIN %s as P on S.%s = P.%s LEFT JOIN %s as PLOC on P.%s = PLOC.%s",
			"ProgramSession", "Programs", "session", "_id", "ProgramLocalization", "_id", "owner");
		private String HOME_BUTTONS_TABLE = String.format(
			"%s as L LEFT JOIN %s as R on L.%s = R.%s",
			"LooknFeel", "LooknFeelLocalization", "_id", "owner");
		/**
		 * Joins content pages on C.eventId = E._id, so an event with several content pages yields
		 * one row per page, each with that page's localization.
		 */
		private String EVENTS_TABLE = String.format(
			"%s as E LEFT JOIN %s as EL on E.%s = EL.%s LEFT JOIN %s as C on E.%s = C.%s LEFT JOIN %s as CL on C.%s = CL.%s",
			"PublicEvents", "EventLocalization", "_id", "owner", "ContentPages", "_id", "eventId",
			"ContentPageLocalization", "_id", "owner");
		private String GLOBAL_EVENTS_TABLE = String.format(
			"%s as E LEFT JOIN %s as EL on E.%s = EL.%s",
			"GlobalEvents", "GlobalEventLocalization", "_id", "owner");
		private String POLLS_TABLE = String.format(
			"%s as L LEFT JOIN %s as R on L.%s = R.%s",
			"Polls", "PollLocalization", "_id", "owner");
		private String POLL_ANSWERS_TABLE = String.format(
			"%s as L LEFT JOIN %s as R on L.%s = R.%s",
			"PollAnswers", "PollAnswerLocalization", "_id", "owner");
		/**
		 * Uses positional format indexes so column names can repeat: M.other_user = U._id picks
		 * the matched user's profile, and the rating join requires both M.this_user = R.this_user
		 * and M.other_user = R.other_user, so only the rating for that exact pair is attached.
		 */
		private String MATCHED_USERS_TABLE = String.format(
			"%1$s as M LEFT JOIN %2$s as U on M.%3$s = U.%4$s LEFT JOIN %5$s as R on (M.%7$s = R.%6$s AND M.%3$s = R.%8$s)",
			"MMUserMatches", "MMUsers", "other_user", "_id", "MMUserRatings", "this_user", "this_user",
			"other_user");
		private String TIME_LINE_MESSAGES_TABLE = String.format(
			"%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s LEFT JOIN %s as U on T.%s = U.%s",
			"TimeLineMessages", "TimeLineMessageLocalization", "_id", "owner", "MMUsers", "user_id", "_id");
		private String TIME_LINE_MESSAGE_LIKES_TABLE = String.format(
			"%s as T LEFT JOIN %s as U on T.%s = U.%s",
			"TimeLineMessagesLikes", "MMUsers", "user", "_id");
		private String TIME_LINE_MESSAGE_REACTIONS_TABLE = String.format(
			"%s as T LEFT JOIN %s as U on T.%s = U.%s",
			"TimeLineMessageReactie", "MMUsers", "user_id", "_id");
		/**
		 * Besides its localization, each tourist item is joined to its category through T.category
		 * and to its map icon through T.mapIcon.
		 */
		private String TOURIST_FOR_MAP_TABLE = String.format(
			"%s as T LEFT JOIN %s as TL on T.%s = TL.%s LEFT JOIN %s as C on T.%s = C.%s LEFT JOIN %s as MI on T.%s = MI.%s",
			"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "categories", "category", "_id", "MapIcons",
			"mapIcon", "_id");
		/**
		 * Chains Submodule to Contentlist through Contentlist.submoduleId, then to
		 * ContentListLocalization through its owner; these joins use full table names instead of
		 * aliases.
		 */
		private final String HAMBURGER_ITEMS_TABLE = String.format(
			"%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
			"Submodule", "Contentlist",
			"_id", "submoduleId",
			"ContentListLocalization", "_id", "owner"
		);
		/**
		 * Built from exactly the same format and arguments as HAMBURGER_ITEMS_TABLE, so both
		 * produce identical join text.
		 */
		private final String TUTORIAL_ITEMS_TABLE = String.format(
			"%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
			"Submodule", "Contentlist",
			"_id", "submoduleId",
			"ContentListLocalization", "_id", "owner"
		);

		/**
		 * Returns the floor id stored on the Locations row with this _id, or -1 when no such row
		 * exists.
		 */
		public int getFloorIdByLocation(int location) {
			String selection = String.format("%s = ?", "_id");
			String[] columns = new String[]{"floor"};
			Cursor cursor = getWritableDatabase().query(
				"Locations", columns, selection, new String[]{String.valueOf(location)}, null, null, null);
			try {
				return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("floor")): -1;
			} finally {
				cursor.close();
			}
		}

		/**
		 * Chains through getFloorIdByLocation. When the location is missing, -1 is used as the
		 * owner id, and the result is true only if FloorLocalization has a row with that owner in
		 * this language.
		 */
		public boolean isFloorLocalizedByLocationId(int locationId, String language) {
			String selection = String.format("%s = ? AND %s = ?", "owner", "language");
			String[] columns = new String[]{"localizedFloorTitle"};
			int floorId = getFloorIdByLocation(locationId);
			Cursor cursor = getWritableDatabase().query("FloorLocalization", columns, selection,
														new String[]{String.valueOf(floorId), language}, null, null, null);
			try {
				// Only the presence of a row matters; the selected localizedFloorTitle value is
				// never read.
				return cursor.moveToFirst();
			} finally {
				cursor.close();
			}
		}

		/**
		 * Returns the programs that overlap the given day, in one language. Date comparisons are
		 * done as text on the leading characters of startTime and endTime, so date must use the
		 * same leading format as those columns. The caller must close the returned cursor.
		 */
		public Cursor programsForDay(String language, int eventId, boolean isInEvent, String date,
		                             boolean favoritesOnly, Boolean sessionsEnabled, Set<Integer> itemIds,
		                             String... columns) {
			SQLiteDatabase database = getWritableDatabase();
			// The placeholder order is language, date, date, then the midnight string, matching
			// selectionArgs below. Characters 1 to 10 are compared for the day range and
			// characters 1 to 19 for the exact end moment.
			StringBuilder selection = new StringBuilder()
				.append("localizedProgramsTitle")
					.append(" IS NOT NULL AND ")
				.append("language")
					.append(" = ? AND ")
				.append("SUBSTR(").append("startTime").append(", 1, 10) <= ? and ")
				.append("SUBSTR(").append("endTime").append(", 1, 10) >= ?")
				.append(" AND ")
				.append("SUBSTR(").append("endTime").append(", 1, 19) != ?");
			// The favorites view keeps favorite or general rows whatever their private flag;
			// otherwise only non-private rows are listed.
			if (favoritesOnly) {
				selection
					.append(" AND (").append("favorite").append(" = 1 OR ")
						.append("general").append(" = 1)");
			} else {
				selection.append(" AND ").append("private").append(" = 0 ");
			}
			// eventId is appended as a literal number rather than bound, so no extra selection
			// argument is needed.
			if (isInEvent) {
				selection
					.append(" AND ").append("eventId").append(" = ").append(eventId);
			}
			// A null Boolean means no filter on sessionsEnabled; true or false become 1 or 0.
			if (sessionsEnabled != null) {
				selection
					.append(" AND ").append("sessionsEnabled")
					.append(" = ").append(sessionsEnabled ? 1: 0);
			}
			// Ids are joined into the SQL text, for example {3, 7} gives "_id in (3, 7)". A null
			// or empty set adds no filter rather than matching nothing.
			if (itemIds != null && !itemIds.isEmpty()) {
				selection
					.append(" AND ").append("_id")
					.append(" in (").append(TextUtils.join(", ", itemIds)).append(")");
			}
			String sort = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
			// For a day D, a program whose endTime begins with D + " 00:00:00" still passes the
			// day range, but this last argument removes it, so something ending exactly at
			// midnight is not shown on the day that starts at that midnight.
			String[] selectionArgs = new String[]{language, date, date, date + " 00:00:00"};
			return database.query(PROGRAMS_TABLE, columns, selection.toString(), selectionArgs, null, null, sort);
		}


		/**
		 * Same filters as programsForDay without a date range, returning every matching program
		 * sorted by start time. The caller derives the days from the returned rows, and only
		 * language is bound as a parameter.
		 */
		public Cursor programDays(String language, int eventId, boolean isInEvent, boolean favoritesOnly,
		                          Boolean sessionsEnabled, Set<Integer> itemIds, boolean endTime,
		                          String... columns) {
			SQLiteDatabase database = getWritableDatabase();
			StringBuilder selection = new StringBuilder()
				.append("localizedProgramsTitle")
					.append(" IS NOT NULL AND ")
				.append("language")
					.append(" = ?");
			if (favoritesOnly) {
				selection
					.append(" AND (").append("favorite").append(" = 1 OR ")
						.append("general").append(" = 1)");
			} else {
				selection.append(" AND ").append("private").append(" = 0");
			}
			if (isInEvent) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			}
			if (sessionsEnabled != null) {
				selection.append(" and ")
					.append("sessionsEnabled")
					.append(" = ").append(sessionsEnabled ? 1: 0);
			}
			// Characters 12 to 19 of endTime are its time part after the date and separator. With
			// the flag set, programs that end exactly at 00:00:00 on any day are left out.
			if (endTime) {
				selection
					.append(" AND ")
					.append("SUBSTR(").append("endTime").append(", 12, 8) != '00:00:00'");
			}
			if (itemIds != null && !itemIds.isEmpty()) {
				selection
					.append(" AND ").append("_id")
					.append(" in (").append(TextUtils.join(", ", itemIds)).append(")");
			}
			String sort = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
			return database.query(PROGRAMS_TABLE, columns, selection.toString(), new String[]{language}, null, null,
								  sort);
		}


		/**
		 * Matches language plus a LIKE on the full description or title, and always excludes
		 * private programs. No wildcards are added here, so a caller wanting substring matches
		 * passes them itself, for example "%term%".
		 */
		public Cursor searchPrograms(String language, int eventId, boolean isInEvent, String searchString,
		                             String... columns) {
			SQLiteDatabase database = getWritableDatabase();
			StringBuilder selection = new StringBuilder()
				.append("language").append(" = ?")
				.append(" AND ")
				.append("(").append("localizedProgramsFullDescription")
					.append(" LIKE ? OR  ").append("localizedProgramsTitle")
					.append(" LIKE ?)")
				.append(" AND ")
				.append("private").append(" = 0");
			if (isInEvent) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			}
			String sort = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
			// searchString is bound twice, once for each LIKE placeholder, after language.
			return database.query(PROGRAMS_TABLE, columns, selection.toString(),
								  new String[]{language, searchString, searchString}, null, null, sort);
		}

		/**
		 * Lists the sessions of one program in a language. Private sessions appear only when
		 * marked favorite, and rows without a localized title are dropped.
		 */
		public Cursor getProgramSessions(String language, int programId, String... columns) {
			StringBuilder selection = new StringBuilder()
				.append("language").append(" = ?")
				.append(" AND ")
				.append("localizedProgramsTitle").append(" IS NOT NULL").append(" AND ")
				.append("program").append(" = ?").append(" AND ")
				.append("(").append("private").append(" = 0")
					.append(" OR ").append("favorite").append(" = 1)");
			// Within one start time, CAST(title AS int) sorts leading numbers numerically, so "2
			// …" comes before "10 …". SQLite casts a title with no leading digits to 0, and those
			// fall back to localized text order.
			String order = String.format("%1$s, CAST(%2$s AS int), %2$s COLLATE LOCALIZED", "startTime",
										 "localizedProgramsTitle");
			SQLiteDatabase database = getWritableDatabase();
			return database.query(SESSIONS_TABLE, columns, selection.toString(),
								  new String[]{language, String.valueOf(programId)}, null, null, order);
		}

		/**
		 * Returns the localized location title for the program with this id, or null when no row
		 * qualifies. Both the location and the floor localization must exist in the requested
		 * language, and the floor must have overview = 0.
		 */
		public String getLocationNameForSchedules(String language, int id) {
			// Built per call because it only serves this lookup; it walks Programs to Locations,
			// Floors and both localization tables.
			final String SCHEDULES_WITH_LOCATIONS_TABLE = String.format(
				"%s AS S LEFT JOIN %s AS L on S.%s = L.%s LEFT JOIN %s as F on F.%s = L.%s LEFT JOIN %s as LLOC on L" +
					".%s = LLOC.%s LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
				"Programs", "Locations", "locationId", "_id",
				"Floors", "_id", "floor",
				"LocationLocalization", "_id", "owner",
				"FloorLocalization", "_id", "owner");
			StringBuilder selection = new StringBuilder()
				.append("LLOC.").append("language").append(" = ?")
				.append(" AND ")
				.append("FLOC.").append("language").append(" = ?")
				.append(" AND ")
				.append("S.").append("_id").append(" = ?")
				.append(" AND ")
				.append("F.").append("overview").append(" = 0");
			String[] columns = new String[]{"localizedLocationTitle"};
			// Language is bound twice, once for LLOC and once for FLOC, followed by the program
			// id.
			Cursor cursor = getReadableDatabase().query(SCHEDULES_WITH_LOCATIONS_TABLE, columns,
														selection.toString(),
														new String[]{language, language, String.valueOf(id)},
														null, null, null);
			try {
				return cursor.moveToFirst()
					? cursor.getString(cursor.getColumnIndex("localizedLocationTitle"))
					: null;
			} finally {
				cursor.close();
			}
		}

		/**
		 * Notifications with a non-null title pass whatever their language. Otherwise a localized
		 * title in the requested language is required, yet language is bound in both cases because
		 * the placeholder is always present.
		 */
		public Cursor getPushNotifications(String language, Set<Integer> notificationIds, int eventId, String... columns) {
			StringBuilder selection = new StringBuilder();
			selection.append("(").append("title").append(" IS NOT NULL")
				.append(" OR")
				.append("(").append("localizedTitle").append(" IS NOT NULL")
				.append(" AND ")
				.append("language").append(" = ?")
				.append("))");
			// A non-zero eventId keeps that event's notifications plus the global ones with
			// eventId 0; eventId 0 applies no event filter.
			if (eventId != 0) {
				selection
					.append(" AND ").append("(").append("eventId").append(" = ").append(eventId)
					.append(" OR ").append("eventId").append(" = ").append(0).append(")");
			}
			if (notificationIds != null && !notificationIds.isEmpty()) {
				selection
					.append(" AND ").append("_id").append(" in (")
					.append(TextUtils.join(", ", notificationIds)).append(")");
			}
			String sort = "push_timestamp DESC";
			SQLiteDatabase database = getWritableDatabase();
			return database.query(NOTIFICATIONS_TABLE, columns, selection.toString(), new String[]{language}, null,
								  null, sort);
		}

		/**
		 * Builds one of two joins. The plain form is exhibitors with their localization, sorted by
		 * title. With sortByLocations it adds relations, locations, floors and their
		 * localizations, and those aliases require the I./ILOC. prefixes on otherwise ambiguous
		 * columns.
		 */
		public Cursor getExhibitors(String language, int eventId, boolean isInEvent, boolean favoritesOnly,
		                            Set<Integer> exhibitorIds, String searchText, boolean sortByLocations, String... columns) {
			StringBuilder tableName = new StringBuilder();
			StringBuilder sort = new StringBuilder();
			StringBuilder selection = new StringBuilder()
				.append(sortByLocations ? "ILOC." : "").append("title").append(" IS NOT NULL")
				.append(" AND ")
				.append(sortByLocations ? "ILOC." : "").append("language").append(" = ?");
			// A non-zero eventId limits the list to that event. With eventId 0 and no id list,
			// only eventId 0 rows are kept; with eventId 0 and an id list, no event filter is
			// applied.
			if (eventId != 0) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			} else if (exhibitorIds == null || exhibitorIds.isEmpty()) {
				selection.append(" AND ").append("eventId").append(" = ").append(0);
			}
			if (favoritesOnly) {
				selection.append(" AND ").append("favorite").append(" = 1");
			}
			if (exhibitorIds != null && !exhibitorIds.isEmpty()) {
				selection
					.append(" AND ").append(sortByLocations ? "I." : "").append("_id")
					.append(" in (")
					.append(TextUtils.join(", ", exhibitorIds)).append(")");
			}
			if (!TextUtils.isEmpty(searchText)) {
				selection
					.append(" AND (")
					.append("title").append(" like ? OR ")
					.append("localizedExhibitorBriefDescription")
					.append(" like ? OR ")
					.append("localizedExhibitorFullDescription")
					.append(" like ?)");
			}
			// Every join is a LEFT JOIN, so an exhibitor without a relation or location still
			// produces a row with null location columns. An exhibitor related to several locations
			// produces one row per location.
			if (sortByLocations) {
				tableName
					.append("Exhibitors").append(" AS I")
					.append(" LEFT JOIN ")
					.append("ExhibitorLocalization").append(" AS ILOC ON I.").append("_id")
					.append(" = ILOC.").append("owner")
					.append(" LEFT JOIN ")
					.append("ItemRelations").append(" AS R ON I.").append("_id")
					.append(" = R.").append("left_item_id")
					.append(" LEFT JOIN ")
					.append("Locations").append(" AS L ON L.").append("_id")
					.append(" = R.").append("right_item_id")
					.append(" LEFT JOIN ")
					.append("Floors").append(" AS F ON F.").append("_id")
					.append(" = L.").append("floor")
					.append(" LEFT JOIN ")
					.append("LocationLocalization").append(" AS LLOC ON LLOC.").append("owner")
					.append(" = L.").append("_id")
					.append(" LEFT JOIN ")
					.append("FloorLocalization").append(" AS FLOC ON FLOC.").append("owner")
					.append(" = F.").append("_id");
				// The IS NULL alternatives keep exhibitors that have no relation row at all;
				// otherwise only relations with these action type codes count.
				selection
					.append(" AND (")
						.append("left_action_type")
							.append(" = ").append(2)
						.append(" OR ").append("left_action_type").append(" IS NULL)")
					.append(" AND (")
						.append("right_action_type")
							.append(" = ").append(3)
						.append(" OR ").append("right_action_type").append(" IS NULL)");
				// A location localized only in another language removes the row, while a missing
				// location, with a null LLOC.language, keeps it. The same rule is then applied to
				// floors.
				selection
					.append(" AND ((")
					.append("localizedLocationTitle").append(" IS NOT NULL")
					.append(" AND ").append("LLOC.").append("language")
					.append(" = ?)")
					.append(" OR ")
					.append("LLOC.").append("language").append(" IS NULL)");
				selection
					.append(" AND ((")
					.append("localizedFloorTitle").append(" IS NOT NULL")
					.append(" AND ").append("FLOC.").append("language")
					.append(" = ?)")
					.append(" OR ")
					.append("FLOC.").append("language").append(" IS NULL)");
				// "X IS NULL" sorts 0 before 1, so rows with a sequence come first, then rows with
				// a floor title, then rows with a location title. Titles containing a letter sort
				// as text, others as integers, so "9" precedes "10", and SQLite puts those
				// integers before any text value.
				sort
					.append("sequence").append(" IS NULL, ").append("sequence")
					.append(", ")
					.append("localizedFloorTitle")
					.append(" IS NULL, ").append("localizedLocationTitle")
					.append(" IS NULL, ")
					.append("CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*')")
					.append(" THEN ").append("localizedLocationTitle").append(" ELSE CAST(")
					.append("localizedLocationTitle").append(" AS int) END, ")
					.append("title").append(" COLLATE LOCALIZED");
			} else {
				tableName
					.append("Exhibitors").append(" AS L LEFT JOIN ")
					.append("ExhibitorLocalization").append(" AS R ON L.")
					.append("_id").append(" = R.")
					.append("owner");
				sort.append("title").append(" COLLATE LOCALIZED");
			}
			SQLiteDatabase database = getWritableDatabase();
			// Arguments follow the order of the placeholders in the selection
			List<String> selectionArgs = new ArrayList<>();
			selectionArgs.add(language);
			if (!TextUtils.isEmpty(searchText)) {
				selectionArgs.add(searchText);
				selectionArgs.add(searchText);
				selectionArgs.add(searchText);
			}
			if (sortByLocations) {
				selectionArgs.add(language);
				selectionArgs.add(language);
			}
			return database.query(
				tableName.toString(),
				columns, selection.toString(), selectionArgs.toArray(new String[0]), null, null, sort.toString()
			);
		}


		/**
		 * Mirrors getExhibitors for sponsors, always requiring inList = 1. It has no event or
		 * favorite filter, and the relation filter uses different action type codes.
		 */
		public Cursor getSponsors(String language, Set<Integer> sponsorIds, String searchText,
		                          boolean sortByLocations, String... columns) {
			StringBuilder tableName = new StringBuilder();
			StringBuilder sort = new StringBuilder();
			StringBuilder selection = new StringBuilder()
				.append(sortByLocations ? "ILOC." : "").append("localizedSponsorTitle")
					.append(" IS NOT NULL AND ")
				.append(sortByLocations ? "ILOC." : "").append("language")
					.append(" = ? AND ")
				.append("inList").append(" = 1");
			// The I. prefix is needed only in the joined form, where both Sponsors and
			// ItemRelations carry an _id column.
			if (sponsorIds != null && !sponsorIds.isEmpty()) {
				selection
					.append(" AND ")
					.append(sortByLocations ? "I." : "")
					.append("_id")
					.append(" in (").append(TextUtils.join(", ", sponsorIds)).append(")");
			}
			if (!TextUtils.isEmpty(searchText)) {
				selection
					.append(" AND (")
					.append("localizedSponsorTitle").append(" like ? OR ")
					.append("localizedSponsorBriefDescription").append(" like ? OR ")
					.append("localizedSponsorFullDescription").append(" like ?)");
			}
			if (sortByLocations) {
				tableName
					.append("Sponsors").append(" AS I")
					.append(" LEFT JOIN ")
					.append("SponsorLocalization").append(" AS ILOC ON I.").append("_id")
					.append(" = ILOC.").append("owner")
					.append(" LEFT JOIN ")
					.append("ItemRelations").append(" AS R ON I.").append("_id")
					.append(" = R.").append("left_item_id")
					.append(" LEFT JOIN ")
					.append("Locations").append(" AS L ON L.").append("_id")
					.append(" = R.").append("right_item_id")
					.append(" LEFT JOIN ")
					.append("Floors").append(" AS F ON F.").append("_id")
					.append(" = L.").append("floor")
					.append(" LEFT JOIN ")
					.append("LocationLocalization").append(" AS LLOC ON LLOC.").append("owner")
					.append(" = L.").append("_id")
					.append(" LEFT JOIN ")
					.append("FloorLocalization").append(" AS FLOC ON FLOC.").append("owner")
					.append(" = F.").append("_id");
				// As with exhibitors, IS NULL keeps sponsors with no relation, and otherwise the
				// relation must use these codes on each side.
				selection
					.append(" AND (")
						.append("left_action_type")
							.append(" = ").append(6)
						.append(" OR ").append("left_action_type").append(" IS NULL)")
					.append(" AND (")
						.append("right_action_type")
							.append(" = ").append(3)
						.append(" OR ").append("right_action_type").append(" IS NULL)");
				selection
					.append(" AND ((")
					.append("localizedLocationTitle").append(" IS NOT NULL")
					.append(" AND ").append("LLOC.").append("language")
					.append(" = ?)")
					.append(" OR ")
					.append("LLOC.").append("language").append(" IS NULL)");
				selection
					.append(" AND ((")
					.append("localizedFloorTitle").append(" IS NOT NULL")
					.append(" AND ").append("FLOC.").append("language")
					.append(" = ?)")
					.append(" OR ")
					.append("FLOC.").append("language").append(" IS NULL)");
				sort
					.append("sequence").append(" IS NULL, ").append("sequence")
					.append(", ")
					.append("localizedFloorTitle")
					.append(" IS NULL, ").append("localizedLocationTitle")
					.append(" IS NULL, ")
					.append("CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*')")
					.append(" THEN ").append("localizedLocationTitle").append(" ELSE CAST(")
					.append("localizedLocationTitle").append(" AS int) END, ")
					.append("localizedSponsorTitle").append(" COLLATE LOCALIZED");
			} else {
				tableName
					.append("Sponsors").append(" AS L LEFT JOIN ")
					.append("SponsorLocalization").append(" AS R ON L.").append("_id")
					.append(" = R.").append("owner");
				sort.append("localizedSponsorTitle").append(" COLLATE LOCALIZED");
			}
			SQLiteDatabase database = getWritableDatabase();
			// Arguments follow the order of the placeholders in the selection
			List<String> selectionArgs = new ArrayList<>();
			selectionArgs.add(language);
			if (!TextUtils.isEmpty(searchText)) {
				selectionArgs.add(searchText);
				selectionArgs.add(searchText);
				selectionArgs.add(searchText);
			}
			if (sortByLocations) {
				selectionArgs.add(language);
				selectionArgs.add(language);
			}
			return database.query(tableName.toString(),
								  columns, selection.toString(), selectionArgs.toArray(new String[0]),
								  sortByLocations ? "I._id" : null, null, sort.toString());
		}

		/**
		 * Selects speakers whose isInEvent flag equals the argument, and when it is true, also
		 * those of the given eventId. orderBy is passed straight to the query; null leaves the
		 * order to SQLite.
		 */
		public Cursor getSpeakers(String language, int eventId, boolean isInEvent, boolean favoritesOnly,
		                          Set<Integer> itemIds, String searchString, String orderBy,
		                          String... columns) {
			StringBuilder selection = new StringBuilder()
				.append("localizedSpeakerFullName").append(" IS NOT NULL")
				.append(" AND ").append("language").append(" = ?")
				.append(" AND ")
				.append("isInEvent").append(" = ").append(isInEvent ? 1: 0);
			if (isInEvent) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			}
			if (favoritesOnly) {
				selection.append(" AND ").append("favorite").append(" = 1");
			}
			if (itemIds != null && !itemIds.isEmpty()) {
				selection
					.append(" AND ").append("_id")
					.append(" in (")
					.append(TextUtils.join(", ", itemIds)).append(")");
			}
			// One search string is tested against seven name and description columns, so it is
			// bound seven times after language, giving eight arguments in total. No wildcards are
			// added here.
			if (!TextUtils.isEmpty(searchString)) {
				selection
					.append(" AND (")
					.append("localizedSpeakerFirstName").append(" LIKE ? OR ")
					.append("localizedSpeakerBriefDescription").append(" LIKE ? OR ")
					.append("localizedSpeakerFullDescription").append(" LIKE ? OR ")
					.append("insertion").append(" LIKE ? OR ")
					.append("company").append(" LIKE ? OR ")
					.append("nameTitle").append(" LIKE ? OR ")
					.append("localizedSpeakerFullName").append(" LIKE ?)");
			}
			SQLiteDatabase database = getWritableDatabase();
			String[] selectionArgs = TextUtils.isEmpty(searchString)
				? new String[]{language}
				: new String[]{language, searchString, searchString, searchString, searchString, searchString,
					searchString, searchString};
			return database.query(SPEAKERS_TABLE, columns, selection.toString(), selectionArgs, null, null, orderBy);
		}
	}
}
