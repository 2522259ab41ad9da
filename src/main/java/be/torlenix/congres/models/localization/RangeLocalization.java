/*
 * Maps one row of an ORMLite table that holds a single localized alias for a RangeModel, linked
 * through the owner column. setOwnerId(int) links the row by building or reusing a RangeModel that
 * carries only that id.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.RangeModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = RangeLocalization.TABLE_NAME)
public class RangeLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "RangeLocalization";

    public static final String ALIAS_COLUMN = "alias";

    @DatabaseField(columnName = ALIAS_COLUMN) private String alias;

    /**
     * ORMLite stores the RangeModel's "_id" value in the "owner" column.
     */
    @DatabaseField(
            columnName = "owner",
            foreign = true,
            foreignColumnName = "_id")
    private RangeModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // After the first call the same RangeModel is reused, so a repeated call changes its id
        // rather than replacing it.
        if (this.ownerId == null) {
            this.ownerId = new RangeModel();
        }
        this.ownerId.setId(ownerId);
    }


    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
