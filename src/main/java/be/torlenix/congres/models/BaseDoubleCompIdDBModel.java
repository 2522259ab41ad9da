/*
 * Abstract ORMLite base whose string primary key is built from two integer parts supplied by
 * subclasses.
 */
package be.torlenix.congres.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public abstract class BaseDoubleCompIdDBModel {
    public static final String COMPOSITE_ID_COLUMN = "composite_id";

    @DatabaseField(id=true, columnName = COMPOSITE_ID_COLUMN, useGetSet = true)
    private String id;

    public String getId()
    {
        // Built from the parts, not the stored field: parts 3 and 7 give "3_7".
        return getIdPart1() + "_" + getIdPart2();
    }

    public void setId(String id) {
        this.id = id;
    }

    protected abstract int getIdPart1();
    protected abstract int getIdPart2();
}
