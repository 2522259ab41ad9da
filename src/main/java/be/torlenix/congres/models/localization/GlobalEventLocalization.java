/*
 * ORMLite row holding one language's title and description for a global event, in the
 * GlobalEventLocalization table. The row is tied to its GlobalEventModel by the owner's _id in the
 * owner column, and the inherited language decides which row applies.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.GlobalEventModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = GlobalEventLocalization.TABLE_NAME)
public class GlobalEventLocalization extends BaseLocalization {
    public static final String TABLE_NAME = "GlobalEventLocalization";
    public static final String TITLE_COLUMN = "localizedGlobalEventTitle";
    public static final String DESCRIPTION_COLUMN = "localizedGlobalEventDescription";

    /**
     * A placeholder owner is created only when none is present. Later calls replace only its id,
     * and that id is the value stored as the foreign key.
     */
    @Override
    public void setOwnerId(int id) {
        if (ownerID == null)
            ownerID = new GlobalEventModel();

        ownerID.setId(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private GlobalEventModel ownerID;
}
