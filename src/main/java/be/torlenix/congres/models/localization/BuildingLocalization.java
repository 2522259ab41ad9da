/*
 * ORMLite row storing one language's title for a building, in the BuildingLocalization table,
 * linked to its BuildingModel by the owner's _id in the owner column.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.BuildingModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = BuildingLocalization.TABLE_NAME)
public class BuildingLocalization extends BaseLocalization
{
    public static final String TABLE_NAME = "BuildingLocalization";
    public static final String TITLE_COLUMN = "localizedBuildingTitle";

    /**
     * Reuses the existing owner object when one exists; otherwise an empty model is created, and
     * only its id is filled in for the foreign key.
     */
    @Override
    public void setOwnerId(int id)
    {
        if (ownerId==null)
            ownerId=new BuildingModel();
        ownerId.setId(id);
    }

    @DatabaseField(foreign = true, columnName = "owner", foreignColumnName = BaseDBModel.ID_COLUMN)
    private BuildingModel ownerId;


    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;
}
