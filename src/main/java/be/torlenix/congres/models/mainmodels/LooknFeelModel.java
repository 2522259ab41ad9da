/*
 * Maps one configurable module or page entry to the LooknFeel table, with its action type, type
 * code, display order, version, enabled flag and public flag. Localized titles come from a foreign
 * collection of LooknFeelLocalization rows. Visibility is derived from the title of the current
 * localization. When parceled, only the id, type and order survive. The static TABLE links the
 * module constants to a code string and an activity class name, and code that displays modules
 * uses it.
 */
package be.torlenix.congres.models.mainmodels;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.LooknFeelLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;

@SuppressWarnings("unused")
@DatabaseTable(tableName = LooknFeelModel.TABLE_NAME)
public class LooknFeelModel extends BaseLocalizableModel<LooknFeelLocalization>implements Parcelable {

    public static final String TABLE_NAME = "LooknFeel";

    // actionType (module_id)
    public static final String ACTION_TYPE_COLUMN = "actionType";

    // type ( page or module)
    public static final String TYPE_COLUMN = "type";

    // sequence
    public static final String ORDER_COLUMN = "sequence";

    // version
    public static final String VERSION_COLUMN = "version";

    // showHome (enabled)
    public static final String ENABLED_COLUMN = "enabled";

    // loginRequired
    public static final String IS_PUBLIC_COLUMN = "isPublic";

    // Constants for type from API
    public static final int TYPE_MODULE_BUTTON = 401;
    /**
     * These module ids are the keys of TABLE below. CONTENTPAGE1–3, WEBCONTAINER1–3 and the
     * CONTENTLIST variants each share one activity name there but have different code strings.
     */
    public static final int SCHEDULES = 1, EXHIBITORS = 2, FLOORS = 3, SPEAKERS = 4, NEWS = 5,
            SPONSORS = 6, TWITTER = 8, ETALAGE = 9, NOVELTY = 13, PARTICIPANTS = 14, TOURISTICINFO = 15,
            GALLERY = 18, CONTENTPAGE1 = 19, CONTENTPAGE2 = 20, CONTENTPAGE3 = 21,
            CALLNUMBER = 25, WEBCONTAINER1 = 22, WEBCONTAINER2 = 23, WEBCONTAINER3 = 24,
            EVENTS = 27, CONTENTLIST = 28, FACILITY = 29, POLL = 39, CONTENTLIST_2 = 33,
            CONTENTLIST_3 = 34, FAQ = 36, CONTENTLIST_4 = 37, CONTENTLIST_5 = 38;

    /**
     * Of these, HOME_SCREEN, EVENT_MENU, ACTION_BAR and APPLICATION have no entry in TABLE, so
     * TABLE.get returns null for them.
     */
    public static final int SETTINGS = 50, HAMBURGER_MENU = 51, HOME_PAGE = 52, HOME_SCREEN = 101,
            LIST_OF_PUSHES = 53, ROUTE_PLANNER = 54, SUGGEST_AND_SWIPE = 55, VIDEO_GALLERY = 57,
            EVENT_MENU = 58, QR_CODE = 59, READ_MORE = 60, PUBLIC_MESSAGES = 61,
            PARTICIPANTS_USERS = 62, MESSAGES = 63, MY_PROFILE = 64, BUCKLIST = 65, TIMELINE = 66,
            TUTORIAL = 67, POLL_SERIES = 69, MY_CONTENT = 71, INTERACTIONS = 73, COUPON = 74,
            QR_CODE_SCANNER = 75, ACTION_BAR = 104, APPLICATION = 112;

    public static final int BUTTON_TAGS = 103;

    // Constants that express submodules from main menu module
    public static final int MODULE_DET_FAV = 105, MODULE_DET_SHARE = 106, MODULE_TWITTER = 107,
            MODULE_HEADER_IMAGE = 108, INTERACTIVE_TEXT = 109, MODULE_DET_BROCHURE = 110,
            MODULE_DET_AUCTION = 111;

    public static final int SAVED_TAGS_FOR_CURRENT_USER = 1001, SAVED_TAGS_FOR_TIME_LINE = 1002, SAVED_TAGS_FOR_SEARCH_BY_TAGS = 1005;

