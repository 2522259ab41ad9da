/*
 * Builds and runs read queries against the app's SQLite content database. Numeric action types
 * select which item table and localization table take part, and ItemRelations links two items
 * through their left/right item ids and left/right action types. Each method assembles a table
 * expression of joins plus WHERE and ORDER BY text in StringBuilders, then calls query on the
 * helper's writable database. Methods that return a Cursor leave closing it to the caller. The
 * methods that return a value read the rows themselves and close their cursor in a finally block.
 */
package be.torlenix.congres.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import be.torlenix.congres.models.mainmodels.MMUserModel;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.HashSet;
import java.util.Set;

/**
 * Extends the OrmLite open helper, so getWritableDatabase used by the inner class comes from this
 * enclosing instance.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Builds and runs the cursor queries for items, locations, ratings, content and localizations.
     */
    public class PreparedQueries {

    	/**
    	 * Rows are tourist entries that sit on the right side of a relation; touristsInTouristIds
    	 * uses this join when its left flag is true.
    	 */
    	private String TOURISTS_IN_TOURIST_RIGHT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s", 
    			"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "ItemRelations", "_id", "right_item_id");
    	/**
    	 * Same join, matched on left_item_id instead; touristsInTouristIds uses it when left is
    	 * false.
    	 */
    	private String TOURISTS_IN_TOURIST_LEFT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s", 
    			"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "ItemRelations", "_id", "left_item_id");
    	    	
    	/**
    	 * Returns an open cursor of items of one action type with their locations and floors; the
    	 * caller must close it. An id of -1 disables the id filter and a limit of -1 disables
    	 * LIMIT.
    	 */
    	public Cursor getItemLocations(boolean isLeft, int actionType, String language, int id, int limit, boolean addSortByFloor, boolean withoutLocation, String... columns) {
    		
    		StringBuilder table = new StringBuilder();
    		StringBuilder where = new StringBuilder();
    		StringBuilder orderBy = new StringBuilder();
    		
    		String itemTable = null, itemLocalizationTable = null, itemIdColumn = null, itemLocalizationOwnerColumn = null, itemLocalizationTitleColumn = null, itemLocalizationLanguageColumn = null;
    		// Only action types 2, 6 and 13 set the item and localization table names used by the
    		// joins below.
    		switch (actionType) {
				case 2:
					itemTable = "Exhibitors";
					itemLocalizationTable = "ExhibitorLocalization";
					itemIdColumn = "_id";
					itemLocalizationOwnerColumn = "owner";
					itemLocalizationTitleColumn = "title";
					itemLocalizationLanguageColumn = "language";
					break;
				case 6:
					itemTable = "Sponsors";
					itemLocalizationTable = "SponsorLocalization";
					itemIdColumn = "_id";
					itemLocalizationOwnerColumn = "owner";
					// Sponsor localizations keep their title in a differently named column, which
					// is also used in the final WHERE condition and sort.
					itemLocalizationTitleColumn = "localizedSponsorTitle";
					itemLocalizationLanguageColumn = "language";
					break;
				case 13:
					itemTable = "Novelties";
					itemLocalizationTable = "NoveltiesLocalization";
					itemIdColumn = "_id";
					itemLocalizationOwnerColumn = "owner";
					itemLocalizationTitleColumn = "title";
					itemLocalizationLanguageColumn = "language";
					break;
				default:
					break;
			}
    		// Joins run item, item localization, relations with the item on the left, location on
    		// the right, floor, then location and floor localizations. They are all LEFT JOINs, so
    		// an item with no relation row still appears with NULL relation columns.
    		table.append(itemTable).append(" AS I");
    		table.append(" LEFT JOIN ").append(itemLocalizationTable).append(" AS ILOC ON I.").append(itemIdColumn).append(" = ILOC.").append(itemLocalizationOwnerColumn);
    		
    		table.append(" LEFT JOIN ").append("ItemRelations").append(" AS R ON I.").append(itemIdColumn).append(" = R.").append("left_item_id");
    		table.append(" LEFT JOIN ").append("Locations").append(" AS L ON L.").append("_id").append(" = R.").append("right_item_id");
    		table.append(" LEFT JOIN ").append("Floors").append(" AS F ON F.").append("_id").append(" = L.").append("floor");
    		table.append(" LEFT JOIN ").append("LocationLocalization").append(" AS LLOC ON LLOC.").append("owner").append(" = L.").append("_id");
    		table.append(" LEFT JOIN ").append("FloorLocalization").append(" AS FLOC ON FLOC.").append("owner").append(" = F.").append("_id");
    		
    		// isLeft picks which relation side is matched to id. The trailing AND is needed
    		// because the item-title condition is always appended last.
    		if (id != -1) {
    			where.append(isLeft ? "left_item_id" : "right_item_id").append(" = ").append(id).append(" AND ");
    		}
    		
    		// With withoutLocation, a NULL left_action_type picks items that joined no relation
    		// row. Otherwise the relation must go from actionType to 3 and both location and floor
    		// titles must exist in the language. Example: isLeft true, id 5, actionType 2,
    		// language "nl" gives "left_item_id = 5 AND left_action_type = 2 AND right_action_type
    		// = 3 AND ... FLOC.language = 'nl' AND title IS NOT NULL AND ILOC.language = 'nl'".
    		if (withoutLocation) {
    			where.append("left_action_type").append(" IS NULL AND ");    			
    		} else {
    			where.append("left_action_type").append(" = ").append(actionType).append(" AND ").append("right_action_type").append(" = ").append(3);    	    		
    			where.append(" AND ").append("localizedLocationTitle").append(" IS NOT NULL AND LLOC.").append("language").append(" = '").append(language).append("'");
    			where.append(" AND ").append("localizedFloorTitle").append(" IS NOT NULL AND FLOC.").append("language").append(" = '").append(language).append("'").append(" AND ");    		
    		}
    		where.append(itemLocalizationTitleColumn).append(" IS NOT NULL AND ILOC.").append(itemLocalizationLanguageColumn).append(" = '").append(language).append("'");
    			    				    		
    		// "X IS NULL, X" sorts rows with a NULL floor order after all others, because the
    		// false result 0 sorts before 1.
    		if (addSortByFloor) {
    			orderBy.append("F.").append("order_column").append(" IS NULL, ").append("F.").append("order_column").append(", ");
    		}
    		
    		// Sequence comes first with NULLs last, then rows lacking a floor or location title go
    		// last.
    		orderBy.append("sequence").append(" IS NULL, ").append("sequence").append(", ");
    		// In SQLite, numbers sort before text. So cast titles 2 and 10 come in numeric order,
    		// ahead of "A1" and "B3".
    		orderBy.append("localizedFloorTitle").append(" IS NULL, ").append("localizedLocationTitle").append(" IS NULL, ");
    		// titles containing letters sort as text, purely numeric titles sort as numbers
    		orderBy.append("CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ").append("localizedLocationTitle").append(" ELSE CAST(").append("localizedLocationTitle").append(" AS int) END, ");
    		// Item title in Android's LOCALIZED collation is the last tie-breaker.
    		orderBy.append(itemLocalizationTitleColumn).append(" COLLATE LOCALIZED");

            SQLiteDatabase db = getWritableDatabase();
            // A limit of -1 is passed as null, which means no LIMIT clause.
            Cursor cursor = db.query(table.toString(), columns, where.toString(), null, null, null, orderBy.toString(), limit == -1 ? null : String.valueOf(limit));
            return cursor;
    	}

        /**
         * Joins the matching location titles with ", " into one string, for example "Hall 1, Hall
         * 2". Returns an empty string when no row matches. It calls getItemLocations without a
         * limit and with withoutLocation false.
         */
        public String getItemLocationsList(boolean isLeft, int actionType, String language, int id, boolean addSortByFloor) {
            StringBuilder result = new StringBuilder();
            final String[] COLUMNS = {String.format("LLOC.%s", "localizedLocationTitle")};
            Cursor cursor = null;
            try {
                cursor = getItemLocations(isLeft, actionType, language, id, -1, addSortByFloor, false, COLUMNS);
                if (cursor.moveToFirst()) {
                    final int locationTitleIndex = cursor.getColumnIndex("localizedLocationTitle");
                    do {
                        // The separator is added only before the second and later titles.
                        if (result.length() > 0) {
                            result.append(", ");
                        }
                        result.append(cursor.getString(locationTitleIndex));
                    } while (cursor.moveToNext());
                }
            }
            finally {
                // Closing in finally releases the cursor even if reading a row throws.
                if (cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
            return result.toString();
        }

    	/**
    	 * True when at least one item of this action type has a location localized in the
    	 * language. Uses the left side, no id filter and no limit.
    	 */
    	public boolean moduleHaveLocations(int actionType, String language, String... columns) {

            boolean returnResult = getItemLocations(true, actionType, language, -1, -1, false, false).moveToFirst();
            return returnResult;
    	}
    	
    	/**
    	 * Returns an open cursor of items related to leftItemId, or null when both action types
    	 * are equal. With isLeft, leftItemId is matched on the left side and the returned items
    	 * are of rightActionType on the right side; otherwise the sides swap.
    	 */
    	public Cursor getItemRelations(boolean isLeft, int eventId, String language, int leftItemId, int leftActionType, int rightActionType, String... columns) {
    		
    		
    		if (leftActionType != rightActionType) {
    			boolean newLocalization = false;
        		StringBuilder table = new StringBuilder();
        		StringBuilder where = new StringBuilder();
        		
        		String leftTable = null, leftLocalizationTable = null, leftIdColumn = null, leftLocalizationOwnerColumn = null, orderBy = null;
        		
        		// The switch describes the other side of the relation: the right type when isLeft
        		// is true, the left type otherwise.
        		switch (isLeft ? rightActionType : leftActionType) {
    			// Programs also require private = 0 and are sorted by start time before title.
    			case 1:
    				leftTable = "Programs";
    				leftLocalizationTable = "ProgramLocalization";
    				leftIdColumn = "_id";
    				leftLocalizationOwnerColumn = "owner";

    				where.append("localizedProgramsTitle").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'").append(" AND ").append("private").append(" = 0");
    				orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
    				break;
    			case 4:
    				leftTable = "Speakers";
    				leftLocalizationTable = "SpeakerLocalization";
    				leftIdColumn = "_id";
    				leftLocalizationOwnerColumn = "owner";
    				where.append("localizedSpeakerFullName").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
    				orderBy = String.format("%s COLLATE LOCALIZED, %s COLLATE LOCALIZED", "localizedSpeakerFirstName", "localizedSpeakerFullName");
    				break;
    			case 2:
    				leftTable = "Exhibitors";
    				leftLocalizationTable = "ExhibitorLocalization";
    				leftIdColumn = "_id";
    				leftLocalizationOwnerColumn = "owner";    				    				
    				where.append("title").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
    				orderBy = String.format("%s COLLATE LOCALIZED", "title");
    				break;
    			case 13:
    				leftTable = "Novelties";
    				leftLocalizationTable = "NoveltiesLocalization";
    				leftIdColumn = "_id";
    				leftLocalizationOwnerColumn = "owner";    				    				
    				where.append("title").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
    				// Novelties sort by title in UNICODE collation, not LOCALIZED.
    				orderBy = String.format("%s COLLATE UNICODE", "title");
    				break;
    			// MMUsers have no localization table, so the ILOC join is skipped below and no
    			// language condition is added.
    			case 62:
    				leftTable = "MMUsers";
    				leftIdColumn = "_id";
    				where.append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL)");
    				orderBy = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);
    				break;
                case 29:
                    leftTable = "Facilities";
                    leftLocalizationTable = "FacilityLocalization";
                    leftIdColumn = "_id";
                    leftLocalizationOwnerColumn = "owner";
                    where.append("localizedFacilityTitle").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
                    orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedFacilityTitle");
                    break;
                // Sets newLocalization, so the join below uses the shared table's itemId column
                // and restricts ILOC.actionType to 71.
                case 71:
                    newLocalization = true;
                    leftTable = "MyContent";
                    leftLocalizationTable = "Localizations";
                    leftIdColumn = "_id";
                    where.append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("'");
                    orderBy = String.format("I.%s, ILOC.%s COLLATE LOCALIZED", "order_column", "title");
                    break;
				default:
					break;
    			}
        		
        		table.append(leftTable).append(" AS I");
        		if (leftLocalizationTable != null) {
                    if (newLocalization) {
                        // shared localization table is keyed by item id and action type
                        table.append(" LEFT JOIN ").append(leftLocalizationTable).append(" AS ILOC ON I.").append(leftIdColumn).append(" = ILOC.").append("itemId");
                        where.append(" AND ILOC.").append("actionType").append(" = ").append(isLeft ? rightActionType : leftActionType);
                    } else {
                        table.append(" LEFT JOIN ").append(leftLocalizationTable).append(" AS ILOC ON I.").append(leftIdColumn).append(" = ILOC.").append(leftLocalizationOwnerColumn);
                    }
        		}
        		
        		// INNER JOIN keeps only items that have a matching relation row, joined on the
        		// side opposite to leftItemId.
        		table.append(" INNER JOIN ").append("ItemRelations").append(" AS R ON I.").append(leftIdColumn).append(" = R.").append(isLeft ? "right_item_id" : "left_item_id");
        		
        		where.append(" AND ").append(isLeft ? "left_item_id" : "right_item_id").append(" = ").append(leftItemId).append(" AND ").append("left_action_type").append(" = ").append(leftActionType).append(" AND ").append("right_action_type").append(" = ").append(rightActionType);
        		// Only program-to-exhibitor relations (1 to 2) are narrowed to one event.
        		if (leftActionType == 1 && rightActionType == 2) {
                    where.append(" AND I.").append("eventId").append(" = ").append(eventId);
        		}        		
        		        		        		
        		// The relation's own order_column sorts first and the type-specific order breaks
        		// ties. For example, isLeft true with types 1 and 4 sorts by R.order_column, then
        		// the speaker first name, then the full name.
        		orderBy = String.format("R.%s, %s", "order_column", orderBy);        		
        		Cursor cursor = getWritableDatabase().query(table.toString(), columns, where.toString(), null, null, null, orderBy);
        		
        		return cursor;	
    		}    		
    		
    		// Callers must check for null when the two action types are equal.
    		return null;
    	}

    	/**
    	 * Gathers tourist ids related to id in both directions. The Set keeps an id that appears
    	 * on both sides only once. The merged ids go to touristsWithCategories.
    	 */
    	public Cursor touristsInTourist(String language, int id, String[] columns) {
			Set<Integer> ids = new HashSet<Integer>();
			
			ids.addAll(touristsInTouristIds(language, id, true));
			ids.addAll(touristsInTouristIds(language, id, false));
			
			return touristsWithCategories(language, ids, columns);    		
    	}

    	/**
    	 * Reads the ids of tourist entries linked to id by relations whose two action types are
    	 * both 15. The language is bound as a query argument, and the result must carry an _id
    	 * column. Example: id 8 with left true matches left_item_id = 8 and joins on
    	 * right_item_id, so it returns the tourists that 8 points to.
    	 */
    	public Set<Integer> touristsInTouristIds(String language, int id, boolean left, String... columns) {
			Set<Integer> ids = new HashSet<Integer>();

			int actionTyre = 15;

			SQLiteDatabase db = getWritableDatabase();
			String whereClause = String.format("%s IS NOT NULL AND %s = %s AND TL.%s = ? AND %s = %d AND %s = %d", "localizedTitle", 
					left ? "left_item_id" : "right_item_id", id, "language", "left_action_type", actionTyre, "right_action_type", actionTyre);
			Cursor cursor = db.query(left ? TOURISTS_IN_TOURIST_RIGHT_TABLE : TOURISTS_IN_TOURIST_LEFT_TABLE, columns, whereClause, new String[]{language}, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					do {
						int tempId = cursor.getInt(cursor.getColumnIndex("_id"));
						// A self-relation would return id itself, so that row is dropped.
						if (id != tempId) {
							ids.add(tempId);							
						}
					} while (cursor.moveToNext());
				}
			}
			finally {
				cursor.close();
			}			

			return ids;
    	}
    	
    	/**
    	 * Returns an open cursor of ratings joined to their shared localizations with action type
    	 * 1004 in the given language. Rows are ordered by the rating's order column, then title.
    	 */
    	public Cursor getRatings(String language, int itemId, int actionType, String... columns) {
    		StringBuilder table = new StringBuilder();
    		table.append("Ratings").append(" AS R");
    		table.append(" LEFT JOIN ").append("Localizations").append(" as L on R.").append("_id").append(" = L.").append("itemId");

    		StringBuilder where = new StringBuilder();
    		
    		where.append("L.").append("language").append(" = '").append(language).append("'");
    		where.append(" AND L.").append("actionType").append(" = ").append(1004);

    		String orderBy = String.format("R.%s, L.%s COLLATE LOCALIZED", "order_column", "title");
    		Cursor cursor = getWritableDatabase().query(table.toString(), columns, where.toString(), null, null, null, orderBy);
    		return cursor;    		
    	}
    	
    	/**
    	 * Returns the relation rows where the given item is on the left side with the given action
    	 * type, unsorted and without joins.
    	 */
    	public Cursor getImages(String language, int itemId, int actionType, String... columns) {    		    		
    		Cursor cursor = getWritableDatabase().query("ItemRelations", columns, "left_action_type" + " = " + actionType + " AND " + "left_item_id" + " = " + itemId, null, null, null, null);
    		return cursor;    		
    	}
    	
    	/**
    	 * Selects only the MAX aggregate over the localized ratings. Returns it, or 0 when the
    	 * cursor has no row.
    	 */
    	public int getMaxRatingStarsCount(String language, int itemId, int actionType) {
    		Cursor cursor = null;
    		try {
	    		cursor = getRatings(language, itemId, actionType, String.format("MAX(%s)", "starsCount"));	
	    		if (!cursor.moveToFirst()) {
	    			return 0;
	    		}
	    		return cursor.getInt(0);
    		}
    		finally {
    			if (cursor != null && !cursor.isClosed()) {
    				cursor.close();
    			}    	    	
    		}    			
    	}
    	
    	/**
    	 * Selects only R._id, since the answer depends solely on whether any localized rating row
    	 * exists.
    	 */
    	public boolean ratingsEnabled(String language, int itemId, int actionType) {
    		Cursor cursor = null;
    		try {
    			cursor = getRatings(language, itemId, actionType, "R." + "_id");
    			return cursor.moveToFirst();    	    		    			    			
    		}
    		finally {
    			if (cursor != null && !cursor.isClosed()) {
    				cursor.close();
    			}    	    	
    		}    			    		    		    		    		    		
    	}

        /**
         * Returns an open cursor of MyContent items with a title in the language, using
         * localization action type 71. Optional filters: qrCode as a bound argument when
         * non-empty, isMy = 1 when myOnly, _id when id is not -1, and eventId when it is not 0.
         */
        public Cursor getMyContent(String language, boolean myOnly, int id, int eventId, String qrCode, String... columns) {
			StringBuilder table = new StringBuilder();
			table.append("MyContent").append(" AS I LEFT JOIN ").append("Localizations").append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("itemId");

			StringBuilder where = new StringBuilder();
			String[] whereArgs = null;

			where.append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("' AND ILOC.").append("actionType").append(" = ").append(71);

            // TextUtils.isEmpty treats null and "" alike, so both skip the QR filter and leave
            // whereArgs null.
            if (!TextUtils.isEmpty(qrCode)) {
                where.append(" AND ").append("qrCode").append(" = ?");
                whereArgs = new String[]{qrCode};
            }

            if (myOnly) {
				where.append(" AND ").append("isMy").append(" = 1");
			}

            if (id != -1) {
                where.append(" AND ").append("_id").append(" = ").append(id);
            }

            if (eventId != 0) {
                where.append(" AND ").append("eventId").append(" = ").append(eventId);
            }

			String orderBy = String.format("I.%s, ILOC.%s COLLATE LOCALIZED", "order_column", "title");
			Cursor cursor = getWritableDatabase().query(table.toString(), columns, where.toString(), whereArgs, null, null, orderBy);
			return cursor;
		}

        /**
         * Returns an open cursor of the interaction whose code matches, with its title localized
         * in the language through localization action type 73. The code is bound as an argument
         * rather than concatenated.
         */
        public Cursor getInteraction(String language, String code, String... columns) {
            StringBuilder table = new StringBuilder();
            table.append("Interactions").append(" AS I LEFT JOIN ").append("Localizations").append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("itemId");

            StringBuilder where = new StringBuilder();

            where.append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("' AND ILOC.").append("actionType").append(" = ").append(73);

            where.append(" AND ").append("code").append(" = ?");

            Cursor cursor = getWritableDatabase().query(table.toString(), columns, where.toString(), new String[]{String.valueOf(code)}, null, null, null);
            return cursor;
        }

        /**
         * Returns an open cursor of coupons with a title in the language, using localization
         * action type 74, sorted by that title.
         */
        public Cursor getCoupons(String language, String... columns) {
            StringBuilder table = new StringBuilder();
            table.append("CouponModel").append(" AS C LEFT JOIN ").append("Localizations").append(" AS CLOC ON C.").append("_id").append(" = CLOC.").append("itemId");

            String where = "CLOC.title IS NOT NULL AND CLOC.language = '" + language + "' AND CLOC.actionType = 74";
            String orderBy = String.format("CLOC.%s COLLATE LOCALIZED", "title");
            Cursor cursor = getWritableDatabase().query(table.toString(), columns, where, null, null, null, orderBy);
            return cursor;
        }

        /**
         * Reads the column named by key from the first Localizations row matching language,
         * actionType and itemId. Returns null when no row matches. Example: id 3, actionType 71,
         * key "title" yields the localized title of MyContent item 3.
         */
        public String getLocalizationValue(int id, int actionType, String key, String language) {
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query("Localizations", new String[]{key}, "language = '" + language + "' AND actionType = " + actionType + " AND itemId = " + id, null, null, null, null);
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(key));
                }
            }
            finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return null;
        }
    }
}
