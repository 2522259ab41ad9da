/*
 * ORMLite row holding one language's title, brief description and full description for an
 * exhibitor, in the ExhibitorLocalization table. The row is linked to its ExhibitorModel by the
 * owner's _id in the owner column. The two descriptions are separate columns, so each can be set
 * or read without touching the other.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.ExhibitorModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ExhibitorLocalization.TABLE_NAME)
public class ExhibitorLocalization extends BaseLocalization {
    public static final String TABLE_NAME = "ExhibitorLocalization";
    public static final String BRIEF_DESCRIPTION_COLUMN = "localizedExhibitorBriefDescription";
    public static final String FULL_DESCRIPTION_COLUMN = "localizedExhibitorFullDescription";
    public static final String TITLE_COLUMN = "title";
    /**
     * A placeholder owner is created on the first call, and only its id is set. That id becomes
     * the foreign key written to the owner column.
     */
    @Override
    public void setOwnerId(int id) {
        if (ownerId == null)
            ownerId = new ExhibitorModel();
        ownerId.setId(id);
    }

    @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
    private String briefDescription;
    public String getBriefDescription() {
        return briefDescription;
    }
    public void setBriefDescription(String description) {
        this.briefDescription = description;
    }

    @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
    private String fullDescription;
    public String getFullDescription() {
        return fullDescription;
    }
    public void setFullDescription(String description) {
        this.fullDescription = description;
    }

    /**
     * This column is named plainly "title", unlike the more specific column names used for the two
     * descriptions.
     */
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
    private ExhibitorModel ownerId;
}
