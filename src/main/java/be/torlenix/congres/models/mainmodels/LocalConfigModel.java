/*
 * Holds key/value string pairs in the LocalConfigModel table. The public constants name keys used
 * for stored values such as version counters, last message ids, unread counts and a user password.
 * Each value is held as text, so numeric entries must be converted by whatever reads them, and a
 * key with no row has no value at all.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.ManyToManyRelation;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LocalConfigModel.TABLE_NAME)
public class LocalConfigModel extends ManyToManyRelation {
    /**
     * Each of the following constants is a value for the key column, not a column name.
     */
    public static final String CV = "curVersion";
    public static final String CV_EVENTS = "curVersionEvents";
    public static final String CV_USERS = "currentVersionNetworkingUsers";
    public static final String CV_USER_NOTIFICATIONS = "currentVersionNotificationsForUser";
    public static final String CV_NOTIFICATIONS = "currentVersionNotifications";
    public static final String LAST_MESSAGE_ID = "connectLastMessageId";
    public static final String LAST_PRIVATE_MESSAGE_ID = "connectLastPrivateMessageId";
    public static final String UNREAD_MESSAGES = "connectUnreadMessages";
    public static final String UNREAD_PRIVATE_MESSAGES = "connectUnreadPrivateMessages";
    public static final String CV_PARTICIPANTS = "currentVersionParticipants";
    public static final String USER_PASSWORD = "mbUserPassword";

    public static final String TABLE_NAME = "LocalConfigModel";
    public static final String KEY_COLUMN = "key";
    public static final String VALUE_COLUMN = "value";

    @DatabaseField(columnName = KEY_COLUMN)
    private String key;

    /**
     * The value is held as a String whatever it represents. For example, a version counter of 12
     * is stored as "12".
     */
    @DatabaseField(columnName = VALUE_COLUMN)
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
