/*
 * Maps one content item to an ORMLite table by album id and URL. The URL is the only field exposed
 * for reading.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A photo in one of the user's albums.
 */
@DatabaseTable(tableName = UserContentModel.TABLE_NAME)
public class UserContentModel extends BaseDBModel {
    public static final String TABLE_NAME = "UsersContent";
    public static final String ALBUM_ID_COLUMN = "album_id";
    public static final String URL_COLUMN = "url";

    /**
     * A plain int; this mapping declares no foreign key, so nothing here ties the row to an album
     * row or removes it along with one.
     */
    @DatabaseField(columnName = ALBUM_ID_COLUMN)
    private int albumId;

    @DatabaseField(columnName = URL_COLUMN)
    private String url;

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
