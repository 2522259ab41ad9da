/*
 * Generic base for models whose text lives in per-language localization rows of type T, plus an
 * optional foreign image. Subclasses supply the localization collection, the title and visibility.
 * checkCurrentLocalization caches the row matching Global.currentLanguage in currentLocalization
 * and reuses it until that language changes. BY_TITLE_COMPARATOR orders models by title, ignoring
 * case.
 */
package be.torlenix.congres.models;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.models.mainmodels.ImageModel;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;

import java.util.Comparator;

public abstract class BaseLocalizableModel <T extends BaseLocalization> extends BaseDBModel {
    //---------------------------------------------------------------------------------------------
    //Constant fields
    //---------------------------------------------------------------------------------------------

    public static final String IMAGE_COLUMN = "image";
    //---------------------------------------------------------------------------------------------
    //Class members
    //---------------------------------------------------------------------------------------------
    @DatabaseField(columnName = IMAGE_COLUMN, foreign = true, defaultValue = "-1",
            foreignAutoCreate = true, foreignColumnName = ID_COLUMN)
    public ImageModel image;
    protected T currentLocalization;

    /**
     * A cached row whose language still matches is kept. Otherwise the first matching row is
     * taken. If no row matches, or the collection is null, the previously cached row stays as it
     * was.
     */
    protected void checkCurrentLocalization() {
        if (currentLocalization != null &&
                currentLocalization.getLanguage().equals(Global.currentLanguage))
            return;

        if (getLocalizationFields() == null)
            return;

        for (T localizedField : getLocalizationFields()) {
            if (localizedField.getLanguage().equals(Global.currentLanguage)) {
                currentLocalization = localizedField;
                break;
            }
        }
    }
    public ImageModel getImage(){
        return image;
    }
    /**
     * Returns -1 when no image object is set, which is the same value as the column default.
     */
    public int getImageId(){return image==null ? -1: image.getId();}

    /**
     * A placeholder image is created on the first call so that only its id, the foreign key, needs
     * to be set.
     */
    public void setImage(int imageId)
    {
        if (this.image == null)
            this.image = new ImageModel();
        this.image.setId(imageId);
    }

    public static final ByTitleComparator BY_TITLE_COMPARATOR = new ByTitleComparator();

    public static class ByTitleComparator implements Comparator<BaseLocalizableModel> {

        @Override
        public int compare(BaseLocalizableModel lhs, BaseLocalizableModel rhs) {
            // Throws NullPointerException if either model's title is null.
            return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
        }
    }

    public abstract boolean isVisible();
    public abstract String getTitle();
    public abstract ForeignCollection<T> getLocalizationFields();
}
