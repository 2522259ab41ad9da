/*
 * Many-to-many ORMLite row that ties an integer attribute type to an owning LooknFeelModel, which
 * is referenced by that owner's _id in the owner column.
 */
package be.torlenix.congres.models;

import be.torlenix.congres.models.mainmodels.LooknFeelModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class BaseLFAttribute extends ManyToManyRelation {
    public static final String TYPE_COLUMN = "type";
    public static final String OWNER_COLUMN = "owner";

    @DatabaseField(columnName = TYPE_COLUMN)
    private int type;
    public int getType()
    {
        return type;
    }
    public void setType(int type){
        this.type=type;
    }

    @DatabaseField(foreign = true, columnName = OWNER_COLUMN, foreignColumnName = BaseDBModel.ID_COLUMN)
    private LooknFeelModel owner;
    /**
     * The placeholder owner is created on the first call, and only its id is set, so ORMLite has
     * just that id to store as the foreign key.
     */
    public void setOwner(int id){
        if (owner == null)
            owner=new LooknFeelModel();
        owner.setId(id);
    }
}
