/*
 * Maps one row of the Contentlist table through ORMLite. Each row holds a list entry's position,
 * content type, raw content, parent id and event id, plus a link to the submodule that supplies
 * its action type. Localized text comes from the localization foreign collection. getTitle first
 * calls checkCurrentLocalization and falls back to an empty string. isVisible hides any entry
 * whose resolved title is empty.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.ActionTypeItemInterface;
import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.ContentListLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ContentListModel.TABLE_NAME)
public class ContentListModel extends BaseLocalizableModel<ContentListLocalization> implements ActionTypeItemInterface {
    public static final String TABLE_NAME = "Contentlist";
    public static final String CONTENT_TYPE_COLUMN = "content_type";
    public static final String CONTENT_COLUMN = "content";
    public static final String SUBMODULE_COLUMN = "submoduleId";
    public static final String PARENT_ID_COLUMN = "parentId";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String ORDER_COLUMN = "_order";
    /**
     * A projection of column names. Only the last two come from constants in this class; "_id",
     * "image" and "localized_title" have no matching field here, so they must match columns of
     * whatever query uses this list.
     */
    public static final String[] COLUMN_NAMES_TO_SELECT = {"_id", "image", "localized_title", CONTENT_TYPE_COLUMN, CONTENT_COLUMN};

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;
    /**
     * A foreign field: ORMLite stores only the submodule's _id in submoduleId, so a loaded row
     * carries a SubmoduleModel whose other fields may be unset until it is refreshed.
     */
    @DatabaseField(columnName = SUBMODULE_COLUMN, foreign = true, foreignColumnName = "_id")
    private SubmoduleModel submodule;
    @ForeignCollectionField
    private ForeignCollection<ContentListLocalization> localization;
    /**
     * By default ORMLite stores enums by constant name, so renaming or removing a ContentType
     * constant stops existing rows with that name from mapping back.
     */
    @DatabaseField(columnName = CONTENT_TYPE_COLUMN)
    private ContentType contentType;
    @DatabaseField(columnName = CONTENT_COLUMN)
    private String content;
    @DatabaseField(columnName = PARENT_ID_COLUMN)
    private int parentId;
    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<ContentListLocalization> getLocalizationFields() {
        return localization;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        // If checkCurrentLocalization leaves currentLocalization null, the title is an empty
        // string, which isVisible then treats as hidden.
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public SubmoduleModel getSubmodule() {
        return submodule;
    }

    @Override
    public void setSubmodule(SubmoduleModel submodule) {
        this.submodule = submodule;
    }

    /**
     * Use this overload when only the id is known. It reuses the existing SubmoduleModel or
     * creates a placeholder, then sets only its id, since the id is all the foreign column stores.
     */
    public void setSubmodule(int submoduleId) {
        if (this.submodule == null) {
            this.submodule = new SubmoduleModel();
        }
        this.submodule.setId(submoduleId);
    }

    @Override
    public int getOptActionType() {
        return submodule != null ? submodule.getActionType() : 0;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public enum ContentType {
        WEB_CONTAINER,
        CONTENT_PAGE,
        MODULE,
        SPECIAL,
        CATEGORY,
        DIVIDER
    }
}
