/*
 * Maps one row of an ORMLite table that holds a tag's title, linked to a TagModel through the
 * owner column. setOwnerId(int) links the row by building or reusing a TagModel that carries only
 * the given id.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.TagModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TagsLocalization.TABLE_NAME)
public class TagsLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "TagsLocalization";

    public static final String TITLE_COLUMN = "localizedTagsTitle";

    @DatabaseField(columnName = TITLE_COLUMN) private String title;

    /**
     * The "owner" column stores the "_id" of the TagModel.
     */
    @DatabaseField(
            columnName = "owner",
            foreign = true,
            foreignColumnName = "_id")
    private TagModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // The holder is created on the first call only. After that its id is overwritten, so any
        // code sharing that TagModel object sees the change.
        if (this.ownerId == null) {
            this.ownerId = new TagModel();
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
