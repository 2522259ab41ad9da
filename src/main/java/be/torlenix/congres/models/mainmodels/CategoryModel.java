/*
 * A category with a sort sequence whose title comes from the CategoryLocalization rows ORMLite
 * collects for it, read through the inherited current-localization lookup.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.CategoryLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CategoryModel.TABLE_NAME)
public class CategoryModel extends BaseLocalizableModel<CategoryLocalization> {
    public static final String TABLE_NAME = "categories";
    public static final String ORDER_COLUMN = "sequence";

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @ForeignCollectionField
    private ForeignCollection<CategoryLocalization> localizationFields;

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public boolean isVisible() {
        // Hidden when the lookup finds no localization, which gives "", or when that
        // localization's title is null or empty; TextUtils.isEmpty treats both alike.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public ForeignCollection<CategoryLocalization> getLocalizationFields() {
        return localizationFields;
    }
}
