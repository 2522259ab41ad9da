/*
 * Maps one row of the Participants table through ORMLite. Each row holds contact details, social
 * links, a sequence number, a favorite flag and event membership, while first and last names and
 * the descriptions come from the current localization. Each localized getter calls
 * checkCurrentLocalization() and returns an empty string when no localization is current. Display,
 * ordering and visibility all rest on those localized names: getTitle joins them, compareTo orders
 * by last name, and isVisible requires both.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.ParticipantLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Participants")
public class ParticipantModel extends BaseLocalizableModel<ParticipantLocalization> implements Comparable<ParticipantModel> {

    public static final String TABLE_NAME = "Participants";
    public static final String NAME_TITLE_COLUMN = "nameTitle";
    public static final String INSERTION_COLUMN = "insertion";
    public static final String COMPANY_COLUMN = "company";
    public static final String POSITION_COLUMN = "position";
    public static final String EMAIL_COLUMN = "email";
    public static final String ADDRESS_COLUMN = "address";
    public static final String PHONE_COLUMN = "phone";
    public static final String WEBSITE_COLUMN = "website";
    public static final String ORDER_COLUMN = "order";
    public static final String FACEBOOK_COLUMN = "facebook";
    public static final String LINKEDIN_COLUMN = "linkedinUrl";
    public static final String TWITTER_COLUMN = "twitterUrl";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String IS_IN_EVENT_COLUMN = "isInEvent";
    public static final String EVENT_ID_COLUMN = "eventId";

    @DatabaseField(columnName = NAME_TITLE_COLUMN)
    private String nameTitle;

    @DatabaseField(columnName = INSERTION_COLUMN)
    private String insertion;

    @DatabaseField(columnName = COMPANY_COLUMN)
    private String companyName;

    @DatabaseField(columnName = POSITION_COLUMN)
    private String position;

    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phoneNumber;

    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String website;

    @DatabaseField(columnName = ParticipantModel.ORDER_COLUMN)
    private int sequenceNumber;

    @DatabaseField(columnName = FACEBOOK_COLUMN)
    private String facebook;

    @DatabaseField(columnName = LINKEDIN_COLUMN)
    private String linkedinUrl;

    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitterUrl;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    /**
     * Set through setIsInEvent, separately from eventId; this class does not tie the two values
     * together.
     */
    @DatabaseField(columnName = IS_IN_EVENT_COLUMN)
    private boolean isInEvent;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    /**
     * Returned by getLocalizationFields, the override that the base class declares for its
     * localizations.
     */
    @ForeignCollectionField
    private ForeignCollection<ParticipantLocalization> localizations;

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public String getLinkedinUrl() {
        return linkedinUrl;
    }

    public void setLinkedinUrl(String linkedinUrl) {
        this.linkedinUrl = linkedinUrl;
    }

    public String getNameTitle() {
        return nameTitle;
    }

    public void setNameTitle(String nameTitle) {
        this.nameTitle = nameTitle;
    }

    public String getInsertion() {
        return insertion;
    }

    public void setInsertion(String insertion) {
        this.insertion = insertion;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Returns an empty string rather than null when checkCurrentLocalization() leaves no current
     * localization, so compareTo, getTitle and isVisible can use the value directly.
     */
    public String getFirstName() {
        checkCurrentLocalization();
        return currentLocalization == null? "" : currentLocalization.getFirstName();
    }

    public String getLastName() {
        checkCurrentLocalization();
        return currentLocalization == null? "" : currentLocalization.getLastName();
    }
    public String getBriefInfo() {
        checkCurrentLocalization();
        return currentLocalization == null? "" : currentLocalization.getBriefDescription();
    }

    public String getFullInfo() {
        checkCurrentLocalization();
        return currentLocalization == null? "" : currentLocalization.getFullDescription();
    }

    /**
     * Orders alphabetically by last name, ignoring case. First names are not used, so two
     * participants with the same last name compare as 0.
     */
    @Override
    public int compareTo(ParticipantModel another) {
        return getLastName().compareToIgnoreCase(another.getLastName());
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * Joins first and last name with a comma, so Ann and Smith give "Ann, Smith". With no current
     * localization both names are empty and the result is just ", ".
     */
    public String getTitle() {
        return TextUtils.join(", ", new String[] {getFirstName(), getLastName()});
    }

    public void setSequenceNumber(int value) {
        sequenceNumber = value;
    }

    /**
     * Visible only when both the first and the last name are non-empty in the current
     * localization; if either one is missing, the participant is hidden.
     */
    @Override
    public boolean isVisible() {
        return !(TextUtils.isEmpty(getLastName()) || TextUtils.isEmpty(getFirstName()));
    }

    @Override
    public ForeignCollection<ParticipantLocalization> getLocalizationFields() {
        return localizations;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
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
}
