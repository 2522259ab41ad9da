/*
 * Maps one row of an ORMLite table that holds a video album's title, linked to a VideoAlbumModel
 * through the owner column. setOwnerId(int) links the row by building or reusing a model with only
 * its id set.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.VideoAlbumModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = VideoAlbumLocalization.TABLE_NAME)
public class VideoAlbumLocalization extends BaseLocalization {

    /**
     * The table name is "VideoAlbumsLocalization", in the plural, while the class name is
     * singular, so code should refer to this constant.
     */
    public static final String TABLE_NAME = "VideoAlbumsLocalization";

    public static final String TITLE_COLUMN = "title";

    @DatabaseField(columnName = TITLE_COLUMN) private String title;

    /**
     * ORMLite writes the VideoAlbumModel's "_id" into the "owner" column.
     */
    @DatabaseField(
            columnName = "owner",
            foreign = true,
            foreignColumnName = "_id")
    private VideoAlbumModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // The model is created only once. Repeated calls change the id of that same object rather
        // than replacing it.
        if (this.ownerId == null) {
            this.ownerId = new VideoAlbumModel();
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
