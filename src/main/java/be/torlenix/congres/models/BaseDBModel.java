/*
 * Base ORMLite-mapped model whose identity is one integer primary key stored in the _id column.
 * Equality and hashing both use only that key, so two instances of the same concrete class with
 * equal ids compare equal whatever their other fields hold, and the hash is the id itself.
 */
package be.torlenix.congres.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class BaseDBModel {

    //---------------------------------------------------------------------------------------------
    //ConstantFields
    //---------------------------------------------------------------------------------------------
    public static final String ID_COLUMN = "_id";

    //---------------------------------------------------------------------------------------------
    //Class members
    //---------------------------------------------------------------------------------------------
    @DatabaseField(id = true, columnName = ID_COLUMN)
    private int _id;

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id=id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact runtime class must match, so a subclass instance never equals a base instance
        // that has the same id.
        if (o == null || getClass() != o.getClass()) return false;

        BaseDBModel that = (BaseDBModel) o;

        return _id == that._id;

    }

    @Override
    public int hashCode() {
        return _id;
    }
}
