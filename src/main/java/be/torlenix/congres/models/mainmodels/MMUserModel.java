/*
 * Maps one row of the MMUsers table to an object through ORMLite annotations, and most fields are
 * read and written by plain accessors. Name handling ties the parts together: getCurrentName
 * builds a display name from the first name, insertion and last name, and falls back to the full
 * name when no last name is stored. isVisible, getTitle and the in-memory comparator all rely on
 * getCurrentName. The two ORDER_BY strings give SQL sort clauses that order rows in the database
 * along similar lines, and localized field values come from a separate foreign collection that the
 * base class reaches through getLocalizationFields.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.MMUserLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = MMUserModel.TABLE_NAME)
public class MMUserModel extends BaseLocalizableModel<MMUserLocalization> {

    /**
     * The table associated with this model
     */
    public static final String TABLE_NAME = "MMUsers";

    // database columns:
    public static final String ABOUT_COLUMN = "about";
    public static final String ADDRESS_COLUMN = "address";
    public static final String COMPANY_COLUMN = "company";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String HIDDEN_COLUMN = "hidden";
    public static final String LAST_NAME_COLUMN = "last_name";
    public static final String FIRST_NAME_COLUMN = "first_name";
    public static final String INSERTION_COLUMN = "name_insertion";

    // social media columns:
    public static final String LINKED_IN_URL_COLUMN = "linkedInUrl";
    public static final String GOOGLE_URL_COLUMN = "googlePlusUrl";
    public static final String TWITTER_URL_COLUMN = "twitterUrl";
    public static final String TWITTER_SCREEN_NAME_COLUMN = "twitterScreenName";
    public static final String FACEBOOK_URL_COLUMN = "facebookUrl";
    public static final String LINKED_IN_ID_COLUMN = "linkedInId";
    public static final String LINKED_IN_FULL_NAME_COLUMN = "linkedInFullName";

    public static final String LOCATION_COLUMN = "location";
    public static final String LOCATION_ID_COLUMN = "location_id";
    public static final String PHONE_COLUMN = "phone";
    public static final String HAS_EMAIL_COLUMN = "hasEmail";
    public static final String POSITION_COLUMN = "position";
    public static final String FULL_NAME_COLUMN = "full_name";
    public static final String WEB_SITE_COLUMN = "web_site";

    public static final String EXPERTISE_COLUMN = "expertise";
    public static final String EXPERTISE_SHORT_COLUMN = "expertiseShort";
    public static final String TITLE_COLUMN = "title";
    public static final String INDUSTRY_COLUMN = "industry";
    public static final String SECTOR_COLUMN = "sector";
    public static final String EMAIL_COLUMN = "email";

    /**
     * SQL ORDER BY clause with two keys, both using the LOCALIZED collation that Android's SQLite
     * provides. The first key is the last name, or the full name when the last name is null or
     * empty. The second key is the first name, or again the full name in that case. For first_name
     * 'Ann' and last_name 'Berg' the keys are ('Berg', 'Ann'); for a row holding only full_name
     * 'Cor' they are ('Cor', 'Cor').
     */
    public static final String ORDER_BY_CURRENT_NAME =
            String.format("(CASE WHEN (%2$s IS NULL or %2$s = '') THEN (%3$s COLLATE LOCALIZED) ELSE (%2$s COLLATE LOCALIZED) END), (CASE WHEN (%2$s IS NULL or %2$s = '') THEN (%3$s COLLATE LOCALIZED) ELSE (%1$s COLLATE LOCALIZED) END)",
                    FIRST_NAME_COLUMN, LAST_NAME_COLUMN, FULL_NAME_COLUMN);
    /**
     * The arguments come in a different order from the clause above, so here %2$s is first_name.
     * The first key is a 0/1 test that puts rows with no first name after every row that has one.
     * Rows then sort by first name, and then by last name, or by full name when the first name is
     * empty. For example, first 'Ann' with last 'Berg' sorts before a row holding only full_name
     * 'Ann Aho', because that row's first name is empty.
     */
    public static final String ORDER_BY_FIRST_NAME =
            String.format("%2$s IS NULL OR %2$s='', %2$s COLLATE LOCALIZED, (CASE WHEN (%2$s IS NULL or %2$s = '') THEN (%3$s COLLATE LOCALIZED) ELSE (%1$s COLLATE LOCALIZED) END)",
                    LAST_NAME_COLUMN, FIRST_NAME_COLUMN, FULL_NAME_COLUMN);
    /**
     * A foreign collection that stores localizations for MMUserModel fields
     */
    @ForeignCollectionField
    private ForeignCollection<MMUserLocalization> localizations;
    // database fields:
    @DatabaseField(columnName = ABOUT_COLUMN)
    private String about;
    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;
    @DatabaseField(columnName = COMPANY_COLUMN)
    private String company;
    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;
    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;
    @DatabaseField(columnName = HIDDEN_COLUMN)
    private boolean hidden;
    @DatabaseField(columnName = LAST_NAME_COLUMN)
    private String lastName;
    @DatabaseField(columnName = FIRST_NAME_COLUMN)
    private String firstName;
    @DatabaseField(columnName = INSERTION_COLUMN)
    private String insertion;
    @DatabaseField(columnName = FULL_NAME_COLUMN)
    private String fullName;
    @DatabaseField(columnName = LINKED_IN_URL_COLUMN)
    private String linkedInUrl;
    @DatabaseField(columnName = LINKED_IN_FULL_NAME_COLUMN)
    private String linkedInFullName;
    @DatabaseField(columnName = LINKED_IN_ID_COLUMN)
    private String linkedInId;
    @DatabaseField(columnName = LOCATION_COLUMN)
    private String location;
    @DatabaseField(columnName = WEB_SITE_COLUMN)
    private String webSite;
    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;
    @DatabaseField(columnName = HAS_EMAIL_COLUMN)
    private boolean hasEmail;
    @DatabaseField(columnName = POSITION_COLUMN)
    private String position;
    @DatabaseField(columnName = GOOGLE_URL_COLUMN)
    private String googlePlusUrl;
    @DatabaseField(columnName = TWITTER_URL_COLUMN)
    private String twitterUrl;
    @DatabaseField(columnName = TWITTER_SCREEN_NAME_COLUMN)
    private String twitterScreenName;
    @DatabaseField(columnName = FACEBOOK_URL_COLUMN)
    private String facebookUrl;

    private int score;
    private int chatCount;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;
    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;
    @DatabaseField(columnName = INDUSTRY_COLUMN)
    private String industry;
    @DatabaseField(columnName = SECTOR_COLUMN)
    private String sector;
    @DatabaseField(columnName = EXPERTISE_COLUMN)
    private String expertise;
    @DatabaseField(columnName = EXPERTISE_SHORT_COLUMN)
    private String expertiseShort;

    /**
     * Only the _id of the LocationModel is kept, in the location_id column. Without
     * foreignAutoRefresh, a query fills in just the id of the referenced object.
     */
    @DatabaseField(columnName = LOCATION_ID_COLUMN, foreign = true, foreignColumnName = "_id")
    private LocationModel locationId;

    public boolean isHasEmail() {
        return hasEmail;
    }

    public void setHasEmail(boolean hasEmail) {
        this.hasEmail = hasEmail;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getInsertion() {
        return insertion;
    }

    public void setInsertion(String insertion) {
        this.insertion = insertion;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }

    public String getExpertise() {
        return expertise;
    }

    public void setExpertise(String expertise) {
        this.expertise = expertise;
    }

    public String getExpertiseShort() {
        return expertiseShort;
    }

    public void setExpertiseShort(String expertiseShort) {
        this.expertiseShort = expertiseShort;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public int getChatCount() {
        return chatCount;
    }

    public void setChatCount(int chatCount) {
        this.chatCount = chatCount;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLinkedInUrl() {
        return linkedInUrl;
    }

    public void setLinkedInUrl(String linkedInUrl) {
        this.linkedInUrl = linkedInUrl;
    }

    public String getLinkedInFullName() {
        return linkedInFullName;
    }

    public void setLinkedInFullName(String linkedInFullName) {
        this.linkedInFullName = linkedInFullName;
    }

    public String getLinkedInId() {
        return linkedInId;
    }

    public void setLinkedInId(String linkedInId) {
        this.linkedInId = linkedInId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public String getGooglePlusUrl() {
        return googlePlusUrl;
    }

    public void setGooglePlusUrl(String googlePlusUrl) {
        this.googlePlusUrl = googlePlusUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTwitterScreenName() {
        return twitterScreenName;
    }

    public void setTwitterScreenName(String twitterScreenName) {
        this.twitterScreenName = twitterScreenName;
    }

    public LocationModel getLocationId() {
        return locationId;
    }

    public void setLocationId(LocationModel locationId) {
        this.locationId = locationId;
    }

    /**
     * Stores a location by id alone, creating an otherwise empty LocationModel to carry that id.
     * If a LocationModel is already attached, that same object gets the new id instead of being
     * replaced, so anything else holding it sees the change.
     */
    public void setLocationId(int locationId) {
        if(this.locationId == null){
            this.locationId = new LocationModel();
        }
        this.locationId.setId(locationId);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    @Override
    public ForeignCollection<MMUserLocalization> getLocalizationFields() {
        return localizations;
    }

    /**
     * A user counts as visible only when the first-name-first name is non-empty. TextUtils.isEmpty
     * also treats null as empty, so a user with neither a last name nor a full name is hidden.
     */
    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getCurrentName(true));
    }

    /**
     * Returns the first-name-first display name; the value passed to setTitle is kept in the title
     * field, and this method does not read that field.
     */
    @Override
    public String getTitle() {
        return getCurrentName(true);
    }

    /**
     * With no last name, returns fullName exactly as stored, which may be null. Otherwise
     * isFirstLast true gives "first insertion last" and false gives "last, insertion first",
     * skipping empty parts. For example, first 'Jan', insertion 'van' and last 'Dijk' give 'Jan
     * van Dijk' or 'Dijk, van Jan'.
     */
    public String getCurrentName(boolean isFirstLast) {
        String result;
        if (TextUtils.isEmpty(lastName)) {
            result = fullName;
        } else {
            StringBuilder nameBuilder = new StringBuilder();
            // Each later part is prefixed with a space, so an empty first name leaves a leading
            // space, as in ' van Dijk'.
            if (isFirstLast) {
                if (!TextUtils.isEmpty(firstName)) {
                    nameBuilder.append(firstName);
                }
                if (!TextUtils.isEmpty(insertion)) {
                    nameBuilder.append(' ').append(insertion);
                }
                if (!TextUtils.isEmpty(lastName)) {
                    nameBuilder.append(' ').append(lastName);
                }
            } else {
                nameBuilder.append(lastName);
                // The comma is added only when something follows it, so a user with just the last
                // name 'Dijk' gets 'Dijk' rather than 'Dijk, '.
                if (!TextUtils.isEmpty(insertion) || !TextUtils.isEmpty(firstName)) {
                    nameBuilder.append(", ");
                }
                if (!TextUtils.isEmpty(insertion)) {
                    nameBuilder.append(insertion).append(' ');
                }
                if (!TextUtils.isEmpty(firstName)) {
                    nameBuilder.append(firstName);
                }
            }
            result = nameBuilder.toString();
        }
        return result;
    }

    /**
     * The comparator applies the given parameters in order; if none are passed, every pair
     * compares as equal.
     */
    public static Comparator<Object> getComparator(SortParameter... parameters) {
        return new UsersComparator(parameters);
    }

    public static enum SortParameter {
        BY_CURRENT_NAME
    }

    /**
     * Typed on Object, so each compared element must be an MMUserModel, or the cast in sortName
     * throws ClassCastException.
     */
    private static class UsersComparator implements Comparator<Object> {
        private SortParameter[] parameters;

        private UsersComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        /**
         * Uses the last-name-first form; a null name (no last name and no full name) becomes "",
         * so it sorts before any non-empty name instead of throwing.
         */
        private static String sortName(Object user) {
            String name = ((MMUserModel) user).getCurrentName(false);
            return name == null ? "" : name;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            int result = 0;
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case BY_CURRENT_NAME:
                        // compareToIgnoreCase compares character codes after case folding, not the
                        // locale collation that the SQL clauses use, so in-memory order can differ
                        // from database order for accented names.
                        result = sortName(lhs).compareToIgnoreCase(sortName(rhs));
                        break;
                }
                // The first parameter that tells the two users apart decides the result; later
                // parameters only break ties.
                if (result != 0) {
                    break;
                }
            }
            return result;
        }
    }
}
