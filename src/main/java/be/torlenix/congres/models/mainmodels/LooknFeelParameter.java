/*
 * Stores one look-and-feel setting as a text value in the LooknFeelParameters table, on top of the
 * inherited BaseLFAttribute columns. The value is kept as a String whatever the type constant, so
 * any numeric or boolean reading of it is left to callers.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseLFAttribute;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LooknFeelParameter.TABLE_NAME)
public class LooknFeelParameter extends BaseLFAttribute {

    public static final int TYPE_SPONSOR_FEED_TURN_ON_ANIMATION = 1, TYPE_SPONSOR_FEED_ANIMATION_INTERVAL = 2, TYPE_SPONSOR_FEED_DISPLAYED_ITEMS = 3,
            TYPE_HOME_BUTTON_TYPE = 4;
    public static final String TABLE_NAME = "LooknFeelParameters";
    public static final String PARAMETER_COLUMN = "parameter";

    /**
     * Null when the column holds no value.
     */
    @DatabaseField(columnName = PARAMETER_COLUMN)
    private String parameter;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }


}
