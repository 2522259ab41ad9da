/*
 * Maps a program theme with a color to one ORMLite table.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ProgramTheme.TABLE_NAME)
public class ProgramTheme extends BaseDBModel {
    public static final String TABLE_NAME = "ProgramThemes";
    public static final String COLOR_COLUMN = "color";

    /**
     * The color is kept as free text; nothing here checks or parses its format.
     */
    @DatabaseField(columnName = COLOR_COLUMN)
    private String color;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
