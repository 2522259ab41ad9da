/*
 * ORMLite row storing one language's title for a location, in the LocationLocalization table,
 * linked to its LocationModel through the owner's _id in the owner column.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.LocationModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LocationLocalization.TABLE_NAME)
public class LocationLocalization extends BaseLocalization
{
    public static final String TABLE_NAME="LocationLocalization";
    public static final String TITLE_COLUMN="localizedLocationTitle";

    /**
     * Reuses any existing owner object; otherwise an empty model is created, and only the id is
     * filled in for the foreign key.
     */
    @Override
    public void setOwnerId(int id)
    {
        if (ownerId==null)
            ownerId=new LocationModel();
        ownerId.setId(id);
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title=title;
    }

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private LocationModel ownerId;
}
