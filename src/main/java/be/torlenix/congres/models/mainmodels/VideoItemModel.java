/*
 * Maps one video to the VideoItems table: link, identifier, sort order, localized titles and a
 * foreign reference to its album. Albums are stored by id only, so setAlbum(int) can link a video
 * without loading the album. Titles come from the current localization, as in VideoAlbumModel. The
 * selected flag is in-memory state next to the stored fields.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.VideoItemLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = VideoItemModel.TABLE_NAME)
public class VideoItemModel extends BaseLocalizableModel<VideoItemLocalization> implements Comparable<VideoItemModel>{
    public static final String TABLE_NAME = "VideoItems";
    public static final String IMAGE_COLUMN = "image";
    public final static String ORDER_COLUMN = "sequence";
    public final static String LINK_COLUMN = "link";
    public final static String IDENTIFIER_COLUMN = "identifier";
    public final static String ALBUM_COLUMN = "album";
    @DatabaseField(columnName = LINK_COLUMN)
    private String link;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = IDENTIFIER_COLUMN)
    private String identifier;

    /**
     * ORMLite fills this collection with the VideoItemLocalization rows whose owner column points
     * at this video.
     */
    @ForeignCollectionField (columnName = "owner")
    private ForeignCollection<VideoItemLocalization> localizationFields;

    /**
     * Foreign field: ORMLite writes only the album's _id into the album column.
     */
    @DatabaseField(columnName = ALBUM_COLUMN, foreign = true, foreignColumnName = "_id")
    private VideoAlbumModel album;

    public VideoAlbumModel getAlbum() {
        return album;
    }

    /**
     * Reuses an existing album object and changes only its id, so any other holder of that same
     * instance sees the new id too; a new album object is created only when none is set.
     */
    public void setAlbum(int id) {
        if(album == null)
            album = new VideoAlbumModel();
        album.setId(id);
    }

    public void setAlbum(VideoAlbumModel album) {
        this.album = album;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public ImageModel getImage() {
        // Returns the image field inherited from the base class.
        return image;
    }

    /**
     * Has no DatabaseField annotation, so ORMLite never stores it; it lives only as long as this
     * object.
     */
    private boolean isSelected;

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public ForeignCollection<VideoItemLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        // Falls back to an empty string when no localization is current, which makes isVisible
        // false.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public int compareTo(VideoItemModel another) {
        // Orders by sequence only; unlike VideoAlbumModel there is no title tie-break, so equal
        // orders compare as 0.
        return order - another.order;
    }
}
