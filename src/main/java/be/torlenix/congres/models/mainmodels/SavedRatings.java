/*
 * Stores a rating for an item in the SavedRatings table: the item id, an int action type, a rating
 * value, a message and a sent flag. Nothing here checks the values, and sent changes only when a
 * caller sets it, so the flag stays whatever was last saved.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SavedRatings.TABLE_NAME)
public class SavedRatings extends BaseDBModel{

    public static final String TABLE_NAME = "SavedRatings";

    public static final String ITEM_ID_COLUMN = "itemId";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String RATING_COLUMN = "rating";
    public static final String MESSAGE_COLUMN = "message";
    public static final String SENT_COLUMN = "sent";


    @DatabaseField(columnName = ITEM_ID_COLUMN)
    private int itemId;

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    /**
     * Any int is accepted; no range of star values is enforced here.
     */
    @DatabaseField(columnName = RATING_COLUMN)
    private int rating;

    @DatabaseField(columnName = MESSAGE_COLUMN)
    private String message;

    /**
     * This is false on a new object and changes only through setSent.
     */
    @DatabaseField(columnName = SENT_COLUMN)
    private boolean sent;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
