/*
 * Holds a sponsor's title, brief description and full description for one language in its own
 * table, with the "owner" column pointing at the sponsor's id. setOwnerId supplies that link by
 * wrapping the id in a SponsorModel stub, which ORMLite persists as the foreign key.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.SponsorModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SponsorLocalization.TABLE_NAME)
public class SponsorLocalization extends BaseLocalization {
    public static final String TABLE_NAME = "SponsorLocalization";
    public static final String TITLE_COLUMN = "localizedSponsorTitle";
    public static final String BRIEF_DESCRIPTION_COLUMN = "localizedSponsorBriefDescription";
    public static final String FULL_DESCRIPTION_COLUMN = "localizedSponsorFullDescription";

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
     * Creates the stub only if none is held, then sets its id. Repeated calls change the same
     * SponsorModel rather than building a new one.
     */
    @Override
    public void setOwnerId(int id) {
        if (ownerId == null)
            ownerId = new SponsorModel();
        ownerId.setId(id);
    }

    /**
     * Only the id of this object is written, or filled in on read.
     */
    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private SponsorModel ownerId;
}
