/*
 * Maps a geographic point with a radius to one ORMLite table and ties it to an action by id. The
 * class only has setters, so these rows are written here and read elsewhere by column name.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = GeoLocationModel.TABLE_NAME)
public class GeoLocationModel extends BaseDBModel {
    public static final String TABLE_NAME = "GeoLocations";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String RADIUS_COLUMN = "radius";
    public static final String ACTION_ID_COLUMN = "actionId";

    /**
     * Longitude and latitude are stored as float, not double.
     */
    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private float longitude;

    @DatabaseField(columnName = LATITUDE_COLUMN)
    private float latitude;

    @DatabaseField(columnName = RADIUS_COLUMN)
    private int radius;

    /**
     * A plain int with no foreign-key mapping, so nothing in this table checks that the action
     * exists.
     */
    @DatabaseField(columnName = ACTION_ID_COLUMN)
    private int actionId;

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }
}
