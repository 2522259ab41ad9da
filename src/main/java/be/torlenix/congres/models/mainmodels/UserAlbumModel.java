/*
 * Maps a user's album, a title plus an owner id, to one ORMLite table.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UserAlbumModel.TABLE_NAME)
public class UserAlbumModel extends BaseDBModel {
    public static final String TABLE_NAME = "UsersAlbums";
    public static final String TITLE_COLUMN = "title";
    public static final String USER_ID_COLUMN = "user_id";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * The owner is a plain int id, not a foreign object, so nothing in this mapping checks that
     * the user exists.
     */
    @DatabaseField(columnName = USER_ID_COLUMN)
    private int userId;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
