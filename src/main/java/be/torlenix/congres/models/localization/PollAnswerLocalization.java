/*
 * Maps one row of an ORMLite table that holds a poll answer's title and description, linked to a
 * PollAnswerModel through the owner column. The owner can be set in two ways: by id, which fills
 * in a model created or reused inside this object, or by passing a whole PollAnswerModel, which
 * replaces the reference.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.PollAnswerModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PollAnswerLocalization.TABLE_NAME)
public class PollAnswerLocalization extends BaseLocalization {
    public static final String TABLE_NAME = "PollAnswerLocalization";

    public static final String TITLE_COLUMN = "title";
    public static final String DESCRIPTION_COLUMN = "localizedPollAnswerDescription";

    @DatabaseField(columnName = TITLE_COLUMN) private String title;
    @DatabaseField(columnName = DESCRIPTION_COLUMN) private String description;

    /**
     * The "owner" column holds the "_id" of the referenced PollAnswerModel.
     */
    @DatabaseField(
            columnName = "owner",
            foreign = true,
            foreignColumnName = "_id")
    private PollAnswerModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // After an int id is set, the owner is a bare model with only its id set here. If a shared
        // model was passed in earlier through the other setter, that shared object's id is
        // overwritten.
        if (this.ownerId == null) {
            this.ownerId = new PollAnswerModel();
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

    /**
     * This returns the same model object held by this row, not a copy, and it is null until one of
     * the setOwnerId overloads has run.
     */
    public PollAnswerModel getOwnerId() {
        return ownerId;
    }

    /**
     * This replaces the reference outright. Passing null clears it, and the next setOwnerId(int)
     * call then creates a fresh model.
     */
    public void setOwnerId(PollAnswerModel ownerId) {
        this.ownerId = ownerId;
    }
}
