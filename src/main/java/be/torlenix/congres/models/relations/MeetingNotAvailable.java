/*
 * Maps a user's unavailable time range to one ORMLite table of user id, start and end.
 */
package be.torlenix.congres.models.relations;

import be.torlenix.congres.models.ManyToManyRelation;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A time slot in which a user is not available for meetings.
 */
@DatabaseTable(tableName = MeetingNotAvailable.TABLE_NAME)
public class MeetingNotAvailable extends ManyToManyRelation {
    public final static String TABLE_NAME = "MeetingNotAvailable";
    public final static String USER_ID_COLUMN = "userId";
    public final static String START_TIME_COLUMN = "startTime";
    public final static String END_TIME_COLUMN = "endTime";

    /**
     * A plain int; several rows may share one user, one per blocked range.
     */
    @DatabaseField(columnName = USER_ID_COLUMN)
    private int userId;

    /**
     * Nothing here orders the two dates or merges ranges that overlap.
     */
    @DatabaseField(columnName = START_TIME_COLUMN)
    private Date startTime;

    @DatabaseField(columnName = END_TIME_COLUMN)
    private Date endTime;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
