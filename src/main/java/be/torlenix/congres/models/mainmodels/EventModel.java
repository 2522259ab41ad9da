/*
 * Maps one row of the PublicEvents table through ORMLite. Each row combines an event's start and
 * end times, code, price, theme colours, address and coordinates, registration link and several
 * boolean flags with a foreign collection of EventLocalization rows. Plain fields are read and
 * written directly through their getters and setters. getTitle and getDescription first call
 * checkCurrentLocalization, then return an empty string if no localization is selected. isVisible
 * builds on getTitle, so an event without a non-empty localized title counts as hidden.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.EventLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = EventModel.TABLE_NAME)
public class EventModel extends BaseLocalizableModel<EventLocalization> {
    /**
     * Each constant is the column name used in the annotations below; changing a value renames the
     * database column, not just the Java constant.
     */
    public static final String TABLE_NAME = "PublicEvents";
    public static final String IS_DOWNLOAD_COLUMN = "isDownload";
    public static final String IS_PUBLIC_COLUMN = "isPublic";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String END_TIME_COLUMN = "endTime";
    public static final String CODE_COLUMN = "code";
    public static final String PRICE_COLUMN = "price";
    public static final String ACTION_BAR_COLUMN = "actionBarColor";
    public static final String BUTTONS_COLUMN = "buttonColor";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String REGISTRATION_URL_COLUMN = "registrationUrl";
    public static final String LONGITUDE_COLUMN = "event_longitude";
    public static final String LATITUDE_COLUMN = "event_latitude";
    public static final String ADDRESS_COLUMN = "event_address";
    public static final String WITHOUT_CONTENT = "withoutContent";
    /**
     * Despite the missing _COLUMN suffix on WITHOUT_CONTENT and on this constant, both are column
     * names like the others.
     */
    public static final String IS_CONNECTION_BETWEEN_EVENT_AND_PUSH_NOT_DELETED = "isConnectionBetweenEventAndPushNotDeleted";
    public static final String LOGIN_REQUIRED_COLUMN = "login_required";

    @DatabaseField(columnName = IS_DOWNLOAD_COLUMN)
    private boolean isDownload;
    @DatabaseField(columnName = IS_PUBLIC_COLUMN)
    private boolean isPublic;
    /**
     * ORMLite fills this from the EventLocalization rows that point back to this event; it is
     * exposed through the getLocalizationFields override.
     */
    @ForeignCollectionField
    private ForeignCollection<EventLocalization> localization;
    /**
     * Held as java.util.Date references: the getters return the same instance stored here, so a
     * caller that mutates the returned Date changes this model.
     */
    @DatabaseField(columnName = START_TIME_COLUMN)
    private Date startTime;
    @DatabaseField(columnName = END_TIME_COLUMN)
    private Date endTime;
    @DatabaseField(columnName = CODE_COLUMN)
    private String code;
    @DatabaseField(columnName = PRICE_COLUMN)
    private String price;
    /**
     * The colours are stored as raw strings; nothing in this class parses them or checks their
     * format.
     */
    @DatabaseField(columnName = ACTION_BAR_COLUMN)
    private String actionBarColor;
    @DatabaseField(columnName = BUTTONS_COLUMN)
    private String buttonsColor;
    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;
    @DatabaseField(columnName = REGISTRATION_URL_COLUMN)
    private String registrationUrl;
    /**
     * The coordinates are primitives, so an event created without them reports 0.0 for both rather
     * than a missing value.
     */
    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private double longitude;
    @DatabaseField(columnName = LATITUDE_COLUMN)
    private double latitude;
    @DatabaseField(columnName = WITHOUT_CONTENT)
    private boolean withoutContent;
    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;
    @DatabaseField(columnName = IS_CONNECTION_BETWEEN_EVENT_AND_PUSH_NOT_DELETED)
    private boolean isConnectionBetweenEventAndPushNotDeleted;
    /**
     * Like the other boolean flags, this one is false on a newly created object until it is set.
     */
    @DatabaseField(columnName = LOGIN_REQUIRED_COLUMN)
    private boolean loginRequired;

    public String getActionBarColor() {
        return actionBarColor;
    }

    public void setActionBarColor(String actionBarColor) {
        this.actionBarColor = actionBarColor;
    }

    public String getButtonsColor() {
        return buttonsColor;
    }

    public void setButtonsColor(String buttonsColor) {
        this.buttonsColor = buttonsColor;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public boolean isDownload() {
        return isDownload;
    }

    /**
     * By default ORMLite reads and writes the annotated fields directly, so setter names such as
     * setIsDownload and setIsPublic do not affect how the columns are mapped.
     */
    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    @Override
    public boolean isVisible() {
        // Returns false when getTitle yields null or an empty string, including the case where no
        // localization is selected.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<EventLocalization> getLocalizationFields() {
        return localization;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean value) {
        favorite = value;
    }

    @Override
    public String getTitle() {
        // checkCurrentLocalization must run first so that currentLocalization is up to date; if it
        // stays null, the method returns an empty string instead of throwing.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getDescription() {
        // Follows the same fallback as getTitle; the description plays no part in isVisible.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getDescription();
    }

    public boolean isConnectionBetweenEventAndPushNotDeleted() {
        return isConnectionBetweenEventAndPushNotDeleted;
    }

    public void setIsConnectionBetweenEventAndPushNotDeleted(boolean isConnectionBetweenAccountAndPushNotDeleted) {
        // Stores the argument as given; no other method in this class reads this flag.
        this.isConnectionBetweenEventAndPushNotDeleted = isConnectionBetweenAccountAndPushNotDeleted;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public boolean isWithoutContent() {
        return withoutContent;
    }

    public void setWithoutContent(boolean withoutContent) {
        this.withoutContent = withoutContent;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * isLoginRequired and setLoginRequired only read and write the login_required column field,
     * with no checks.
     */
    public boolean isLoginRequired() {return loginRequired; }

    public void setLoginRequired(boolean loginRequired) {this.loginRequired = loginRequired; }
}
