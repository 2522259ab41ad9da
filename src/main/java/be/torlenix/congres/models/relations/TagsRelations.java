/*
 * Maps a tag-to-item link with a sort position to one ORMLite table of plain ints.
 */
package be.torlenix.congres.models.relations;

import be.torlenix.congres.models.ManyToManyRelation;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a tag to an item of the module with the given action type.
 */
@DatabaseTable(tableName = TagsRelations.TABLE_NAME)
public class TagsRelations extends ManyToManyRelation {
    public static final String TABLE_NAME = "TagsRelations";
    public static final String TAG_ID_COLUMN = "tagId";
    public static final String ITEM_ID_COLUMN = "itemId";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    /**
     * The column is named ord while the field is order, so queries must use ORDER_COLUMN.
     */
    public static final String ORDER_COLUMN = "ord";

    @DatabaseField(columnName = TAG_ID_COLUMN)
    private int tagId;

    @DatabaseField(columnName = ITEM_ID_COLUMN)
    private int itemId;

    /**
     * Together with itemId, this identifies the tagged item across modules.
     */
    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    /**
     * A position among the links; this class does not keep the values unique or contiguous.
     */
    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
