/*
 * Runs raw SQLite queries over the tag, tag-group, saved-filter, rating and look-and-feel tables
 * through the enclosing ORMLite open helper. The inner PreparedQueries class keeps three join
 * strings as ready FROM clauses. Each method builds WHERE and ORDER BY text with StringBuilder or
 * String.format and passes it to query or delete on getWritableDatabase. Methods that return a
 * Cursor leave closing it to the caller. Most methods that return a boolean, number, string or set
 * read the cursor themselves and close it in a finally block. Saved tags, filters and ratings are
 * written through DAO createOrUpdate calls, and removals are SQL deletes on the same column
 * conditions.
 */
package be.torlenix.congres.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;
import be.torlenix.congres.models.mainmodels.SavedRatings;
import be.torlenix.congres.models.mainmodels.UsersFilterModel;
import be.torlenix.congres.models.relations.SavedTags;
import be.torlenix.congres.models.relations.SavedUsersFilter;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.HashSet;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * A non-static inner class, so each instance belongs to one helper and reaches its database
	 * and DAO getters directly.
	 */
	public class PreparedQueries {

		/**
		 * Joins users to their localization rows by owner and to rating rows by other_user. The
		 * LEFT JOINs keep users that lack either row. A user with several matching rows appears
		 * once per combination, which is why callers collect ids into sets.
		 */
		private String NETWORKING_USERS = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as UR on L.%s = UR.%s",
			"MMUsers", "MMUserLocalization", "_id", "owner", "MMUserRatings", "_id", "other_user");
		/**
		 * Look-and-feel rows joined with their localizations by owner, shared by getHomeButtonsIds
		 * and getLooknFeelButtons.
		 */
		private String HOME_BUTTONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
			"LooknFeel", "LooknFeelLocalization", "_id", "owner");
		/**
		 * Joins timeline messages to their localization and to the MMUsers row named by user_id,
		 * so name columns in filters refer to the message author.
		 */
		private String TIME_LINE_MESSAGES_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s LEFT JOIN %s as U on T.%s = U.%s",
			"TimeLineMessages", "TimeLineMessageLocalization", "_id", "owner", "MMUsers", "user_id", "_id");

		/**
		 * The tag title must be in the given language, but the group localization may be absent so
		 * that ungrouped tags still pass. A null ids set leaves the filter off. groupId -1 means
		 * any group, 0 means ungrouped only, and any other value selects that group. The returned
		 * cursor holds the requested columns.
		 */
		public Cursor tagsByIds(int actionType, String language, Set<Integer> ids, int groupId, boolean sortByAndConditional,
			boolean sortByGroup, boolean withGroupsOnly, boolean withoutGroupOnly, String... columns) {

			StringBuilder where = new StringBuilder();
			where.append("TLOC.").append("language").append(" = '").append(language).append("' AND (")
				.append("GLOC.").append("language").append(" = '").append(language).append("' OR ")
				.append("GLOC.").append("language").append(" iS NULL)");
			// A null set skips the id filter entirely, which is not the same as an empty set. For
			// example, {3, 7} adds " AND T._id in (3, 7)".
			if (ids != null) {
				if (!ids.isEmpty())
					where.append(" AND T.")
						.append("_id").append(" in (")
						.append(TextUtils.join(", ", ids)).append(")");
				else
					where.append(" AND 1 = 0"); // If set is empty no tag is visible
			}
			// A groupId of 0 matches tags whose LEFT JOINed group row is missing, and 5 gives "
			// AND G._id = 5".
			if (groupId != -1) {
				where.append(" AND G.").append("_id");
				if (groupId == 0) where.append(" IS NULL");
				else where.append(" = ").append(groupId);
			}
			// This flag only narrows the result for action types 62 and 66. For any other type it
			// adds nothing.
			if (withGroupsOnly) {
				if (actionType == 62)
					where.append(" AND ").append("userGroup").append(" = 1");
				if (actionType == 66)
					where.append(" AND ").append("timelineGroup").append(" = 1");
			}
			// Combined with a positive groupId this returns no rows, because G._id cannot be both
			// NULL and equal to a number.
			if (withoutGroupOnly) where.append(" AND G.").append("_id").append(" IS NULL");

			String orderBy;
			// Android's LOCALIZED collation sorts titles by the device locale. With both sort
			// flags true, the result is "G.order_column, GLOC.localizedTagGroupTitle COLLATE
			// LOCALIZED,and_conditional, T.order_column, localizedTagsTitle COLLATE LOCALIZED".
			if (sortByAndConditional) orderBy = String.format("%s, T.%s, %s COLLATE LOCALIZED",
				"and_conditional", "order_column", "localizedTagsTitle");
			else orderBy = String.format("T.%s, %s COLLATE LOCALIZED", "order_column", "localizedTagsTitle");
			if (sortByGroup) orderBy = String.format("G.%s, GLOC.%s COLLATE LOCALIZED,%s",
				"order_column", "localizedTagGroupTitle", orderBy);

			// The cursor is returned open, and the caller must close it.
			SQLiteDatabase database = getWritableDatabase();
			return database.query(ALL_TAGS_TABLE, columns, where.toString(), null, null, null, orderBy);
		}

		/**
		 * Checks a fixed list of action types in order and stops at the first one that reports
		 * true. Only type 1 passes true as the last argument.
		 */
		public boolean allTagsIsVisible(String language) {
			return tagsIsVisible(2, 0, null, language, false) ||
				tagsIsVisible(4, 0, null, language, false) ||
				tagsIsVisible(1, 0, null, language, true) ||
				tagsIsVisible(6, 0, null, language, false) ||
				tagsIsVisible(5, 0, null, language, false) ||
				tagsIsVisible(13, 0, null, language, false) ||
				tagsIsVisible(29, 0, null, language, false) ||
				tagsIsVisible(15, 0, null, language, false) ||
				tagsIsVisible(62, 0, null, language, false);
		}

		/**
		 * The eventId is matched only when isInEvent is true, so for a tag saved outside an event
		 * any eventId gives the same answer. Returns true if at least one row matches.
		 */
		public boolean isTagSaved(int tagId, int actionType, int eventId, boolean isInEvent) {
			StringBuilder where = new StringBuilder();
			where.append("tagId").append(" = ").append(tagId).append(" AND ")
				.append("actionType").append(" = ").append(actionType).append(" AND ")
				.append("isInEvent").append(" = ").append(isInEvent ? 1 : 0);
			if (isInEvent) {
				where.append(" AND ").append("eventId").append(" = ").append(eventId);
			}
			SQLiteDatabase writableDatabase = getWritableDatabase();
			Cursor c = writableDatabase.query("SavedTags", new String[]{"tagId"},
				where.toString(), null, null, null, null);
			// The finally block closes the cursor even though the value is returned from inside
			// the try.
			try {
				return c.moveToFirst();
			} finally {
				c.close();
			}
		}

		/**
		 * When save is true, a SavedTags model is written through the DAO, and any failure is
		 * printed and swallowed, so the caller cannot tell it failed. When save is false, matching
		 * rows are deleted using the same conditions as isTagSaved, so a save followed by an
		 * unsave makes isTagSaved false again.
		 */
		public void saveTag(int tagId, int actionType, int eventId, boolean isInEvent, boolean save) {
			if (save) {
				try {
					SavedTags model = new SavedTags();
					model.setEventId(eventId);
					model.setActionType(actionType);
					model.setIsInEvent(isInEvent);
					model.setTagId(tagId);
					getSavedTagsDAO().createOrUpdate(model);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// This condition mirrors isTagSaved, including leaving out eventId when isInEvent
				// is false.
				StringBuilder where = new StringBuilder();
				where.append("tagId").append(" = ").append(tagId).append(" AND ")
					.append("actionType").append(" = ").append(actionType).append(" AND ")
					.append("isInEvent").append(" = ").append(isInEvent ? 1 : 0);
				if (isInEvent) {
					where.append(" AND ").append("eventId").append(" = ").append(eventId);
				}
				getWritableDatabase().delete("SavedTags", where.toString(), null);
			}
		}

		/**
		 * Unlike saveTag, this method does not catch exceptions from the DAO write. In the delete
		 * branch, value and type are bound as ? arguments using their String.valueOf text, while
		 * temp is written into the SQL as 1 or 0.
		 */
		public void saveUsersFilter(String value, UsersFilterModel.Type type, boolean save, boolean temp) {
			if (save) {
				SavedUsersFilter model = new SavedUsersFilter();
				model.setValue(value);
				model.setType(type);
				model.setTemp(temp);
				getSavedUserFiltersDAO().createOrUpdate(model);
			} else {
				StringBuilder where = new StringBuilder();
				where.append("value").append(" = ?").append(" AND ")
					.append("type").append(" = ?").append(" AND ")
					.append("temp").append(" = ").append(temp ? 1 : 0);
				getWritableDatabase().delete("SavedUsersFilter", where.toString(),
					new String[]{String.valueOf(value), String.valueOf(type)});
			}
		}

		/**
		 * Removes every saved filter with the given temp flag, whatever its type or value.
		 */
		public void deleteSavedUserFilters(boolean temp) {
			StringBuilder where = new StringBuilder();
			where.append("temp").append(" = ").append(temp ? 1 : 0);
			getWritableDatabase().delete("SavedUsersFilter", where.toString(), null);
		}

		/**
		 * A null type returns filters of all types. Sorting by type keeps rows of one type
		 * together. The caller closes the cursor.
		 */
		public Cursor getSavedUserFilters(UsersFilterModel.Type type, boolean temp) {
			StringBuilder where = new StringBuilder();
			where.append("temp").append(" = ").append(temp ? 1 : 0);
			if (type != null) where.append(" AND ").append("type").append(" = ").append("'").append(type).append("'");
			String orderBy = String.format("%s", "type");
			return getWritableDatabase().query("SavedUsersFilter", null, where.toString(), null, null, null, orderBy);
		}

		public HashSet<String> getSavedUserFiltersList(UsersFilterModel.Type type, boolean temp) {
			HashSet<String> result = new HashSet<>();
			StringBuilder where = new StringBuilder();
			where.append("temp").append(" = ").append(temp ? 1 : 0);
			if (type != null) where.append(" AND ").append("type").append(" = ").append("'").append(type).append("'");
			// The rows come from getSavedUserFilters called with the same type and temp arguments.
			Cursor cursor = getSavedUserFilters(type, temp);
			try {
				// Returns null rather than an empty set when nothing is saved. Equal values stored
				// under different types collapse into one entry.
				if (!cursor.moveToFirst())
					return null;
				do {
					result.add(cursor.getString(cursor.getColumnIndex("value")));
				} while (cursor.moveToNext());
			} finally {
				if (!cursor.isClosed())
					cursor.close();
			}
			return result;
		}

		/**
		 * A row is identified by all three of _id, itemId and actionType. A missing row returns 0,
		 * so "not rated" and a stored 0 look the same to callers.
		 */
		public int getSavedRating(int ratingId, int itemId, int actionType) {
			SQLiteDatabase writableDatabase = getWritableDatabase();
			Cursor c = writableDatabase.query("SavedRatings", new String[]{"rating"},
				"_id = " + ratingId + " AND itemId = " + itemId + " AND actionType = " + actionType, null, null, null, null);
			try {
				if (c.moveToFirst()) {
					return c.getInt(c.getColumnIndex("rating"));
				} else {
					return 0;
				}
			} finally {
				c.close();
			}
		}

		/**
		 * Uses the same three-column key as getSavedRating, and returns null when no row exists.
		 */
		public String getSavedRatingMessage(int ratingId, int itemId, int actionType) {
			SQLiteDatabase writableDatabase = getWritableDatabase();
			Cursor c = writableDatabase.query("SavedRatings", new String[]{"message"},
				"_id = " + ratingId + " AND itemId = " + itemId + " AND actionType = " + actionType, null, null, null, null);
			try {
				if (c.moveToFirst()) {
					return c.getString(c.getColumnIndex("message"));
				} else {
					return null;
				}
			} finally {
				c.close();
			}
		}

		/**
		 * ratingId is stored through setId, which is the same value the read methods above match
		 * against _id.
		 */
		public void saveRating(int ratingId, int itemId, int actionType, int rating, boolean sent, String message) {
			SavedRatings model = new SavedRatings();
			model.setActionType(actionType);
			model.setItemId(itemId);
			model.setId(ratingId);
			model.setRating(rating);
			model.setSent(sent);
			model.setMessage(message);
			getSavedRatingsDAO().createOrUpdate(model);
		}

		/**
		 * Lists the tags attached to one item through TagsRelations, localized in the given
		 * language. With withGroupsOnly false, only ungrouped tags are returned. With it true,
		 * user groups (62) or timeline groups (66) are required, and other action types get no
		 * group condition at all.
		 */
		public Cursor getTagsForItem(String language, int itemId, int actionType,
			boolean ignoreOrder, boolean withGroupsOnly, String... columns) {
			StringBuilder table = new StringBuilder();
			table.append("TagsRelations").append(" as L LEFT JOIN ")
				.append("TagsLocalization").append(" as R on L.").append("tagId")
				.append(" = R.").append("owner")
				.append(" LEFT JOIN ").append("Tags").append(" as T on T.")
				.append("_id").append(" = L.").append("tagId")
				.append(" LEFT JOIN ").append("TagGroups").append(" as G on T.")
				.append("groupId").append(" = G.").append("_id")
				.append(" LEFT JOIN ").append("TagGroupsLocalization").append(" as GLOC on G.").append("_id")
				.append(" = GLOC.").append("owner");
			StringBuilder where = new StringBuilder();
			where.append("R.").append("language").append(" = '").append(language).append("' AND (")
				.append("GLOC.").append("language").append(" = '").append(language).append("' OR ")
				.append("GLOC.").append("language").append(" iS NULL)").append(" AND ")
				.append("itemId").append(" = ").append(itemId).append(" AND ")
				.append("actionType").append(" = ").append(actionType);
			if (withGroupsOnly) {
				if (actionType == 62)
					where.append(" AND ").append("userGroup").append(" = 1");
				if (actionType == 66)
					where.append(" AND ").append("timelineGroup").append(" = 1");
			} else {
				where.append(" AND G.").append("_id").append(" IS NULL");
			}
			String orderBy;
			// With ignoreOrder false, the final order is "G.order_column, localizedTagGroupTitle
			// COLLATE LOCALIZED, L.ord, localizedTagsTitle COLLATE LOCALIZED", with group order
			// always taking precedence.
			if (ignoreOrder) orderBy = String.format("%s COLLATE LOCALIZED", "localizedTagsTitle");
			else orderBy = String.format("L.%s, %s COLLATE LOCALIZED", "ord",
				"localizedTagsTitle");
			orderBy = String.format("G.%s, %s COLLATE LOCALIZED, %s", "order_column",
				"localizedTagGroupTitle", orderBy);

			SQLiteDatabase database = getWritableDatabase();
			return database.query(table.toString(), columns, where.toString(), null, null, null, orderBy);
		}

		/**
		 * Joins the item's localized tag titles into one string, for example "A, B, C". There is
		 * no group join here, so grouped and ungrouped tags both appear. Returns null when the
		 * item has no tags in that language.
		 */
		public String getTagsListForDetails(String language, int itemId, int actionType, boolean ignoreOrder) {
			StringBuilder table = new StringBuilder();
			table.append("TagsRelations").append(" as L LEFT JOIN ")
				.append("TagsLocalization").append(" as R on L.").append("tagId")
				.append(" = R.").append("owner")
				.append(" LEFT JOIN ").append("Tags").append(" as T on T.")
				.append("_id").append(" = L.").append("tagId");
			StringBuilder whereClause = new StringBuilder();
			// Unlike the sibling queries, the language is bound as a ? argument here instead of
			// being written into the SQL text.
			whereClause.append("R.").append("language").append(" = ").append("? AND ")
				.append("itemId").append(" = ").append(itemId).append(" AND ")
				.append("actionType").append(" = ").append(actionType);
			String orderBy;
			if (ignoreOrder) orderBy = String.format("%s COLLATE LOCALIZED", "localizedTagsTitle");
			else
				orderBy = String.format("%s, %s COLLATE LOCALIZED", "ord", "localizedTagsTitle");

			SQLiteDatabase database = getWritableDatabase();
			Cursor cursor = database.query(table.toString(), new String[]{"localizedTagsTitle"}, whereClause.toString(),
				new String[]{language}, null, null, orderBy);
			try {
				if (cursor.moveToFirst()) {
					int fieldCount = cursor.getCount();
					StringBuilder result = new StringBuilder();
					// The loop runs getCount times from the first row and adds the separator only
					// before the last title, so there is no trailing comma.
					for (int i = 0; i < fieldCount; i++) {
						result.append(cursor.getString(cursor.getColumnIndex("localizedTagsTitle")));
						if (i < fieldCount - 1) result.append(", ");
						cursor.moveToNext();
					}
					return result.toString();
				}
				return null;
			} finally {
				if (!cursor.isClosed())
					cursor.close();
			}
		}

		/**
		 * Returns tag groups that contain at least one tag titled in the language. The
		 * TLOC.language condition drops groups with no tags, even though a LEFT JOIN is used. A
		 * null or empty tagIds set means no id filter, unlike tagsByIds, where an empty set hides
		 * everything.
		 */
		public Cursor getTagGroups(String language, Set<Integer> tagIds,
			boolean onlyUserGroups, boolean onlyTimeLineGroup, String... columns) {
			StringBuilder table = new StringBuilder();
			table.append("TagGroups").append(" AS G LEFT JOIN ")
				.append("TagGroupsLocalization").append(" as GLOC on G.").append("_id")
				.append(" = GLOC.").append("owner")
				.append(" LEFT JOIN ").append("Tags").append(" as T on G.")
				.append("_id").append(" = T.").append("groupId")
				.append(" LEFT JOIN ").append("TagsLocalization").append(" as TLOC on T.")
				.append("_id").append(" = TLOC.").append("owner");

			StringBuilder where = new StringBuilder();
			where.append("GLOC.").append("language").append(" = '").append(language).append("' AND ")
				.append("TLOC.").append("language").append(" = '").append(language).append("'");
			if (tagIds != null && !tagIds.isEmpty())
				where.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", tagIds)).append(")");
			if (onlyUserGroups) where.append(" AND ").append("userGroup").append(" = 1");
			if (onlyTimeLineGroup) where.append(" AND ").append("timelineGroup").append(" = 1");
			String orderBy = String.format("G.%s, %s COLLATE LOCALIZED", "order_column", "localizedTagGroupTitle");

			SQLiteDatabase database = getWritableDatabase();
			// GROUP BY G._id gives one row per group, so getCount on this cursor is the number of
			// distinct groups.
			return database.query(table.toString(), columns, where.toString(), null, "G._id", null, orderBy);
		}

		/**
		 * Projects only T._id. groupId -1 means any group, and 0 has no special meaning here. With
		 * andConditionalVisible false, and_conditional tags are excluded. With groupByGroups true,
		 * SQLite keeps one row per group, taking one tag id from it. All ungrouped tags share the
		 * NULL group and collapse into one row.
		 */
		public Cursor getTagsForItem(String language, int itemId, int actionType,
			boolean andConditionalVisible, int groupId, boolean groupByGroups) {
			StringBuilder table = new StringBuilder();
			table.append("TagsRelations").append(" as L LEFT JOIN ")
				.append("TagsLocalization").append(" as R on L.").append("tagId")
				.append(" = R.").append("owner")
				.append(" LEFT JOIN ").append("Tags").append(" as T on T.")
				.append("_id").append(" = L.").append("tagId")
				.append(" LEFT JOIN ").append("TagGroups").append(" as G on T.")
				.append("groupId").append(" = G.").append("_id")
				.append(" LEFT JOIN ").append("TagGroupsLocalization").append(" as GLOC on G.").append("_id")
				.append(" = GLOC.").append("owner");
			StringBuilder where = new StringBuilder();
			where.append("R.").append("language").append(" = '")
				.append(language).append("' AND ").append("itemId")
				.append(" = ").append(itemId).append(" AND ").append("actionType")
				.append(" = ").append(actionType).append(" AND (")
				.append("GLOC.").append("language").append(" = '").append(language).append("' OR ")
				.append("GLOC.").append("language").append(" iS NULL)");
			if (!andConditionalVisible)
				where.append(" AND ").append("and_conditional").append(" = 0");
			if (groupId != -1) {
				where.append(" AND G.").append("_id").append(" = ").append(groupId);
			}
			String orderBy = String.format("L.%s, %s COLLATE LOCALIZED", "ord",
				"localizedTagsTitle");

			SQLiteDatabase database = getWritableDatabase();
			return database.query(table.toString(), new String[]{"T._id"},
				where.toString(), null, groupByGroups ? "G._id" : null, null, orderBy);
		}

		/**
		 * The projection "T._id" appears in the cursor under the name "_id", which is what is read
		 * below. Returns null when the item has no matching tags.
		 */
		public HashSet<Integer> getTagsIdsForItem(String language, int itemId, int actionType,
			boolean andConditionalVisible, int groupId, boolean groupByGroups) {
			HashSet<Integer> result = new HashSet<>();
			Cursor cursor = getTagsForItem(language, itemId, actionType, andConditionalVisible, groupId, groupByGroups);
			try {
				if (!cursor.moveToFirst())
					return null;
				do {
					result.add(cursor.getInt(cursor.getColumnIndex("_id")));
				} while (cursor.moveToNext());
			} finally {
				if (!cursor.isClosed())
					cursor.close();
			}
			return result;
		}

		/**
		 * Reports whether any tag localized in the language exists. Tags in user or timeline
		 * groups are allowed only when the matching flag is true, while ungrouped tags always
		 * pass. A null andConditionalOnly skips that column check.
		 */
		public boolean isDefaultTagsAvailable(String language, Boolean andConditionalOnly,
			boolean includeForUser, boolean includeForTimeline) {
			StringBuilder table = new StringBuilder();
			table.append("Tags").append(" as T LEFT JOIN ")
				.append("TagsLocalization").append(" as TLOC on T.").append("_id")
				.append(" = TLOC.").append("owner")
				.append(" LEFT JOIN ").append("TagGroups").append(" as G on T.")
				.append("groupId").append(" = G.").append("_id");
			StringBuilder where = new StringBuilder();
			where.append("language").append(" = '").append(language).append("'");
			where.append(" AND (G.").append("userGroup").append(" = ").append(includeForUser ? 1 : 0)
				.append(" OR G.").append("userGroup").append(" IS NULL)");
			where.append(" AND (G.").append("timelineGroup").append(" = ").append(includeForTimeline ? 1 : 0)
				.append(" OR G.").append("timelineGroup").append(" IS NULL)");
			if (andConditionalOnly != null)
				where.append(" AND ").append("and_conditional").append(" = ").append(andConditionalOnly ? 1 : 0);

			SQLiteDatabase database = getWritableDatabase();
			Cursor cursor = database.query(table.toString(), null, where.toString(), null, null, null, null);
			return cursor.getCount() != 0;
		}

		/**
		 * Keeps an item if its tags span exactly groupsCount groups. For action type 62 the items
		 * are non-hidden users with a name, and for 66 they are messages whose author has a name.
		 * For example, with groupsCount 3, an item whose tags fall into groups 1 and 4 counts 2
		 * and is left out.
		 */
		public HashSet<Integer> getItemsWithGroupTags(int actionType, String language, int groupsCount) {
			String table = null;
			String itemIdColumn = null;
			StringBuilder where = new StringBuilder();
			switch (actionType) {
				case 62:
					table = NETWORKING_USERS;
					itemIdColumn = "L._id";
					where.append("(").append("full_name").append(" IS NOT NULL OR ")
						.append("last_name").append(" IS NOT NULL) AND ")
						.append("hidden").append(" = 0");
					break;
				case 66:
					table = TIME_LINE_MESSAGES_TABLE;
					itemIdColumn = "T._id";
					where.append("(").append("full_name")
						.append(" IS NOT NULL OR ").append("last_name")
						.append(" IS NOT NULL)");
					break;
			}
			HashSet<Integer> result = new HashSet<>();
			// Declared outside the try so the finally block can close it if the query succeeded.
			Cursor cursor = null;
			try {
				SQLiteDatabase writableDatabase = getWritableDatabase();
				cursor = writableDatabase.query(table, new String[]{itemIdColumn},
					where.toString(), null, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						int itemId = cursor.getInt(cursor.getColumnIndex(itemIdColumn));
						// Each row runs two more queries. When an item has no tags this returns
						// null, and getTagGroups then applies no id filter, so the count covers
						// all groups of that kind.
						HashSet<Integer> tags = getTagsIdsForItem(language, itemId, actionType, false, -1, false);
						int itemTagsGroups = getPreparedQueries().getTagGroups(language, tags,
							actionType == 62, actionType == 66).getCount();
						if (itemTagsGroups == groupsCount) {
							// Adding to a HashSet removes the duplicate item ids that the join
							// rows produce.
							result.add(itemId);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
			return result;
		}

		/**
		 * Returns enabled buttons of type 401 whose version is at most "1.1" in the given
		 * language, ordered by sequence. All three values are bound as arguments.
		 */
		public Cursor getHomeButtonsIds(String language, String... columns) {
			String whereClause = String.format("%s = ? AND %s = 1 AND %s <= ? AND %s = ?",
				"type", "enabled", "version", "language");
			String orderBy = String.format("%s", "sequence");

			SQLiteDatabase database = getWritableDatabase();
			return database.query(HOME_BUTTONS_TABLE, columns,
				whereClause, new String[]{String.valueOf(401), "1.1", language},
				null, null, orderBy);
		}

		/**
		 * A null or empty ids set returns every button in the language, ordered by sequence.
		 */
		public Cursor getLooknFeelButtons(String language, Set<Integer> ids, String... columns) {
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("language").append(" = ?");
			if (ids != null && !ids.isEmpty()) whereClause.append(" AND ")
				.append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
			String orderBy = String.format("%s", "sequence");

			SQLiteDatabase database = getWritableDatabase();
			return database.query(HOME_BUTTONS_TABLE, columns,
				whereClause.toString(), new String[]{language}, null, null, orderBy);
		}


		/**
		 * Parses the stored color text with Color.parseColor. Both a missing row and text that
		 * will not parse return -1. Because -1 is also the ARGB value of opaque white, a stored
		 * white cannot be told apart from "not found".
		 */
		public int getLooknFeelColor(String owner, int type) {
			String whereClause = String.format("%s = ? AND %s = ?", "owner", "type");
			SQLiteDatabase database = getWritableDatabase();
			Cursor cursor = database.query("LooknFeelColor", new String[]{"color"},
				whereClause, new String[]{owner, String.valueOf(type)}, null, null, null);
			try {
				int result = -1;
				if (cursor.moveToFirst()) {
					String colorId = cursor.getString(cursor.getColumnIndex("color"));
					result = Color.parseColor(colorId);
				}
				return result;
			} catch (Exception e) {
				return -1;
			} finally {
				cursor.close();
			}
		}
	}
}
