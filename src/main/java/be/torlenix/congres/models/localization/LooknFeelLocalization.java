/*
 * ORMLite row storing one language's title for a look-and-feel model, in the LooknFeelLocalization
 * table, tied to its LooknFeelModel by _id in the owner column.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LooknFeelLocalization.TABLE_NAME)
public class LooknFeelLocalization extends BaseLocalization
{
    public static final String TABLE_NAME="LooknFeelLocalization";

    public static final String TITLE_COLUMN="localizedLFTitle";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title=title;
    }

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private LooknFeelModel ownerId;

    /**
     * The parameter shadows the field, so this.ownerId is needed for the field. A placeholder is
     * created on the first call, and only its id is set.
     */
    @Override
    public void setOwnerId(int ownerId)
    {
        if (this.ownerId==null)
            this.ownerId=new LooknFeelModel();
        this.ownerId.setId(ownerId);
    }
}
