/*
 * Maps one row of the FileEntities table through ORMLite: a file's link, its category stored by
 * id, an isNeedUpdate flag, and a foreign collection of FileEntityLocalization rows. getTitle
 * resolves the current localization through checkCurrentLocalization and returns an empty string
 * when none is selected. isVisible treats an empty title as hidden.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.FileEntityLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FileEntityModel.TABLE_NAME)
public class FileEntityModel extends BaseLocalizableModel<FileEntityLocalization> {
    public static final String TABLE_NAME = "FileEntities";

    public static final String CATEGORY_COLUMN = "categoryId";
    public static final String LINK_COLUMN = "link";
    public static final String IS_NEED_UPDATE = "isNeedUpdate";


    @DatabaseField(columnName = LINK_COLUMN)
    private String link;
    /**
     * Only the category id is persisted. setCategory reuses the current CategoryModel or creates a
     * placeholder before setting the id, so it changes the id on the same instance that
     * getCategory returns.
     */
    @DatabaseField(columnName = CATEGORY_COLUMN, foreign = true, foreignColumnName = "_id")
    private CategoryModel category;
    @ForeignCollectionField
    private ForeignCollection<FileEntityLocalization> localizationsFields;

    /**
     * The flag is stored and returned exactly as set; nothing in this class sets or clears it on
     * its own.
     */
    @DatabaseField(columnName = IS_NEED_UPDATE)
    private boolean isNeedUpdate;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public CategoryModel getCategory() {
        return category;
    }

    public void setCategory(int categoryId) {
        if (category == null)
            category = new CategoryModel();
        category.setId(categoryId);
    }

    @Override
    public ForeignCollection<FileEntityLocalization> getLocalizationFields() {
        return localizationsFields;
    }

    @Override
    public boolean isVisible() {
        // Returns false when getTitle yields null or an empty string, including when no
        // localization is selected.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public boolean isNeedUpdate() {
        return isNeedUpdate;
    }

    public void setIsNeedUpdate(boolean isNeedUpdate) {
        this.isNeedUpdate = isNeedUpdate;
    }
}
