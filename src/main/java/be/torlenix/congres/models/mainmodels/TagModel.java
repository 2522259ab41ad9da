/*
 * Maps one row of the Tags table through ORMLite. It holds the order number, the owning group id,
 * the and_conditional flag and the TagsLocalization collection the title comes from. An
 * unpersisted checked flag carries selection state in memory. Tags sort naturally by sequence
 * number and then title. getComparator() builds a comparator for a chosen SortParameter.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.TagsLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@SuppressWarnings("UnusedDeclaration")
@DatabaseTable (tableName = "Tags")
public class TagModel extends BaseLocalizableModel<TagsLocalization>
    implements Comparable<TagModel>
{
    public static final String TABLE_NAME = "Tags";
    public static final String ORDER_COLUMN = "order_column";
    public static final String GROUP_ID_COLUMN = "groupId";
    public static final String AND_CONDITIONAL_COLUMN = "and_conditional";

    // A projection for a raw query in which the tags table is aliased T. The order column is
    // qualified with "T." but and_conditional is not, so that name must be unique across the
    // joined tables. The array is static, public and not final, so any code can replace or edit
    // it.
    public static String[] TAGS_COLUMNS = {"T._id",
        "localizedTagsTitle", "T." + ORDER_COLUMN, AND_CONDITIONAL_COLUMN};

    @DatabaseField (columnName = ORDER_COLUMN) private int sequenceNumber;
    // Holds the id of the owning tag group as a plain int column, not as an ORMLite foreign
    // object.
    @DatabaseField (columnName = GROUP_ID_COLUMN) private int groupId;
    @DatabaseField (columnName = AND_CONDITIONAL_COLUMN) private boolean andConditional;

    @ForeignCollectionField (columnName = "owner") private ForeignCollection<
        TagsLocalization> localizationFields;
    // Has no @DatabaseField, so it is never stored and starts as false on each loaded instance.
    private boolean isChecked;

    /**
     * SQNumber of tag. Not necessarily unique over all tags
     * @return the SQNumber
     */
    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    /**
     * Set sequence number, for ordering the tags
     * @param sequenceNumber sequence number
     */
    public void setSequenceNumber(int sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
    }

    public boolean isAndConditional()
    {
        return andConditional;
    }

    public void setAndConditional(boolean andConditional)
    {
        this.andConditional = andConditional;
    }

    public boolean isChecked()
    {
        return isChecked;
    }

    public void setChecked(boolean isChecked)
    {
        this.isChecked = isChecked;
    }

    @Override
    public boolean isVisible()
    {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<TagsLocalization> getLocalizationFields()
    {
        return this.localizationFields;
    }

    // A null argument sorts first. Otherwise the lower sequenceNumber comes first, and ties fall
    // back to the title ignoring case, for example "apple" before "Banana".
    @Override
    public int compareTo(TagModel another)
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
       // When no localization is set the result is "", so the title comparisons never meet a null.
       checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public String toString()
    {
        return getTitle();
    }

    public enum SortParameter {BY_ORDER, BY_TITLE}

    // Keeps the varargs array as given. Called with no parameters, the comparator treats all tags
    // as equal.
    public static Comparator<TagModel> getComparator(final SortParameter... sortParameters)
    {
        return new TagComparator(sortParameters);
    }

    private static class TagComparator implements Comparator<TagModel>
    {
        private SortParameter[] parameters;

        private TagComparator(SortParameter[] parameters)
        {
            this.parameters = parameters;
        }

        /**
         * Only the first parameter ever counts, because each case returns. BY_ORDER sorts by
         * sequence number and then title ignoring case. BY_TITLE compares titles case-sensitively,
         * so "Banana" ('B' = 66) sorts before "apple" ('a' = 97).
         */
        @Override
        public int compare(TagModel lhs, TagModel rhs)
        {
            // the first known sort parameter decides the order
            for (SortParameter parameter : parameters)
            {
                switch (parameter)
                {
                    case BY_ORDER:
                        int lhsSN = lhs.getSequenceNumber();
                        int rhsSN = rhs.getSequenceNumber();
                        return lhsSN > rhsSN ? 1 : lhsSN < rhsSN ? -1 : lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                    case BY_TITLE:
                        return lhs.getTitle().compareTo(rhs.getTitle());
                }
            }
            // Reached only when the parameter array is empty, since both enum cases return.
            return 0;
        }

    }
}
