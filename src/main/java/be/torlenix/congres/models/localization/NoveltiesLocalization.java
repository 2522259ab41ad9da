/*
 * Maps one row of an ORMLite table that holds a novelty's title, brief description and full
 * description, linked to a NoveltiesModel through the owner column. The text fields are plain
 * get/set pairs. setOwnerId(int) links the row to its owner by building or reusing a
 * NoveltiesModel and setting only its id.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.NoveltiesModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = NoveltiesLocalization.TABLE_NAME)
public class NoveltiesLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "NoveltiesLocalization";

    /**
     * Unlike the News and Program tables, these columns have no prefix, so a query written for one
     * of those tables cannot be reused here by copying its column strings.
     */
    public static final String BRIEF_DESCRIPTION_COLUMN = "briefDescription";
    public static final String FULL_DESCRIPTION_COLUMN = "fullDescription";
    public static final String TITLE_COLUMN = "title";

    @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN) private String briefDescription;
    @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN) private String fullDescription;
    @DatabaseField(columnName = TITLE_COLUMN) private String title;

    /**
     * The "owner" column receives the "_id" of the referenced NoveltiesModel.
     */
    @DatabaseField(
            columnName = "owner",
            foreign = true,
            foreignColumnName = "_id")
    private NoveltiesModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // The model is created only once and then reused. Calling this again changes the id of
        // that same object rather than replacing it, so every reference to it sees the change.
        if (this.ownerId == null) {
            this.ownerId = new NoveltiesModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getBriefDescription() {
        return briefDescription;
    }

    public void setBriefDescription(String briefDescription) {
        this.briefDescription = briefDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
