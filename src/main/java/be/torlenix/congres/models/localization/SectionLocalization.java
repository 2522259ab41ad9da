/*
 * Maps one row of an ORMLite table that holds a section's title and description, linked to a
 * SectionModel through the owner column. The text fields are plain get/set pairs. setOwnerId(int)
 * links the row by building or reusing a SectionModel that carries only the given id.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.SectionModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SectionLocalization.TABLE_NAME)
public class SectionLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "SectionLocalization";

    /**
     * Both columns carry a "localizedSection" prefix, and queries against this table should use
     * these constants.
     */
    public static final String TITLE_COLUMN = "localizedSectionTitle";
    public static final String DESCRIPTION_COLUMN = "localizedSectionDescription";

    @DatabaseField(columnName = TITLE_COLUMN) private String title;
    @DatabaseField(columnName = DESCRIPTION_COLUMN) private String description;

    /**
     * The "owner" column receives the "_id" of the SectionModel held here. Unlike most sibling
     * classes, the field is named owner, and this class has no getter for it.
     */
    @DatabaseField(
            columnName = "owner",
            foreign = true,
            foreignColumnName = "_id")
    private SectionModel owner;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setOwnerId(int ownerId) {
        // A new SectionModel is created only when none is held. On later calls the existing one
        // has its id overwritten, which any other reference to it also sees.
        if (owner == null) {
            owner = new SectionModel();
        }
        owner.setId(ownerId);
    }
}
