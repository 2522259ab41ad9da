/*
 * Stores up to four image references for one look-and-feel attribute, one for each screen density
 * bucket, in the LooknFeelImage table. Each reference is an ORMLite foreign field that keeps only
 * the ImageModel "_id" in its column. The per-density setters take a bare id and reuse or create a
 * placeholder ImageModel that holds just that id. setImage and getImage pick the matching field
 * from an LFUtils.Dpi value.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseLFAttribute;
import be.torlenix.congres.utils.LFUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LooknFeelImage.TABLE_NAME)
public class LooknFeelImage extends BaseLFAttribute {

    public static final int TYPE_BG_IMAGE = 21, TYPE_MAIN_IMAGE = 22, TYPE_ADDITIONAL_IMAGE = 23;
    public static final String TABLE_NAME = "LooknFeelImage";
    public static final String IMAGE_MDPI_COLUMN = "imageMdpi";
    public static final String IMAGE_HDPI_COLUMN = "imageHdpi";
    public static final String IMAGE_XHDPI_COLUMN = "imageXHdpi";
    public static final String IMAGE_XXHDPI_COLUMN = "imageXXHdpi";

    /**
     * With foreign = true only the referenced row's "_id" is written to this column, and
     * defaultValue "-1" is used when nothing is given. foreignAutoCreate lets ORMLite insert the
     * ImageModel row on save when that object has no id yet.
     */
    @DatabaseField(columnName = IMAGE_MDPI_COLUMN, foreign = true, foreignAutoCreate = true, defaultValue = "-1", foreignColumnName = "_id")
    private ImageModel imageMdpi;

    @DatabaseField(columnName = IMAGE_HDPI_COLUMN, foreign = true, foreignAutoCreate = true, defaultValue = "-1", foreignColumnName = "_id")
    private ImageModel imageHdpi;

    @DatabaseField(columnName = IMAGE_XHDPI_COLUMN, foreign = true, foreignAutoCreate = true, defaultValue = "-1", foreignColumnName = "_id")
    private ImageModel imageXHdpi;

    @DatabaseField(columnName = IMAGE_XXHDPI_COLUMN, foreign = true, foreignAutoCreate = true, defaultValue = "-1",foreignColumnName = "_id")
    private ImageModel imageXXHdpi;


    public ImageModel getImageMdpi() {
        return imageMdpi;
    }

    /**
     * An existing ImageModel is changed in place rather than replaced, so an object that
     * getImageMdpi returned earlier also shows the new id.
     */
    public void setImageMdpi(int imageId) {
        if (imageMdpi == null) imageMdpi = new ImageModel();
        this.imageMdpi.setId(imageId);
    }

    public ImageModel getImageHdpi() {
        return imageHdpi;
    }

    public void setImageHdpi(int imageId) {
        if (imageHdpi == null) imageHdpi = new ImageModel();
        this.imageHdpi.setId(imageId);
    }

    public ImageModel getImageXHdpi() {
        return imageXHdpi;
    }

    public void setImageXHdpi(int imageId) {
        if (imageXHdpi == null) imageXHdpi = new ImageModel();
        this.imageXHdpi.setId(imageId);
    }

    public ImageModel getImageXXHdpi() {
        return imageXXHdpi;
    }

    public void setImageXXHdpi(int imageId) {
        if (imageXXHdpi == null) imageXXHdpi = new ImageModel();
        this.imageXXHdpi.setId(imageId);
    }

    /**
     * Dpi constants not listed here leave all four fields unchanged. A null dpi throws
     * NullPointerException, as any Java switch on a null enum does.
     */
    public void setImage(int imageId, LFUtils.Dpi dpi) {
        switch (dpi) {
            case HDPI:
                setImageHdpi(imageId);
                break;
            case MDPI:
                setImageMdpi(imageId);
                break;
            case XHDPI:
                setImageXHdpi(imageId);
                break;
            case XXHDPI:
                setImageXXHdpi(imageId);
                break;
        }
    }

    /**
     * Returns null when the chosen slot was never set or loaded, and for any Dpi constant not
     * listed.
     */
    public ImageModel getImage(LFUtils.Dpi dpi) {
        switch (dpi) {
            case HDPI:
                return imageHdpi;
            case MDPI:
                return imageMdpi;
            case XHDPI:
                return imageXHdpi;
            case XXHDPI:
                return imageXXHdpi;
            default:
                return null;
        }
    }
}
