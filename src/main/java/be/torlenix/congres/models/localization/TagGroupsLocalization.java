/*
 * Maps one row of an ORMLite table that holds a tag group's title, linked to a TagGroupModel
 * through the owner column. setOwnerId(int) links the row by building or reusing a TagGroupModel
 * with only its id set.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.TagGroupModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TagGroupsLocalization.TABLE_NAME)
public class TagGroupsLocalization extends BaseLocalization {
    public static final String TABLE_NAME = "TagGroupsLocalization";

    public static final String TITLE_COLUMN = "localizedTagGroupTitle";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * ORMLite writes the TagGroupModel's "_id" into the "owner" column.
     */
    @DatabaseField(
            columnName = "owner",
            foreign = true,
            foreignColumnName = "_id")
    private TagGroupModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // The model is created once and then reused. A repeated call changes that object's id in
        // place, so every reference to it sees the new value.
        if (this.ownerId == null) {
            this.ownerId = new TagGroupModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
