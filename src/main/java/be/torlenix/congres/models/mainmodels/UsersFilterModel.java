/*
 * Maps one filter value to an ORMLite table: its text, which of four categories it belongs to, and
 * whether it is currently checked. SavedUsersFilter reuses the Type enum.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.ManyToManyRelation;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One value that networking users can be filtered on, of one type.
 */
@DatabaseTable(tableName = UsersFilterModel.TABLE_NAME)
public class UsersFilterModel extends ManyToManyRelation {
    public static final String TABLE_NAME = "UsersFilter";
    public static final String TITLE_COLUMN = "title";
    public static final String TYPE_COLUMN = "type";
    public static final String CHECKED_COLUMN = "checked";

    /**
     * ORMLite stores an enum field by its constant name by default. Renaming or removing a
     * constant would leave rows already stored here and in SavedUsersFilter no longer matching.
     */
    public enum Type {
        COMPANY,
        POSITION,
        EXPERTISE,
        SECTOR
    }

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = TYPE_COLUMN)
    private Type type;

    /**
     * A primitive boolean, so a new filter value starts unchecked.
     */
    @DatabaseField(columnName = CHECKED_COLUMN)
    private boolean checked;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
