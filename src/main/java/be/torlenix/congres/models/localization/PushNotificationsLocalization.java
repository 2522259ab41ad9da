/*
 * Maps one row of an ORMLite table that holds a push notification's title and message, linked to a
 * PushNotificationModel through the owner column. The text fields are plain get/set pairs.
 * setOwnerId(int) links the row by building or reusing a model with only its id set.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.PushNotificationModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PushNotificationsLocalization.TABLE_NAME)
public class PushNotificationsLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "PushNotificationsLocalization";

    /**
     * These columns are named "localizedTitle" and "localizedMessage", without the type prefix
     * that several sibling tables use.
     */
    public static final String TITLE_COLUMN = "localizedTitle";
    public static final String MESSAGE_COLUMN = "localizedMessage";

    @DatabaseField(columnName = TITLE_COLUMN) private String title ;
    @DatabaseField(columnName = MESSAGE_COLUMN) private String message;

    /**
     * The "owner" column holds the "_id" of the PushNotificationModel.
     */
    @DatabaseField(
            columnName = "owner",
            foreign = true,
            foreignColumnName = "_id")
    private PushNotificationModel ownerID;

    @Override
    public void setOwnerId(int ownerId) {
        // This creates the holder object on the first call only. Later calls overwrite its id in
        // place rather than creating a new object.
        if (this.ownerID == null) {
            this.ownerID = new PushNotificationModel();
        }
        this.ownerID.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
