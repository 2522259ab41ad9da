/*
 * Maps a link between an action and an item to one ORMLite table of plain int columns, written
 * through setters only.
 */
package be.torlenix.congres.models.relations;

import be.torlenix.congres.models.ManyToManyRelation;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a beacon action to the module items it concerns.
 */
@DatabaseTable(tableName = ActionNearBy.TABLE_NAME)
public class ActionNearBy extends ManyToManyRelation {
    public final static String TABLE_NAME = "ActionNearBy";
    public final static String ACTION_ID_COLUMN = "actionId";
    public final static String ACTION_TYPE_COLUMN = "actionType";
    public final static String ITEM_ID_COLUMN = "itemId";

    @DatabaseField(columnName = ACTION_ID_COLUMN)
    private int actionId;

    /**
     * itemId alone does not say which module the item comes from; the pair (actionType, itemId)
     * identifies it.
     */
    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    /**
     * Stored as a plain int with no foreign key, since its target table depends on actionType.
     */
    @DatabaseField(columnName = ITEM_ID_COLUMN)
    private int itemId;

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
}
