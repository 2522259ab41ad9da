/*
 * Maps a meeting to one ORMLite table: a title, a location id and start and end times as
 * java.util.Date values.
 */
package be.torlenix.congres.models.relations;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The meeting an invitation proposes: its title, time slot and location.
 */
@DatabaseTable(tableName = MeetingModel.TABLE_NAME)
public class MeetingModel extends BaseDBModel {
    public final static String TABLE_NAME = "Meetings";
    public final static String TITLE_COLUMN = "title";
    public final static String LOCATION_ID_COLUMN = "locationId";
    public final static String START_TIME_COLUMN = "startTime";
    public final static String END_TIME_COLUMN = "endTime";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * The location is a plain int id, not a foreign object, so nothing in this mapping checks that
     * it exists.
     */
    @DatabaseField(columnName = LOCATION_ID_COLUMN)
    private int locationID;

    /**
     * Start and end are set separately, and nothing here checks that the end falls after the
     * start.
     */
    @DatabaseField(columnName = START_TIME_COLUMN)
    private Date startTime;

    @DatabaseField(columnName = END_TIME_COLUMN)
    private Date endTime;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLocationID(int locationID) {
        this.locationID = locationID;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
