/*
 * Maps one ContentPages row: contact links, coordinates, colors, price, start and end times and a
 * foreign location. Title and content are taken from the localization rows ORMLite collects in
 * localizationFields. getTitle and getContent both call the inherited checkCurrentLocalization
 * before reading currentLocalization, and both fall back to an empty string. isVisible hides pages
 * whose title is empty. getDate turns the start and end times into display text using DateUtils,
 * the given time zone and the shared Global.currentLanguage.
 */
package be.torlenix.congres.models.mainmodels;

import android.content.Context;
import android.text.TextUtils;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.ContentPageLocalization;
import be.torlenix.congres.utils.DateUtils;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * An info page; with a start time and an event id it is also shown as an event.
 */
@DatabaseTable(tableName = ContentPageModel.TABLE_NAME)
public class ContentPageModel extends BaseLocalizableModel<ContentPageLocalization> {
    public static final String TABLE_NAME = "ContentPages";
    public static final String LOCATION_COLUMN = "location";
    public static final String CODE_COLUMN = "code";
    public static final String LINKEDIN_COLUMN = "linkedIn";
    public static final String TWITTER_COLUMN = "twitter";
    public static final String FACEBOOK_COLUMN = "facebook";
    public static final String PHONE_COLUMN = "phone";
    public static final String EMAIL_COLUMN = "email";
    public static final String WEBSITE_COLUMN = "webSite";
    public static final String PDF_URL_COLUMN = "pdfUrl";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String ORDER_COLUMN = "sequence";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String PRICE_COLUMN = "price";
    public static final String CONTACT_PERSON_COLUMN = "contactPerson";
    public static final String ACTION_BAR_COLOR_COLUMN = "actionBarColor";
    public static final String BUTTONS_COLOR_COLUMN = "buttonsColor";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String END_TIME_COLUMN = "endTime";
    public static final String ADDRESS_COLUMN = "address";

    @DatabaseField(columnName = CODE_COLUMN)
    private String code;
    @DatabaseField(columnName = LINKEDIN_COLUMN)
    private String linkedIn;
    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitter;
    @DatabaseField(columnName = FACEBOOK_COLUMN)
    private String facebook;
    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;
    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;
    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String webSite;
    @DatabaseField(columnName = PDF_URL_COLUMN)
    private String pdfUrl;
    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;
    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private float longitude;
    @DatabaseField(columnName = LATITUDE_COLUMN)
    private float latitude;
    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;
    /**
     * A plain int column here, not an enum; this class does not interpret its values.
     */
    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;
    /**
     * An int column, so a row without a value reads back as 0.
     */
    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;
    @DatabaseField(columnName = PRICE_COLUMN)
    private String price;
    @DatabaseField(columnName = CONTACT_PERSON_COLUMN)
    private String contactPerson;
    @DatabaseField(columnName = ACTION_BAR_COLOR_COLUMN)
    private String actionBarColor;
    @DatabaseField(columnName = BUTTONS_COLOR_COLUMN)
    private String buttonsColor;
    @DatabaseField(columnName = START_TIME_COLUMN)
    private Date startTime;
    @DatabaseField(columnName = END_TIME_COLUMN)
    private Date endTime;
    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;
    /**
     * With foreignAutoRefresh, ORMLite loads the whole LocationModel row each time a page is read,
     * not just its id. This costs an extra query per page.
     */
    @DatabaseField(columnName = LOCATION_COLUMN, foreign = true, foreignColumnName = ID_COLUMN, foreignAutoRefresh = true)
    private LocationModel location;

    /**
     * ORMLite fills this with the ContentPageLocalization rows pointing at this page. The base
     * class reaches it through getLocalizationFields.
     */
    @ForeignCollectionField
    private ForeignCollection<ContentPageLocalization> localizationFields;

    public void setCode(String code) {
        this.code = code;
    }

    public String getLinkedIn() {
        return linkedIn;
    }

    public void setLinkedIn(String linkedIn) {
        this.linkedIn = linkedIn;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    /**
     * The float column is widened to double on read, so the result carries only float precision.
     * For example, a stored 0.1f reads back as 0.10000000149011612.
     */
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public LocationModel getLocation() {
        return location;
    }

    /**
     * Reuses the held location object and only changes its id. On a page read from the database
     * that object is the auto-refreshed location, so its other fields still describe the old row
     * until it is reloaded.
     */
    public void setLocation(int locationId) {
        if (location == null)
            location = new LocationModel();
        location.setId(locationId);
    }

    /**
     * Same lookup as getTitle. It returns the current localization's content, or "" when there is
     * no localization; a null content in that row is returned as null.
     */
    public String getContent() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getContent();
    }

    /**
     * The date and time of the page as an event, in the given time zone: "date, start - end", or
     * "start date - end date" when it spans several days; empty without a start time.
     */
    public String getDate(Context context, String timeZone) {
        // Stays empty when startTime is null; an endTime without a startTime is ignored.
        String actualDate = "";
        if (startTime != null) {
            // The day part, formatted by DateUtils' events formatter for the time zone and current
            // language, then lower-cased with every '.' removed. The end day gets the same
            // treatment so the two strings can be compared.
            String date = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(startTime).toLowerCase().replaceAll("\\.", "");
            // Start time text from DateUtils for content pages, in the same time zone and language
            // as the day.
            String time = DateUtils.format(context, DateUtils.Type.CONTENT_PAGE, startTime, true, timeZone, Global.currentLanguage);

            actualDate = date + ", " + time;

            // Without an end time the result is just "day, start".
            if (endTime != null) {
                String endDate = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(endTime).toLowerCase().replaceAll("\\.", "");
                time = DateUtils.format(context, DateUtils.Type.CONTENT_PAGE, endTime, true, timeZone, Global.currentLanguage);

                // Assumes the same day first, giving "day, start - end".
                actualDate += " - " + time;

                // When the formatted days differ, the times are dropped and the whole text is
                // replaced. For example, start day d1 at t1 and end day d1 at t2 give "d1, t1 -
                // t2", while an end on day d2 gives "d1 - d2". Days are compared as formatted
                // strings, so two instants the formatter prints alike count as one day.
                if (!date.equals(endDate)) {
                    actualDate = date + " - " + endDate;
                }
            }
        }
        return actualDate;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        // Reads the inherited currentLocalization only after checkCurrentLocalization. A page with
        // no localization row gets "" rather than null, and isVisible relies on that.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public ForeignCollection<ContentPageLocalization> getLocalizationFields() {
        return localizationFields;
    }
}
