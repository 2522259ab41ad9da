/*
 * Maps one saved filter selection to an ORMLite table: a value, its category and a temp flag.
 */
package be.torlenix.congres.models.relations;

import be.torlenix.congres.models.ManyToManyRelation;
import be.torlenix.congres.models.mainmodels.UsersFilterModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A filter value the user selected for the networking users list; temp marks the selection
 * being edited.
 */
@DatabaseTable(tableName = SavedUsersFilter.TABLE_NAME)
public class SavedUsersFilter extends ManyToManyRelation {
    public static final String TABLE_NAME = "SavedUsersFilter";
    public static final String VALUE_COLUMN = "value";
    public static final String TYPE_COLUMN = "type";
    public static final String TEMP_COLUMN = "temp";

    @DatabaseField(columnName = VALUE_COLUMN)
    private String value;

    /**
     * Reuses UsersFilterModel.Type, which ORMLite stores by constant name. A change to that enum
     * therefore affects the rows of both tables.
     */
    @DatabaseField(columnName = TYPE_COLUMN)
    private UsersFilterModel.Type type;

    /**
     * A primitive boolean, so a new row is not temp unless setTemp(true) is called.
     */
    @DatabaseField(columnName = TEMP_COLUMN)
    private boolean temp;

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(UsersFilterModel.Type type) {
        this.type = type;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }
}
