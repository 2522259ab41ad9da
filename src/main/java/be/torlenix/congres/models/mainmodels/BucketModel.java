/*
 * Stores one bucket-list goal per row of the Buckets table. Each row holds the goal's text, a
 * numeric status and priority, completion and privacy flags, the owning user's id and token, an
 * image given both as id and URL, and due and achieved dates. The fields are plain columns with no
 * logic tying them together. isCompleted and userToken can only be written here, not read.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A goal of a user's bucket list.
 */
@DatabaseTable(tableName = BucketModel.TABLE_NAME)
public class BucketModel extends BaseDBModel {
    public static final String TABLE_NAME = "Buckets";
    public static final String TITLE_COLUMN = "title";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String STATUS_COLUMN = "status";
    public static final String PRIORITY_COLUMN = "priority";
    public static final String IS_COMPLETED_COLUMN = "isCompleted";
    public static final String IS_PRIVATE_COLUMN = "isPrivate";
    public static final String USER_ID_COLUMN = "user_id";
    public static final String USER_TOKEN_COLUMN = "userToken";
    public static final String IMAGE_ID_COLUMN = "imageId";
    public static final String IMAGE_URL_COLUMN = "imageUrl";
    public static final String DUE_DATE_COLUMN = "dueDate";
    public static final String ACHIEVED_DATE_COLUMN = "achievedDate";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;
    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;
    @DatabaseField(columnName = STATUS_COLUMN)
    private int status;
    @DatabaseField(columnName = PRIORITY_COLUMN)
    private int priority;
    /**
     * Set independently of status and achievedDate. Nothing here keeps the flag, the status code
     * and the achieved date in step, so marking a goal done means updating each one.
     */
    @DatabaseField(columnName = IS_COMPLETED_COLUMN)
    private boolean isCompleted;
    @DatabaseField(columnName = IS_PRIVATE_COLUMN)
    private boolean isPrivate;
    /**
     * The owner is stored twice, as a numeric id and as a token. The two columns are written
     * separately and never checked against each other.
     */
    @DatabaseField(columnName = USER_ID_COLUMN)
    private int userId;
    @DatabaseField(columnName = USER_TOKEN_COLUMN)
    private String userToken;
    /**
     * The image is kept as both an id and a URL. Neither setter clears or derives the other, so a
     * row can carry either or both.
     */
    @DatabaseField(columnName = IMAGE_ID_COLUMN)
    private int imageId;
    @DatabaseField(columnName = IMAGE_URL_COLUMN)
    private String imageUrl;
    /**
     * java.util.Date values persisted by ORMLite's default date mapping. Either may be null, e.g.
     * for a goal with no due date or one not yet achieved.
     */
    @DatabaseField(columnName = DUE_DATE_COLUMN)
    private Date dueDate;
    @DatabaseField(columnName = ACHIEVED_DATE_COLUMN)
    private Date achievedDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getAchievedDate() {
        return achievedDate;
    }

    public void setAchievedDate(Date achievedDate) {
        this.achievedDate = achievedDate;
    }
}
