/*
 * Maps a row of the MyContent table: a content entry with a web URL, a file URL and a QR code
 * string, tied to an event by eventId. Flags record whether the entry belongs to an event and
 * whether it is marked as the user's own, and an integer gives its sort position. All members are
 * plain accessors over ORMLite columns, and the column names are kept in constants so that queries
 * can refer to them.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MyContent.TABLE_NAME)
public class MyContent extends BaseDBModel {
    public static final String TABLE_NAME = "MyContent";
    public static final String URL_COLUMN = "url";
    public static final String FILE_URL_COLUMN = "fileUrl";
    public static final String QR_CODE_COLUMN = "qrCode";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String IS_IN_EVENT_COLUMN = "isInEvent";
    public static final String IS_MY = "isMy";
    public static final String ORDER_COLUMN = "order_column";

    public static final int PDF_EXTRA_VALUE = 1000000;

    @DatabaseField(columnName = URL_COLUMN)
    private String url;
    @DatabaseField(columnName = FILE_URL_COLUMN)
    private String fileUrl;
    @DatabaseField(columnName = QR_CODE_COLUMN)
    private String qrCode;
    /**
     * A primitive int, so a row saved without an event id holds 0 rather than null.
     */
    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;
    @DatabaseField(columnName = IS_IN_EVENT_COLUMN)
    private boolean isInEvent;
    @DatabaseField(columnName = IS_MY)
    private boolean isMy;
    /**
     * Stored under order_column because ORDER is a reserved SQL word and would need quoting as a
     * column name.
     */
    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public boolean isInEvent() {
        return isInEvent;
    }

    public void setInEvent(boolean inEvent) {
        isInEvent = inEvent;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public boolean isMy() {
        return isMy;
    }

    public void setMy(boolean my) {
        isMy = my;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
