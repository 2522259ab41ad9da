package be.torlenix.congres.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Base Class for Classes that provide many to many database relations. Each saved item has a
 * generated id.
 */
@DatabaseTable
public abstract class ManyToManyRelation {

    public static final String GENERATED_ID_COLUMN = "generatedId";

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = GENERATED_ID_COLUMN)
    private int generatedId;

    /**
     * Get the generated id.
     *
     * @return The generated id
     */
    public int getGeneratedId() {
        return generatedId;
    }

    /**
     * Set the generated id.
     *
     * @param generatedId The generated id
     */
    public void setGeneratedId(int generatedId) {
        this.generatedId = generatedId;
    }
}
