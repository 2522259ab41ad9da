/*
 * Maps a row of the NearBy table that links an item to an action by plain int ids, together with
 * an action type and a visibility flag. No field is a foreign reference, so ORMLite stores the raw
 * numbers and loads no related objects.
 */
package be.torlenix.congres.models.relations;

import be.torlenix.congres.models.ManyToManyRelation;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = NearByModel.TABLE_NAME)
public class NearByModel extends ManyToManyRelation {
    public final static String TABLE_NAME = "NearBy";
    public final static String ITEM_ID_COLUMN = "itemId";
    public final static String ACTION_ID_COLUMN = "actionId";
    public final static String ACTION_TYPE_COLUMN = "actionType";
    public final static String IS_VISIBLE_COLUMN = "isVisible";

    /**
     * The action id is stored as a raw number; its meaning depends on the action type stored
     * alongside it.
     */
    @DatabaseField(columnName = ACTION_ID_COLUMN)
    private int actionId;

    @DatabaseField(columnName = ITEM_ID_COLUMN)
    private int itemId;

    /**
     * A primitive boolean, so a row built without calling setVisible holds false.
     */
    @DatabaseField(columnName = IS_VISIBLE_COLUMN)
    private boolean isVisible;


    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }
}
