/*
 * Maps an ORMLite table row that links to a TimeLineMessageModel through the owner column. This
 * class declares no text columns of its own.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.TimeLineMessageModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TimeLineMessageLocalization.TABLE_NAME)
public class TimeLineMessageLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "TimeLineMessageLocalization";

    /**
     * The "owner" column holds the TimeLineMessageModel's "_id".
     */
    @DatabaseField(
            columnName = "owner",
            foreign = true,
            foreignColumnName = "_id")
    private TimeLineMessageModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // The holder is created on the first call. Later calls overwrite its id in place, which
        // any other reference to that object also sees.
        if (this.ownerId == null) {
            this.ownerId = new TimeLineMessageModel();
        }
        this.ownerId.setId(ownerId);
    }
}
