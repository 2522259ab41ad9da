/*
 * Maps a row of the sections table, with a category link, an open flag and a sort position. Its
 * title and description come from the current localization. A section is visible only when that
 * localized title is non-empty, and both text getters return empty strings when no localization
 * applies.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.SectionLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SectionModel.TABLE_NAME)
public class SectionModel extends BaseLocalizableModel<SectionLocalization> {
    public static final String TABLE_NAME = "sections";

    public static final String CATEGORY_COLUMN = "category";
    public static final String IS_OPEN_COLUMN  = "is_open";
    /**
     * The sort position goes in a column called sequence, since ORDER is an SQL keyword.
     */
    public static final String ORDER_COLUMN = "sequence";

    @DatabaseField(columnName = CATEGORY_COLUMN, foreign = true, foreignColumnName = "_id")
    private CategoryModel category;
    @DatabaseField(columnName = IS_OPEN_COLUMN)
    private boolean isOpen;
    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @ForeignCollectionField
    private ForeignCollection<SectionLocalization> localizationsFields;

    public CategoryModel getCategory() {
        return category;
    }

    /**
     * Only an id-based setter exists. The first call creates an empty CategoryModel; later calls
     * change the id on the object already held, so every holder of that same CategoryModel
     * instance sees the change. ORMLite stores just that id in the category column.
     */
    public void setCategory(int id) {
        if (category == null) {
            category = new CategoryModel();
        }
        category.setId(id);
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public ForeignCollection<SectionLocalization> getLocalizationFields() {
        return localizationsFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        // Returns an empty string rather than null when no current localization remains after
        // checkCurrentLocalization, which keeps isVisible false for such sections.
        checkCurrentLocalization();
        return (currentLocalization == null) ? "" : currentLocalization.getTitle();
    }

    public String getDescription() {
        // Does the same lookup as getTitle for the description, returning an empty string when no
        // current localization exists.
        checkCurrentLocalization();
        return (currentLocalization == null) ? "" : currentLocalization.getDescription();
    }
}
