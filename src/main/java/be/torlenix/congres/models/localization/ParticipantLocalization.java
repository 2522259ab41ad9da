/*
 * Stores one localized version of a participant's first name, last name and two descriptions as a
 * separate row that points at its participant through the "owner" column. The owning
 * ParticipantModel exists only as an id-carrying stub created by setOwnerId, and ORMLite saves
 * that stub's id as the foreign key. The participant's own fields are not loaded with it.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.ParticipantModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ParticipantLocalization.TABLE_NAME)
public class ParticipantLocalization extends BaseLocalization {
    public static final String TABLE_NAME = "ParticipantLocalization";
    public static final String FIRST_NAME_COLUMN = "localizedParticipantFirstName";
    public static final String LAST_NAME_COLUMN = "localizedParticipantFullName";
    public static final String BRIEF_DESCRIPTION_COLUMN = "localizedParticipantBriefDescription";
    public static final String FULL_DESCRIPTION_COLUMN = "localizedParticipantFullDescription";

    @DatabaseField(columnName = FIRST_NAME_COLUMN)
    private String firstName;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @DatabaseField(columnName = LAST_NAME_COLUMN)
    private String lastName;

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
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
     * Creates the stub on first use and afterwards only rewrites its id, so the same
     * ParticipantModel instance is kept across calls. An id of 0 is stored as given.
     */
    @Override
    public void setOwnerId(int id) {
        if (ownerId == null)
            ownerId = new ParticipantModel();
        ownerId.setId(id);
    }

    /**
     * Holds the owner model rather than an int, and ORMLite reads and writes only its id in the
     * "owner" column.
     */
    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private ParticipantModel ownerId;
}
