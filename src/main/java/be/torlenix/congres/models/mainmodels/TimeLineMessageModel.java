/*
 * Maps one row of the TimeLineMessages table through ORMLite. It holds the message text, a posting
 * time, cheers and reactions counts, the user id, a flag, event fields and a content type with its
 * data. Only some of these have accessors in this class. Unlike the other localizable models, it
 * is always visible and its title is null.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.TimeLineMessageLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TimeLineMessageModel.TABLE_NAME)
public class TimeLineMessageModel extends BaseLocalizableModel<TimeLineMessageLocalization>
{
    public static final String TABLE_NAME = "TimeLineMessages";
    public static final String MESSAGE_COLUMN = "message";
    public static final String POSTED_AT_COLUMN = "postedAt";
    public static final String CHEERS_COLUMN = "cheers";
    public static final String CHEERS_COUNT_COLUMN = "cheers_count";
    public static final String USER_ID_COLUMN = "user_id";
    /**
     * This exact string is the stored column name, so changing its spelling changes the schema
     * column.
     */
    public static final String IS_FLAGGED_COLUMN = "is_flaged";
    public static final String REACTIONS_COLUMN = "reactions";
    public static final String CONTENT_ACTION_TYPE_COLUMN =
        "content_type";
    public static final String CONTENT_ACTION_DATA_COLUMN =
        "content_data";
    public static final String IS_IN_EVENT_COLUMN = "isInEvent";
    public static final String EVENT_ID_COLUMN = "eventId";

    /**
     * postedAt is stored as a long; this class has no accessor for it.
     */
    @SuppressWarnings("UnusedDeclaration") @DatabaseField(columnName = POSTED_AT_COLUMN)
    private long postedAt;
    @SuppressWarnings("UnusedDeclaration") @DatabaseField(columnName = MESSAGE_COLUMN)
    private String message;
    @SuppressWarnings("UnusedDeclaration") @DatabaseField(columnName = CHEERS_COLUMN)
    private boolean cheers;
    @SuppressWarnings("UnusedDeclaration") @DatabaseField(columnName = CHEERS_COUNT_COLUMN)
    private int cheersCount;
    @DatabaseField(columnName = REACTIONS_COLUMN) private int reactions;
    @SuppressWarnings("UnusedDeclaration") @DatabaseField(columnName = USER_ID_COLUMN)
    private int userId;
    @SuppressWarnings("UnusedDeclaration") @DatabaseField(columnName = IS_FLAGGED_COLUMN) private
    boolean flagged;

    /**
     * The event columns and the content columns are persisted but have no getters or setters in
     * this class.
     */
    @DatabaseField(columnName = IS_IN_EVENT_COLUMN) private boolean isInEvent;
    @DatabaseField(columnName = EVENT_ID_COLUMN) private int eventId;



    @DatabaseField(columnName = CONTENT_ACTION_TYPE_COLUMN) private int contentActionType;
    @DatabaseField(columnName = CONTENT_ACTION_DATA_COLUMN) private String contentData;
    /**
     * ORMLite fills this with the TimeLineMessageLocalization rows for this message; getTitle()
     * does not use it.
     */
    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<TimeLineMessageLocalization> localizationFields;

    /**
     * Always true, so unlike the other models visibility does not depend on a localization being
     * present.
     */
    @Override
    public boolean isVisible()
    {
        return true;
    }

    @Override
    public ForeignCollection<TimeLineMessageLocalization> getLocalizationFields()
    {
        return localizationFields;
    }

    /**
     * Returns null instead of "", so any caller that runs string methods on the title must check
     * for null first.
     */
    @Override
    public String getTitle()
    {
        return null;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public boolean isCheers()
    {
        return cheers;
    }

    public void setCheers(boolean cheers)
    {
        this.cheers = cheers;
    }

    public int getCheersCount()
    {
        return cheersCount;
    }

    public void setCheersCount(int cheersCount)
    {
        this.cheersCount = cheersCount;
    }

    public int getReactions()
    {
        return reactions;
    }

    public void setReactions(int reactions)
    {
        this.reactions = reactions;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    public void setFlagged(boolean flagged)
    {
        this.flagged = flagged;
    }

    /**
     * Reads the stored message column directly, not from a localization; this class has no setter
     * for it.
     */
    public String getMessage()
    {
        return message;
    }
}
