/*
 * ORMLite row holding one language's title and description for an auction, stored in the
 * AuctionLocalization table. The row points to its AuctionModel through the owner's _id in the
 * owner column. Its language is read through the getLanguage method inherited from
 * BaseLocalization, which BaseLocalizableModel uses to pick the row.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.AuctionModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AuctionLocalization.TABLE_NAME)
public class AuctionLocalization extends BaseLocalization
{
    public static final String TABLE_NAME="AuctionLocalization";
    public static final String DESCRIPTION_COLUMN="localizedAuctionDescription";
    public static final String TITLE_COLUMN="localizedAuctionTitle";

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

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description=description;
    }

    /**
     * A placeholder owner is created on the first call, and only its id is set. ORMLite then
     * persists that id as the foreign key.
     */
    @Override
    public void setOwnerId(int id)
    {
        if (ownerId == null)
            ownerId = new AuctionModel();
        ownerId.setId(id);
    }

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private AuctionModel ownerId;



}
