/*
 * ORMLite row storing one language's title for a category, in the CategoryLocalization table,
 * linked to its CategoryModel through the owner column, which holds the owner's _id.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.CategoryModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CategoryLocalization.TABLE_NAME)
public class CategoryLocalization extends BaseLocalization {
    public static final String TABLE_NAME = "CategoryLocalization";
    public static final String TITLE_COLUMN = "localizedCategoryTitle";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * The owner is a placeholder carrying only the given id. It is created on the first call and
     * updated on later calls.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (owner == null)
            owner = new CategoryModel();
        owner.setId(ownerId);
    }

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private CategoryModel owner;
}
