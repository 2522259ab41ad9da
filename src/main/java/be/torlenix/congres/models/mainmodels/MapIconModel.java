/*
 * Maps a row of the MapIcons table whose only column of its own refers to an ImageModel by its
 * _id.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MapIconModel.TABLE_NAME)
public class MapIconModel extends BaseDBModel {
    /**
     * The table associated with this model
     */
    public static final String TABLE_NAME = "MapIcons";

    public static final String IMAGE_COLUMN = "image";


    /**
     * The column defaults to -1, and foreignAutoCreate lets ORMLite insert the referenced
     * ImageModel when that object's id is still unset.
     */
    @DatabaseField(columnName = IMAGE_COLUMN, defaultValue = "-1", foreign = true, foreignColumnName = "_id",
            foreignAutoCreate = true)
    public ImageModel image;

    public ImageModel getImage() {
        return image;
    }

    /**
     * Sets the image by id alone: creates an empty ImageModel when none is attached, and otherwise
     * overwrites the id of the attached one.
     */
    public void setImage(int id) {
        if(this.image == null){
            this.image = new ImageModel();
        }
        this.image.setId(id);
    }

}
