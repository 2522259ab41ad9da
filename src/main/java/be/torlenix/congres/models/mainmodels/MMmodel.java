/*
 * Maps a row of the messages_mb table, adding a long modified value to the fields inherited from
 * MMBasemodel; because no columnName is given, the column is named after the field.
 */
package be.torlenix.congres.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MMmodel.TABLE_NAME)
public class MMmodel extends MMBasemodel{
    public static final String TABLE_NAME = "messages_mb";

    @DatabaseField
    private long modified;

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }
}
