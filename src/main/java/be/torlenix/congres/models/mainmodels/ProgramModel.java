/*
 * Maps one program entry to the ORMLite table Programs. Its title, brief text and full text come
 * from whichever localization row the inherited current-localization lookup selects, and each
 * falls back to an empty string when none is set. Links to location, timeline location, theme and
 * virtual user are foreign fields, and the int setters can fill them with placeholder objects that
 * carry only an id. Sorting goes by start time through compareTo and ByDateComparator, or through
 * getComparator, whose comparator applies only the first recognised parameter. The column field is
 * not annotated, so it lives only in memory and is never written to the table.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.ProgramLocalization;
import be.torlenix.congres.models.relations.ProgramSession;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;
import java.util.Date;

@DatabaseTable(tableName = ProgramModel.TABLE_NAME)
public class ProgramModel extends BaseLocalizableModel<ProgramLocalization> implements Cloneable,
        Comparable<ProgramModel> {
    /**
     * The annotations below use these column names. Changing a value renames the database column,
     * so existing data and any query that names the column must change with it.
     */
    public static final String TABLE_NAME = "Programs";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String END_TIME_COLUMN = "endTime";
    public static final String LOCATION_COLUMN = "locationId";
    public static final String TIME_LINE_LOCATION_COLUMN = "timeLineLocationId";
    public static final String VIRTUAL_USER_COLUMN = "virtualUserId";
    public static final String THEME_COLUMN = "theme";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String SESSIONS_COLUMN = "sessionsEnabled";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String IS_IN_EVENT_COLUMN = "isInEvent";
    public static final String MORE_INFO_OPTION_COLUMN = "moreInfoOption";
    public static final String MORE_INFO_OPTION_ON_COLUMN = "moreInfoOptionON";
    public static final String GENERAL_COLUMN = "general";
    public static final String PRIVATE_COLUMN = "private";
    public static final String USED_FOR_MEETINGS_COLUMN = "usedForMeetings";
    public static final String RATING_COLUMN = "rating";
    public static final String STATE_COLUMN = "meeting_state";
    public static final String ORGANIZATION_COLUMN = "organization";
    public static final String RATING_ENABLED_COLUMN = "ratingEnabled";
    public static final String URL_COLUMN = "url";
    public static final String PARTICIPANTS_COLUMN = "participants";

    /**
     * ORMLite fills this collection with the ProgramLocalization rows whose ownerId field points
     * at this program. getLocalizationFields hands it to the base class.
     */
    @ForeignCollectionField(foreignFieldName = "ownerId")
    private ForeignCollection<ProgramLocalization> localizationFields;

    @DatabaseField(columnName = START_TIME_COLUMN)
    private Date startTime;
    @DatabaseField(columnName = END_TIME_COLUMN)
    private Date endTime;
    /**
     * Declared foreign, so ORMLite stores only the referenced row's _id in locationId, and a
     * queried program gets a LocationModel with only its id filled.
     */
    @DatabaseField(columnName = LOCATION_COLUMN, foreign = true, foreignColumnName = "_id")
    private LocationModel location;
    @DatabaseField(columnName = TIME_LINE_LOCATION_COLUMN, foreign = true, foreignColumnName = "_id")
    private TimeLineLocationModel timeLineLocation;
    @DatabaseField(columnName = THEME_COLUMN, foreign = true, foreignColumnName = "_id")
    private ProgramTheme theme;
    @DatabaseField(columnName = VIRTUAL_USER_COLUMN, foreign = true, foreignColumnName = "_id")
    private MMUserModel virtualUser;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;
    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;
    @DatabaseField(columnName = IS_IN_EVENT_COLUMN)
    private boolean isInEvent;
    @DatabaseField(columnName = SESSIONS_COLUMN)
    private boolean sessionsEnabled;
    @DatabaseField(columnName = URL_COLUMN)
    private String url;
    @DatabaseField(columnName = MORE_INFO_OPTION_COLUMN)
    private boolean moreInfoOption;
    @DatabaseField(columnName = MORE_INFO_OPTION_ON_COLUMN)
    private boolean moreInfoOptionOn;
    @DatabaseField(columnName = PRIVATE_COLUMN)
    private boolean isPrivate;
    @DatabaseField(columnName = GENERAL_COLUMN)
    private boolean general;
    @DatabaseField(columnName = RATING_COLUMN)
    private int rating;
    /**
     * Holds the enum value kept in meeting_state, and stays null on a new object until setState is
     * called.
     */
    @DatabaseField(columnName = STATE_COLUMN)
    private InvitationModel.State state;
    @DatabaseField(columnName = USED_FOR_MEETINGS_COLUMN)
    private boolean isUsedForMeetings;
    @DatabaseField(columnName = ORGANIZATION_COLUMN)
    private String organization;
    @DatabaseField(columnName = RATING_ENABLED_COLUMN)
    private boolean ratingEnabled;
    @DatabaseField(columnName = PARTICIPANTS_COLUMN)
    private String participants;

    /**
     * No foreignFieldName is given, so ORMLite builds this collection from the field in
     * ProgramSession that refers back to ProgramModel.
     */
    @ForeignCollectionField
    private ForeignCollection<ProgramSession> foreignSessions;

    //Auxiliary fields
    private int column = 0;

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public LocationModel getLocation() {
        return location;
    }

    public void setLocation(LocationModel location) {
        this.location = location;
    }

    /**
     * Used when only an id is known. On first use it creates an empty LocationModel; after that it
     * overwrites the id on the object already held, so any other holder of that same object also
     * sees the new id. ORMLite writes just that id into locationId.
     */
    public void setLocation(int id) {
        if (location == null) {
            location = new LocationModel();
        }
        location.setId(id);
    }

    public TimeLineLocationModel getTimeLineLocation() {
        return timeLineLocation;
    }

    public void setTimeLineLocation(TimeLineLocationModel timeLineLocation) {
        this.timeLineLocation = timeLineLocation;
    }

    /**
     * Applies the same id-only placeholder pattern as setLocation(int), here for the timeline
     * location link.
     */
    public void setTimeLineLocation(int id) {
        if (timeLineLocation == null) {
            timeLineLocation = new TimeLineLocationModel();
        }
        timeLineLocation.setId(id);
    }

    public MMUserModel getVirtualUser() {
        return virtualUser;
    }

    public void setVirtualUser(MMUserModel virtualUser) {
        this.virtualUser = virtualUser;
    }

    /**
     * Applies the same placeholder pattern to the virtual user: it reuses an existing object and
     * changes its id in place rather than replacing it.
     */
    public void setVirtualUser(int id) {
        if (virtualUser == null) {
            virtualUser = new MMUserModel();
        }
        virtualUser.setId(id);
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Returns null when no theme is linked, unlike getLocationTitle, which falls back to an empty
     * string, so callers must handle both cases.
     */
    public String getColor() {
        return (theme == null) ? null : theme.getColor();
    }

    /**
     * Returns an empty string when no location is linked. For an id-only placeholder the result
     * depends on LocationModel.getTitle, since no title was loaded into it.
     */
    public String getLocationTitle() {
        return (location == null) ? "" : location.getTitle();
    }

    public boolean isSessionsEnabled() {
        return sessionsEnabled;
    }

    public void setSessionsEnabled(boolean sessionsEnabled) {
        this.sessionsEnabled = sessionsEnabled;
    }

    public boolean isGeneral() {
        return general;
    }

    public void setGeneral(boolean general) {
        this.general = general;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public boolean isUsedForMeetings() {
        return isUsedForMeetings;
    }

    public void setIsUsedForMeetings(boolean isUsedForMeetings) {
        this.isUsedForMeetings = isUsedForMeetings;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public InvitationModel.State getState() {
        return state;
    }

    public void setState(InvitationModel.State state) {
        this.state = state;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    @Override
    public int compareTo(ProgramModel another) {
        return getStartTime().compareTo(another.getStartTime());
    }

    /**
     * Creates or reuses an id-only theme placeholder. getColor on such a placeholder reads the
     * color from that object, which was not loaded from the table.
     */
    public void setTheme(int id) {
        if (theme == null) {
            theme = new ProgramTheme();
        }
        theme.setId(id);
    }

    public void setTheme(ProgramTheme theme) {
        this.theme = theme;
    }

    public ForeignCollection<ProgramSession> getForeignSessions() {
        return foreignSessions;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<ProgramLocalization> getLocalizationFields() {
        return localizationFields;
    }


    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isInEvent() {
        return isInEvent;
    }

    public void setIsInEvent(boolean isInEvent) {
        this.isInEvent = isInEvent;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    @Override
    public String getTitle() {
        // checkCurrentLocalization is called on every read before currentLocalization is used. If
        // the field is still null afterwards, the title is the empty string rather than null.
        checkCurrentLocalization();
        return (currentLocalization == null) ? "" : currentLocalization.getTitle();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isMoreInfoOption() {
        return moreInfoOption;
    }

    public void setMoreInfoOption(boolean moreInfoOption) {
        this.moreInfoOption = moreInfoOption;
    }

    public boolean isMoreInfoOptionOn() {
        return moreInfoOptionOn;
    }

    public void setMoreInfoOptionOn(boolean moreInfoOptionOn) {
        this.moreInfoOptionOn = moreInfoOptionOn;
    }

    public String getBriefInfo() {
        // Does the same lookup as getTitle and returns the localization's brief description, or an
        // empty string when there is none.
        checkCurrentLocalization();
        return (currentLocalization == null) ? "" : currentLocalization.getBriefDescription();
    }

    public String getFullInfo() {
        // Does the same lookup again, here for the full description.
        checkCurrentLocalization();
        return (currentLocalization == null) ? "" : currentLocalization.getFullDescription();
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public String getParticipants(){
        return this.participants;
    }

    @Override
    public String toString() {
        // Uses the localized title, so the text follows the current localization and is empty when
        // none is set.
        return getTitle();
    }

    /**
     * These are the keys getComparator accepts. Their order in the argument list matters, as
     * ProgramComparator.compare shows.
     */
    public enum SortParameter {BY_START_TIME, BY_TITLE}

    /**
     * The comparator is typed on Object, but compare casts both arguments to ProgramModel, so
     * every element sorted must be one or a ClassCastException follows.
     */
    public static Comparator<Object> getComparator(SortParameter... sortParameters) {
        return new ProgramComparator(sortParameters);
    }

    public boolean isRatingEnabled() {
        return ratingEnabled;
    }

    public void setRatingEnabled(boolean ratingEnabled) {
        this.ratingEnabled = ratingEnabled;
    }

    private static class ProgramComparator implements Comparator<Object> {
        /**
         * Keeps the array as passed in, without copying it, so writing to that array later changes
         * the ordering.
         */
        private SortParameter[] parameters;

        private ProgramComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // Only the first recognised parameter is applied: the break after the switch ends the
            // loop even when the result is 0, so later parameters never break ties. Example: with
            // (BY_TITLE, BY_START_TIME), "Keynote" at 10:00 and "keynote" at 09:00 compare as 0,
            // and a stable sort keeps them in input order. With no parameters the loop does
            // nothing and every pair compares as 0.
            int result = 0;
            // The first known sort parameter decides the order
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case BY_START_TIME:
                        // Needs non-null start times on both programs, or Date.compareTo throws a
                        // NullPointerException.
                        result = ((ProgramModel) lhs).getStartTime().compareTo(((ProgramModel) rhs).getStartTime());
                        break;
                    case BY_TITLE:
                        // Compares the localized titles without regard to case. Programs with no
                        // current localization have an empty title, which sorts before any
                        // non-empty title.
                        result = ((ProgramModel) lhs).getTitle().compareToIgnoreCase(((ProgramModel) rhs).getTitle());
                        break;
                    // Reached only by a value not listed above. Here continue skips the break
                    // below, so the next parameter is tried.
                    default:
                        continue;
                }
                break;
            }
            return result;
        }
    }

    public static class ByDateComparator implements Comparator<ProgramModel> {

        @Override
        public int compare(ProgramModel lhs, ProgramModel rhs) {
            // Gives the same ordering as compareTo but reads the startTime fields directly. A null
            // start time throws a NullPointerException here too.
            return lhs.startTime.compareTo(rhs.startTime);
        }
    }
}
