/*
 * Maps one localized text row to an ORMLite table, keyed by item id, action type and language.
 * Rows are only written here and are looked up elsewhere through the column-name constants.
 */
package be.torlenix.congres.models.relations;

import be.torlenix.congres.models.ManyToManyRelation;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Localized title and description of an item of any module, identified by its action type and
 * id, for the models that have no localization table of their own.
 */
@DatabaseTable(tableName = Localizations.TABLE_NAME)
public class Localizations extends ManyToManyRelation {
    public static final String TABLE_NAME = "Localizations";
    public static final String ITEM_ID_COLUMN = "itemId";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String LANGUAGE_COLUMN = "language";
    public static final String TITLE_COLUMN = "title";
    public static final String DESCRIPTION_COLUMN = "description";

    /**
     * Read together with actionType. CouponModel, for example, keeps its texts under action type
     * 74 and the coupon's id.
     */
    @DatabaseField(columnName = ITEM_ID_COLUMN)
    private int itemId;

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    /**
     * Free text with no constraint. Nothing here stops two rows with the same item, action type
     * and language.
     */
    @DatabaseField(columnName = LANGUAGE_COLUMN)
    private String language;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * Title and description are plain strings; either may be null if its setter is never called.
     */
    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
