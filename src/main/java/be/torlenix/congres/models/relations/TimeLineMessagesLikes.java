/*
 * Maps one like in the TimeLineMessagesLikes table as foreign references to a TimeLineMessageModel
 * and an MMUserModel, stored by _id. The setters wrap raw ids in new model objects that carry only
 * those ids. Likes sort by the liking user's current name, ignoring case.
 */
package be.torlenix.congres.models.relations;

import be.torlenix.congres.models.ManyToManyRelation;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.models.mainmodels.TimeLineMessageModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TimeLineMessagesLikes.TABLE_NAME)
public class TimeLineMessagesLikes extends ManyToManyRelation implements Comparable<TimeLineMessagesLikes>{
    public final static String TABLE_NAME = "TimeLineMessagesLikes";

    public final static String MESSAGE_COLUMN = "message";
    public final static String USER_COLUMN = "user";

    @DatabaseField(columnName = MESSAGE_COLUMN, foreign = true, foreignColumnName = "_id")
    private TimeLineMessageModel message;

    @DatabaseField(columnName = USER_COLUMN, foreign = true, foreignColumnName = "_id")
    private MMUserModel user;

    public TimeLineMessageModel getMessage() {
        return message;
    }

    public void setMessage(int message) {
        // A fresh message object holding only the id replaces any previously set message.
        this.message = new TimeLineMessageModel();
        this.message.setId(message);
    }

    public MMUserModel getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = new MMUserModel();
        this.user.setId(user);
    }

    @Override
    public int compareTo(TimeLineMessagesLikes another) {
        // Needs a user on both likes: a null getUser() here throws a NullPointerException.
        return getUser().getCurrentName(false).compareToIgnoreCase(another.getUser().getCurrentName(false));
    }
}
