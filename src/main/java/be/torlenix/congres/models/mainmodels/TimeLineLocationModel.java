/*
 * Maps one row of the TimeLineLocations table through ORMLite. It holds a persisted order number,
 * the localization collection for the title, and an unpersisted utility title. A location with id
 * 0 always has an empty title and so is not visible.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.TimeLineLocationLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Uses TABLE_NAME in the annotation, so the table name and the constant cannot drift apart.
 */
@DatabaseTable(tableName = TimeLineLocationModel.TABLE_NAME)
public class TimeLineLocationModel
        extends BaseLocalizableModel<TimeLineLocationLocalization>
{

    public static final String TABLE_NAME = "TimeLineLocations";
    public static final String ORDER_COLUMN = "sequence";

    @DatabaseField (columnName = ORDER_COLUMN) private int order;
    @SuppressWarnings("UnusedDeclaration")
    @ForeignCollectionField
    private ForeignCollection<TimeLineLocationLocalization> localizationFields;
    private String utilityTitle;

    @Override
    public boolean isVisible()
    {
        return !TextUtils.isEmpty(getTitle());
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    @Override
    public ForeignCollection<TimeLineLocationLocalization> getLocalizationFields()
    {
        return localizationFields;
    }

    /**
     * An id of 0 returns "" without looking up any localization, which also makes isVisible()
     * false. Any other id uses the current localization, falling back to "".
     */
    @Override public String getTitle()
    {
        if (getId() == 0)
        {
            return "";
        } else
        {
            checkCurrentLocalization();
            return currentLocalization == null ? "" : currentLocalization.getTitle();
        }
    }

    public String getUtilityTitle()
    {
        return utilityTitle;
    }

    public void setUtilityTitle(String utilityTitle)
    {
        this.utilityTitle = utilityTitle;
    }
}
