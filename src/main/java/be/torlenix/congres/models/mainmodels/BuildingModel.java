/*
 * A building with integer coordinates and a sort order, whose display title comes from its
 * localization rows. ORMLite fills localizationFields with the BuildingLocalization rows that
 * point at it.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.BuildingLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = BuildingModel.TABLE_NAME)
public class BuildingModel extends BaseLocalizableModel<BuildingLocalization> {
    public static final String TABLE_NAME = "Buildings";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String ORDER_COLUMN = "order_column";

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private int longitude;

    @DatabaseField(columnName = LATITUDE_COLUMN)
    private int latitude;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @ForeignCollectionField
    private ForeignCollection<BuildingLocalization> localizationFields;

    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public boolean isVisible() {
        // A building counts as visible only when the current localization gives a non-empty title.
        // A missing localization yields "", and TextUtils.isEmpty also treats a null title as
        // empty.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        // Called first so the inherited currentLocalization is read only after the base class has
        // had its chance to set it. The field may still be null, hence the "" fallback.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public ForeignCollection<BuildingLocalization> getLocalizationFields() {
        return localizationFields;
    }
}
