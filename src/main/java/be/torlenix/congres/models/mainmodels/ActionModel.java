/*
 * Maps one row of the BeaconActions table: the text, link and target ids that describe what to
 * show, plus flags for repeating and for storing the notification. Only setters are exposed, so a
 * row is filled field by field before ORMLite writes it. The nested ActionType enum turns a
 * numeric kind into a constant that is kept in the type column.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An action shown when the user enters a geo location: a notification with a link, a content
 * page, an image, a video or an item of a module.
 */
@DatabaseTable(tableName = ActionModel.TABLE_NAME)
public class ActionModel extends BaseDBModel {
    public static final String TABLE_NAME = "BeaconActions";
    public static final String MESSAGE_COLUMN = "message";
    public static final String TITLE_COLUMN = "title";
    public static final String LINK_COLUMN = "link";
    public static final String CONTENT_PAGE_ID_COLUMN = "contentPageId";
    public static final String REPEATABLE_COLUMN = "repeatable";
    public static final String REPEAT_INTERVAL_COLUMN = "repeat_interval";
    public static final String SAVE_TO_DB_COLUMN = "save_to_db";
    public static final String MODULE_ACTION_TYPE_COLUMN = "moduleActionType";
    public static final String MODULE_ITEM_ID_COLUMN = "moduleItemId";
    public static final String TYPE_COLUMN = "type";

    /**
     * The kind of action, sent by the server as the int value.
     */
    public enum ActionType {
        ACTION_LOAD_URL(1),
        ACTION_SHOW_CONTENT_PAGE(2),
        ACTION_SHOW_IMAGE(3),
        ACTION_PLAY_VIDEO(4),
        ACTION_OPEN_MODULE_ITEM(5);

        private final int value;

        ActionType(int value) {
            this.value = value;
        }

        /**
         * Searches the five constants one by one for a matching numeric value. Any other number,
         * such as 0 or 6, returns null, so callers get null for an unknown kind.
         */
        public static ActionType getActionTypeByIntValue(int value) {
            for (ActionType type : values()) {
                if (type.value == value)
                    return type;
            }
            return null;
        }
    }

    @DatabaseField(columnName = MESSAGE_COLUMN)
    private String actionMessage;
    @DatabaseField(columnName = TITLE_COLUMN)
    private String actionTitle;
    @DatabaseField(columnName = LINK_COLUMN)
    private String link;
    /**
     * A plain int column, so a row stored without a value reads back as 0. That cannot be told
     * apart from an id of 0.
     */
    @DatabaseField(columnName = CONTENT_PAGE_ID_COLUMN)
    private int contentPageId;
    /**
     * repeatable and repeatInterval are separate columns, and nothing here ties the interval to
     * the flag or checks its range.
     */
    @DatabaseField(columnName = REPEATABLE_COLUMN)
    private boolean repeatable;
    @DatabaseField(columnName = REPEAT_INTERVAL_COLUMN)
    private int repeatInterval;
    @DatabaseField(columnName = SAVE_TO_DB_COLUMN)
    private boolean needSaveNotificationToDb;
    /**
     * A numeric kind kept apart from actionType; this class does not relate the two.
     */
    @DatabaseField(columnName = MODULE_ACTION_TYPE_COLUMN)
    private int moduleActionType;
    @DatabaseField(columnName = MODULE_ITEM_ID_COLUMN)
    private String moduleItemId;
    /**
     * By default ORMLite persists an enum field by its constant name, not by the int value.
     * Renaming a constant therefore changes what stored rows map to. A null type is stored as
     * null.
     */
    @DatabaseField(columnName = TYPE_COLUMN)
    private ActionType actionType;

    public void setActionMessage(String actionMessage) {
        this.actionMessage = actionMessage;
    }

    public void setActionTitle(String actionTitle) {
        this.actionTitle = actionTitle;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setContentPageId(int contentPageId) {
        this.contentPageId = contentPageId;
    }

    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public void setNeedSaveNotificationToDb(boolean needSaveNotificationToDb) {
        this.needSaveNotificationToDb = needSaveNotificationToDb;
    }

    public void setModuleActionType(int moduleActionType) {
        this.moduleActionType = moduleActionType;
    }

    public void setModuleItemId(String moduleItemId) {
        this.moduleItemId = moduleItemId;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }
}
