/*
 * Maps a row of the SavedTags table that pairs a tag id with an event id, qualified by an action
 * type and a flag marking whether the pair lies in an event. Every field is a plain value, so
 * ORMLite stores raw numbers and loads no related rows.
 */
package be.torlenix.congres.models.relations;

import be.torlenix.congres.models.ManyToManyRelation;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SavedTags.TABLE_NAME)
public class SavedTags extends ManyToManyRelation {
    public static final String TABLE_NAME = "SavedTags";
    public static final String TAG_ID_COLUMN = "tagId";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String IS_IN_EVENT_COLUMN = "isInEvent";

    @DatabaseField(columnName = TAG_ID_COLUMN)
    private int tagId;

    /**
     * The event id is a raw number that is read together with actionType.
     */
    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    /**
     * A primitive boolean, so it holds false unless setIsInEvent is called or a row is loaded.
     */
    @DatabaseField(columnName = IS_IN_EVENT_COLUMN)
    private boolean isInEvent;



    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public boolean isInEvent() {
        return isInEvent;
    }

    public void setIsInEvent(boolean isInEvent) {
        this.isInEvent = isInEvent;
    }
}
