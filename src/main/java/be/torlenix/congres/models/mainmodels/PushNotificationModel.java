/*
 * Persists one push notification in the PushNotification table, with its raw title and message,
 * event flags, a beacon action, a content action, a timestamp and a sha1 string. Besides the raw
 * text, it serves a localized title and message from its localization rows through the inherited
 * current-localization lookup, with empty strings when none applies. Every notification reports
 * itself as visible.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.PushNotificationsLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PushNotificationModel.TABLE_NAME)
public class PushNotificationModel extends BaseLocalizableModel<PushNotificationsLocalization> {
    /**
     * The annotations below use these column names, and changing one renames the stored column.
     * The beacon action pair lives in columns named type and data, while the content action uses
     * content_type and content_data.
     */
    public static final String TABLE_NAME = "PushNotification";
    public static final String TITLE_COLUMN = "title";
    public static final String MESSAGE_COLUMN = "message";
    public static final String METADATA_COLUMN = "metadata";
    public static final String IS_NEW_COLUMN = "is_new";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String IS_IN_EVENT_COLUMN = "isInEvent";
    public static final String BEACON_ACTION_TYPE_COLUMN = "type";
    public static final String BEACON_ACTION_DATA_COLUMN = "data";
    public static final String CONTENT_ACTION_TYPE_COLUMN = "content_type";
    public static final String CONTENT_ACTION_DATA_COLUMN = "content_data";
    public static final String TIMESTAMP_COLUMN = "push_timestamp";
    public static final String SHA1_COLUMN = "push_sha1";
    public static final String IS_FOR_USER_COLUMN = "is_for_user";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;
    @DatabaseField(columnName = MESSAGE_COLUMN)
    private String message;
    @DatabaseField(columnName = METADATA_COLUMN)
    private String metadata;
    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;
    @DatabaseField(columnName = IS_IN_EVENT_COLUMN)
    private boolean isInEvent;
    /**
     * This is false on a freshly constructed object, so a caller that wants the notification
     * marked new must call setIsNew(true) before saving it.
     */
    @DatabaseField(columnName = IS_NEW_COLUMN)
    private boolean isNew;
    /**
     * This enum stays null until setBeaconActionType is called.
     */
    @DatabaseField(columnName = BEACON_ACTION_TYPE_COLUMN)
    private ActionModel.ActionType beaconActionType;
    @DatabaseField(columnName = BEACON_ACTION_DATA_COLUMN)
    private String beaconData;
    /**
     * Stored as a plain int rather than an enum like the beacon type, so any value is accepted and
     * callers decide how to interpret it.
     */
    @DatabaseField(columnName = CONTENT_ACTION_TYPE_COLUMN)
    private int contentActionType;
    @DatabaseField(columnName = CONTENT_ACTION_DATA_COLUMN)
    private String contentData;
    /**
     * A long with no unit fixed here; it is 0 when never set.
     */
    @DatabaseField(columnName = TIMESTAMP_COLUMN)
    private long timeStamp;
    @DatabaseField(columnName = IS_FOR_USER_COLUMN)
    private boolean isForUser;
    @DatabaseField(columnName = SHA1_COLUMN)
    private String sha1;

    /**
     * No foreignFieldName is given, so ORMLite finds the PushNotificationsLocalization field that
     * refers back here. getLocalizationFields exposes this collection to the base class.
     */
    @ForeignCollectionField
    private ForeignCollection<PushNotificationsLocalization> localizations;

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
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

    public ActionModel.ActionType getBeaconActionType() {
        return beaconActionType;
    }

    public void setBeaconActionType(ActionModel.ActionType beaconActionType) {
        this.beaconActionType = beaconActionType;
    }

    public String getBeaconData() {
        return beaconData;
    }

    public void setBeaconData(String beaconData) {
        this.beaconData = beaconData;
    }

    public String getContentData() {
        return contentData;
    }

    public void setContentData(String contentData) {
        this.contentData = contentData;
    }

    public int getContentActionType() {
        return contentActionType;
    }

    public void setContentActionType(int contentActionType) {
        this.contentActionType = contentActionType;
    }

    public boolean isForUser() {
        return isForUser;
    }

    public void setForUser(boolean isForUser) {
        this.isForUser = isForUser;
    }

    @Override
    public ForeignCollection<PushNotificationsLocalization> getLocalizationFields() {
        return localizations;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    public String getLocalizedTitle() {
        checkCurrentLocalization();
        // Returns an empty string when no current localization remains after
        // checkCurrentLocalization. The raw title field is not used as a fallback.
        return (currentLocalization == null) ? "" : currentLocalization.getTitle();
    }

    public String getLocalizedMessage() {
        checkCurrentLocalization();
        // Follows the same pattern for the message: with no current localization it returns an
        // empty string, and the raw message column is not consulted.
        return (currentLocalization == null) ? "" : currentLocalization.getMessage();
    }
}
