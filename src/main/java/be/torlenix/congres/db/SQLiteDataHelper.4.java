package be.torlenix.congres.db;

import android.database.Cursor;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.models.localization.TimeLineMessageLocalization;
import be.torlenix.congres.models.mainmodels.ActionModel;
import be.torlenix.congres.models.mainmodels.Ratings;
import be.torlenix.congres.models.mainmodels.SavedRatings;
import be.torlenix.congres.models.mainmodels.TagGroupModel;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.models.mainmodels.TimeLineMessageReactionModel;
import be.torlenix.congres.models.relations.ActionNearBy;
import be.torlenix.congres.models.relations.ItemRelations;
import be.torlenix.congres.models.relations.Localizations;
import be.torlenix.congres.models.relations.NearByModel;
import be.torlenix.congres.models.relations.SavedTags;
import be.torlenix.congres.models.relations.TagsRelations;
import be.torlenix.congres.models.relations.TimeLineMessagesLikes;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    private RuntimeExceptionDao<TagModel, Integer> tagsDAO = null;
    private RuntimeExceptionDao<TagGroupModel, Integer> tagGroupsDAO = null;
    private RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = null;
    private RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = null;
    private RuntimeExceptionDao<Ratings, Integer> ratingsDAO = null;
    private RuntimeExceptionDao<Localizations, Integer> localizationsDAO = null;
    private RuntimeExceptionDao<TimeLineMessageLocalization, Integer> timeLineMessagesLocalizationsDAO;
    private PreparedQueries preparedQueries = new PreparedQueries();

    public RuntimeExceptionDao<TimeLineMessageLocalization, Integer> getTimeLineMessageLocalizationDAO() {
        if (timeLineMessagesLocalizationsDAO == null) {
            timeLineMessagesLocalizationsDAO = getRuntimeExceptionDao(TimeLineMessageLocalization.class);
        }
        return timeLineMessagesLocalizationsDAO;
    }

    private RuntimeExceptionDao<TimeLineMessagesLikes, Integer> timeLineMessagesLikesDAO;

    public RuntimeExceptionDao<TimeLineMessagesLikes, Integer> getTimeLineMessageLikesDAO() {
        if (timeLineMessagesLikesDAO == null) {
            timeLineMessagesLikesDAO = getRuntimeExceptionDao(TimeLineMessagesLikes.class);
        }
        return timeLineMessagesLikesDAO;
    }

    private RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> timeLineMessagesReactionsDAO;

    public RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> getTimeLineMessageReactiesDAO() {
        if (timeLineMessagesReactionsDAO == null) {
            timeLineMessagesReactionsDAO = getRuntimeExceptionDao(TimeLineMessageReactionModel.class);
        }
        return timeLineMessagesReactionsDAO;
    }


    private RuntimeExceptionDao<SavedTags, Integer> savedTagsDAO;



    public RuntimeExceptionDao<TagModel, Integer> getTagsDAO() {
        if (tagsDAO == null) {
            tagsDAO = getRuntimeExceptionDao(TagModel.class);
        }
        return tagsDAO;
    }

    public RuntimeExceptionDao<TagGroupModel, Integer> getTagGroupsDAO() {
        if (tagGroupsDAO == null) {
            tagGroupsDAO = getRuntimeExceptionDao(TagGroupModel.class);
        }
        return tagGroupsDAO;
    }

    public RuntimeExceptionDao<TagsRelations, Integer> getTagsRelationsDAO() {
        if (tagsRelationsDAO == null) {
            tagsRelationsDAO = getRuntimeExceptionDao(TagsRelations.class);
        }
        return tagsRelationsDAO;
    }

    private RuntimeExceptionDao<ActionModel, Integer> actionsDAO;

    public RuntimeExceptionDao<ActionModel, Integer> getActionsDAO() {
        if (actionsDAO == null) {
            actionsDAO = getRuntimeExceptionDao(ActionModel.class);
        }
        return actionsDAO;
    }

    private RuntimeExceptionDao<NearByModel, Integer> nearByDAO;

    public RuntimeExceptionDao<NearByModel, Integer> getNearByDAO() {
        if (nearByDAO == null) {
            nearByDAO = getRuntimeExceptionDao(NearByModel.class);
        }
        return nearByDAO;
    }

    private RuntimeExceptionDao<ActionNearBy, Integer> actionNearByDAO;

    public RuntimeExceptionDao<ActionNearBy, Integer> getActionNearByDAO() {
        if (actionNearByDAO == null) {
            actionNearByDAO = getRuntimeExceptionDao(ActionNearBy.class);
        }
        return actionNearByDAO;
    }

    public RuntimeExceptionDao<ItemRelations, Integer> getItemRelationsDAO() {
        if (itemRelationsDAO == null) {
            itemRelationsDAO = getRuntimeExceptionDao(ItemRelations.class);
        }
        return itemRelationsDAO;
    }

    public RuntimeExceptionDao<SavedTags, Integer> getSavedTagsDAO() {
        if (savedTagsDAO == null) {
            savedTagsDAO = getRuntimeExceptionDao(SavedTags.class);
        }
        return savedTagsDAO;
    }
    private RuntimeExceptionDao<SavedRatings, Integer> savedRatingsDAO;

    public RuntimeExceptionDao<SavedRatings, Integer> getSavedRatingsDAO() {
        if (savedRatingsDAO == null) {
            savedRatingsDAO = getRuntimeExceptionDao(SavedRatings.class);
        }
        return savedRatingsDAO;
    }

    public RuntimeExceptionDao<Ratings, Integer> getRatingsDAO() {
        if (ratingsDAO == null) {
            ratingsDAO = getRuntimeExceptionDao(Ratings.class);
        }
        return ratingsDAO;
    }

    public RuntimeExceptionDao<Localizations, Integer> getLocalizationsDAO(){
        if(localizationsDAO==null)
        {
            localizationsDAO = getRuntimeExceptionDao(Localizations.class);
        }
        return localizationsDAO;
    }

    public static String[] addItemToArray(String[] projection, String item) {
        String[] newProjections = new String[projection.length + 1];
        System.arraycopy(projection, 0, newProjections, 0, projection.length);
        newProjections[projection.length] = item;

        return newProjections;
    }

    public PreparedQueries getPreparedQueries() {
        return preparedQueries;
    }
    public void releaseAllPolls() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "Polls", "not_sent", 0));

        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "Polls", "voted", 0));

        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "PollAnswers", "checked", 0));
    }

    public void closeAllSections() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "sections", "is_open", 0));
    }

    public void readAllNotifications() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "PushNotification", "is_new", 0));
    }

    public int getAllNotReadNotifications(String language, int eventId) {
        String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PushNotification", "PushNotificationsLocalization", "_id", "owner");

        StringBuilder where = new StringBuilder();
        where.append("(").append("title").append(" IS NOT NULL OR(").append("localizedTitle").append(" IS NOT NULL AND ").append("language").append(" = ?)) AND ").append("is_new").append(" = 1");
        if (eventId != 0)
            where.append(" AND (").append("eventId").append(" = ").append(eventId).append(" OR ").append("eventId").append(" = 0)");
        Cursor notifications = getWritableDatabase().query(NOTIFICATIONS_TABLE, null, where.toString(), new String[]{language}, null, null, null);
        return notifications.getCount();
    }

    public void deleteNotificationsForUser() {
        String where = String.format("%s = 1", "is_for_user");
        getWritableDatabase().delete("PushNotification", where, null);
    }

    public void deleteItems(String ids, String table, String columnName) {
        String where = String.format("%s in (%s)", columnName, ids);
        getWritableDatabase().delete(table, where, null);
    }

    public void deleteTagsRelations(String ids, int actionType) {
        String where = String.format("%s in (%s) AND %s = %s", "itemId", ids, "actionType", actionType);

        getWritableDatabase().delete("TagsRelations", where, null);
    }

    public void deleteItemRelations(int firstActionType, int secondActionType, String ids, boolean isLeft) {

        if (firstActionType == secondActionType) {
            String where = String.format("%s in (%s) AND %s = %s AND %s = %s", "right_item_id", ids, "left_action_type", firstActionType, "right_action_type", secondActionType);
            getWritableDatabase().delete("ItemRelations", where, null);

            where = String.format("%s in (%s) AND %s = %s AND %s = %s", "left_item_id", ids, "left_action_type", firstActionType, "right_action_type", secondActionType);
            getWritableDatabase().delete("ItemRelations", where, null);
        } else {
            String where = String.format("%s in (%s) AND %s = %s AND %s = %s", isLeft ? "left_item_id" : "right_item_id", ids, "left_action_type", firstActionType, "right_action_type", secondActionType);
            getWritableDatabase().delete("ItemRelations", where, null);
        }
    }

    public void readAllInvitations() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "Invitations", "is_new", 0));
    }

    public int getAllNotReadInvitations(String language, int myUserId) {
        int _invitations = 0;
        Cursor invitations = null;
        try {
            invitations = getPreparedQueries().getInvitations(language, -1, myUserId, true);
            if (!invitations.moveToFirst()) {
                return 0;
            } else {
                _invitations = invitations.getCount();
            }
        } finally {
            if (invitations != null) {
                invitations.close();
            }
        }

        return _invitations;
    }

    public int getAllNotReadMatches(int currentUserId) {
        int count = 0;
        try {
            count = getMMUserMatchesDAO().queryBuilder().where().eq("this_user", currentUserId).and().eq("is_new", true).query().size();
        } catch (Exception e) {
            // a failing query counts as no unread matches
        }
        return count;
    }

    public void readAllMatches(int currentUser) {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d' WHERE %s='%d'", "MMUserMatches", "is_new", 0, "this_user", currentUser));
    }

    public void clearSelectedTags(int actionType, int eventId) {
        for (int tagId : getPreparedQueries().tagsByActionType(actionType, null, null, eventId, eventId != 0, Global.currentLanguage, false, false, false, null, null)) {
            getPreparedQueries().saveTag(tagId, actionType, eventId, eventId != 0, false);
        }
    }

    public void deleteSavedTags(int actionType) {
        getWritableDatabase().delete("SavedTags", "actionType = " + actionType, null);
    }

    public class PreparedQueries {
        private String AUCTIONS_TABLE = String.format("%s as A", "Auctions") +
                String.format(" LEFT JOIN %s as ALOC on A.%s = ALOC.%s", "AuctionLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as E on A.%s = E.%s", "Exhibitors", "exhibitor", "_id") +
                String.format(" LEFT JOIN %s as ELOC on E.%s = ELOC.%s", "ExhibitorLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as F on A.%s = F.%s", "Facilities", "facility", "_id") +
                String.format(" LEFT JOIN %s as FLOC on F.%s = FLOC.%s", "FacilityLocalization", "_id", "owner");

        private String NETWORKING_USERS = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "MMUsers", "MMUserLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as UR on L.%s = UR.%s", "MMUserRatings", "_id", "other_user");
        private String LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Locations", "LocationLocalization", "_id", "owner");
        private String TIME_LINE_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "TimeLineLocations", "TimeLineLocationLocalization", "_id", "owner");
        private String SPEAKERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Speakers", "SpeakerLocalization", "_id", "owner");
        private String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PushNotification", "PushNotificationsLocalization", "_id", "owner");
        private String NOVELTY_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Novelties", "NoveltiesLocalization", "_id", "owner");
        private String PARTICIPANTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Participants", "ParticipantLocalization", "_id", "owner");
        private String PDFS_RELATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PdfRelations", "Pdfs", "pdfId", "_id");

        private String PROGRAMS_TABLE = String.format("%s as S LEFT JOIN %s as SL on S.%s = SL.%s", "Programs", "ProgramLocalization", "_id", "owner");
        private String SESSIONS_TABLE = String.format("%s as S LEFT JOIN %s as P on S.%s = P.%s", "ProgramSession", "Programs", "session", "_id") +
                String.format(" LEFT JOIN %s as PLOC on P.%s = PLOC.%s", "ProgramLocalization", "_id", "owner");
        private String CATEGORIES_EXIST_IN_TOURISTS = String.format("%s as C", "categories") +
                String.format(" INNER JOIN %s as T on C.%s = T.%s", "TouristInfo", "_id", "category") +
                String.format(" LEFT JOIN %s as CL on C.%s = CL.%s", "CategoryLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as TL on T.%s = TL.%s", "TouristicInfoLocalization", "_id", "owner");

        private String CATEGORIES_EXIST_IN_FACILITIES = String.format("%s as C", "categories") +
                String.format(" INNER JOIN %s as F on C.%s = F.%s", "Facilities", "_id", "category") +
                String.format(" LEFT JOIN %s as CL on C.%s = CL.%s", "CategoryLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as FL on F.%s = FL.%s", "FacilityLocalization", "_id", "owner");

        private String CATEGORIES_EXIST_IN_FAQ = String.format("%s as C", "categories") +
                String.format(" INNER JOIN %s as F on C.%s = F.%s", "sections", "_id", "category") +
                String.format(" LEFT JOIN %s as CL on C.%s = CL.%s", "CategoryLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as FL on F.%s = FL.%s", "SectionLocalization", "_id", "owner");


        private String TOURIST_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s", "TouristInfo", "TouristicInfoLocalization", "_id", "owner");
        private String FACILITIES_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s", "Facilities", "FacilityLocalization", "_id", "owner");
        private String FAQ_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s", "sections", "SectionLocalization", "_id", "owner");

        private String TOURISTS_IN_PROGRAM_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "TouristInfo", "TouristicInfoLocalization", "_id", "owner") +
                String.format(" INNER JOIN %s as P on L.%s = P.%s", "ProgramsTourists", "_id", "tourist");
        private String TOURISTS_IN_TOURIST_RIGHT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s", "TouristInfo", "TouristicInfoLocalization", "_id", "owner") +
                String.format(" INNER JOIN %s as R on T.%s = R.%s", "ItemRelations", "_id", "right_item_id");
        private String TOURISTS_IN_TOURIST_LEFT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s", "TouristInfo", "TouristicInfoLocalization", "_id", "owner") +
                String.format(" INNER JOIN %s as R on T.%s = R.%s", "ItemRelations", "_id", "left_item_id");

        private String TOURISTS_WITH_CATEGORIES_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s", "TouristInfo", "TouristicInfoLocalization", "_id", "owner") +
                String.format(" INNER JOIN %s as C on T.%s = C.%s", "categories", "category", "_id") +
                String.format(" INNER JOIN %s as CL on C.%s = CL.%s", "CategoryLocalization", "_id", "owner");

        private String PROGRAM_IN_TOURISTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Programs", "ProgramLocalization", "_id", "owner") +
                String.format(" INNER JOIN %s as P on L.%s = P.%s", "ProgramsTourists", "_id", "program") +
                String.format(" INNER JOIN %s as T on T.%s = P.%s", "TouristInfo", "_id", "tourist");
        private String SUB_MODULES_NEWS_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s", "News", "NewsLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as SM ON SM.%s = %s.%s", "Submodule", "_id", "News", "submoduleId");
        private String FLOOR_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as LL on L.%s = LL.%s", "Locations", "LocationLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as F on L.%s = F.%s", "Floors", "floor", "_id") +
                String.format(" LEFT JOIN %s as FL on F.%s = FL.%s", "FloorLocalization", "_id", "owner");
        private String BUILDINGS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Buildings", "BuildingLocalization", "_id", "owner");
        private String FLOORS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Floors", "FloorLocalization", "_id", "owner");

        private String VIDEO_ALBUMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "VideoAlbums", "VideoAlbumsLocalization", "_id", "owner");
        private String VIDEO_ITEMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "VideoItems", "VideoItemsLocalization", "_id", "owner");

        private String CONTENT_PAGES_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "ContentPages", "ContentPageLocalization", "_id", "owner");

        private String GEO_LOCATION_WITH_ACTIONS_TABLE = String.format("%s as GL LEFT JOIN %s as A on GL.%s = A.%s", "GeoLocations", "BeaconActions", "actionId", "_id");


        private String SUB_MODULES_CONTENT_LIST_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s", "Contentlist", "ContentListLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as SM ON SM.%s = %s.%s", "Submodule", "_id", "Contentlist", "submoduleId");

        private String ALL_TAGS_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s", "Tags", "TagsLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as G on T.%s = G.%s", "TagGroups", "groupId", "_id") +
                String.format(" LEFT JOIN %s as GLOC on G.%s = GLOC.%s", "TagGroupsLocalization", "_id", "owner");



    }
    public String getConfigValue(String configKey) {
        Cursor cursor = null;
        try {
            StringBuilder where = new StringBuilder().append("key").append(" = ? ");
            cursor = getWritableDatabase().query("Config", null, where.toString(), new String[]{configKey}, null, null, null);
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndex("value"));
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

    }

    public void deleteConfig() {
        getWritableDatabase().delete("Config", null, null);
    }
    public String getLocalConfigValue(String key) {

        Cursor cursor = null;
        try {
            StringBuilder where = new StringBuilder().append("key").append(" = ? ");
            cursor = getWritableDatabase().query("LocalConfigModel", null, where.toString(), new String[]{key}, null, null, null);
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndex("value"));
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }
    public void deleteLocalConfigValue(String key) {
        String where = String.format("%s = ?", "key");
        getWritableDatabase().delete("LocalConfigModel", where, new String[]{key});
    }

}
