/*
 * ORMLite row that links an MMUserModel to one language through the owner column. It adds no
 * localized text of its own beyond what BaseLocalization provides.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.MMUserModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MMUserLocalization.TABLE_NAME)
public class MMUserLocalization extends BaseLocalization
{
    public static final String TABLE_NAME = "MMUserLocalization";

    @DatabaseField(foreign = true, columnName = "owner", foreignColumnName = BaseDBModel.ID_COLUMN)
    private MMUserModel ownerId;

    /**
     * Creates a placeholder owner on the first call and sets only its id, which ORMLite stores as
     * the foreign key.
     */
    @Override
    public void setOwnerId(int id)
    {
        if (ownerId == null)
            ownerId = new MMUserModel();

        ownerId.setId(id);
    }
}
