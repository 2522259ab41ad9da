/*
 * Maps one row of the LocationShapes table: an area drawn on a floor map for a location, stored as
 * a shape type plus a comma-separated coordinate string. The row has a generated id and refers to
 * its location and floor by plain int ids. getParsedCoordinates turns the stored string into
 * points, according to the type.
 */
package be.torlenix.congres.models.mainmodels;

import android.graphics.PointF;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = LocationMapShape.TABLE_NAME)
public class LocationMapShape {
    public static final String TABLE_NAME = "LocationShapes";
    public static final String FLOOR_COLUMN = "floor";
    public static final String TYPE_COLUMN = "type";
    public static final String COORDINATES_COLUMN = "coordinates";
    public static final String LOCATION_COLUMN = "locationId";
    public static final String ID_COLUMN = "id";

    /**
     * These are the only values of type that getParsedCoordinates handles. Any other value yields
     * an empty list.
     */
    public static final int CIRCLE = 5;
    public static final int RECTANGLE = 10;
    public static final int POLYGON = 20;

    /**
     * ORMLite generates this id on insert. It is exposed through getGeneratedId and has no setter.
     */
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private int id;

    @DatabaseField(columnName = LOCATION_COLUMN)
    int locationId;

    @DatabaseField(columnName = TYPE_COLUMN)
    int type;

    @DatabaseField(columnName = "coordinates")
    String coordinates;

    @DatabaseField(columnName = FLOOR_COLUMN)
    private int floorId;

    public int getGeneratedId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int id) {
        locationId = id;
    }

    public void setFloorId(int floorId) {
        this.floorId = floorId;
    }

    public int getFloorId() {
        return floorId;
    }

    /**
     * Splits the string on commas. A CIRCLE "12.5,30,4" gives the center (12.5,30) followed by the
     * radius as (4,4). A RECTANGLE uses the first four numbers as two corner points. A POLYGON
     * reads pairs, so "0,0,10,0,10,5" gives three points. Any bad number or missing value is
     * caught and clears the list; for example, the odd-length polygon "0,0,10" fails at index 3
     * and returns an empty list. Coordinates must not be null, because split runs before the try
     * block.
     */
    public List<PointF> getParsedCoordinates() {
        List<PointF> ret = new ArrayList<>();
        String[] cStrs = getCoordinates().split(",");
        try {
            switch (getType()) {
                case CIRCLE:
                    ret.add(new PointF(Float.parseFloat(cStrs[0]), Float.parseFloat(cStrs[1])));
                    float r = Float.parseFloat(cStrs[2]);
                    ret.add(new PointF(r, r));
                    break;
                case RECTANGLE:
                    ret.add(new PointF(Float.parseFloat(cStrs[0]), Float.parseFloat(cStrs[1])));
                    ret.add(new PointF(Float.parseFloat(cStrs[2]), Float.parseFloat(cStrs[3])));
                    break;
                case POLYGON:
                    for (int i = 0; i < cStrs.length; i += 2) {
                        ret.add(new PointF(Float.parseFloat(cStrs[i]), Float.parseFloat(cStrs[i + 1])));
                    }
                    break;
            }
        } catch (Exception e) {
            ret.clear();
        }

        return ret;
    }
}
