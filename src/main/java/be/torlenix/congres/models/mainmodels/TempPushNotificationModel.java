package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.ManyToManyRelation;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The SHA1 of a push notification already received, so that the same push is saved once.
 */
@DatabaseTable(tableName = TempPushNotificationModel.TABLE_NAME)
public class TempPushNotificationModel extends ManyToManyRelation {
    public static final String TABLE_NAME = "TempPushNotification";
    public static final String SHA1_COLUMN = "push_sha1";

    @DatabaseField(columnName = SHA1_COLUMN)
    private String sha1;

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }
}
