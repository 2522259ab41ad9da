/*
 * Maps one reaction on a timeline message to a row of the TimeLineMessageReactie table through
 * ORMLite, with the id handling inherited from BaseDBModel. Each field is bound to its column by
 * the constant of the same role, so queries elsewhere can name columns through these constants
 * rather than raw strings.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TimeLineMessageReactionModel.TABLE_NAME)
public class TimeLineMessageReactionModel extends BaseDBModel{
    public final static String TABLE_NAME = "TimeLineMessageReactie";
    public final static String MESSAGE_COLUMN = "message";
    public final static String USER_ID_COLUMN = "user_id";
    /**
     * The column name is the string ORMLite writes into the schema, so changing any of these
     * constants renames the column and breaks existing databases.
     */
    public final static String PARENT_MESSAGE_ID = "parent_message_id";
    public final static String POSTED_AT_COLUMN = "postedAt";
    public final static String IS_FLAGGED_COLUMN = "is_flaged";

    @DatabaseField(columnName = MESSAGE_COLUMN)
    private String message;

    @DatabaseField(columnName = USER_ID_COLUMN)
    private int userId;

    /**
     * A plain int rather than a foreign field, so ORMLite stores the raw id and does no join or
     * lookup of the parent message.
     */
    @DatabaseField(columnName = PARENT_MESSAGE_ID)
    private int parentMessageId;

    /**
     * Stored as a long exactly as set; nothing in this class converts or checks its unit.
     */
    @DatabaseField(columnName = POSTED_AT_COLUMN)
    private long postedAt;

    @DatabaseField(columnName = IS_FLAGGED_COLUMN)
    private boolean flagged;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }



    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getParentMessageId() {
        return parentMessageId;
    }

    public void setParentMessageId(int parentMessageId) {
        this.parentMessageId = parentMessageId;
    }



    public long getPostedAt() {
        return postedAt;
    }

    public void setPostedAt(long postedAt) {
        this.postedAt = postedAt;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
