/*
 * Records a match between the current user's id and another user in the MMUserMatches table. The
 * other user is a foreign key to MMUserModel by "_id". An is_new flag is kept with the pair. The
 * two user ids are returned as the two parts of the composite id that BaseDoubleCompIdDBModel
 * requires.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDoubleCompIdDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MMUserMatchesModel.TABLE_NAME)
public class MMUserMatchesModel extends BaseDoubleCompIdDBModel {
    public static final String TABLE_NAME = "MMUserMatches";

    public static final String THIS_USER_COLUMN = "this_user";
    public static final String OTHER_USER_COLUMN = "other_user";
    public static final String IS_NEW_COLUMN = "is_new";

    @DatabaseField(columnName = THIS_USER_COLUMN)
    private int thisUserId;

    @DatabaseField(columnName = OTHER_USER_COLUMN,
            foreign = true, foreignColumnName = "_id")
    private MMUserModel otherUser;

    @DatabaseField(columnName = IS_NEW_COLUMN)
    private boolean isNew;

    /**
     * Used by ORMLite when it builds rows from query results. It leaves otherUser null.
     */
    public MMUserMatchesModel() {
    }

    /**
     * otherUser is a placeholder MMUserModel that holds only the given id, and that id is all that
     * gets written to the other_user column.
     */
    public MMUserMatchesModel(int thisUserId, int otherUserId, boolean isNew) {
        this.thisUserId = thisUserId;
        this.otherUser = new MMUserModel();
        this.otherUser.setId(otherUserId);
        this.isNew = isNew;
    }

    @Override
    protected int getIdPart1() {
        return thisUserId;
    }

    @Override
    protected int getIdPart2() {
        // otherUser must be set before this is called. With the no-argument constructor and no
        // setOtherUser call, this throws NullPointerException.
        return otherUser.getId();
    }
    public int getThisUserId() {
        return thisUserId;
    }

    public void setThisUserId(int userId) {
        this.thisUserId = userId;
    }

    public MMUserModel getOtherUser() {
        return otherUser;
    }
    /**
     * Replaces the reference itself. Later calls to setOtherUser(int) then change the id on this
     * passed-in object.
     */
    public void setOtherUser(MMUserModel otherUser) {
        this.otherUser = otherUser;
    }
    /**
     * Mutates the id of the existing MMUserModel in place, or creates a placeholder when none is
     * set.
     */
    public void setOtherUser(int otherUserId) {
        if (otherUser == null) otherUser = new MMUserModel();
        this.otherUser.setId(otherUserId);
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }
}
