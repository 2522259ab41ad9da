/*
 * Stores an integer value in the Ranges table. Its title is the alias of the current localization
 * row, and a range is visible only when that alias is non-empty.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.RangeLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = RangeModel.TABLE_NAME)
public class RangeModel extends BaseLocalizableModel<RangeLocalization> {
    public static final String TABLE_NAME = "Ranges";
    public static final String VALUE_COLUMN = "value";

    @DatabaseField(columnName = VALUE_COLUMN)
    private int value;

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<RangeLocalization> localizationFields;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public ForeignCollection<RangeLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        // The title is the localization's alias, not a title field. With no current localization
        // it is an empty string, which makes isVisible return false.
        checkCurrentLocalization();
        return (currentLocalization == null) ? "" : currentLocalization.getAlias();
    }
}
