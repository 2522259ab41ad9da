/*
 * Stores one localized version of a facility's title, brief description and full description as
 * its own row. The row is tied back to the facility through the "owner" foreign-key column. Text
 * goes in through the plain setters, and setOwnerId binds the row to a facility by id.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.FacilityModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FacilityLocalization.TABLE_NAME)
public class FacilityLocalization extends BaseLocalization {
    public static final String TABLE_NAME = "FacilityLocalization";
    public static final String TITLE_COLUMN = "localizedFacilityTitle";
    public static final String BRIEF_DESCRIPTION_COLUMN = "localizedFacilityBriefDescr";
    public static final String FULL_DESCRIPTION_COLUMN = "localizedFacilityFullDescr";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
    private String briefDescription;

    public String getBriefDescription() {
        return briefDescription;
    }

    public void setBriefDescription(String briefDescription) {
        this.briefDescription = briefDescription;
    }

    @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
    private String fullDescription;

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    /**
     * Creates a bare FacilityModel holding only the id when none is held yet. A second call
     * changes the id on the same object, e.g. setOwnerId(7) then setOwnerId(9) leaves one owner
     * with id 9.
     */
    @Override
    public void setOwnerId(int id) {
        if (ownerId == null)
            ownerId = new FacilityModel();
        ownerId.setId(id);
    }

    /**
     * ORMLite stores just the owner's id here, and a row read back has an owner object with only
     * its id filled.
     */
    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private FacilityModel ownerId;
}
