/*
 * Keeps a speaker's first name, last name, brief description and full description in one language
 * as its own row, linked to the speaker through the "owner" foreign key. The speaker is
 * represented only by a SpeakerModel stub holding its id, set through setOwnerId. ORMLite writes
 * that id and leaves the speaker row untouched.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.SpeakerModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SpeakerLocalization.TABLE_NAME)
public class SpeakerLocalization extends BaseLocalization {
    public static final String TABLE_NAME = "SpeakerLocalization";
    public static final String FIRST_NAME_COLUMN = "localizedSpeakerFirstName";
    public static final String LAST_NAME_COLUMN = "localizedSpeakerFullName";
    public static final String BRIEF_DESCRIPTION_COLUMN = "localizedSpeakerBriefDescription";
    public static final String FULL_DESCRIPTION_COLUMN = "localizedSpeakerFullDescription";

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
     * The first call creates the stub, and later calls change the id of that same instance instead
     * of replacing it. For example, ids 3 then 5 leave one stub with id 5.
     */
    @Override
    public void setOwnerId(int id) {
        if (ownerId == null)
            ownerId = new SpeakerModel();
        ownerId.setId(id);
    }

    /**
     * A foreign reference to the speaker's id column with no auto-refresh, so loaded rows carry an
     * owner with only the id set.
     */
    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private SpeakerModel ownerId;
}
