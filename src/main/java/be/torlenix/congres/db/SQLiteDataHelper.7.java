/*
 * Builds SQLite queries over the congress content tables and returns either raw cursors for list
 * screens or sets of integer ids used for tag filtering. PreparedQueries keeps prebuilt FROM
 * clauses that join each item table to its localization table on owner. Each method appends WHERE
 * conditions to a StringBuilder, binding language and search text as ? arguments while writing
 * numeric ids and action types straight into the SQL. tagsByActionType is the central tag lookup:
 * a numeric module action type picks the item table and extra filters, and the rows yield either
 * tag ids or item ids. getItemsWithConditionalTags walks every item of a module and tests its tags
 * against the user's saved tag sets.
 */
package be.torlenix.congres.db;

import android.database.Cursor;
import android.text.TextUtils;
import be.torlenix.congres.utils.DateUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Inner rather than static so its methods can call the enclosing helper's getWritableDatabase,
	 * getReadableDatabase and getConfigValue, which ties each instance to one helper.
	 */
	public class PreparedQueries {
		// preparing joins to use in the queries
		private String TOURIST_TABLE = String.format("%s as T " + "LEFT JOIN %s as TL on T.%s = TL.%s",
				"TouristInfo", "TouristicInfoLocalization", "_id",
				"owner");
		/**
		 * The aliases F and FL are what facilitiesByCategory's F.-qualified columns rely on. The
		 * LEFT JOIN keeps facilities that have no localization row, but a language filter on FL
		 * then drops them, because NULL never equals the bound value.
		 */
		private String FACILITIES_TABLE = String.format("%s as F " + "LEFT JOIN %s as FL on F.%s = FL.%s",
				"Facilities", "FacilityLocalization", "_id", "owner");
		/**
		 * Reuses the aliases F and FL for sections and their localizations, so faqByCategory can
		 * qualify columns the same way as the facilities query.
		 */
		private String FAQ_TABLE = String.format("%s as F " + "LEFT JOIN %s as FL on F.%s = FL.%s",
				"sections", "SectionLocalization", "_id", "owner");
		/**
		 * %1$s appears three times, so Contentlist stays unaliased and is referenced by its full
		 * name. That is why getContentList rewrites _id as Contentlist._id. Submodule is joined as
		 * SM through Contentlist.submoduleId.
		 */
		private String SUB_MODULES_CONTENT_LIST_TABLE = String
				.format("%1$s " + "LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s " + "LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
						"Contentlist", "ContentListLocalization", "_id", "owner",
						"Submodule", "_id", "submoduleId");

		/**
		 * Returns one row per category (grouped by C._id) that has facilities in the given
		 * language. With returnEmpty the caller gets the same columns but no rows.
		 */
		public Cursor categoriesInFacilities(String language, Set<Integer> categoriesId, Set<Integer> itemsIds, String query,
				boolean returnEmpty, String[] columns) {
			// Category and facility localizations are both filtered on the same language. The
			// selection arguments must follow the placeholder order: language, language, then
			// query twice.
			StringBuilder whereStatement = new StringBuilder().append("CL.").append("language").append(" = ?")
					.append(" AND FL.").append("language").append(" = ?");
			if (returnEmpty) {
				whereStatement.append(" AND 1 = 0");
			}
			// The query text is bound to LIKE exactly as given, with no wildcards added here.
			// Without % in the caller's text, SQLite's LIKE matches the whole value, ignoring
			// ASCII case.
			if (!TextUtils.isEmpty(query)) {
				whereStatement.append(" AND (").append("localizedFacilityFullDescr").append(" LIKE ?")
						.append(" OR ").append("localizedFacilityTitle").append(" LIKE ?").append(")");
			}
			// A null or empty set means no restriction. Ids are written in as integer literals, so
			// {3, 7} gives C._id in (3, 7).
			if (categoriesId != null && !categoriesId.isEmpty()) {
				whereStatement.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", categoriesId))
						.append(")");
			}
			if (itemsIds != null && !itemsIds.isEmpty()) {
				whereStatement.append(" AND F.").append("_id").append(" in (").append(TextUtils.join(", ", itemsIds))
						.append(")");
			}
			// C._id and category_logo always come first, followed by the caller's columns in their
			// given order.
			ArrayList<String> colmunsList = new ArrayList<String>();
			colmunsList.add("C." + "_id");
			colmunsList.add("C." + "image" + " as category_logo");
			colmunsList.addAll(Arrays.asList(columns));
			String[] colmuns = colmunsList.toArray(new String[colmunsList.size()]);
			// Sorts by the category's sequence, then by localized title using Android's LOCALIZED
			// collation.
			String orderBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence",
					"localizedCategoryTitle");
			// The argument array is picked with the same TextUtils.isEmpty test that added the
			// LIKE clause, so the placeholder count and the argument count always agree.
			return getWritableDatabase().query(CATEGORIES_EXIST_IN_FACILITIES, colmuns, whereStatement.toString(),
					TextUtils.isEmpty(query) ? new String[] { language, language } : new String[] { language, language, query, query },
					"C." + "_id", null, orderBy);
		}

		/**
		 * Lists the facilities of one category in one language, optionally narrowed by search text
		 * and by a set of facility ids.
		 */
		public Cursor facilitiesByCategory(String language, int categoryId, Set<Integer> itemIds, String query) {
			StringBuilder whereStatement = new StringBuilder().append("language").append(" = ? AND ")
					.append("category").append(" = ?");
			if (!TextUtils.isEmpty(query)) {
				whereStatement.append(" AND (").append("localizedFacilityFullDescr").append(" LIKE ?")
						.append(" OR ").append("localizedFacilityTitle").append(" LIKE ?").append(")");
			}
			if (itemIds != null && !itemIds.isEmpty()) {
				whereStatement.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", itemIds))
						.append(")");
			}
			ArrayList<String> colmunsList = new ArrayList<String>();
			colmunsList.add("_id");
			colmunsList.add("category");
			colmunsList.add("F." + "image" + " as item_logo");
			colmunsList.add("localizedFacilityTitle" + " as item_title");
			String[] colmuns = colmunsList.toArray(new String[colmunsList.size()]);
			String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedFacilityTitle");
			// categoryId is bound as its decimal string, so category 12 becomes the argument "12".
			return getWritableDatabase().query(FACILITIES_TABLE, colmuns, whereStatement.toString(),
					TextUtils.isEmpty(query) ? new String[] { language, String.valueOf(categoryId) } : new String[] { language, String.valueOf(categoryId), query, query }, null, null, orderBy);
		}

		/**
		 * Returns the ids of the items of the given module (tourist info or facilities) whose tags contain
		 * one of the saved tags and, when both sets are given, also one of the saved and-conditional tags.
		 *
		 * @param ownerActionType
		 *            action type of the module the items belong to
		 * @param savedTags
		 *            tags selected by the user
		 * @param savedAndConditionalsTags
		 *            and-conditional tags selected by the user
		 */
		public HashSet<Integer> getItemsWithConditionalTags(int ownerActionType, String language, Set<Integer> savedTags, Set<Integer> savedAndConditionalsTags) {
			// Only action types 15 and 29 are mapped to a table, id column and language column.
			String tableName = null;
			String languageColumn = null;
			String idColumn = null;
			switch (ownerActionType) {
			case 15: {
				tableName = TOURIST_TABLE;
				languageColumn = "language";
				idColumn = "_id";
				break;
			}
			case 29: {
				tableName = FACILITIES_TABLE;
				languageColumn = "language";
				idColumn = "_id";
				break;
			}
			}

			StringBuilder selection = new StringBuilder().append(languageColumn).append(" = ?");
			HashSet<Integer> ids = new HashSet<>();

			Cursor cursor = null;
			try {
				// Reads every item id in the language, then runs a separate tag query for each
				// item inside the loop.
				cursor = getWritableDatabase().query(tableName, new String[] { idColumn }, selection.toString(),
						new String[] { language }, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						int itemId = cursor.getInt(cursor.getColumnIndex(idColumn));
						// ids of all tags of this item
						HashSet<Integer> tagsIds = getPreparedQueries().getTagsIdsForItem(language, itemId, ownerActionType, true, -1, false);
						// An item with no tags is never returned, whatever the saved sets contain.
						if (tagsIds != null && !tagsIds.isEmpty()) {
							// search in selected tags, stop at the first match
							boolean containSavedTag = false;
							if (savedTags != null) {
								for (int saveTag : savedTags) {
									if (tagsIds.contains(saveTag)) {
										containSavedTag = true;
										break;
									}
								}
							}
							boolean containSavedTagAndConditional = false;
							if (savedAndConditionalsTags != null) {
								for (int saveTag : savedAndConditionalsTags) {
									if (tagsIds.contains(saveTag)) {
										containSavedTagAndConditional = true;
										break;
									}
								}
							}
							// process tags and and_conditionals
							if (savedAndConditionalsTags == null || savedAndConditionalsTags.isEmpty() || savedTags == null || savedTags.isEmpty()) {
								if (containSavedTag || containSavedTagAndConditional) {
									ids.add(itemId);
								}
							} else if (containSavedTag && (containSavedTagAndConditional || savedAndConditionalsTags.isEmpty())) {
								ids.add(itemId);
							}
						}
					} while (cursor.moveToNext());
				}
			} finally {
				// Runs even if a query throws, so the cursor is closed on every path once it has
				// been opened.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return ids;
		}

		/**
		 * Returns FAQ sections of one category in the given language, skipping sections that lack
		 * a localized title or description.
		 */
		public Cursor faqByCategory(String language, int categoryId, String... columns) {
			String whereStatement = String.format("%s = ? AND %s = ? AND %s IS NOT NULL AND %s IS NOT NULL", "language",
					"category", "localizedSectionTitle",
					"localizedSectionDescription");
			ArrayList<String> colmunsList = new ArrayList<String>();
			colmunsList.add("F." + "image" + " as item_logo");
			colmunsList.add("localizedSectionTitle" + " as item_title");
			// The varargs columns come after item_logo and item_title. With no extra columns, only
			// those two are returned.
			colmunsList.addAll(Arrays.asList(columns));
			String orderBy = String.format("F.%s, %s COLLATE LOCALIZED", "sequence", "localizedSectionTitle");
			return getWritableDatabase().query(FAQ_TABLE, colmunsList.toArray(new String[colmunsList.size()]), whereStatement,
					new String[] { language, String.valueOf(categoryId) }, null, null, orderBy);
		}

		/**
		 * One row per category, limited to categories that have at least one section whose title
		 * and description are both localized in the language.
		 */
		public Cursor categoriesInFaq(String language, String[] colmnsRequiered) {
			String whereStatement = String.format("CL.%s = ? AND FL.%s = ? AND %s IS NOT NULL AND %s IS NOT NULL", "language",
					"language", "localizedSectionTitle", "localizedSectionDescription");
			ArrayList<String> colmunsList = new ArrayList<String>();
			colmunsList.add("C." + "_id");
			colmunsList.add("C." + "image" + " as category_logo");
			colmunsList.addAll(Arrays.asList(colmnsRequiered));
			String[] colmuns = colmunsList.toArray(new String[colmunsList.size()]);
			String orderBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence",
					"localizedCategoryTitle");
			return getWritableDatabase().query(CATEGORIES_EXIST_IN_FAQ, colmuns, whereStatement, new String[] { language, language },
					"C." + "_id", null, orderBy);
		}

		public Cursor getContentList(int actionType, boolean includeNoActionTypeItems, int eventId, String language, String... colmnsRequiered) {
			StringBuilder whereStatement = new StringBuilder()
					.append("(")
					.append("localized_title")
					.append(" is NOT NULL) and (")
					.append("language")
					.append(" = ?)");
			// When includeNoActionTypeItems is set, rows whose actionType is NULL also match, as
			// well as rows with the given type.
			if (includeNoActionTypeItems) {
				whereStatement.append(" AND ((").append("actionType").append(" = ").append(actionType).append(") OR (").append("actionType").append(" IS NULL))");
			} else {
				whereStatement.append(" AND (").append("actionType").append(" = ").append(actionType).append(")");
			}
			// An eventId of 0 means no event filter is applied.
			if (eventId != 0) {
				whereStatement.append(" AND ").append("eventId").append(" = ").append(eventId);
			}
			String orderBy = String.format("%1$s, %2$s  COLLATE LOCALIZED", "_order", "localized_title");
			// Rewrites the caller's array in place, so after the call an entry of _id reads
			// Contentlist._id.
			for (int i = 0; i < colmnsRequiered.length; i++) {
				if ("_id".equals(colmnsRequiered[i])) {// id field is present in more than one table, so it gets qualified
					colmnsRequiered[i] = "Contentlist" + "." + colmnsRequiered[i];
				}
			}
			return getReadableDatabase().query(SUB_MODULES_CONTENT_LIST_TABLE, colmnsRequiered, whereStatement.toString(),
					new String[] { language }, null, null, orderBy);
		}

		/**
		 * Returns true if there is at least one tag for the items of the given module.
		 */
		public boolean tagsIsVisible(int ownerActionType, int _eventId, Boolean isInEvent, String language, boolean showAllSessions) {
			// Requests tag ids with no item, tag, saved-only, and-conditional or group filters,
			// and reports whether any exist.
			return tagsByActionType(ownerActionType, null, null, _eventId, isInEvent, language, false,
					false, showAllSessions).size() != 0;
		}

		public HashSet<Integer> tagsByActionType(int ownerActionType, Set<Integer> itemIds, Set<Integer> tagsIds,
				int eventId, Boolean isInEvent, String language, boolean onlySaved, boolean returnItemsIds, boolean showAllProgramsSessions) {
			// Passes null for andConditional and hasGroup, so neither adds a condition.
			return tagsByActionType(ownerActionType, itemIds, tagsIds, eventId, isInEvent, language, onlySaved, returnItemsIds,
					showAllProgramsSessions, null, null);
		}

		public HashSet<Integer> tagsByActionType(int ownerActionType, Set<Integer> itemIds, Set<Integer> tagsIds,
				int eventId, Boolean isInEvent, String language, boolean onlySaved, boolean returnItemsIds, boolean showAllProgramsSessions,
				Boolean andConditional, Boolean hasGroup) {
			String tagIdColumn = "tagId";
			String itemIdColumn = "itemId";
			String itemLocalizationOwnerColumn = "language";
			String ownerTableName = "";
			String ownerTableIdColumn = "";
			String ownerTableLocalizationName = "";
			String ownerTableOwnerColumn = "";
			String ownerTableIsInEventColumn = "";
			String itemCategoryColumn = "";
			String eventIdFiledName = "";
			// Each case sets the item table. The event id and isInEvent columns are set only for
			// types whose items carry event data, the localization table only for types that have
			// one, and the category column only for 15 and 29.
			switch (ownerActionType) {// each module type has its own item table
			case 1: {
				eventIdFiledName = "I.eventId";
				ownerTableIsInEventColumn = "I.isInEvent";
				ownerTableName = "Programs";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "ProgramLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			case 2: {
				eventIdFiledName = "I.eventId";
				ownerTableIsInEventColumn = "I.isInEvent";
				ownerTableName = "Exhibitors";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "ExhibitorLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			case 4: {
				eventIdFiledName = "I.eventId";
				ownerTableIsInEventColumn = "I.isInEvent";
				ownerTableName = "Speakers";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "SpeakerLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			case 5: {
				ownerTableName = "News";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "NewsLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			case 6: {
				ownerTableName = "Sponsors";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "SponsorLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			case 13: {
				ownerTableName = "Novelties";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "NoveltiesLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			case 15: {
				ownerTableName = "TouristInfo";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "TouristicInfoLocalization";
				ownerTableOwnerColumn = "owner";
				itemCategoryColumn = "category";
				break;
			}
			case 27: {
				ownerTableName = "PublicEvents";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "EventLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			case 29: {
				ownerTableName = "Facilities";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "FacilityLocalization";
				ownerTableOwnerColumn = "owner";
				itemCategoryColumn = "category";
				break;
			}
			case 62: {
				ownerTableName = "MMUsers";
				ownerTableIdColumn = "_id";
				break;
			}
			case 66: {
				ownerTableName = "TimeLineMessages";
				ownerTableIdColumn = "_id";
				eventIdFiledName = "I.eventId";
				ownerTableIsInEventColumn = "I.isInEvent";
				break;
			}
			case 1003: {
				eventIdFiledName = "I.eventId";
				ownerTableName = "ContentPages";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "ContentPageLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			}
			String joins = new StringBuilder()
					.append("TagsRelations").append(" as L ")
					.append("LEFT JOIN ").append("TagsLocalization").append(" as R on L.").append("tagId").append(" = R.").append("owner")
					.append(" LEFT JOIN ").append("Tags").append(" as T on T.").append("_id").append(" = L.").append("tagId")
					.append(" LEFT JOIN ").append(ownerTableName).append(" as I on I.").append(ownerTableIdColumn).append(" = L.").append("itemId")
					.append(" LEFT JOIN ").append("TagGroups").append(" as TG on T.")
					.append("groupId").append(" = TG.").append("_id")
					.toString();
			// Types 62 and 66 have no localization table, so both the LC join and its language
			// condition are left out for them.
			if (!TextUtils.isEmpty(ownerTableLocalizationName)) {
				joins += " LEFT JOIN " + ownerTableLocalizationName + " as LC on LC." + ownerTableOwnerColumn + " = L." + "itemId";
			}
			if (ownerActionType == 29 || ownerActionType == 15) {
				joins += " LEFT JOIN " + "categories" + " AS C on I." + itemCategoryColumn + " = C." + "_id"
						+ " LEFT JOIN " + "CategoryLocalization" + " as CL on CL." + "owner" + " = C." + "_id";
			}
			String[] colmns = new String[] { "L." + tagIdColumn, itemIdColumn };
			ArrayList<String> selectionArgs = new ArrayList<String>();
			// Every ? added below has its value appended to selectionArgs in the same order.
			// Reordering these blocks must keep the two in step.
			StringBuilder selectionBuilder = new StringBuilder()
					.append("R.").append("language").append(" = ?")
					.append(" AND L.").append("actionType").append(" = ").append(ownerActionType);
			selectionArgs.add(language);
			if (!TextUtils.isEmpty(ownerTableLocalizationName)) {
				selectionBuilder.append(" AND LC.").append(itemLocalizationOwnerColumn).append(" = ?");
				selectionArgs.add(language);
			}
			// For news, when the personalNewsEnabled config is "true" (any case) or "1", only
			// links to items with favoriteSetFromBackEnd = 1 count.
			if (ownerActionType == 5) {
				String personalNewsConfig = SQLiteDataHelper.this.getConfigValue("personalNewsEnabled");
				if (personalNewsConfig.equalsIgnoreCase("true") || personalNewsConfig.equals("1")) {
					selectionBuilder.append(" AND ").append("favoriteSetFromBackEnd").append(" = 1");
				}
			}
			// A null andConditional leaves the flag unfiltered. true or false keeps only links
			// whose and_conditional is 1 or 0.
			if (andConditional != null) {
				selectionBuilder.append(" AND ").append("and_conditional").append(" = ").append(andConditional ? 1 : 0);
			}
			// isInEvent is ignored for types that have no isInEvent column.
			if (!TextUtils.isEmpty(ownerTableIsInEventColumn) && isInEvent != null) {
				selectionBuilder.append(" AND ").append(ownerTableIsInEventColumn).append(" = ").append(isInEvent ? 1 : 0);
			}
			// For content pages, any non-null isInEvent requires only that the page has some
			// event, not the given eventId.
			if (ownerActionType == 1003 && isInEvent != null) {
				selectionBuilder.append(" AND ").append(eventIdFiledName).append(" != 0");
			}
			// Requires a start time and compares the first 16 characters of endTime as text with
			// DateUtils.getNow(), keeping items whose end time has not passed or is absent.
			if (ownerActionType == 1003) {
				selectionBuilder.append(" AND I.").append("startTime").append(" IS NOT NULL AND (SUBSTR(I.").append("endTime").append(",1,16) >= ? OR I.")
						.append("endTime").append(" IS NULL)");
				selectionArgs.add(DateUtils.getNow());
			}
			if (ownerActionType == 27) {
				selectionBuilder.append(" AND I.").append("startTime").append(" IS NOT NULL AND (SUBSTR(I.").append("endTime").append(",1,16) >= ? OR I.")
						.append("endTime").append(" IS NULL)");
				selectionArgs.add(DateUtils.getNow());
			}
			// The LEFT JOIN combined with ST.actionType IS NOT NULL acts as an inner join, keeping
			// only tags saved for this action type.
			if (onlySaved) {
				joins += " LEFT JOIN " + "SavedTags" + " as ST on (L." + tagIdColumn + " = ST." + "tagId" + " AND ST." + "actionType" + " = " + ownerActionType + ")";
				selectionBuilder.append(" AND ST.").append("actionType").append(" IS NOT NULL");
			}
			// Event-scoped requests require the item's event to equal eventId. Types 27 and 1003
			// are excluded: 27 sets no event column, and 1003 is handled above.
			if (isInEvent != null && isInEvent && ownerActionType != 27 && ownerActionType != 1003) {
				selectionBuilder.append(" AND ").append(eventIdFiledName).append(" = ").append(eventId);
			}
			if (itemIds != null && !itemIds.isEmpty()) {
				selectionBuilder.append(" AND ").append(itemIdColumn).append(" in (").append(TextUtils.join(", ", itemIds))
						.append(")");
			}
			if (tagsIds != null && !tagsIds.isEmpty()) {
				selectionBuilder.append(" AND L.").append(tagIdColumn).append(" in (").append(TextUtils.join(", ", tagsIds))
						.append(")");
			}
			// Private programs are always excluded. Programs with sessions enabled are excluded
			// unless showAllProgramsSessions is set.
			if (ownerActionType == 1) {
				selectionBuilder.append(" AND ").append("private").append(" = 0");
				if (!showAllProgramsSessions) {
					selectionBuilder.append(" AND ").append("sessionsEnabled").append(" = 0 ");
				}
			}
			// Facilities and tourist info must belong to a category that has a title in the
			// requested language.
			if (ownerActionType == 29 || ownerActionType == 15) {
				selectionBuilder.append(" AND I.").append(itemCategoryColumn).append(" IS NOT NULL");
				selectionBuilder.append(" AND CL.").append("localizedCategoryTitle").append(" IS NOT NULL");
				selectionBuilder.append(" AND CL.").append("language").append(" = ?");
				selectionArgs.add(language);
			}
			if (ownerActionType == 62) {
				selectionBuilder.append(" AND ").append("hidden").append(" = 0");
			}
			// true adds a group flag only for types 62 and 66. false keeps only tags that belong
			// to no group.
			if (hasGroup != null) {
				if (hasGroup) {
					if (ownerActionType == 62) {
						selectionBuilder.append(" AND ").append("userGroup").append(" = 1");
					}
					if (ownerActionType == 66) {
						selectionBuilder.append(" AND ").append("timelineGroup").append(" = 1");
					}
				} else {
					selectionBuilder.append(" AND TG.").append("_id").append(" IS NULL");
				}
			}
			// There is no grouping or ordering. Duplicate ids from several links collapse in the
			// HashSet.
			Cursor cursor = getWritableDatabase().query(
					joins,
					colmns,
					selectionBuilder.toString(),
					selectionArgs.toArray(new String[selectionArgs.size()]), null,
					null, null);
			try {
				HashSet<Integer> ids = new HashSet<Integer>();
				if (cursor.moveToFirst()) {
					// returnItemsIds decides which column is collected. Its index is looked up
					// once, before the loop.
					String fieldName = returnItemsIds ? itemIdColumn : tagIdColumn;
					int columnIndex = cursor.getColumnIndex(fieldName);
					do {
						ids.add(cursor.getInt(columnIndex));
					} while (cursor.moveToNext());
				}
				return ids;
			} finally {
				cursor.close();
			}
		}

		/**
		 * Returns the ids of all tags saved for the action type, or an empty set if none are
		 * saved. The type is written into the SQL as an integer literal.
		 */
		public HashSet<Integer> getSavedTags(int actionType) {
			HashSet<Integer> ids = new HashSet<>();
			Cursor cursor = getWritableDatabase().query("SavedTags", new String[] { "tagId" },
					"actionType" + " = " + actionType, null, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex("tagId");
					do {
						ids.add(cursor.getInt(columnIndex));
					} while (cursor.moveToNext());
				}
				return ids;
			} finally {
				cursor.close();
			}
		}
	}

}
