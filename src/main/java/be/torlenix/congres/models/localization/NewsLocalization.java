/*
 * Maps one row of an ORMLite table that holds a news item's title, brief description and full
 * description, linked to its NewsModel through the owner column. The text fields are plain get/set
 * pairs. setOwnerId(int) is the only member shown here that links the row to its owner: it builds
 * or reuses a NewsModel and sets only that model's id.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.NewsModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = NewsLocalization.TABLE_NAME)
public class NewsLocalization extends BaseLocalization {
    public static final String TABLE_NAME = "NewsLocalization";

    /**
     * These column names carry a "localizedNews" prefix, while sibling tables name the same kind
     * of column differently, so queries should use these constants rather than literal strings.
     */
    public static final String BRIEF_DESCRIPTION_COLUMN = "localizedNewsBriefDescription";
    public static final String FULL_DESCRIPTION_COLUMN = "localizedNewsFullDescription";
    public static final String TITLE_COLUMN = "localizedNewsTitle";

    @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN) private String briefDescription;
    @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN) private String fullDescription;
    @DatabaseField(columnName = TITLE_COLUMN) private String title;

    /**
     * ORMLite stores only the owner's "_id" value in the "owner" column, not the NewsModel's other
     * fields.
     */
    @DatabaseField(
            columnName = "owner",
            foreign = true,
            foreignColumnName = "_id")
    private NewsModel ownerID;

    @Override
    public void setOwnerId(int ownerId) {
        // If there is no owner yet, a new NewsModel is created just to hold the id. An existing
        // owner object is reused and its id is overwritten in place, so any other holder of that
        // same object sees the new id too.
        if (this.ownerID == null) {
            this.ownerID = new NewsModel();
        }
        this.ownerID.setId(ownerId);
    }

    public String getBriefDescription() {
        return briefDescription;
    }

    public void setBriefDescription(String briefDescription) {
        this.briefDescription = briefDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
