/*
 * ORMLite row storing one language's title for a content list, in the ContentListLocalization
 * table, with its ContentListModel referenced by _id in the owner column.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.ContentListModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ContentListLocalization.TABLE_NAME)
public class ContentListLocalization extends BaseLocalization {
    public static final String TABLE_NAME = "ContentListLocalization";
    public static final String TITLE_COLUMN = "localized_title";

    /**
     * A placeholder owner is created on the first call, and only its id is set. ORMLite writes
     * just that id to the owner column.
     */
    @Override
    public void setOwnerId(int id)
    {
        if (owner == null)
            owner = new ContentListModel();
        owner.setId(id);
    }

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private ContentListModel owner;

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
