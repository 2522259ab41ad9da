/*
 * Maps a many-to-many link in the ItemRelations table between two items, each side named by an
 * item id plus an action type, with an order value for sorting the links. All ends are plain ints,
 * so ORMLite performs no foreign lookups and matching on the pairs is left to the queries that use
 * these column constants.
 */
package be.torlenix.congres.models.relations;

import be.torlenix.congres.models.ManyToManyRelation;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ItemRelations.TABLE_NAME)
public class ItemRelations extends ManyToManyRelation {
    public static final String TABLE_NAME = "ItemRelations";
    /**
     * The column is named order_column rather than order.
     */
    public static final String ORDER_COLUMN = "order_column";
    public static final String LEFT_ACTION_TYPE = "left_action_type";
    public static final String LEFT_ITEM_ID = "left_item_id";
    public static final String RIGHT_ITEM_ID = "right_item_id";
    public static final String RIGHT_ACTION_TYPE = "right_action_type";

    /**
     * The left end is identified by the pair of left item id and left action type; the same id can
     * stand for different rows under different action types.
     */
    @DatabaseField(columnName = LEFT_ITEM_ID)
    private int leftItemId;

    @DatabaseField(columnName = LEFT_ACTION_TYPE)
    private int leftActionType;

    /**
     * The right end works the same way, paired with the right action type.
     */
    @DatabaseField(columnName = RIGHT_ITEM_ID)
    private int rightItemId;

    @DatabaseField(columnName = RIGHT_ACTION_TYPE)
    private int rightActionType;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;


    public int getLeftItemId() {
        return leftItemId;
    }

    public void setLeftItemId(int leftItemId) {
        this.leftItemId = leftItemId;
    }

    public int getLeftActionType() {
        return leftActionType;
    }

    public void setLeftActionType(int leftActionType) {
        this.leftActionType = leftActionType;
    }

    public int getRightItemId() {
        return rightItemId;
    }

    public void setRightItemId(int rightItemId) {
        this.rightItemId = rightItemId;
    }

    public int getRightActionType() {
        return rightActionType;
    }

    public void setRightActionType(int rightActionType) {
        this.rightActionType = rightActionType;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
