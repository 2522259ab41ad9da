/*
 * Maps a chat entry to an ORMLite table and extends MMBasemodel rather than BaseDBModel. It
 * records who the other participant is and whether the entry has been read.
 */
package be.torlenix.congres.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MMChatModel.TABLE_NAME)
public class MMChatModel extends MMBasemodel {
    public static final String TABLE_NAME = "MMChatModel";
    public static final String RECIPIENT_ID_COLUMN = "recipient_id";
    public static final String RECIPIENT_NAME_COLUMN = "recipient_name";
    public static final String ALREADY_READ_COLUMN = "already_read";

    /**
     * The recipient is kept as a plain id plus a copied name, not as a foreign object.
     */
    @DatabaseField(columnName = RECIPIENT_ID_COLUMN)
    private int recipientId;

    @DatabaseField(columnName = RECIPIENT_NAME_COLUMN)
    private String recipientName;

    /**
     * A primitive boolean, so a new instance starts as unread (false) until setAlreadyRead is
     * called.
     */
    @DatabaseField(columnName = ALREADY_READ_COLUMN)
    private boolean alreadyRead;

    public int getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(int recipientId) {
        this.recipientId = recipientId;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public boolean isAlreadyRead() {
        return alreadyRead;
    }

    public void setAlreadyRead(boolean alreadyRead) {
        this.alreadyRead = alreadyRead;
    }
}
