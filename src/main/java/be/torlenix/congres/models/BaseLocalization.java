package be.torlenix.congres.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Base Class for the localization rows of a localizable model. Each row holds the texts of one
 * language and points to its owner through the "owner" column of the subclass.
 */
@DatabaseTable
public abstract class BaseLocalization extends ManyToManyRelation {

    public static final String LANGUAGE_COLUMN = "language";

    @DatabaseField(columnName = LANGUAGE_COLUMN)
    private String language;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public abstract void setOwnerId(int id);
}
