/*
 * Maps one row of the Exhibitors table through ORMLite. Each row holds an exhibitor's contact
 * details, up to three websites, social links, brochure link, coordinates, ordering number and
 * event membership, with foreign collections for auctions and ExhibitorLocalization rows. The
 * localized title and the brief and full descriptions are read after checkCurrentLocalization and
 * fall back to an empty string; isVisible requires a non-empty title. getWebSites and getAuction
 * derive values from the stored fields. The static getLocations opens the shared SQLiteDataHelper,
 * runs a prepared query for one exhibitor id in Global.currentLanguage, and releases the helper in
 * a finally block.
 */
package be.torlenix.congres.models.mainmodels;

import android.content.Context;
import android.text.TextUtils;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.ExhibitorLocalization;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

@DatabaseTable(tableName = ExhibitorModel.TABLE_NAME)
public class ExhibitorModel extends BaseLocalizableModel<ExhibitorLocalization> {
    public static final String TABLE_NAME = "Exhibitors";
    public static final String WEBSITE_COLUMN = "website";
    public static final String WEBSITE1_COLUMN = "website1";
    public static final String WEBSITE2_COLUMN = "website2";
    public static final String EMAIL_COLUMN = "email";
    public static final String PHONE_COLUMN = "phone";
    public static final String ADDRESS_COLUMN = "address";
    /**
     * The Java field for this column is named sqNumber, not order, so queries must use this
     * constant rather than the field name.
     */
    public static final String ORDER_COLUMN = "order";
    public static final String IS_IN_EVENT_COLUMN = "isInEvent";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String FAX_COLUMN = "fax";
    public static final String CONTACT_PERSON_COLUMN = "contactPerson";
    public static final String FACEBOOK_COLUMN = "facebook";
    public static final String TWITTER_COLUMN = "twitter";
    public static final String LINKEDIN_COLUMN = "linkedin";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String BROCHURE_COLUMN = "brochure";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String CELL_PHONE = "cellPhone";
    public static final String FAVORITE_COLUMN = "favorite";

    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String website;
    /**
     * Field names and column names are offset by one: website2 is stored in column website1 and
     * website3 in column website2, while website uses column website.
     */
    @DatabaseField(columnName = WEBSITE1_COLUMN)
    private String website2;
    @DatabaseField(columnName = WEBSITE2_COLUMN)
    private String website3;
    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;
    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;
    @DatabaseField(columnName = ORDER_COLUMN)
    private int sqNumber;
    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;
    @DatabaseField(columnName = IS_IN_EVENT_COLUMN)
    private boolean isInEvent;
    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;
    @DatabaseField(columnName = FAX_COLUMN)
    private String faxNumber;
    @DatabaseField(columnName = CONTACT_PERSON_COLUMN)
    private String contactPerson;
    @DatabaseField(columnName = CELL_PHONE)
    private String cellPhone;
    @DatabaseField(columnName = FACEBOOK_COLUMN)
    private String facebook;
    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;
    @DatabaseField(columnName = BROCHURE_COLUMN)
    private String brochureLink;

    /**
     * These are primitives, so an exhibitor created without coordinates reports 0.0 for both.
     */
    @DatabaseField(columnName = LATITUDE_COLUMN)
    private double latitude;
    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private double longitude;
    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitter;
    @DatabaseField(columnName = LINKEDIN_COLUMN)
    private String linkedInUrl;
    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;
    /**
     * A foreign collection of AuctionModel rows that point at this exhibitor; getAuction reads
     * only its first element.
     */
    @ForeignCollectionField
    private ForeignCollection<AuctionModel> auctions;

    /**
     * Localization rows for this exhibitor are declared with the column name "owner" and exposed
     * through getLocalizationFields.
     */
    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<ExhibitorLocalization> localizationFields;

    public String getWebSite() {
        return website;
    }

    public void setWebsite(String site) {
        website = site;
    }

    public String getWebsite2() {
        return website2;
    }

    public void setWebsite2(String site) {
        website2 = site;
    }

    public String getWebsite3() {
        return website3;
    }

    public void setWebsite3(String site) {
        website3 = site;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String mail) {
        email = mail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String number) {
        phone = number;
    }

    public String getAddress() {
        return address;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getLinkedInUrl() {
        return linkedInUrl;
    }

    public void setLinkedInUrl(String linkedInUrl) {
        this.linkedInUrl = linkedInUrl;
    }

    public void setAddress(String adr) {
        address = adr;
    }

    public int getSqNumber() {
        return sqNumber;
    }

    public void setSqNumber(int number) {
        sqNumber = number;
    }

    public void setFaxNumber(String number) {
        faxNumber = number;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String person) {
        contactPerson = person;
    }

    public void setCellPhone(String number) {
        cellPhone = number;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setFacebook(String face) {
        facebook = face;
    }

    public void setTwitter(String tw) {
        twitter = tw;
    }

    public void setYoutube(String value) {
        youtube = value;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getBrochureLink() {
        return brochureLink;
    }

    public void setBrochureLink(String link) {
        brochureLink = link;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double value) {
        latitude = value;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double value) {
        longitude = value;
    }

    public ArrayList<String> getWebSites() {
        // Builds a new list in slot order and skips null or empty slots. With website "a",
        // website2 "" and website3 "c", the result is [a, c]; with none set, it is an empty list,
        // never null.
        ArrayList<String> sites = new ArrayList<>();
        if (!TextUtils.isEmpty(website)) sites.add(website);
        if (!TextUtils.isEmpty(website2)) sites.add(website2);
        if (!TextUtils.isEmpty(website3)) sites.add(website3);
        return sites;
    }

    public AuctionModel getAuction() {
        // Returns the first auction the collection's iterator yields, or null when there is none.
        // Any further auctions are ignored, and which one comes first depends on the collection's
        // iteration order.
        return auctions.isEmpty() ? null : auctions.iterator().next();
    }

    @Override
    public boolean isVisible() {
        // Returns false whenever getTitle yields null or an empty string, which includes having no
        // localization selected.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<ExhibitorLocalization> getLocalizationFields() {
        return localizationFields;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean value) {
        favorite = value;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        // checkCurrentLocalization runs first; with no localization selected, the title is an
        // empty string rather than null.
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getBriefInfo() {
        checkCurrentLocalization();
        // getBriefInfo and getFullInfo use the same empty-string fallback as getTitle, reading the
        // brief and full descriptions respectively.
        return currentLocalization == null ? "" : currentLocalization.getBriefDescription();
    }

    public String getFullInfo() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }

    public boolean isInEvent() {
        return isInEvent;
    }

    public void setIsInEvent(boolean isInEvent) {
        this.isInEvent = isInEvent;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public static String getLocations(Context context, int exhibitorId) {
        // getHelper must be paired with releaseHelper because OpenHelperManager counts the
        // helper's users; the finally block makes the release happen even when the query throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context,
                SQLiteDataHelper.class);
        try {
            // Passes this exhibitor's id and the language held in Global.currentLanguage; the
            // remaining arguments are fixed for every call.
            return dbHelper.getPreparedQueries().getItemLocationsList(true,
                    2,
                    Global.currentLanguage, exhibitorId, false);
        } finally {
            if (dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }

}