    public static final int CONTENT_PAGES = 1003, RATINGS = 1004, IMAGES = 1007, GLOBAL_EVENTS = 1008, USER_GALLERY = 1006;
    // Constants that express modules id grouped by their use
    public static final int[] NOTIFICATION_MODULES = new int[]{LIST_OF_PUSHES, MESSAGES};
    /**
     * MESSAGES belongs to this group and also to NOTIFICATION_MODULES and INVITATION_MODULES, so a
     * check against any of the three matches it.
     */
    public static final int[] MESSAGES_MODULES = new int[]{MESSAGES, PUBLIC_MESSAGES, PARTICIPANTS_USERS};
    public static final int[] INVITATION_MODULES = new int[]{MESSAGES};
    public static final int[] SUGGEST_AND_SWIPE_MODULES = new int[]{SUGGEST_AND_SWIPE};

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;
    @DatabaseField(columnName = TYPE_COLUMN)
    private int type;
    /**
     * The Java field is named order, but it is stored in the "sequence" column.
     */
    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;
    @DatabaseField(columnName = VERSION_COLUMN)
    private String version;
    @DatabaseField(columnName = ENABLED_COLUMN)
    private boolean enabled;
    @DatabaseField(columnName = IS_PUBLIC_COLUMN)
    private boolean isPublic;
    /**
     * ORMLite fills this with the LooknFeelLocalization rows whose foreign field points at this
     * row when the object is loaded through a DAO. It stays null for instances built in code or
     * from a Parcel.
     */
    @ForeignCollectionField
    private ForeignCollection<LooknFeelLocalization> localizationFields;


    /**
     * ORMLite needs a no-argument constructor to create instances for query results.
     */
    public LooknFeelModel() {
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    @Override
    public ForeignCollection<LooknFeelLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        // TextUtils.isEmpty treats both null and "" as empty, so the entry is hidden when there is
        // no current localization or its title is null or blank.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        // Called first so that currentLocalization is set up before it is read here. Without a
        // localization the title falls back to "".
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only id, type and order are written. actionType, version, enabled, isPublic and the
        // localizations come back as defaults after a parcel round trip. The element order must
        // match the indices 0, 1 and 2 read in the Parcel constructor.
        Object[] fieldArray = new Object[]{
                getId(), type, order
        };
        dest.writeArray(fieldArray);
    }

    /**
     * Android looks up this public static CREATOR field to rebuild parceled instances and arrays
     * of them.
     */
    public static final Creator<LooknFeelModel> CREATOR = new Creator<LooknFeelModel>() {

        @Override
        public LooknFeelModel createFromParcel(Parcel in) {
            return new LooknFeelModel(in);
        }

        @Override
        public LooknFeelModel[] newArray(int size) {
            return new LooknFeelModel[size];
        }

    };

    private LooknFeelModel(Parcel in) {
        // writeArray boxed the three ints, so each element comes back as an Integer. Changing the
        // written layout without changing these casts would throw ClassCastException.
        Object[] fieldArray = in.readArray(LooknFeelModel.class.getClassLoader());
        setId((Integer) fieldArray[0]);
        type = (Integer) fieldArray[1];
        order = (Integer) fieldArray[2];
    }

    // Special type-related fields
    public static final HashMap<Integer, String[]> TABLE = new HashMap<Integer, String[]>();

