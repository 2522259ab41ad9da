/*
 * Maps a coupon to one ORMLite table holding its code, an activation flag and a link to an image
 * row. The image is kept as a foreign ImageModel that may carry only its id.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A coupon; its title and description are kept in Localizations with action type 74.
 */
@DatabaseTable(tableName = CouponModel.TABLE_NAME)
public class CouponModel extends BaseDBModel {
    public static final String TABLE_NAME = "CouponModel";
    public static final String IMAGE_COLUMN = "image";
    public static final String CODE_COLUMN = "code";
    public static final String ACTIVATED_COLUMN = "activated";

    /**
     * Only the image's id is stored in this column. A row with no image holds the column default
     * -1. With foreignAutoCreate, ORMLite creates the ImageModel row when this model is created
     * and the image's id is not yet set.
     */
    @DatabaseField(columnName = IMAGE_COLUMN, defaultValue = "-1", foreign = true, foreignColumnName = ID_COLUMN,
            foreignAutoCreate = true)
    private ImageModel image;

    @DatabaseField(columnName = CODE_COLUMN)
    private String code;

    @DatabaseField(columnName = ACTIVATED_COLUMN)
    private boolean activated;

    /**
     * Returns -1 when no image object is attached, the same value the column defaults to.
     */
    public int getImageId() {
        return image == null ? -1 : image.getId();
    }

    /**
     * Builds a placeholder ImageModel holding only the id, or changes the id of the one already
     * attached, so the foreign column gets that id.
     */
    public void setImage(int imageId) {
        if (image == null)
            image = new ImageModel();
        image.setId(imageId);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}
