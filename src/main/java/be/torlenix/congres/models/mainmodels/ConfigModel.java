package be.torlenix.congres.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A config value from the server, stored under its key; saving a key again replaces its value.
 */
@DatabaseTable(tableName = ConfigModel.TABLE_NAME)
public class ConfigModel {
    public static final String TABLE_NAME = "Config";
    public static final String KEY_COLUMN = "key";
    public static final String VALUE_COLUMN = "value";

    @DatabaseField(id = true, columnName = KEY_COLUMN)
    private String key;

    @DatabaseField(columnName = VALUE_COLUMN)
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
