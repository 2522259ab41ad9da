/*
 * Maps a submodule to one ORMLite table that stores only its action type next to the inherited id.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SubmoduleModel.TABLE_NAME)
public class SubmoduleModel extends BaseDBModel {
    public static final String TABLE_NAME = "Submodule";
    public static final String ACTION_TYPE_COLUMN = "actionType";

    /**
     * A plain int with no range check; callers compare it against the app's action-type numbers.
     */
    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }
}
