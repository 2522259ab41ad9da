/*
 * ORMLite row storing one language's title for a file entity, in the FileEntityLocalization table,
 * linked to its FileEntityModel through the owner column holding the owner's _id.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.FileEntityModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FileEntityLocalization.TABLE_NAME)
public class FileEntityLocalization extends BaseLocalization {
    public static final String TABLE_NAME = "FileEntityLocalization";
    public static final String TITLE_COLUMN = "title";
    /**
     * An empty owner model is created on the first call; afterwards only its id changes, and that
     * id serves as the foreign key.
     */
    @Override
    public void setOwnerId(int id) {
        if (ownerId == null)
            ownerId = new FileEntityModel();
        ownerId.setId(id);
    }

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
    private FileEntityModel ownerId;
}
