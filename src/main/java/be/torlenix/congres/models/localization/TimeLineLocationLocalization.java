/*
 * Maps one row of an ORMLite table that holds a timeline location's title, linked to a
 * TimeLineLocationModel through the owner column. The title is a plain get/set pair.
 * setOwnerId(int) links the row by building or reusing a model that carries only the given id.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.TimeLineLocationModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TimeLineLocationLocalization.TABLE_NAME)
public class TimeLineLocationLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "TimeLineLocationLocalization";

    public static final String TITLE_COLUMN = "localizedTimeLineLocationTitle";

    @DatabaseField(columnName = TITLE_COLUMN) private String title;

    /**
     * ORMLite stores the "_id" of the referenced TimeLineLocationModel in the "owner" column.
     */
    @DatabaseField(
            columnName = "owner",
            foreign = true,
            foreignColumnName = "_id")
    private TimeLineLocationModel ownerId;

    @Override
    public void setOwnerId(int ownerId) {
        // The model is created lazily and then reused. A second call changes that same object's id
        // instead of replacing it.
        if (this.ownerId == null) {
            this.ownerId = new TimeLineLocationModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
