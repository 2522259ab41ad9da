/*
 * ORMLite row holding one language's title and body text for a content page, in the
 * ContentPageLocalization table. The row points to its ContentPageModel through the owner's _id in
 * the owner column.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.ContentPageModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ContentPageLocalization.TABLE_NAME)
public class ContentPageLocalization extends BaseLocalization
{
    public static final String TABLE_NAME = "ContentPageLocalization";
    public static final String TITLE_COLUMN = "localizedContentPageTitle";
    public static final String CONTENT_COLUMN = "localizedContentPageContent";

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

    /**
     * The page body is kept in the fullDescription field, which is stored in the
     * localizedContentPageContent column. getContent and setContent are its only accessors.
     */
    public String getContent()
    {
        return fullDescription;
    }

    public void setContent(String fullDescription)
    {
        this.fullDescription = fullDescription;
    }

    @DatabaseField(columnName = CONTENT_COLUMN)
    private String fullDescription;

    /**
     * A placeholder owner is created on the first call, and only its id is set, so ORMLite writes
     * that id as the foreign key.
     */
    @Override
    public void setOwnerId(int ownerId)
    {
        if (owner == null)
            owner = new ContentPageModel();
        owner.setId(ownerId);
    }

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private ContentPageModel owner;
}
