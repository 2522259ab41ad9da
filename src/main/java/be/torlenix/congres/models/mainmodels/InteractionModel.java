/*
 * Maps an interaction, a URL and a code, to one ORMLite table. Both fields are written through
 * setters only.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = InteractionModel.TABLE_NAME)
public class InteractionModel extends BaseDBModel {
    public static final String TABLE_NAME = "Interactions";
    public static final String URL_COLUMN = "url";
    public static final String CODE_COLUMN = "code";

    @DatabaseField(columnName = URL_COLUMN)
    private String url;

    /**
     * A free string column; this class places no format or uniqueness rule on it.
     */
    @DatabaseField(columnName = CODE_COLUMN)
    private String code;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
