/*
 * Maps one row of an ORMLite table that holds a poll's title and description, plus the title and
 * text of its thanks message, linked to a PollModel through the owner column. The text fields are
 * plain get/set pairs. The owner can be set by id, which fills in a model created or reused here,
 * or by handing over a whole PollModel, which replaces the reference.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.PollModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PollLocalization.TABLE_NAME)
public class PollLocalization extends BaseLocalization {
    public static final String TABLE_NAME = "PollLocalization";

    /**
     * TITLE_COLUMN is the bare "title", while the other three columns carry a "localizedPoll"
     * prefix, so queries should use the constants and not assume one naming pattern.
     */
    public static final String TITLE_COLUMN = "title";
    public static final String DESCRIPTION_COLUMN = "localizedPollDescription";

    /**
     * The thanks columns hold a second pair of texts, separate from the poll's own title and
     * description.
     */
    public static final String THANKS_TITLE_COLUMN = "localizedPollThanksTitle";
    public static final String THANKS_DESCRIPTION_COLUMN = "localizedPollThanksDescription";

    @DatabaseField(columnName = TITLE_COLUMN) private String title;
    @DatabaseField(columnName = DESCRIPTION_COLUMN) private String description;
    @DatabaseField(columnName = THANKS_TITLE_COLUMN) private String thanksTitle;
    @DatabaseField(columnName = THANKS_DESCRIPTION_COLUMN) private String thanksDescription;

    /**
     * The "owner" column stores the "_id" of the referenced PollModel.
     */
    @DatabaseField(
            columnName = "owner",
            foreign = true,
            foreignColumnName = "_id")
    private PollModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // A model is created only when none is held yet. Otherwise the held one, which may have
        // been passed in through setOwnerId(PollModel) and shared elsewhere, gets its id
        // overwritten.
        if (this.ownerId == null) {
            this.ownerId = new PollModel();
        }
        this.ownerId.setId(ownerId);
    }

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

    public String getThanksTitle() {
        return thanksTitle;
    }

    public void setThanksTitle(String thanksTitle) {
        this.thanksTitle = thanksTitle;
    }

    public String getThanksDescription() {
        return thanksDescription;
    }

    public void setThanksDescription(String thanksDescription) {
        this.thanksDescription = thanksDescription;
    }

    /**
     * This returns the held object itself. It is null until an owner is set.
     */
    public PollModel getOwnerId() {
        return ownerId;
    }

    /**
     * This swaps in the given model, or null. Later calls to setOwnerId(int) then change that
     * object's id.
     */
    public void setOwnerId(PollModel ownerId) {
        this.ownerId = ownerId;
    }
}
