/*
 * Maps one row of the Invitations table: an invitation from an author to a meeting, with a reply
 * state, a new flag and a free-text description. The author and the meeting are held as plain int
 * ids, not as ORMLite foreign objects, so nothing is loaded or checked against other tables here.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = InvitationModel.TABLE_NAME)
public class InvitationModel extends BaseDBModel {

  public static final String TABLE_NAME = "Invitations";
  public static final String AUTHOR_ID_COLUMN = "authorId";
  public static final String MEETING_ID_COLUMN = "meetingId";
  public static final String IS_NEW_COLUMN = "is_new";
  public static final String STATE_COLUMN = "state";
  public static final String DESCRIPTION_COLUMN = "description";

  @DatabaseField(columnName = AUTHOR_ID_COLUMN)
  private int authorId;
  /**
   * The enum is stored by its constant name, so changing UNKNOWN, ACCEPTED or DECLINED changes how
   * stored rows map back.
   */
  @DatabaseField(columnName = STATE_COLUMN)
  private State state;
  @DatabaseField(columnName = MEETING_ID_COLUMN)
  private int meetingId;
  /**
   * Stored in the is_new column. Its setter is setIsNew rather than setNew.
   */
  @DatabaseField(columnName = IS_NEW_COLUMN)
  private boolean isNew;
  @DatabaseField(columnName = DESCRIPTION_COLUMN)
  private String description;

  public int getAuthorId() {
    return authorId;
  }

  public void setAuthorId(int authorId) {
    this.authorId = authorId;
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  public int getMeetingId() {
    return meetingId;
  }

  public void setMeetingId(int meetingId) {
    this.meetingId = meetingId;
  }

  public boolean isNew() {
    return isNew;
  }

  public void setIsNew(boolean isNew) {
    this.isNew = isNew;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public enum State {
    UNKNOWN, ACCEPTED, DECLINED
  }
}