    static {
        // Each value is {code string, activity class name}. For example, TABLE.get(SCHEDULES),
        // with key 1, gives {"502", "ProgramActivity"}. Because this is a HashMap, the order of
        // the put calls does not matter.
        TABLE.put(EXHIBITORS, new String[]{"501", "ExhibitorsActivity"});
        TABLE.put(SCHEDULES, new String[]{"502", "ProgramActivity"});
        TABLE.put(FLOORS, new String[]{"503", "FloorMapActivity"});
        TABLE.put(SPEAKERS, new String[]{"504", "SpeakersActivity"});
        TABLE.put(NEWS, new String[]{"505", "NewsActivity"});
        TABLE.put(TWITTER, new String[]{"508", "TwitterFeedActivity"});
        TABLE.put(SPONSORS, new String[]{"510", "SponsorsListActivity"});
        TABLE.put(PARTICIPANTS, new String[]{"511", "ParticipantsActivity"});
        TABLE.put(ETALAGE, new String[]{"512", "AuctionsListActivity"});
        TABLE.put(NOVELTY, new String[]{"513", "NoveltyActivity"});
        TABLE.put(TOURISTICINFO, new String[]{"514", "TouristInfoActivity"});
        TABLE.put(GALLERY, new String[]{"515", "GalleryListActivity"});
        TABLE.put(CONTENTPAGE1, new String[]{"516", "ContentPageActivity"});
        TABLE.put(CONTENTPAGE2, new String[]{"517", "ContentPageActivity"});
        TABLE.put(CONTENTPAGE3, new String[]{"518", "ContentPageActivity"});
        TABLE.put(CALLNUMBER, new String[]{"519", "callNumber"});
        TABLE.put(WEBCONTAINER1, new String[]{"520", "WebViewActivity"});
        TABLE.put(WEBCONTAINER2, new String[]{"521", "WebViewActivity"});
        TABLE.put(WEBCONTAINER3, new String[]{"522", "WebViewActivity"});
        TABLE.put(EVENTS, new String[]{"524", "EventsActivity"});
        TABLE.put(CONTENTLIST, new String[]{"525", "ContentListActivity"});
        TABLE.put(FACILITY, new String[]{"526", "FacilitiesActivity"});
        TABLE.put(POLL, new String[]{"528", "PollActivity"});
        TABLE.put(CONTENTLIST_2, new String[]{"530", "ContentListActivity"});
        TABLE.put(CONTENTLIST_3, new String[]{"531", "ContentListActivity"});
        TABLE.put(FAQ, new String[]{"533", "FaqActivity"});
        TABLE.put(CONTENTLIST_4, new String[]{"534", "ContentListActivity"});
        TABLE.put(CONTENTLIST_5, new String[]{"535", "ContentListActivity"});

        // An empty activity name, as for HOME_PAGE, READ_MORE or QR_CODE_SCANNER, means the type
        // is listed but has no activity to open.
        TABLE.put(SETTINGS, new String[]{"550", "SettingsActivity"});
        TABLE.put(HAMBURGER_MENU, new String[]{"553", ""});
        TABLE.put(HOME_PAGE, new String[]{"551", ""}); // shall not be linked to an activity!
        TABLE.put(LIST_OF_PUSHES, new String[]{"552", "MessagesActivity"});
        TABLE.put(ROUTE_PLANNER, new String[]{"553", ""});
        TABLE.put(SUGGEST_AND_SWIPE, new String[]{"555", "SuggestAndSwipeActivity"});
        TABLE.put(VIDEO_GALLERY, new String[]{"557", "VideoGalleryAlbumsActivity"});
        TABLE.put(QR_CODE, new String[]{"558", "QRCodeActivity"});
        TABLE.put(READ_MORE, new String[]{"560", ""});
        TABLE.put(PUBLIC_MESSAGES, new String[]{"561", "PublicMessagesActivity"});
        TABLE.put(PARTICIPANTS_USERS, new String[]{"562", "ParticipantsUsersActivity"});
        TABLE.put(MESSAGES, new String[]{"563", "MessagesActivity"});
        TABLE.put(MY_PROFILE, new String[]{"564", "NetworkingProfileActivity"});
        TABLE.put(BUCKLIST, new String[]{"565", "BucketsActivity"});
        TABLE.put(TIMELINE, new String[]{"566", "TimeLineActivity"});
        TABLE.put(TUTORIAL, new String[]{"567", "TutorialActivity"});
        TABLE.put(POLL_SERIES, new String[]{"569", "PollsActivity"});
        TABLE.put(MY_CONTENT, new String[]{"570", "MyContentActivity"});
        TABLE.put(INTERACTIONS, new String[]{"571", ""});
        TABLE.put(COUPON, new String[]{"572", "CouponsActivity"});
        TABLE.put(QR_CODE_SCANNER, new String[]{"573", ""});
        // If a type is not in this list, you can fetch it, but cannot display it!
    }
}
