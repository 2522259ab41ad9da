/*
 * A photo album row with a title, a sequence number for ordering and a cover image reference.
 * setImage wraps the image id in an ImageModel stub that ORMLite saves as the foreign key.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AlbumModel.TABLE_NAME)
public class AlbumModel extends BaseDBModel {
    public static final String TABLE_NAME = "Albums";
    public static final String TITLE_COLUMN = "title";
    public static final String ORDER_COLUMN = "sequence";
    public static final String IMAGE_COLUMN = "image";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    /**
     * Because of foreignAutoCreate, creating the album also inserts the stub image as a new row
     * when its id is unset (0). With no image the column defaults to -1.
     */
    @DatabaseField(columnName = IMAGE_COLUMN, defaultValue = "-1", foreign = true, foreignColumnName = ID_COLUMN,
            foreignAutoCreate = true)
    private ImageModel image;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setImage(int imageId) {
        if (image == null)
            image = new ImageModel();
        image.setId(imageId);
    }
}
