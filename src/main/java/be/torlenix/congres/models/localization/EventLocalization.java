/*
 * ORMLite row holding one language's title and description for an event, in the EventLocalization
 * table. The row is tied to its EventModel by the owner's _id in the owner column, and the
 * inherited language value picks which row applies.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.EventModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = EventLocalization.TABLE_NAME)
public class EventLocalization extends BaseLocalization {
    public static final String TABLE_NAME = "EventLocalization";
    public static final String TITLE_COLUMN = "localizedPublicEventTitle";
    public static final String DESCRIPTION_COLUMN = "localizedEventDescription";

    /**
     * A placeholder owner is created only when none is present. Later calls change just its id,
     * and that id is what ORMLite stores in the owner column.
     */
    @Override
    public void setOwnerId(int id) {
        if (ownerID == null)
            ownerID = new EventModel();

        ownerID.setId(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private EventModel ownerID;
}
