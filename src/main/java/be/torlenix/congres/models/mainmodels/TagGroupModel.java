/*
 * Maps one row of the TagGroups table through ORMLite. It holds an order number, two flags for
 * user and timeline use, and the TagGroupsLocalization collection the title comes from. Groups
 * sort by sequence number, then by title ignoring case. toString() and isVisible() both go through
 * the localized title.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.TagGroupsLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TagGroups")
public class TagGroupModel extends BaseLocalizableModel<TagGroupsLocalization>
    implements Comparable<TagGroupModel>
{
    public static final String TABLE_NAME = "TagGroups";
    /**
     * The column name is "order_column", not "order", so it needs no quoting in SQL.
     */
    public static final String ORDER_COLUMN = "order_column";
    public static final String FOR_USER_COLUMN = "userGroup";
    public static final String FOR_TIME_LINE_COLUMN = "timelineGroup";

    /**
     * A projection for a raw query in which the groups table is aliased G and the localized title
     * is returned as localizedTagGroupTitle. Neither name is a column this class declares.
     */
    public static final String[] COLUMNS = {"G._id", "localizedTagGroupTitle"};

    @DatabaseField(columnName = ORDER_COLUMN) private int sequenceNumber;
    @DatabaseField(columnName = FOR_USER_COLUMN) private boolean forUser;
    @DatabaseField(columnName = FOR_TIME_LINE_COLUMN) private boolean forTimeline;

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<TagGroupsLocalization> localizationFields;

    public boolean isForUser()
    {
        return forUser;
    }

    public void setForUser(boolean forUser)
    {
        this.forUser = forUser;
    }

    public boolean isForTimeline()
    {
        return forTimeline;
    }

    public void setForTimeline(boolean forTimeline)
    {
        this.forTimeline = forTimeline;
    }

    /**
     * SQNumber of group
     * @return the SQNumber
     */
    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    /**
     * Set sequence number, for ordering the groups
     * @param sequenceNumber sequence number
     */
    public void setSequenceNumber(int sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public boolean isVisible()
    {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<TagGroupsLocalization> getLocalizationFields()
    {
        return this.localizationFields;
    }

    /**
     * A null argument sorts first because this object reports itself as greater. Otherwise the
     * lower sequenceNumber wins, so 1 against 3 gives -1. Equal numbers fall back to the title,
     * ignoring case.
     */
    @Override
    public int compareTo(TagGroupModel another)
    {
        if (another == null)
        {
            return 1;
        } else if (sequenceNumber > another.sequenceNumber)
        {
            return 1;
        } else if (sequenceNumber < another.sequenceNumber)
        {
            return -1;
        } else
        { // sequenceNumber is equal
            return getTitle().compareToIgnoreCase(another.getTitle());
        }
    }

    @Override
    public String getTitle()
    {
       // When no localization is set the result is "", which keeps compareTo and toString() free
       // of nulls.
       checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    /**
     * String conversion yields the localized title, or "" when there is none.
     */
    @Override
    public String toString()
    {
        return getTitle();
    }
}
