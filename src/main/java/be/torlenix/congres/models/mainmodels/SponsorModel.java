/*
 * Maps one row of the Sponsors table through ORMLite. Contact, address, website and social link
 * columns are plain fields. Title and descriptions come from the current SponsorLocalization.
 * getWebSites() gathers the non-empty website fields into a list. The shared
 * FEED_SEQUENCE_COMPARATOR sorts sponsors by sqNumber and then by title. A sponsor is visible only
 * when its localized title is non-empty.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.SponsorLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Comparator;

@SuppressWarnings("UnusedDeclaration")
@DatabaseTable(tableName = "Sponsors")
public class SponsorModel extends BaseLocalizableModel<SponsorLocalization>
{
    public static final String TABLE_NAME = "Sponsors";
    /**
     * "order" is an SQL keyword, so a raw query that uses this column must quote it.
     */
    public static final String ORDER_COLUMN = "order";
    public static final String LINKED_TO_DETAILS = "toDetails";
    public static final String LOCATION_COLUMN = "location";
    public static final String SHOW_ON_HOME_COLUMN = "onHome";
    public static final String ADDRESS_COLUMN = "address";
    public static final String PHONE_COLUMN = "phone";
    public static final String EMAIL_COLUMN = "email";
    public static final String WEBSITE_COLUMN = "website";
    public static final String WEBSITE2_COLUMN = "website2";
    public static final String WEBSITE3_COLUMN = "website3";
    public static final String IN_LIST_COLUMN = "inList";
    public static final String FACEBOOK_COLUMN = "facebook";
    public static final String TWITTER_COLUMN = "twitter";
    public static final String LINKEDIN_COLUMN = "linkedin";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String BROCHURE_COLUMN = "brochure";
    public static final String CELL_PHONE = "cellPhone";
    public static final String CONTACT_PERSON_COLUMN = "contactPerson";
    /**
     * This exact string is the stored column name, so changing its spelling changes the schema
     * column.
     */
    public static final String BILLING_ADDRESS = "billingAddres";

    /**
     * The comparator holds no state, so one shared instance serves all sorts.
     */
    public static final FeedSequenceComparator FEED_SEQUENCE_COMPARATOR =
        new FeedSequenceComparator();
    /**
     * This is the primary sort key of FEED_SEQUENCE_COMPARATOR, lower numbers first.
     */
    @SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"}) @DatabaseField(
        columnName = ORDER_COLUMN) private int sqNumber;
    @DatabaseField(columnName = LINKED_TO_DETAILS) private boolean linkedToDetails;
    @DatabaseField(columnName = ADDRESS_COLUMN) private String postAddress;
    @DatabaseField(columnName = PHONE_COLUMN) private String phone;
    @DatabaseField(columnName = EMAIL_COLUMN) private String email;
    @DatabaseField(columnName = WEBSITE_COLUMN) private String website;
    @DatabaseField(columnName = WEBSITE2_COLUMN) private String website2;
    @DatabaseField(columnName = WEBSITE3_COLUMN) private String website3;
    /**
     * Persisted through SHOW_ON_HOME_COLUMN; this class only has a setter for it.
     */
    @SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"}) @DatabaseField(
        columnName = SHOW_ON_HOME_COLUMN) private boolean showOnHome;
    @DatabaseField(columnName = IN_LIST_COLUMN) private boolean isOnList;
    /**
     * ORMLite fills this with the SponsorLocalization rows that belong to this sponsor, and
     * getLocalizationFields() returns it.
     */
    @ForeignCollectionField private ForeignCollection<SponsorLocalization> localizationFields;
    @SuppressWarnings("UnusedDeclaration") @DatabaseField(
        columnName = CELL_PHONE) private String cellPhone;
    @SuppressWarnings("UnusedDeclaration") @DatabaseField(
        columnName = CONTACT_PERSON_COLUMN) private String contactPerson;
    @SuppressWarnings("UnusedDeclaration") @DatabaseField(
        columnName = BILLING_ADDRESS) private String billingAddress;

    @SuppressWarnings("UnusedDeclaration") @DatabaseField(columnName = FACEBOOK_COLUMN)
    private String facebook;
    @SuppressWarnings("UnusedDeclaration") @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitter;
    @SuppressWarnings("UnusedDeclaration") @DatabaseField(columnName = LINKEDIN_COLUMN)
    private String linkedInUrl;
    @SuppressWarnings("UnusedDeclaration") @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;
    @SuppressWarnings("UnusedDeclaration") @DatabaseField(columnName = BROCHURE_COLUMN)
    private String brochureLink;

    public void setShowOnHome(boolean showOnHome)
    {
        this.showOnHome = showOnHome;
    }

    public String getWebsite()
    {
        return website;
    }

    public void setWebsite(String website)
    {
        this.website = website;
    }

    public String getWebsite2()
    {
        return website2;
    }


    public String getWebsite3()
    {
        return website3;
    }


    public int getSqNumber()
    {
        return sqNumber;
    }

    public void setSqNumber(int sqNumber)
    {
        this.sqNumber = sqNumber;
    }

    public void setPostAddress(String postAddress)
    {
        this.postAddress = postAddress;
    }
    public String getPostAddress()
    {
        return postAddress;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getEmail()
    {
        return email;
    }

    public void setWebsite2(String website2)
    {
        this.website2 = website2;
    }

    public String getContactPerson()
    {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson)
    {
        this.contactPerson = contactPerson;
    }

    public String getCellPhone()
    {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone)
    {
        this.cellPhone = cellPhone;
    }

    public String getFacebook()
    {
        return facebook;
    }

    public void setFacebook(String facebook)
    {
        this.facebook = facebook;
    }

    public String getTwitter()
    {
        return twitter;
    }

    public void setTwitter(String twitter)
    {
        this.twitter = twitter;
    }

    public String getLinkedInUrl()
    {
        return linkedInUrl;
    }

    public void setLinkedInUrl(String linkedInUrl)
    {
        this.linkedInUrl = linkedInUrl;
    }

    public String getYoutube()
    {
        return youtube;
    }

    public void setYoutube(String youtube)
    {
        this.youtube = youtube;
    }

    public String getBrochureLink()
    {
        return brochureLink;
    }

    public void setBrochureLink(String brochureLink)
    {
        this.brochureLink = brochureLink;
    }

    public void setWebsite3(String website3)
    {
        this.website3 = website3;
    }

    public void setIsOnList(boolean isOnList)
    {
        this.isOnList = isOnList;
    }

    public boolean isOnList()
    {
        return isOnList;
    }

    /**
     * Builds a new list on each call, in the order website, website2, website3, and skips null or
     * empty values. For example, "a", "" and "c" give ["a", "c"]. When all three are empty the
     * list is empty, not null.
     */
    public ArrayList<String> getWebSites()
    {
        ArrayList<String> arrayList = new ArrayList<>();
        if(!TextUtils.isEmpty(website))
        {
            arrayList.add(website);
        }
        if(!TextUtils.isEmpty(website2))
        {
            arrayList.add(website2);
        }
        if(!TextUtils.isEmpty(website3))
        {
            arrayList.add(website3);
        }
        return arrayList;
    }

    /**
     * Goes through getTitle(), so a sponsor with no current localization has title "" and is
     * hidden.
     */
    @Override
    public boolean isVisible()
    {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<SponsorLocalization> getLocalizationFields()
    {
        return localizationFields;
    }

    /**
     * checkCurrentLocalization() runs before currentLocalization is read; a null localization
     * gives "" instead of null.
     */
    @Override
    public String getTitle()
    {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    /**
     * Uses the same localization lookup as getTitle(), with the same "" fallback.
     */
    public String getBriefDescription()
    {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getBriefDescription();
    }

    public String getFullDescription()
    {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }

    public boolean isLinkedToDetails()
    {
        return linkedToDetails;
    }

    public void setLinkedToDetails(boolean linkedToDetails)
    {
        this.linkedToDetails = linkedToDetails;
    }

    /**
     * Stores into the billingAddress field, which is persisted under BILLING_ADDRESS.
     */
    public void setBillingAddress(String billingAddres)
    {
        this.billingAddress = billingAddres;
    }

    public String getBillingAddress()
    {
        return billingAddress;
    }

    /**
     * Sorts by sqNumber ascending and breaks ties by title, ignoring case. For example, (2,
     * "Beta") against (2, "alpha") first gives 0, then "beta" against "alpha" is positive, so
     * "alpha" comes first.
     */
    public static class FeedSequenceComparator implements Comparator<SponsorModel>
    {
        @Override
        public int compare(SponsorModel lhs, SponsorModel rhs)
        {
            // Integer.compareTo returns -1, 0 or 1 and cannot overflow the way subtracting two
            // ints can.
            int temp = Integer.valueOf(lhs.getSqNumber()).compareTo(rhs.getSqNumber());
            // The title tie-break runs only when both titles are non-null; otherwise equal
            // sqNumbers leave the result at 0.
            if (temp == 0 && lhs.getTitle() != null && rhs.getTitle() != null)
            {
                temp = lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
            return temp;
        }
    }
}
