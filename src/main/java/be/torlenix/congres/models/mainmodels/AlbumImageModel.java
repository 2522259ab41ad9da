/*
 * Joins an album to one of its images with a sequence number, one row per pair in AlbumsImages.
 * setAlbum and setImage attach stub models carrying only the ids, and ORMLite saves those ids as
 * the two foreign keys.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AlbumImageModel.TABLE_NAME)
public class AlbumImageModel extends BaseDBModel {
    public static final String TABLE_NAME = "AlbumsImages";
    public static final String ORDER_COLUMN = "sequence";
    public static final String ALBUM_COLUMN = "album";
    public static final String IMAGE_COLUMN = "image";

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = ALBUM_COLUMN, foreign = true, foreignColumnName = ID_COLUMN)
    private AlbumModel album;

    /**
     * Because of foreignAutoCreate, ORMLite inserts the ImageModel stub as a new row if its id is
     * still 0 when this row is created, e.g. after setImage(0). Otherwise only the id is written.
     * The column default is -1.
     */
    @DatabaseField(columnName = IMAGE_COLUMN, defaultValue = "-1", foreign = true, foreignColumnName = ID_COLUMN,
            foreignAutoCreate = true)
    private ImageModel image;

    public void setOrder(int order) {
        this.order = order;
    }

    public void setAlbum(int albumId) {
        if (album == null)
            album = new AlbumModel();
        album.setId(albumId);
    }

    public void setImage(int imageId) {
        if (image == null)
            image = new ImageModel();
        image.setId(imageId);
    }
}
