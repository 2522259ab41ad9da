/*
 * Holds the message columns shared by the message tables: text, author id and name, creation time,
 * parent message id, message type, foreign author, favorite flag, id and an optional image. This
 * class has no @DatabaseTable, so subclasses such as MMOtherModel name the table, and ORMLite
 * picks up these superclass fields for them. Natural ordering sorts messages newest first by
 * created. The reaction count lives only in memory.
 */
package be.torlenix.congres.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;

public class MMBasemodel implements Comparable<MMBasemodel> {
    public static final String ID_COLUMN = "_id";
    public static final String TEXT_COLUMN = "text";
    public static final String AUTHOR_ID_COLUMN = "author_id";
    public static final String AUTHOR_NAME_COLUMN = "authorname";
    public static final String CREATED_COLUMN = "created";
    public static final String PARENT_MSG_ID_COLUMN = "parent_msg_id";
    public static final String MESSAGE_TYPE_COLUMN = "messageType";
    public static final String FOREIGN_AUTHOR_COLUMN = "foreignauthor";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String REACTIONS_COUNT_COLUMN = "reactionsCount";
    public static final String IMAGE_COLUMN = "image";

    @DatabaseField(columnName = TEXT_COLUMN)
    private String text;

    @DatabaseField(columnName = AUTHOR_ID_COLUMN)
    private int authorId;

    @DatabaseField(columnName = AUTHOR_NAME_COLUMN)
    private String authorname;

    /**
     * Used by compareTo to sort by creation time.
     */
    @DatabaseField(columnName = CREATED_COLUMN)
    private long created;

    @DatabaseField(columnName = PARENT_MSG_ID_COLUMN)
    private int parentMessageId;

    @DatabaseField(columnName = MESSAGE_TYPE_COLUMN)
    private int messageType;

    @DatabaseField(columnName = FOREIGN_AUTHOR_COLUMN)
    private String foreignauthor;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    /**
     * id = true makes this the primary key with a value supplied by the caller. ORMLite does not
     * generate it.
     */
    @DatabaseField(columnName = ID_COLUMN, id = true)
    private int id;

    /**
     * Only the image "_id" is stored. Without foreignAutoRefresh, a loaded message carries an
     * ImageModel with just its id filled in.
     */
    @DatabaseField(columnName = IMAGE_COLUMN, foreign = true,
            foreignColumnName = ID_COLUMN)
    private ImageModel image;

    private int reactionsCount = -1;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getForeignauthor() {
        return foreignauthor;
    }

    public void setForeignauthor(String foreignauthor) {
        this.foreignauthor = foreignauthor;
    }

    public String getAuthorname() {
        return authorname;
    }

    public void setAuthorname(String authorname) {
        this.authorname = authorname;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getAuthorId() {
        return authorId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    public int getParentMessageId() {
        return parentMessageId;
    }

    public void setParentMessageId(int parentMessageId) {
        this.parentMessageId = parentMessageId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public int compareTo(MMBasemodel another) {
        // Compares other to this, which reverses the order: created 200 sorts before created 100.
        // Equal timestamps return 0, and a null argument throws NullPointerException.
        Long curr = getCreated();
        Long other = another.getCreated();
        return other.compareTo(curr);
    }

    public ImageModel getImage() {
        return image;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Reuses an existing ImageModel and sets its id in place, or creates a placeholder that holds
     * only this id.
     */
    public void setImage(int image) {
        if (this.image == null) this.image = new ImageModel();
        this.image.setId(image);
    }

    public int getReactionsCount() {
        return reactionsCount;
    }

    public void setReactionsCount(int reactionsCount) {
        this.reactionsCount = reactionsCount;
    }
}
