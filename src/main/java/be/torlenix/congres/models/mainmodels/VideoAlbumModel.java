/*
 * Maps a video album to the VideoAlbums table, with its titles held in a foreign collection of
 * VideoAlbumLocalization rows joined on their owner column. The title comes from the current
 * localization chosen by the base class. Visibility and sort order both build on that title.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.VideoAlbumLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = VideoAlbumModel.TABLE_NAME)
public class VideoAlbumModel extends BaseLocalizableModel<VideoAlbumLocalization> implements Comparable<VideoAlbumModel>{
    public static final String TABLE_NAME = "VideoAlbums";
    public static final String IMAGE_COLUMN = "image";
    public final static String ORDER_COLUMN = "sequence";

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    /**
     * ORMLite fills this collection with the localization rows whose owner column points at this
     * album.
     */
    @ForeignCollectionField (columnName = "owner")
    private ForeignCollection<VideoAlbumLocalization> localizationFields;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public ForeignCollection<VideoAlbumLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        // Called first so currentLocalization is set up before it is read; with no localization
        // the title is the empty string, not null.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public boolean isVisible() {
        // An album with no title in the current localization counts as hidden.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public int compareTo(VideoAlbumModel another) {
        // Sorts by ascending sequence first: order 2 against order 5 gives -3.
        int result = order - another.order;
        // Titles break a tie only when both are non-empty, compared ignoring case; if either is
        // empty, equal orders compare as 0.
        if(result == 0 && !TextUtils.isEmpty(getTitle()) && !TextUtils.isEmpty(another.getTitle())) {
            result = getTitle().compareToIgnoreCase(another.getTitle());
        }
        return result;
    }
}
