/*
 * Holds the app's local SQLite storage, opened through the ORMLite Android helper under a fixed
 * file name and schema version. Construction opens the writable database at once and sets its
 * locale to English, so the file exists and any create or upgrade callbacks have run by the time
 * the constructor returns. The many DAO fields give typed access to the tables and start out null.
 * A PreparedQueries instance and the Context are kept per helper, so each helper object carries
 * its own set of them.
 */
/*
 * Sets up the app's local SQLite database through ORMLite and gives out data-access objects for a
 * few user-side tables. When Android first creates the database file, onCreate builds one table
 * per model, relation and localization class. onUpgrade adds the coupon table to databases created
 * at version 1 or earlier. Nine getters each create an ORMLite RuntimeExceptionDao on first call
 * and keep it in a field, so later calls on the same helper reuse it. Callers should reach the
 * DAOs only through these getters, because the fields start out null.
 */
/*
 * Gives the rest of the app one place to get ORMLite data-access objects for each stored model
 * type on the app's SQLite database. Each public getter checks its private field. On the first
 * call it asks the inherited getRuntimeExceptionDao for a DAO of that model class, stores it, and
 * returns the stored object on every later call. The fields are the only state. They start null,
 * and once set, nothing here clears or replaces them, so one helper instance hands out a single
 * DAO per model for its whole life. Getters are independent of each other and need no particular
 * call order.
 */
/*
 * Builds the raw SQL behind the app's list and detail screens and runs it against the SQLite
 * database of the enclosing ORMLite open helper. Each entity table is LEFT JOINed to its
 * localization table, so a row with no translation still comes back, with null localized columns.
 * The query methods then add filters that drop untranslated rows or rows in another language. Most
 * methods return an open Cursor that the caller must close; the scalar lookups read the first row
 * and close their cursor in a finally block. Every "?" in a selection is bound positionally, so
 * the argument arrays must follow the order in which the placeholders are appended.
 */
/*
 * Builds read queries over the app's content tables and hands back cursors, or a string or number
 * taken from them. Each content table is joined to its localization table and filtered by
 * language. The inner class PreparedQueries keeps the join expressions as fields. Each of its
 * methods builds a WHERE clause with a StringBuilder: ids and flags are written straight into the
 * SQL, while language and search text go in as '?' placeholders. The argument array must list
 * values in the same order as those placeholders. Returned cursors belong to the caller, who must
 * close them; only the string and count helpers close their own.
 */
/*
 * Builds SQLite queries over the congress content tables and returns either raw cursors for list
 * screens or sets of integer ids used for tag filtering. PreparedQueries keeps prebuilt FROM
 * clauses that join each item table to its localization table on owner. Each method appends WHERE
 * conditions to a StringBuilder, binding language and search text as ? arguments while writing
 * numeric ids and action types straight into the SQL. tagsByActionType is the central tag lookup:
 * a numeric module action type picks the item table and extra filters, and the rows yield either
 * tag ids or item ids. getItemsWithConditionalTags walks every item of a module and tests its tags
 * against the user's saved tag sets.
 */
/*
 * Runs raw SQLite queries over the tag, tag-group, saved-filter, rating and look-and-feel tables
 * through the enclosing ORMLite open helper. The inner PreparedQueries class keeps three join
 * strings as ready FROM clauses. Each method builds WHERE and ORDER BY text with StringBuilder or
 * String.format and passes it to query or delete on getWritableDatabase. Methods that return a
 * Cursor leave closing it to the caller. Most methods that return a boolean, number, string or set
 * read the cursor themselves and close it in a finally block. Saved tags, filters and ratings are
 * written through DAO createOrUpdate calls, and removals are SQL deletes on the same column
 * conditions.
 */
/*
 * Answers read-only questions about the local event database for the app's screens and background
 * tasks, and also runs a few deletions and background jobs. The inner PreparedQueries class
 * borrows its outer helper's database and DAOs, so it can only be created through a
 * SQLiteDataHelper instance. Most methods build a where clause, run one query and turn the cursor
 * into a scalar, closing it in a finally block. The allXForDeleteEvent and allXForEvent methods
 * instead return open cursors, so the caller must close them. The event list query joins events
 * with content pages and their localizations and chooses its filter, bind arguments and sort order
 * from the list mode.
 */
/*
 * Builds and runs raw SQLite queries for networking users, public messages, auctions, content-list
 * menus, meeting floors and locations, invitations, unavailable meeting times and user ratings.
 * The inner PreparedQueries class builds each WHERE clause with a StringBuilder. Free-text search
 * and language values are bound as ? arguments, while ids and filter values are written straight
 * into the SQL. The clause is passed with a joined-table string to the outer helper's
 * getWritableDatabase() or getReadableDatabase().query, and each returned Cursor belongs to the
 * caller, who must close it. getNetworkingUsers can also read saved filters first, and the rating
 * upsert runs inside a single transaction.
 */
/*
 * Runs SQL selections over the app's local SQLite tables and returns cursors, counts or id sets
 * for suggestion ratings, geo locations with beacon actions, localized polls and answers, buckets,
 * timeline messages with likes and reactions, PDFs and nearby items. The inner PreparedQueries
 * class builds WHERE and ORDER BY text with StringBuilder or String.format, then runs it on the
 * outer helper's readable or writable database. Methods that return a Cursor leave closing it to
 * the caller, while the count and set methods close their own cursor in a finally block. A
 * suggestion rating moves through three steps: its like_status is set while uncommitted, then rows
 * are committed in bulk, then they are marked uploaded by other_user id.
 */
/*
 * Builds and runs read queries against the app's SQLite content database. Numeric action types
 * select which item table and localization table take part, and ItemRelations links two items
 * through their left/right item ids and left/right action types. Each method assembles a table
 * expression of joins plus WHERE and ORDER BY text in StringBuilders, then calls query on the
 * helper's writable database. Methods that return a Cursor leave closing it to the caller. The
 * methods that return a value read the rows themselves and close their cursor in a finally block.
 */
package be.torlenix.congres.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.fragments.BucketsFragment;
import be.torlenix.congres.fragments.EventsListFragment;
import be.torlenix.congres.fragments.GlobalEventsListFragment;
import be.torlenix.congres.fragments.NetworkingListFragment;
import be.torlenix.congres.models.localization.AuctionLocalization;
import be.torlenix.congres.models.localization.BuildingLocalization;
import be.torlenix.congres.models.localization.CategoryLocalization;
import be.torlenix.congres.models.localization.ContentListLocalization;
import be.torlenix.congres.models.localization.ContentPageLocalization;
import be.torlenix.congres.models.localization.EventLocalization;
import be.torlenix.congres.models.localization.ExhibitorLocalization;
import be.torlenix.congres.models.localization.FacilityLocalization;
import be.torlenix.congres.models.localization.FileEntityLocalization;
import be.torlenix.congres.models.localization.FloorLocalization;
import be.torlenix.congres.models.localization.GlobalEventLocalization;
import be.torlenix.congres.models.localization.LabelsModelLocalization;
import be.torlenix.congres.models.localization.LocationLocalization;
import be.torlenix.congres.models.localization.LooknFeelLocalization;
import be.torlenix.congres.models.localization.MMUserLocalization;
import be.torlenix.congres.models.localization.NewsLocalization;
import be.torlenix.congres.models.localization.NoveltiesLocalization;
import be.torlenix.congres.models.localization.ParticipantLocalization;
import be.torlenix.congres.models.localization.PollAnswerLocalization;
import be.torlenix.congres.models.localization.PollLocalization;
import be.torlenix.congres.models.localization.ProgramLocalization;
import be.torlenix.congres.models.localization.PushNotificationsLocalization;
import be.torlenix.congres.models.localization.RangeLocalization;
import be.torlenix.congres.models.localization.SectionLocalization;
import be.torlenix.congres.models.localization.SpeakerLocalization;
import be.torlenix.congres.models.localization.SponsorLocalization;
import be.torlenix.congres.models.localization.TagGroupsLocalization;
import be.torlenix.congres.models.localization.TagsLocalization;
import be.torlenix.congres.models.localization.TimeLineLocationLocalization;
import be.torlenix.congres.models.localization.TimeLineMessageLocalization;
import be.torlenix.congres.models.localization.TouristicInfoLocalization;
import be.torlenix.congres.models.localization.VideoAlbumLocalization;
import be.torlenix.congres.models.localization.VideoItemLocalization;
import be.torlenix.congres.models.mainmodels.ActionModel;
import be.torlenix.congres.models.mainmodels.AlbumImageModel;
import be.torlenix.congres.models.mainmodels.AlbumModel;
import be.torlenix.congres.models.mainmodels.AuctionModel;
import be.torlenix.congres.models.mainmodels.BucketModel;
import be.torlenix.congres.models.mainmodels.BuildingModel;
import be.torlenix.congres.models.mainmodels.CategoryModel;
import be.torlenix.congres.models.mainmodels.ConfigModel;
import be.torlenix.congres.models.mainmodels.ContentListModel;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.models.mainmodels.CouponModel;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.models.mainmodels.ExhibitorModel;
import be.torlenix.congres.models.mainmodels.FacilityModel;
import be.torlenix.congres.models.mainmodels.FileEntityModel;
import be.torlenix.congres.models.mainmodels.FloorModel;
import be.torlenix.congres.models.mainmodels.GeoLocationModel;
import be.torlenix.congres.models.mainmodels.GlobalEventModel;
import be.torlenix.congres.models.mainmodels.ImageModel;
import be.torlenix.congres.models.mainmodels.InteractionModel;
import be.torlenix.congres.models.mainmodels.InvitationModel;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.LocalConfigModel;
import be.torlenix.congres.models.mainmodels.LocationMapShape;
import be.torlenix.congres.models.mainmodels.LocationModel;
import be.torlenix.congres.models.mainmodels.LooknFeelColor;
import be.torlenix.congres.models.mainmodels.LooknFeelImage;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.models.mainmodels.LooknFeelParameter;
import be.torlenix.congres.models.mainmodels.MMChatModel;
import be.torlenix.congres.models.mainmodels.MMOtherModel;
import be.torlenix.congres.models.mainmodels.MMUserMatchesModel;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.models.mainmodels.MMUserRatingsModel;
import be.torlenix.congres.models.mainmodels.MMmodel;
import be.torlenix.congres.models.mainmodels.MapIconModel;
import be.torlenix.congres.models.mainmodels.MyContent;
import be.torlenix.congres.models.mainmodels.NewsModel;
import be.torlenix.congres.models.mainmodels.NoveltiesModel;
import be.torlenix.congres.models.mainmodels.ParticipantModel;
import be.torlenix.congres.models.mainmodels.PdfModel;
import be.torlenix.congres.models.mainmodels.PollAnswerModel;
import be.torlenix.congres.models.mainmodels.PollModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.models.mainmodels.ProgramTheme;
import be.torlenix.congres.models.mainmodels.PushNotificationModel;
import be.torlenix.congres.models.mainmodels.RangeModel;
import be.torlenix.congres.models.mainmodels.Ratings;
import be.torlenix.congres.models.mainmodels.SavedRatings;
import be.torlenix.congres.models.mainmodels.SectionModel;
import be.torlenix.congres.models.mainmodels.SpeakerModel;
import be.torlenix.congres.models.mainmodels.SponsorModel;
import be.torlenix.congres.models.mainmodels.SubmoduleModel;
import be.torlenix.congres.models.mainmodels.TagGroupModel;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.models.mainmodels.TempPushNotificationModel;
import be.torlenix.congres.models.mainmodels.TimeLineLocationModel;
import be.torlenix.congres.models.mainmodels.TimeLineMessageModel;
import be.torlenix.congres.models.mainmodels.TimeLineMessageReactionModel;
import be.torlenix.congres.models.mainmodels.TouristInfoModel;
import be.torlenix.congres.models.mainmodels.UserAlbumModel;
import be.torlenix.congres.models.mainmodels.UserContentModel;
import be.torlenix.congres.models.mainmodels.UserModel;
import be.torlenix.congres.models.mainmodels.UsersFilterModel;
import be.torlenix.congres.models.mainmodels.VideoAlbumModel;
import be.torlenix.congres.models.mainmodels.VideoItemModel;
import be.torlenix.congres.models.relations.ActionNearBy;
import be.torlenix.congres.models.relations.ItemRelations;
import be.torlenix.congres.models.relations.Localizations;
import be.torlenix.congres.models.relations.MeetingModel;
import be.torlenix.congres.models.relations.MeetingNotAvailable;
import be.torlenix.congres.models.relations.NearByModel;
import be.torlenix.congres.models.relations.PdfRelations;
import be.torlenix.congres.models.relations.ProgramSession;
import be.torlenix.congres.models.relations.ProgramsTourists;
import be.torlenix.congres.models.relations.SavedTags;
import be.torlenix.congres.models.relations.SavedUsersFilter;
import be.torlenix.congres.models.relations.TagsRelations;
import be.torlenix.congres.models.relations.TimeLineMessagesLikes;
import be.torlenix.congres.tasks.RegisterEventNotifications;
import be.torlenix.congres.tasks.SendVoteTask;
import be.torlenix.congres.tasks.UpdateEventsListTask;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Extending OrmLiteSqliteOpenHelper makes this class an SQLiteOpenHelper that also exposes an
 * ORMLite ConnectionSource. Creating and upgrading the tables is driven by SQLiteOpenHelper's
 * version check, which happens when getWritableDatabase is first called. Each instance opens its
 * own connection to the file, so two instances at once mean two open handles to the same database.
 */
/**
 * Extends ORMLite's Android open helper, which follows the SQLiteOpenHelper lifecycle: onCreate
 * runs when the database has no stored version yet, and onUpgrade runs when the stored version is
 * lower than the one the helper asks for.
 */
/**
 * Everything database-related comes from OrmLiteSqliteOpenHelper, which supplies
 * getRuntimeExceptionDao; this class adds only per-model caching on top of it. Because the DAOs
 * are RuntimeExceptionDao wrappers, database failures reach callers as unchecked exceptions, so
 * callers are not forced to catch SQLException.
 */
/**
 * Extends OrmLite's SQLite open helper. The inner PreparedQueries class is not static and calls
 * this helper's getWritableDatabase, so it can only be created through an instance of this class.
 */
/**
 * Extends the OrmLite open helper, which supplies getWritableDatabase and the DAO access used by
 * PreparedQueries.
 */
/**
 * Extends OrmLite's SQLite open helper, so the inner query class can reach this helper's database
 * getters and its context.
 */
/**
 * Extends the OrmLite open helper, so getWritableDatabase used by the inner class comes from this
 * enclosing instance.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * name of the database file for the application
     */
    public static final String DB_NAME = "congres.db";
    /**
     * any time you make changes to your database objects, you may have to increase the database version
     */
    public static final int DB_VERSION = 2;

    /**
     * Each RuntimeExceptionDao wraps an ORMLite Dao and rethrows its checked SQLException as an
     * unchecked RuntimeException, so callers need no try/catch and a failed query surfaces as a
     * runtime crash unless caught higher up. The first type argument is the mapped row class and
     * the second is the type of its id field. This group has no initializer, so by Java's field
     * defaults these DAOs are null exactly like the ones below that assign null explicitly;
     * anything reading them must treat null as not yet created.
     */
    private RuntimeExceptionDao<ActionNearBy, Integer> actionNearByDAO;
    private RuntimeExceptionDao<ActionModel, Integer> actionsDAO;
    private RuntimeExceptionDao<AlbumImageModel, Integer> albumImageDAO;
    private RuntimeExceptionDao<AlbumModel, Integer> albumsDAO;
    private RuntimeExceptionDao<AuctionModel, Integer> auctionDAO;
    private RuntimeExceptionDao<BucketModel, Integer> bucketsDAO;
    private RuntimeExceptionDao<BuildingModel, Integer> buildingsDAO;
    private RuntimeExceptionDao<ContentListModel, Integer> contentListDAO;
    /**
     * Fields from here down back the getters above. Each is written only by its own getter, and
     * none is written anywhere else in this class.
     */
    private RuntimeExceptionDao<EventModel, Integer> eventsDAO;
    private RuntimeExceptionDao<GeoLocationModel, Integer> geoLocationsDAO;
    private RuntimeExceptionDao<GlobalEventModel, Integer> globalEventsDAO;
    private RuntimeExceptionDao<ImageModel, Integer> imageDAO;
    private RuntimeExceptionDao<InvitationModel, Integer> invitationsDao;
    private RuntimeExceptionDao<LabelsModel, Integer> labelsDao;
    private RuntimeExceptionDao<LooknFeelModel, Integer> looknFeelDAO;
    private RuntimeExceptionDao<MapIconModel, Integer> mapIconsDao;
    private RuntimeExceptionDao<MeetingModel, Integer> meetingDao;
    private RuntimeExceptionDao<MeetingNotAvailable, Integer> meetingNotAvailableDao;
    private RuntimeExceptionDao<MMChatModel, Integer> messageChatDAO;
    private RuntimeExceptionDao<MMmodel, Integer> messageMbDAO;
    private RuntimeExceptionDao<MMOtherModel, Integer> messageOtherDAO;
    private RuntimeExceptionDao<MMUserModel, Integer> mmUserDAO;
    /**
     * Unlike almost every other DAO here, this one and the ratings DAO below are keyed by String,
     * so lookups by id take the text key of MMUserMatchesModel rather than an Integer.
     */
    private RuntimeExceptionDao<MMUserMatchesModel, String> mmUserMatchesDAO;
    /**
     * The two mm fields typed with a String id must keep that type to match their getters' return
     * types. Changing only one side would not compile.
     */
    /**
     * Keyed by String as well, matching the id type of MMUserRatingsModel; passing an Integer id
     * to its id-based methods does not compile.
     */
    private RuntimeExceptionDao<MMUserRatingsModel, String> mmUserRatingsDAO;
    private RuntimeExceptionDao<NearByModel, Integer> nearByDAO;
    private RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDAO;
    private RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO;
    /**
     * pdfModelDao and pdfRelationsDao have no initializer and so start null by default, the same
     * as the fields that spell out = null.
     */
    private RuntimeExceptionDao<PdfModel, Integer> pdfModelDao;
    private RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao;
    private RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswerDAO;
    private RuntimeExceptionDao<PollModel, Integer> pollDAO;
    private RuntimeExceptionDao<ProgramTheme, Integer> programThemeDAO;
    private RuntimeExceptionDao<RangeModel, Integer> rangesDAO;
    private RuntimeExceptionDao<SavedRatings, Integer> savedRatingsDAO;
    private RuntimeExceptionDao<SavedTags, Integer> savedTagsDAO;
    private RuntimeExceptionDao<SectionModel, Integer> sectionsDAO;
    private RuntimeExceptionDao<SponsorModel, Integer> sponsorsDAO;
    // the DAO object used to access the sub models table
    private RuntimeExceptionDao<SubmoduleModel, Integer> subModuleDAO;
    private RuntimeExceptionDao<TimeLineMessageModel, Integer> timeLineMessagesDAO;
    private RuntimeExceptionDao<TimeLineMessagesLikes, Integer> timeLineMessagesLikesDAO;
    private RuntimeExceptionDao<TimeLineMessageLocalization, Integer> timeLineMessagesLocalizationsDAO;
    private RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> timeLineMessagesReactionsDAO;
    private RuntimeExceptionDao<VideoAlbumModel, Integer> videoAlbumDAO;
    private RuntimeExceptionDao<VideoItemModel, Integer> videoItemDAO;
    /**
     * DAO cache fields stay null until their getter first runs, then hold that DAO for the
     * helper's lifetime; only these nine entity types have getters here, though onCreate builds
     * many more tables.
     */
    // the DAO objects we use to access the CONFIG table
    private RuntimeExceptionDao<ConfigModel, Integer> configDAO = null;
    /**
     * The explicit null here changes nothing compared with the fields above; it only makes the
     * starting state visible. A DAO left null makes any call on it fail with a
     * NullPointerException.
     */
    private RuntimeExceptionDao<LocalConfigModel, Integer> localConfigDAO = null;
    /**
     * Cache fields stay null until their getter's first call. The explicit = null matches the
     * default Java gives every object field, so subModuleDAO above, written without it, starts out
     * exactly the same way.
     */
    private RuntimeExceptionDao<FloorModel, Integer> floorsDao = null;
    private RuntimeExceptionDao<SpeakerModel, Integer> speakersDao = null;
    private RuntimeExceptionDao<NewsModel, Integer> newsDao = null;
    /**
     * exhibitors and programs lack the Dao suffix their neighbours carry. Their only writers are
     * getExhibitorsDAO and getProgramsDAO respectively.
     */
    private RuntimeExceptionDao<ExhibitorModel, Integer> exhibitors = null;
    private RuntimeExceptionDao<ProgramModel, Integer> programs = null;
    /**
     * ProgramsTourists and ProgramSession, like PdfRelations below, are imported from the
     * models.relations package rather than mainmodels.
     */
    private RuntimeExceptionDao<ProgramsTourists, Integer> programsTourists = null;
    private RuntimeExceptionDao<ProgramSession, Integer> programSessions = null;
    private RuntimeExceptionDao<LocationMapShape, Integer> locationMapShapeDao = null;
    private RuntimeExceptionDao<LocationModel, Integer> locationModelDao = null;
    private RuntimeExceptionDao<TimeLineLocationModel, Integer> timeLineLocationsDao = null;
    private RuntimeExceptionDao<UserModel, Integer> userDao = null;
    private RuntimeExceptionDao<ContentPageModel, Integer> contentPagesDAO = null;
    private RuntimeExceptionDao<CategoryModel, Integer> categoriesDao = null;
    private RuntimeExceptionDao<TouristInfoModel, Integer> touristDao = null;
    /**
     * Once set, fileEntityDao keeps the same DAO for as long as this helper instance lives, as
     * every cache field here does.
     */
    private RuntimeExceptionDao<FileEntityModel, Integer> fileEntityDao = null;
    private RuntimeExceptionDao<PushNotificationModel, Integer> pushNotificationDao = null;
    /**
     * This field's getter, getFacilitiesDao, sits well above it. The rule still holds: it stays
     * null until that getter first runs.
     */
    private RuntimeExceptionDao<FacilityModel, Integer> facilitiesDao = null;
    private RuntimeExceptionDao<TagModel, Integer> tagsDAO = null;
    private RuntimeExceptionDao<TagGroupModel, Integer> tagGroupsDAO = null;
    private RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = null;
    private RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = null;
    private RuntimeExceptionDao<Ratings, Integer> ratingsDAO = null;
    private RuntimeExceptionDao<Localizations, Integer> localizationsDAO = null;
    /**
     * Cache for the UsersFilterModel DAO, a different table from SavedUsersFilter below, which
     * comes from the relations package.
     */
    private RuntimeExceptionDao<UsersFilterModel, Integer> userFiltersDAO = null;
    private RuntimeExceptionDao<SavedUsersFilter, Integer> savedUserFiltersDAO = null;
    private RuntimeExceptionDao<MyContent, Integer> myContentDAO = null;
    private RuntimeExceptionDao<UserAlbumModel, Integer> userAlbumDAO = null;
    private RuntimeExceptionDao<UserContentModel, Integer> userContentDAO = null;
    private RuntimeExceptionDao<InteractionModel, Integer> interactionsDAO = null;
    /**
     * Cache for the CouponModel DAO, whose table may come from onCreate on a fresh install or from
     * onUpgrade on an older one.
     */
    private RuntimeExceptionDao<CouponModel, Integer> couponsDAO = null;
    /**
     * Built eagerly with the helper, so every SQLiteDataHelper owns its own PreparedQueries rather
     * than sharing one.
     */
    private PreparedQueries preparedQueries = new PreparedQueries();
    /**
     * Read only by getNotAvailableMeetingTimeForUser, which passes it to DateUtils.format when
     * turning stored times into display text.
     */
    /**
     * Kept for the helper's lifetime; holding an Activity here instead of the application context
     * keeps that Activity reachable for as long as the helper lives.
     */
    private Context context;

    /**
     * Uses the fixed DB_NAME and DB_VERSION with the default cursor factory (null). If the file on
     * the device is at version 1 and DB_VERSION is 2, the first open below triggers the upgrade
     * callback with old version 1 and new version 2. A stored version higher than DB_VERSION
     * triggers the downgrade path instead.
     */
    public SQLiteDataHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        // getWritableDatabase opens or creates the file and runs the create or upgrade callbacks
        // before returning, so this constructor does disk work and can throw SQLiteException if
        // the file cannot be opened. setLocale then sets the locale used for LOCALIZED collation
        // to English, so sorting on such columns does not follow the device language.
        getWritableDatabase().setLocale(new Locale("en"));
    }

    /**
     * Lets the caller choose the file name, cursor factory and schema version, for example a
     * separate file or a different version number. Under SQLiteOpenHelper's rules, a null
     * databaseName gives an in-memory database that is lost when it is closed. The databaseVersion
     * must be at least 1, or the superclass rejects it.
     */
    public SQLiteDataHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
        this.context = context;
        // Same eager open and English locale as the default constructor. Any create or upgrade
        // work for the chosen name and version has therefore run before the object is handed back.
        getWritableDatabase().setLocale(new Locale("en"));

    }

    /**
     * Runs inside the framework's first open of the database, so every table the app needs must be
     * listed here; each call issues CREATE TABLE IF NOT EXISTS, so a table that already exists is
     * left as it is.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // One try block wraps every create, so an SQLException from any class stops the sequence
        // there; the tables after it in this list are then not created during this call.
        try {
            // Config tables come first; ConfigModel and LocalConfigModel both have cached DAO
            // getters below.
            TableUtils.createTableIfNotExists(connectionSource, ConfigModel.class);
            TableUtils.createTableIfNotExists(connectionSource, LocalConfigModel.class);
            TableUtils.createTableIfNotExists(connectionSource, FloorModel.class);
            TableUtils.createTableIfNotExists(connectionSource, LocationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineLocationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, NewsModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ExhibitorModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SponsorModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ProgramModel.class);
            // ProgramsTourists and ProgramSession come from the relations package and sit beside
            // ProgramModel, whose table is created just before them.
            TableUtils.createTableIfNotExists(connectionSource, ProgramsTourists.class);
            TableUtils.createTableIfNotExists(connectionSource, ProgramSession.class);
            TableUtils.createTableIfNotExists(connectionSource, LocationMapShape.class);
            TableUtils.createTableIfNotExists(connectionSource, BuildingModel.class);
            TableUtils.createTableIfNotExists(connectionSource, UserModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SpeakerModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ContentPageModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ProgramTheme.class);

            // Auction and image tables, then the MM-prefixed model tables, are created as one
            // group; MMUserModel has a matching localization table further down.
            TableUtils.createTableIfNotExists(connectionSource, AuctionModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMmodel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMOtherModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMChatModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMUserModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMUserRatingsModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMUserMatchesModel.class);

            // Participant, look-and-feel, category, tourist info and push notification tables;
            // TempPushNotificationModel gets its own table, separate from PushNotificationModel.
            TableUtils.createTableIfNotExists(connectionSource, ParticipantModel.class);
            TableUtils.createTableIfNotExists(connectionSource, LooknFeelModel.class);
            TableUtils.createTableIfNotExists(connectionSource, LooknFeelImage.class);
            TableUtils.createTableIfNotExists(connectionSource, LooknFeelColor.class);
            TableUtils.createTableIfNotExists(connectionSource, LooknFeelParameter.class);
            TableUtils.createTableIfNotExists(connectionSource, NoveltiesModel.class);
            TableUtils.createTableIfNotExists(connectionSource, RangeModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MapIconModel.class);
            TableUtils.createTableIfNotExists(connectionSource, CategoryModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TouristInfoModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PushNotificationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TempPushNotificationModel.class);

            // Photo album and video album tables, each with its item table, plus the content list
            // table.
            TableUtils.createTableIfNotExists(connectionSource, AlbumImageModel.class);
            TableUtils.createTableIfNotExists(connectionSource, AlbumModel.class);
            TableUtils.createTableIfNotExists(connectionSource, VideoItemModel.class);
            TableUtils.createTableIfNotExists(connectionSource, VideoAlbumModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ContentListModel.class);

            // PdfRelations is a relation class created right after PdfModel; FileEntityModel also
            // has a localization table later in this method.
            TableUtils.createTableIfNotExists(connectionSource, SubmoduleModel.class);
            TableUtils.createTableIfNotExists(connectionSource, FacilityModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PdfModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PdfRelations.class);
            TableUtils.createTableIfNotExists(connectionSource, FileEntityModel.class);

            // Event, section, poll and meeting tables; MeetingModel and MeetingNotAvailable come
            // from the relations package, not the main models.
            TableUtils.createTableIfNotExists(connectionSource, EventModel.class);
            TableUtils.createTableIfNotExists(connectionSource, GlobalEventModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SectionModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PollModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PollAnswerModel.class);
            TableUtils.createTableIfNotExists(connectionSource, InvitationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MeetingModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MeetingNotAvailable.class);

            // LabelsModel gets a localization table below; BucketModel has none in this method.
            TableUtils.createTableIfNotExists(connectionSource, LabelsModel.class);
            TableUtils.createTableIfNotExists(connectionSource, BucketModel.class);

            // Timeline message tables, including the TimeLineMessagesLikes relation class and the
            // reaction table.
            TableUtils.createTableIfNotExists(connectionSource, TimeLineMessageModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineMessagesLikes.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineMessageReactionModel.class);

            // Tag, rating and near-by tables; SavedTags, TagsRelations, ActionNearBy and
            // ItemRelations are relation classes linking rows of the model tables.
            TableUtils.createTableIfNotExists(connectionSource, TagModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TagGroupModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SavedTags.class);
            TableUtils.createTableIfNotExists(connectionSource, SavedRatings.class);
            TableUtils.createTableIfNotExists(connectionSource, TagsRelations.class);
            TableUtils.createTableIfNotExists(connectionSource, ActionModel.class);
            TableUtils.createTableIfNotExists(connectionSource, NearByModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ActionNearBy.class);
            TableUtils.createTableIfNotExists(connectionSource, ItemRelations.class);
            TableUtils.createTableIfNotExists(connectionSource, Ratings.class);

            // User-side tables: every class in this group except SavedUsersFilter's neighbours
            // elsewhere has a cached DAO getter below, along with SavedUsersFilter itself.
            TableUtils.createTableIfNotExists(connectionSource, UsersFilterModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SavedUsersFilter.class);
            TableUtils.createTableIfNotExists(connectionSource, MyContent.class);
            TableUtils.createTableIfNotExists(connectionSource, UserAlbumModel.class);
            TableUtils.createTableIfNotExists(connectionSource, UserContentModel.class);
            TableUtils.createTableIfNotExists(connectionSource, InteractionModel.class);

            // CouponModel is also created in onUpgrade, so fresh installs and upgraded installs
            // both end up with this table.
            TableUtils.createTableIfNotExists(connectionSource, CouponModel.class);
            TableUtils.createTableIfNotExists(connectionSource, GeoLocationModel.class);

            // Localizations comes from the relations package; each class after it stores
            // translated fields for one main model, for example SponsorLocalization for
            // SponsorModel.
            TableUtils.createTableIfNotExists(connectionSource, Localizations.class);
            TableUtils.createTableIfNotExists(connectionSource, AuctionLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, SponsorLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, TagsLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, TagGroupsLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ExhibitorLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ProgramLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, LocationLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineLocationLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, SpeakerLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, BuildingLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, FloorLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, NewsLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ParticipantLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, LooknFeelLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, NoveltiesLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, RangeLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, CategoryLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, TouristicInfoLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ContentListLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ContentPageLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, FacilityLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, FileEntityLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, EventLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, GlobalEventLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, SectionLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, PollLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, PollAnswerLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, MMUserLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, VideoAlbumLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, VideoItemLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, LabelsModelLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineMessageLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, PushNotificationsLocalization.class);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upgrades run per version step taken, not per table. Example: a database stored at version 1
     * and opened with a higher version gives oldVersion 1, which passes 1 <= 1, so the coupon
     * table is created. Opening from version 2 or later skips the branch. A table added only to
     * onCreate will never appear in an existing database unless a matching branch is added here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // A database with no version goes through onCreate rather than onUpgrade, so in practice
        // this branch runs only for oldVersion 1.
        if(oldVersion <= 1){
            try {
                // createTableIfNotExists keeps this step harmless if the coupon table already
                // exists, for example when a database had it before its version was raised.
                TableUtils.createTableIfNotExists(connectionSource, CouponModel.class);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Lazy getter pattern shared by all getters below: on the first call, getRuntimeExceptionDao
     * from the ORMLite base helper builds a DAO that rethrows SQLException as a RuntimeException.
     * The field keeps it, so every later call returns the same object. Callers therefore need no
     * SQLException handling, but must expect unchecked exceptions from DAO calls.
     */
    public RuntimeExceptionDao<ConfigModel, Integer> getConfigDAO() {
        if(configDAO == null){
            configDAO = getRuntimeExceptionDao(ConfigModel.class);
        }
        return configDAO;
    }

    /**
     * Same lazy pattern for LocalConfigModel; the first call creates the DAO and stores it in
     * localConfigDAO.
     */
    public RuntimeExceptionDao<LocalConfigModel, Integer> getLocalConfigDAO() {
        if(localConfigDAO == null){
            localConfigDAO = getRuntimeExceptionDao(LocalConfigModel.class);
        }
        return localConfigDAO;
    }

    /**
     * Returns the cached DAO for UsersFilterModel, creating it on the first call.
     */
    public RuntimeExceptionDao<UsersFilterModel, Integer> getUserFiltersDAO() {
        if(userFiltersDAO == null){
            userFiltersDAO = getRuntimeExceptionDao(UsersFilterModel.class);
        }
        return userFiltersDAO;
    }

    /**
     * Returns the cached DAO for UserContentModel, whose table is created in the user-side group
     * of onCreate.
     */
    public RuntimeExceptionDao<UserContentModel, Integer> getUserContentDAO() {
        if(userContentDAO == null){
            userContentDAO = getRuntimeExceptionDao(UserContentModel.class);
        }
        return userContentDAO;
    }

    /**
     * Returns the cached DAO for UserAlbumModel, using the same null check and single assignment
     * as the other getters.
     */
    public RuntimeExceptionDao<UserAlbumModel, Integer> getUserAlbumDAO() {
        if(userAlbumDAO == null){
            userAlbumDAO = getRuntimeExceptionDao(UserAlbumModel.class);
        }
        return userAlbumDAO;
    }

    /**
     * Returns the cached DAO for MyContent; the key type is Integer, as for every DAO this helper
     * returns.
     */
    public RuntimeExceptionDao<MyContent, Integer> getMyContentDAO() {
        if(myContentDAO == null){
            myContentDAO = getRuntimeExceptionDao(MyContent.class);
        }
        return myContentDAO;
    }

    /**
     * Returns the cached DAO for InteractionModel, created on the first call and reused after
     * that.
     */
    public RuntimeExceptionDao<InteractionModel, Integer> getInteractionsDAO() {
        if(interactionsDAO == null){
            interactionsDAO = getRuntimeExceptionDao(InteractionModel.class);
        }
        return interactionsDAO;
    }

    /**
     * Returns the cached DAO for CouponModel; it works on both fresh and upgraded databases
     * because both onCreate and onUpgrade create the coupon table.
     */
    public RuntimeExceptionDao<CouponModel, Integer> getCouponsDAO() {
        if(couponsDAO == null){
            couponsDAO = getRuntimeExceptionDao(CouponModel.class);
        }
        return couponsDAO;
    }

    /**
     * Returns the cached DAO for the SavedUsersFilter relation class, kept apart from the
     * UsersFilterModel DAO returned by getUserFiltersDAO.
     */
    public RuntimeExceptionDao<SavedUsersFilter, Integer> getSavedUserFiltersDAO() {
        if(savedUserFiltersDAO == null){
            savedUserFiltersDAO = getRuntimeExceptionDao(SavedUsersFilter.class);
        }
        return savedUserFiltersDAO;
    }

    /**
     * This null-check-then-store pattern is repeated by every getter in the class, each for its
     * own model type. For example, the first call finds subModuleDAO null, builds a DAO for
     * SubmoduleModel, stores it, and returns it. A second call skips the lookup and returns that
     * same object.
     */
    public RuntimeExceptionDao<SubmoduleModel, Integer> getSubModuleDAO() {
        if (subModuleDAO == null) {
            // The inherited call infers the DAO's generic types from the field it is assigned to.
            // The compiler therefore does not check the Integer id type against SubmoduleModel's
            // actual id field; the two must agree, or id-based calls fail at run time.
            subModuleDAO = getRuntimeExceptionDao(SubmoduleModel.class);
        }
        return subModuleDAO;
    }

    public RuntimeExceptionDao<FloorModel, Integer> getFloorsDAO() {
        if (floorsDao == null) {
            floorsDao = getRuntimeExceptionDao(FloorModel.class);
        }
        return floorsDao;
    }

    /**
     * Same lazy pattern as getSubModuleDAO, here caching the SpeakerModel DAO in speakersDao.
     */
    public RuntimeExceptionDao<SpeakerModel, Integer> getSpeakersDAO() {
        if (speakersDao == null) {
            speakersDao = getRuntimeExceptionDao(SpeakerModel.class);
        }
        return speakersDao;
    }

    public RuntimeExceptionDao<NewsModel, Integer> getNewsDAO() {
        if (newsDao == null) {
            newsDao = getRuntimeExceptionDao(NewsModel.class);
        }
        return newsDao;
    }

    /**
     * facilitiesDao is declared near the bottom of the class. Java lets a method use a field
     * declared later in the class body, so the field's placement has no effect here.
     */
    public RuntimeExceptionDao<FacilityModel, Integer> getFacilitiesDao() {
        if (facilitiesDao == null) {
            facilitiesDao = getRuntimeExceptionDao(FacilityModel.class);
        }
        return facilitiesDao;
    }

    public RuntimeExceptionDao<ExhibitorModel, Integer> getExhibitorsDAO() {
        if (exhibitors == null) {
            exhibitors = getRuntimeExceptionDao(ExhibitorModel.class);
        }
        return exhibitors;
    }

    /**
     * The PdfModel and PdfRelations DAOs are cached separately. Calling one getter never creates
     * the other's DAO.
     */
    public RuntimeExceptionDao<PdfModel, Integer> getPdfModelDao() {
        if (pdfModelDao == null) {
            pdfModelDao = getRuntimeExceptionDao(PdfModel.class);
        }
        return pdfModelDao;
    }

    public RuntimeExceptionDao<PdfRelations, Integer> getPdfRelationsDao() {
        if (pdfRelationsDao == null) {
            pdfRelationsDao = getRuntimeExceptionDao(PdfRelations.class);
        }
        return pdfRelationsDao;
    }

    /**
     * Returns the ProgramModel DAO. Its relation-package companions, ProgramsTourists and
     * ProgramSession, each get their own DAO from the next two getters.
     */
    public RuntimeExceptionDao<ProgramModel, Integer> getProgramsDAO() {
        if (programs == null) {
            programs = getRuntimeExceptionDao(ProgramModel.class);
        }
        return programs;
    }

    public RuntimeExceptionDao<ProgramsTourists, Integer> getProgramsTouristsDAO() {
        if (programsTourists == null) {
            programsTourists = getRuntimeExceptionDao(ProgramsTourists.class);
        }
        return programsTourists;
    }

    /**
     * The field is named programSessions, without a Dao suffix; this getter is its only writer.
     */
    public RuntimeExceptionDao<ProgramSession, Integer> getProgramSessionsDAO() {
        if (programSessions == null) {
            programSessions = getRuntimeExceptionDao(ProgramSession.class);
        }
        return programSessions;
    }

    public RuntimeExceptionDao<LocationMapShape, Integer> getLocationMapShapeDAO() {
        if (locationMapShapeDao == null) {
            locationMapShapeDao = getRuntimeExceptionDao(LocationMapShape.class);
        }
        return locationMapShapeDao;
    }

    /**
     * getLocationMapShapeDAO and getLocationModelDAO keep separate cached DAOs for
     * LocationMapShape and LocationModel.
     */
    public RuntimeExceptionDao<LocationModel, Integer> getLocationModelDAO() {
        if (locationModelDao == null) {
            locationModelDao = getRuntimeExceptionDao(LocationModel.class);
        }
        return locationModelDao;
    }

    public RuntimeExceptionDao<TimeLineLocationModel, Integer> getTimeLineLocationsDAO() {
        if (timeLineLocationsDao == null) {
            timeLineLocationsDao = getRuntimeExceptionDao(TimeLineLocationModel.class);
        }
        return timeLineLocationsDao;
    }

    /**
     * The getter is getUsersDAO, but the field is userDao (singular). Only this method assigns
     * that field.
     */
    public RuntimeExceptionDao<UserModel, Integer> getUsersDAO() {
        if (userDao == null) {
            userDao = getRuntimeExceptionDao(UserModel.class);
        }
        return userDao;
    }

    public RuntimeExceptionDao<ContentPageModel, Integer> getContentPagesDAO() {
        if (contentPagesDAO == null) {
            contentPagesDAO = getRuntimeExceptionDao(ContentPageModel.class);
        }
        return contentPagesDAO;
    }

    /**
     * AlbumImageModel and AlbumModel each get their own DAO through their own getter and field.
     * Neither getter touches the other's cache.
     */
    public RuntimeExceptionDao<AlbumImageModel, Integer> getAlbumImageDAO() {
        if (albumImageDAO == null) {
            albumImageDAO = getRuntimeExceptionDao(AlbumImageModel.class);
        }
        return albumImageDAO;
    }

    public RuntimeExceptionDao<AlbumModel, Integer> getAlbumsDAO() {
        if (albumsDAO == null) {
            albumsDAO = getRuntimeExceptionDao(AlbumModel.class);
        }
        return albumsDAO;
    }

    /**
     * VideoAlbumModel and VideoItemModel follow the same one-DAO-per-class rule as the album pair
     * above.
     */
    public RuntimeExceptionDao<VideoAlbumModel, Integer> getVideoAlbumDAO() {
        if (videoAlbumDAO == null) {
            videoAlbumDAO = getRuntimeExceptionDao(VideoAlbumModel.class);
        }
        return videoAlbumDAO;
    }

    public RuntimeExceptionDao<VideoItemModel, Integer> getVideoItemDAO() {
        if (videoItemDAO == null) {
            videoItemDAO = getRuntimeExceptionDao(VideoItemModel.class);
        }
        return videoItemDAO;
    }

    /**
     * ProgramTheme is one of the few mainmodels types whose name has no Model suffix; its DAO is
     * cached in programThemeDAO.
     */
    public RuntimeExceptionDao<ProgramTheme, Integer> getProgramThemeDAO() {
        if (programThemeDAO == null) {
            programThemeDAO = getRuntimeExceptionDao(ProgramTheme.class);
        }
        return programThemeDAO;
    }

    public RuntimeExceptionDao<SponsorModel, Integer> getSponsorsDAO() {
        if (sponsorsDAO == null) {
            sponsorsDAO = getRuntimeExceptionDao(SponsorModel.class);
        }
        return sponsorsDAO;
    }

    public RuntimeExceptionDao<BuildingModel, Integer> getBuildingsDAO() {
        if (buildingsDAO == null) {
            buildingsDAO = getRuntimeExceptionDao(BuildingModel.class);
        }
        return buildingsDAO;
    }

    public RuntimeExceptionDao<AuctionModel, Integer> getAuctionDAO() {
        if (auctionDAO == null) {
            auctionDAO = getRuntimeExceptionDao(AuctionModel.class);
        }
        return auctionDAO;
    }

    /**
     * Caches the ImageModel DAO in imageDAO. That field is separate from albumImageDAO, so image
     * and album-image tables never share a DAO object.
     */
    public RuntimeExceptionDao<ImageModel, Integer> getImageDAO() {
        if (imageDAO == null) {
            imageDAO = getRuntimeExceptionDao(ImageModel.class);
        }
        return imageDAO;
    }

    /**
     * The getter name getMessageMbDAO differs from its model type, MMmodel. Callers must use the
     * name as it stands.
     */
    public RuntimeExceptionDao<MMmodel, Integer> getMessageMbDAO() {
        if (messageMbDAO == null) {
            messageMbDAO = getRuntimeExceptionDao(MMmodel.class);
        }
        return messageMbDAO;
    }

    public RuntimeExceptionDao<MMOtherModel, Integer> getMessageOtherDAO() {
        if (messageOtherDAO == null) {
            messageOtherDAO = getRuntimeExceptionDao(MMOtherModel.class);
        }
        return messageOtherDAO;
    }

    /**
     * MMChatModel's DAO shares the messageXxxDAO naming with the MMmodel and MMOtherModel getters,
     * while the user, rating, and match getters below use an mm prefix instead.
     */
    public RuntimeExceptionDao<MMChatModel, Integer> getMessageChatDAO() {
        if (messageChatDAO == null) {
            messageChatDAO = getRuntimeExceptionDao(MMChatModel.class);
        }
        return messageChatDAO;
    }

    public RuntimeExceptionDao<MMUserModel, Integer> getMMUserDAO() {
        if (mmUserDAO == null) {
            mmUserDAO = getRuntimeExceptionDao(MMUserModel.class);
        }
        return mmUserDAO;
    }

    /**
     * Unlike nearly every other getter, this DAO's id type is String. Id-based calls on it, such
     * as queryForId or deleteById, therefore take a String key rather than an int.
     */
    public RuntimeExceptionDao<MMUserRatingsModel, String> getMMUserRatingsDAO() {
        if (mmUserRatingsDAO == null) {
            mmUserRatingsDAO = getRuntimeExceptionDao(MMUserRatingsModel.class);
        }
        return mmUserRatingsDAO;
    }

    /**
     * Also String-keyed, like the ratings DAO above. Mixing these two up with the Integer-keyed
     * DAOs fails at compile time at the call site.
     */
    public RuntimeExceptionDao<MMUserMatchesModel, String> getMMUserMatchesDAO() {
        if (mmUserMatchesDAO == null) {
            mmUserMatchesDAO = getRuntimeExceptionDao(MMUserMatchesModel.class);
        }
        return mmUserMatchesDAO;
    }

    public RuntimeExceptionDao<ParticipantModel, Integer> getParticipantsDAO() {
        if (participantsDAO == null) {
            participantsDAO = getRuntimeExceptionDao(ParticipantModel.class);
        }
        return participantsDAO;
    }

    public RuntimeExceptionDao<NoveltiesModel, Integer> getNoveltiesDAO() {
        if (noveltiesDAO == null) {
            noveltiesDAO = getRuntimeExceptionDao(NoveltiesModel.class);
        }
        return noveltiesDAO;
    }

    /**
     * Caches the RangeModel DAO in rangesDAO, following the same first-call lookup as the rest of
     * the class.
     */
    public RuntimeExceptionDao<RangeModel, Integer> getRangesDAO() {
        if (rangesDAO == null) {
            rangesDAO = getRuntimeExceptionDao(RangeModel.class);
        }
        return rangesDAO;
    }

    public RuntimeExceptionDao<MapIconModel, Integer> getMapIconsDAO() {
        if (mapIconsDao == null) {
            mapIconsDao = getRuntimeExceptionDao(MapIconModel.class);
        }
        return mapIconsDao;
    }

    /**
     * The getter is getCategoriesDAO with uppercase DAO, but its field is categoriesDao. Callers
     * see only the getter name.
     */
    public RuntimeExceptionDao<CategoryModel, Integer> getCategoriesDAO() {
        if (categoriesDao == null) {
            categoriesDao = getRuntimeExceptionDao(CategoryModel.class);
        }
        return categoriesDao;
    }

    public RuntimeExceptionDao<TouristInfoModel, Integer> getTouristDAO() {
        if (touristDao == null) {
            touristDao = getRuntimeExceptionDao(TouristInfoModel.class);
        }
        return touristDao;
    }

    /**
     * getPollDao and getPollAnswerDao keep independent DAOs for PollModel and PollAnswerModel.
     */
    public RuntimeExceptionDao<PollModel, Integer> getPollDao() {
        if (pollDAO == null) {
            pollDAO = getRuntimeExceptionDao(PollModel.class);
        }
        return pollDAO;
    }


    public RuntimeExceptionDao<PollAnswerModel, Integer> getPollAnswerDao() {
        if (pollAnswerDAO == null) {
            pollAnswerDAO = getRuntimeExceptionDao(PollAnswerModel.class);
        }
        return pollAnswerDAO;
    }

    public RuntimeExceptionDao<InvitationModel, Integer> getInvitationsDao() {
        if (invitationsDao == null) {
            invitationsDao = getRuntimeExceptionDao(InvitationModel.class);
        }
        return invitationsDao;
    }

    /**
     * MeetingModel and MeetingNotAvailable both come from the relations package. Their fields,
     * meetingDao and meetingNotAvailableDao, are set only by these two getters.
     */
    public RuntimeExceptionDao<MeetingModel, Integer> getMeetingsDao() {
        if (meetingDao == null) {
            meetingDao = getRuntimeExceptionDao(MeetingModel.class);
        }
        return meetingDao;
    }

    public RuntimeExceptionDao<MeetingNotAvailable, Integer> getMeetingNotAvailableDao() {
        if (meetingNotAvailableDao == null) {
            meetingNotAvailableDao = getRuntimeExceptionDao(MeetingNotAvailable.class);
        }
        return meetingNotAvailableDao;
    }

    public RuntimeExceptionDao<LabelsModel, Integer> getLabelsDao() {
        if (labelsDao == null) {
            labelsDao = getRuntimeExceptionDao(LabelsModel.class);
        }
        return labelsDao;
    }

    /**
     * The LooknFeelModel DAO is cached in looknFeelDAO, with the model's unusual spelling used as
     * it stands.
     */
    public RuntimeExceptionDao<LooknFeelModel, Integer> getLooknFeelDAO() {
        if (looknFeelDAO == null) {
            looknFeelDAO = getRuntimeExceptionDao(LooknFeelModel.class);
        }
        return looknFeelDAO;
    }

    public RuntimeExceptionDao<PushNotificationModel, Integer> getPushNotificationDao() {
        if (pushNotificationDao == null) {
            pushNotificationDao = getRuntimeExceptionDao(PushNotificationModel.class);
        }
        return pushNotificationDao;
    }

    public RuntimeExceptionDao<ContentListModel, Integer> getContentListDao() {
        if (contentListDAO == null) {
            contentListDAO = getRuntimeExceptionDao(ContentListModel.class);
        }
        return contentListDAO;
    }

    /**
     * Caches the FileEntityModel DAO in fileEntityDao, which is declared last in the class.
     */
    public RuntimeExceptionDao<FileEntityModel, Integer> getFileEntityDao() {
        if (fileEntityDao == null) {
            fileEntityDao = getRuntimeExceptionDao(FileEntityModel.class);
        }
        return fileEntityDao;
    }

    /**
     * EventModel and GlobalEventModel are distinct model classes, so each has its own DAO and
     * cache field.
     */
    public RuntimeExceptionDao<EventModel, Integer> getEventsDAO() {
        if (eventsDAO == null) {
            eventsDAO = getRuntimeExceptionDao(EventModel.class);
        }
        return eventsDAO;
    }

    public RuntimeExceptionDao<GlobalEventModel, Integer> getGlobalEventsDAO() {
        if (globalEventsDAO == null) {
            globalEventsDAO = getRuntimeExceptionDao(GlobalEventModel.class);
        }
        return globalEventsDAO;
    }

    public RuntimeExceptionDao<SectionModel, Integer> getSectionsDAO() {
        if (sectionsDAO == null) {
            sectionsDAO = getRuntimeExceptionDao(SectionModel.class);
        }
        return sectionsDAO;
    }

    public RuntimeExceptionDao<GeoLocationModel, Integer> getGeoLocationsDAO() {
        if (geoLocationsDAO == null) {
            geoLocationsDAO = getRuntimeExceptionDao(GeoLocationModel.class);
        }
        return geoLocationsDAO;
    }

    /**
     * Caches the BucketModel DAO in bucketsDAO. A null check means a lookup is still pending.
     */
    public RuntimeExceptionDao<BucketModel, Integer> getBucketsDAO() {
        if (bucketsDAO == null) {
            bucketsDAO = getRuntimeExceptionDao(BucketModel.class);
        }
        return bucketsDAO;
    }

    /**
     * The last getter. It caches the TimeLineMessageModel DAO in timeLineMessagesDAO, separately
     * from the TimeLineLocationModel DAO cached earlier.
     */
    public RuntimeExceptionDao<TimeLineMessageModel, Integer> getTimeLineMessagesDAO() {
        if (timeLineMessagesDAO == null) {
            timeLineMessagesDAO = getRuntimeExceptionDao(TimeLineMessageModel.class);
        }
        return timeLineMessagesDAO;
    }

    public RuntimeExceptionDao<TimeLineMessageLocalization, Integer> getTimeLineMessageLocalizationDAO() {
        if (timeLineMessagesLocalizationsDAO == null) {
            timeLineMessagesLocalizationsDAO = getRuntimeExceptionDao(TimeLineMessageLocalization.class);
        }
        return timeLineMessagesLocalizationsDAO;
    }

    public RuntimeExceptionDao<TimeLineMessagesLikes, Integer> getTimeLineMessageLikesDAO() {
        if (timeLineMessagesLikesDAO == null) {
            timeLineMessagesLikesDAO = getRuntimeExceptionDao(TimeLineMessagesLikes.class);
        }
        return timeLineMessagesLikesDAO;
    }

    public RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> getTimeLineMessageReactiesDAO() {
        if (timeLineMessagesReactionsDAO == null) {
            timeLineMessagesReactionsDAO = getRuntimeExceptionDao(TimeLineMessageReactionModel.class);
        }
        return timeLineMessagesReactionsDAO;
    }



    public RuntimeExceptionDao<TagModel, Integer> getTagsDAO() {
        if (tagsDAO == null) {
            tagsDAO = getRuntimeExceptionDao(TagModel.class);
        }
        return tagsDAO;
    }

    public RuntimeExceptionDao<TagGroupModel, Integer> getTagGroupsDAO() {
        if (tagGroupsDAO == null) {
            tagGroupsDAO = getRuntimeExceptionDao(TagGroupModel.class);
        }
        return tagGroupsDAO;
    }

    public RuntimeExceptionDao<TagsRelations, Integer> getTagsRelationsDAO() {
        if (tagsRelationsDAO == null) {
            tagsRelationsDAO = getRuntimeExceptionDao(TagsRelations.class);
        }
        return tagsRelationsDAO;
    }

    public RuntimeExceptionDao<ActionModel, Integer> getActionsDAO() {
        if (actionsDAO == null) {
            actionsDAO = getRuntimeExceptionDao(ActionModel.class);
        }
        return actionsDAO;
    }

    public RuntimeExceptionDao<NearByModel, Integer> getNearByDAO() {
        if (nearByDAO == null) {
            nearByDAO = getRuntimeExceptionDao(NearByModel.class);
        }
        return nearByDAO;
    }

    public RuntimeExceptionDao<ActionNearBy, Integer> getActionNearByDAO() {
        if (actionNearByDAO == null) {
            actionNearByDAO = getRuntimeExceptionDao(ActionNearBy.class);
        }
        return actionNearByDAO;
    }

    public RuntimeExceptionDao<ItemRelations, Integer> getItemRelationsDAO() {
        if (itemRelationsDAO == null) {
            itemRelationsDAO = getRuntimeExceptionDao(ItemRelations.class);
        }
        return itemRelationsDAO;
    }

    public RuntimeExceptionDao<SavedTags, Integer> getSavedTagsDAO() {
        if (savedTagsDAO == null) {
            savedTagsDAO = getRuntimeExceptionDao(SavedTags.class);
        }
        return savedTagsDAO;
    }

    public RuntimeExceptionDao<SavedRatings, Integer> getSavedRatingsDAO() {
        if (savedRatingsDAO == null) {
            savedRatingsDAO = getRuntimeExceptionDao(SavedRatings.class);
        }
        return savedRatingsDAO;
    }

    public RuntimeExceptionDao<Ratings, Integer> getRatingsDAO() {
        if (ratingsDAO == null) {
            ratingsDAO = getRuntimeExceptionDao(Ratings.class);
        }
        return ratingsDAO;
    }

    public RuntimeExceptionDao<Localizations, Integer> getLocalizationsDAO(){
        if(localizationsDAO==null)
        {
            localizationsDAO = getRuntimeExceptionDao(Localizations.class);
        }
        return localizationsDAO;
    }

    public static String[] addItemToArray(String[] projection, String item) {
        String[] newProjections = new String[projection.length + 1];
        System.arraycopy(projection, 0, newProjections, 0, projection.length);
        newProjections[projection.length] = item;

        return newProjections;
    }

    public PreparedQueries getPreparedQueries() {
        return preparedQueries;
    }

    public void releaseAllPolls() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "Polls", "not_sent", 0));

        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "Polls", "voted", 0));

        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "PollAnswers", "checked", 0));
    }

    public void closeAllSections() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "sections", "is_open", 0));
    }

    public void readAllNotifications() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "PushNotification", "is_new", 0));
    }

    public int getAllNotReadNotifications(String language, int eventId) {
        String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PushNotification", "PushNotificationsLocalization", "_id", "owner");

        StringBuilder where = new StringBuilder();
        where.append("(").append("title").append(" IS NOT NULL OR(").append("localizedTitle").append(" IS NOT NULL AND ").append("language").append(" = ?)) AND ").append("is_new").append(" = 1");
        if (eventId != 0)
            where.append(" AND (").append("eventId").append(" = ").append(eventId).append(" OR ").append("eventId").append(" = 0)");
        Cursor notifications = getWritableDatabase().query(NOTIFICATIONS_TABLE, null, where.toString(), new String[]{language}, null, null, null);
        try {
            return notifications.getCount();
        } finally {
            notifications.close();
        }
    }

    public void deleteNotificationsForUser() {
        String where = String.format("%s = 1", "is_for_user");
        getWritableDatabase().delete("PushNotification", where, null);
    }

    public void deleteItems(String ids, String table, String columnName) {
        String where = String.format("%s in (%s)", columnName, ids);
        getWritableDatabase().delete(table, where, null);
    }

    public void deleteTagsRelations(String ids, int actionType) {
        String where = String.format("%s in (%s) AND %s = %s", "itemId", ids, "actionType", actionType);

        getWritableDatabase().delete("TagsRelations", where, null);
    }

    public void deleteItemRelations(int firstActionType, int secondActionType, String ids, boolean isLeft) {

        if (firstActionType == secondActionType) {
            String where = String.format("%s in (%s) AND %s = %s AND %s = %s", "right_item_id", ids, "left_action_type", firstActionType, "right_action_type", secondActionType);
            getWritableDatabase().delete("ItemRelations", where, null);

            where = String.format("%s in (%s) AND %s = %s AND %s = %s", "left_item_id", ids, "left_action_type", firstActionType, "right_action_type", secondActionType);
            getWritableDatabase().delete("ItemRelations", where, null);
        } else {
            String where = String.format("%s in (%s) AND %s = %s AND %s = %s", isLeft ? "left_item_id" : "right_item_id", ids, "left_action_type", firstActionType, "right_action_type", secondActionType);
            getWritableDatabase().delete("ItemRelations", where, null);
        }
    }

    public void readAllInvitations() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "Invitations", "is_new", 0));
    }

    public int getAllNotReadInvitations(String language, int myUserId) {
        int _invitations = 0;
        Cursor invitations = null;
        try {
            invitations = getPreparedQueries().getInvitations(language, -1, myUserId, true);
            if (!invitations.moveToFirst()) {
                return 0;
            } else {
                _invitations = invitations.getCount();
            }
        } finally {
            if (invitations != null) {
                invitations.close();
            }
        }

        return _invitations;
    }

    public int getAllNotReadMatches(int currentUserId) {
        int count = 0;
        try {
            count = getMMUserMatchesDAO().queryBuilder().where().eq("this_user", currentUserId).and().eq("is_new", true).query().size();
        } catch (Exception e) {
            // a failing query counts as no unread matches
        }
        return count;
    }

    public void readAllMatches(int currentUser) {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d' WHERE %s='%d'", "MMUserMatches", "is_new", 0, "this_user", currentUser));
    }

    public void clearSelectedTags(int actionType, int eventId) {
        for (int tagId : getPreparedQueries().tagsByActionType(actionType, null, null, eventId, eventId != 0, Global.currentLanguage, false, false, false, null, null)) {
            getPreparedQueries().saveTag(tagId, actionType, eventId, eventId != 0, false);
        }
    }

    public void deleteSavedTags(int actionType) {
        getWritableDatabase().delete("SavedTags", "actionType = " + actionType, null);
    }

    /**
     * Non-static inner class, so an instance needs an enclosing SQLiteDataHelper, for example
     * helper.new PreparedQueries(), and every query goes through that helper's database.
     */
    /**
     * Helper class with prepared requests with complex joins
     */
    /**
     * Inner rather than static so its methods can call the enclosing helper's getWritableDatabase,
     * getReadableDatabase and getConfigValue, which ties each instance to one helper.
     */
    /**
     * A non-static inner class, so each instance belongs to one helper and reaches its database
     * and DAO getters directly.
     */
    /*
     * Raw SQL queries over the look and feel, event, global event and event-related tables.
     */
    /**
     * A non-static inner class, so every instance needs an enclosing SQLiteDataHelper and shares
     * its database and context.
     */
    /**
     * This is a non-static inner class, so it needs an enclosing SQLiteDataHelper instance and
     * reaches that instance's getWritableDatabase, getReadableDatabase and getPollDao.
     */
    /**
     * Builds and runs the cursor queries for items, locations, ratings, content and localizations.
     */
    public class PreparedQueries {
        private String AUCTIONS_TABLE = String.format("%s as A", "Auctions") +
                String.format(" LEFT JOIN %s as ALOC on A.%s = ALOC.%s", "AuctionLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as E on A.%s = E.%s", "Exhibitors", "exhibitor", "_id") +
                String.format(" LEFT JOIN %s as ELOC on E.%s = ELOC.%s", "ExhibitorLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as F on A.%s = F.%s", "Facilities", "facility", "_id") +
                String.format(" LEFT JOIN %s as FLOC on F.%s = FLOC.%s", "FacilityLocalization", "_id", "owner");

        private String CATEGORIES_EXIST_IN_TOURISTS = String.format("%s as C", "categories") +
                String.format(" INNER JOIN %s as T on C.%s = T.%s", "TouristInfo", "_id", "category") +
                String.format(" LEFT JOIN %s as CL on C.%s = CL.%s", "CategoryLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as TL on T.%s = TL.%s", "TouristicInfoLocalization", "_id", "owner");

        private String CATEGORIES_EXIST_IN_FACILITIES = String.format("%s as C", "categories") +
                String.format(" INNER JOIN %s as F on C.%s = F.%s", "Facilities", "_id", "category") +
                String.format(" LEFT JOIN %s as CL on C.%s = CL.%s", "CategoryLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as FL on F.%s = FL.%s", "FacilityLocalization", "_id", "owner");

        private String CATEGORIES_EXIST_IN_FAQ = String.format("%s as C", "categories") +
                String.format(" INNER JOIN %s as F on C.%s = F.%s", "sections", "_id", "category") +
                String.format(" LEFT JOIN %s as CL on C.%s = CL.%s", "CategoryLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as FL on F.%s = FL.%s", "SectionLocalization", "_id", "owner");

        private String TOURISTS_WITH_CATEGORIES_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s", "TouristInfo", "TouristicInfoLocalization", "_id", "owner") +
                String.format(" INNER JOIN %s as C on T.%s = C.%s", "categories", "category", "_id") +
                String.format(" INNER JOIN %s as CL on C.%s = CL.%s", "CategoryLocalization", "_id", "owner");

        private String PROGRAM_IN_TOURISTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Programs", "ProgramLocalization", "_id", "owner") +
                String.format(" INNER JOIN %s as P on L.%s = P.%s", "ProgramsTourists", "_id", "program") +
                String.format(" INNER JOIN %s as T on T.%s = P.%s", "TouristInfo", "_id", "tourist");

        private String FLOOR_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as LL on L.%s = LL.%s", "Locations", "LocationLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as F on L.%s = F.%s", "Floors", "floor", "_id") +
                String.format(" LEFT JOIN %s as FL on F.%s = FL.%s", "FloorLocalization", "_id", "owner");

        private String CONTENT_PAGES_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "ContentPages", "ContentPageLocalization", "_id", "owner");

        private String ALL_TAGS_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s", "Tags", "TagsLocalization", "_id", "owner") +
                String.format(" LEFT JOIN %s as G on T.%s = G.%s", "TagGroups", "groupId", "_id") +
                String.format(" LEFT JOIN %s as GLOC on G.%s = GLOC.%s", "TagGroupsLocalization", "_id", "owner");

		/**
		 * Join of speakers to their localizations on owner; the unqualified columns used in
		 * getSpeakers resolve against either side of this join.
		 */
		private String SPEAKERS_TABLE = String.format(
			"%s as L LEFT JOIN %s as R on L.%s = R.%s",
			"Speakers", "SpeakerLocalization", "_id", "owner");

		private String NOTIFICATIONS_TABLE = String.format(
			"%s as L LEFT JOIN %s as R on L.%s = R.%s",
			"PushNotification", "PushNotificationsLocalization", "_id", "owner");

		/**
		 * Sessions are ProgramSession rows whose session column points at a Programs row, and the
		 * titles come from that program's localization through the PLOC alias.
		 */
		private String SESSIONS_TABLE = String.format(
			"%s as S LEFT JOIN %s as P on S.%s = P.%s LEFT JOIN %s as PLOC on P.%s = PLOC.%s",
			"ProgramSession", "Programs", "session", "_id", "ProgramLocalization", "_id", "owner");

		/**
		 * Joins content pages on C.eventId = E._id, so an event with several content pages yields
		 * one row per page, each with that page's localization.
		 */
		private String EVENTS_TABLE = String.format(
			"%s as E LEFT JOIN %s as EL on E.%s = EL.%s LEFT JOIN %s as C on E.%s = C.%s LEFT JOIN %s as CL on C.%s = CL.%s",
			"PublicEvents", "EventLocalization", "_id", "owner", "ContentPages", "_id", "eventId",
			"ContentPageLocalization", "_id", "owner");

		private String GLOBAL_EVENTS_TABLE = String.format(
			"%s as E LEFT JOIN %s as EL on E.%s = EL.%s",
			"GlobalEvents", "GlobalEventLocalization", "_id", "owner");

		/**
		 * Uses positional format indexes so column names can repeat: M.other_user = U._id picks
		 * the matched user's profile, and the rating join requires both M.this_user = R.this_user
		 * and M.other_user = R.other_user, so only the rating for that exact pair is attached.
		 */
		private String MATCHED_USERS_TABLE = String.format(
			"%1$s as M LEFT JOIN %2$s as U on M.%3$s = U.%4$s LEFT JOIN %5$s as R on (M.%7$s = R.%6$s AND M.%3$s = R.%8$s)",
			"MMUserMatches", "MMUsers", "other_user", "_id", "MMUserRatings", "this_user", "this_user",
			"other_user");

		/**
		 * Besides its localization, each tourist item is joined to its category through T.category
		 * and to its map icon through T.mapIcon.
		 */
		private String TOURIST_FOR_MAP_TABLE = String.format(
			"%s as T LEFT JOIN %s as TL on T.%s = TL.%s LEFT JOIN %s as C on T.%s = C.%s LEFT JOIN %s as MI on T.%s = MI.%s",
			"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "categories", "category", "_id", "MapIcons",
			"mapIcon", "_id");

		/**
		 * Returns the floor id stored on the Locations row with this _id, or -1 when no such row
		 * exists.
		 */
		public int getFloorIdByLocation(int location) {
			String selection = String.format("%s = ?", "_id");
			String[] columns = new String[]{"floor"};
			Cursor cursor = getWritableDatabase().query(
				"Locations", columns, selection, new String[]{String.valueOf(location)}, null, null, null);
			try {
				return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("floor")): -1;
			} finally {
				cursor.close();
			}
		}

		/**
		 * Chains through getFloorIdByLocation. When the location is missing, -1 is used as the
		 * owner id, and the result is true only if FloorLocalization has a row with that owner in
		 * this language.
		 */
		public boolean isFloorLocalizedByLocationId(int locationId, String language) {
			String selection = String.format("%s = ? AND %s = ?", "owner", "language");
			String[] columns = new String[]{"localizedFloorTitle"};
			int floorId = getFloorIdByLocation(locationId);
			Cursor cursor = getWritableDatabase().query("FloorLocalization", columns, selection,
														new String[]{String.valueOf(floorId), language}, null, null, null);
			try {
				// Only the presence of a row matters; the selected localizedFloorTitle value is
				// never read.
				return cursor.moveToFirst();
			} finally {
				cursor.close();
			}
		}

		/**
		 * Returns the programs that overlap the given day, in one language. Date comparisons are
		 * done as text on the leading characters of startTime and endTime, so date must use the
		 * same leading format as those columns. The caller must close the returned cursor.
		 */
		public Cursor programsForDay(String language, int eventId, boolean isInEvent, String date,
		                             boolean favoritesOnly, Boolean sessionsEnabled, Set<Integer> itemIds,
		                             String... columns) {
			SQLiteDatabase database = getWritableDatabase();
			// The placeholder order is language, date, date, then the midnight string, matching
			// selectionArgs below. Characters 1 to 10 are compared for the day range and
			// characters 1 to 19 for the exact end moment.
			StringBuilder selection = new StringBuilder()
				.append("localizedProgramsTitle")
					.append(" IS NOT NULL AND ")
				.append("language")
					.append(" = ? AND ")
				.append("SUBSTR(").append("startTime").append(", 1, 10) <= ? and ")
				.append("SUBSTR(").append("endTime").append(", 1, 10) >= ?")
				.append(" AND ")
				.append("SUBSTR(").append("endTime").append(", 1, 19) != ?");
			// The favorites view keeps favorite or general rows whatever their private flag;
			// otherwise only non-private rows are listed.
			if (favoritesOnly) {
				selection
					.append(" AND (").append("favorite").append(" = 1 OR ")
						.append("general").append(" = 1)");
			} else {
				selection.append(" AND ").append("private").append(" = 0 ");
			}
			// eventId is appended as a literal number rather than bound, so no extra selection
			// argument is needed.
			if (isInEvent) {
				selection
					.append(" AND ").append("eventId").append(" = ").append(eventId);
			}
			// A null Boolean means no filter on sessionsEnabled; true or false become 1 or 0.
			if (sessionsEnabled != null) {
				selection
					.append(" AND ").append("sessionsEnabled")
					.append(" = ").append(sessionsEnabled ? 1: 0);
			}
			// Ids are joined into the SQL text, for example {3, 7} gives "_id in (3, 7)". A null
			// or empty set adds no filter rather than matching nothing.
			if (itemIds != null && !itemIds.isEmpty()) {
				selection
					.append(" AND ").append("_id")
					.append(" in (").append(TextUtils.join(", ", itemIds)).append(")");
			}
			String sort = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
			// For a day D, a program whose endTime begins with D + " 00:00:00" still passes the
			// day range, but this last argument removes it, so something ending exactly at
			// midnight is not shown on the day that starts at that midnight.
			String[] selectionArgs = new String[]{language, date, date, date + " 00:00:00"};
			return database.query(PROGRAMS_TABLE, columns, selection.toString(), selectionArgs, null, null, sort);
		}


		/**
		 * Same filters as programsForDay without a date range, returning every matching program
		 * sorted by start time. The caller derives the days from the returned rows, and only
		 * language is bound as a parameter.
		 */
		public Cursor programDays(String language, int eventId, boolean isInEvent, boolean favoritesOnly,
		                          Boolean sessionsEnabled, Set<Integer> itemIds, boolean endTime,
		                          String... columns) {
			SQLiteDatabase database = getWritableDatabase();
			StringBuilder selection = new StringBuilder()
				.append("localizedProgramsTitle")
					.append(" IS NOT NULL AND ")
				.append("language")
					.append(" = ?");
			if (favoritesOnly) {
				selection
					.append(" AND (").append("favorite").append(" = 1 OR ")
						.append("general").append(" = 1)");
			} else {
				selection.append(" AND ").append("private").append(" = 0");
			}
			if (isInEvent) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			}
			if (sessionsEnabled != null) {
				selection.append(" and ")
					.append("sessionsEnabled")
					.append(" = ").append(sessionsEnabled ? 1: 0);
			}
			// Characters 12 to 19 of endTime are its time part after the date and separator. With
			// the flag set, programs that end exactly at 00:00:00 on any day are left out.
			if (endTime) {
				selection
					.append(" AND ")
					.append("SUBSTR(").append("endTime").append(", 12, 8) != '00:00:00'");
			}
			if (itemIds != null && !itemIds.isEmpty()) {
				selection
					.append(" AND ").append("_id")
					.append(" in (").append(TextUtils.join(", ", itemIds)).append(")");
			}
			String sort = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
			return database.query(PROGRAMS_TABLE, columns, selection.toString(), new String[]{language}, null, null,
								  sort);
		}


		/**
		 * Matches language plus a LIKE on the full description or title, and always excludes
		 * private programs. No wildcards are added here, so a caller wanting substring matches
		 * passes them itself, for example "%term%".
		 */
		public Cursor searchPrograms(String language, int eventId, boolean isInEvent, String searchString,
		                             String... columns) {
			SQLiteDatabase database = getWritableDatabase();
			StringBuilder selection = new StringBuilder()
				.append("language").append(" = ?")
				.append(" AND ")
				.append("(").append("localizedProgramsFullDescription")
					.append(" LIKE ? OR  ").append("localizedProgramsTitle")
					.append(" LIKE ?)")
				.append(" AND ")
				.append("private").append(" = 0");
			if (isInEvent) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			}
			String sort = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
			// searchString is bound twice, once for each LIKE placeholder, after language.
			return database.query(PROGRAMS_TABLE, columns, selection.toString(),
								  new String[]{language, searchString, searchString}, null, null, sort);
		}

		/**
		 * Lists the sessions of one program in a language. Private sessions appear only when
		 * marked favorite, and rows without a localized title are dropped.
		 */
		public Cursor getProgramSessions(String language, int programId, String... columns) {
			StringBuilder selection = new StringBuilder()
				.append("language").append(" = ?")
				.append(" AND ")
				.append("localizedProgramsTitle").append(" IS NOT NULL").append(" AND ")
				.append("program").append(" = ?").append(" AND ")
				.append("(").append("private").append(" = 0")
					.append(" OR ").append("favorite").append(" = 1)");
			// Within one start time, CAST(title AS int) sorts leading numbers numerically, so "2
			// …" comes before "10 …". SQLite casts a title with no leading digits to 0, and those
			// fall back to localized text order.
			String order = String.format("%1$s, CAST(%2$s AS int), %2$s COLLATE LOCALIZED", "startTime",
										 "localizedProgramsTitle");
			SQLiteDatabase database = getWritableDatabase();
			return database.query(SESSIONS_TABLE, columns, selection.toString(),
								  new String[]{language, String.valueOf(programId)}, null, null, order);
		}

		/**
		 * Returns the localized location title for the program with this id, or null when no row
		 * qualifies. Both the location and the floor localization must exist in the requested
		 * language, and the floor must have overview = 0.
		 */
		public String getLocationNameForSchedules(String language, int id) {
			// Built per call because it only serves this lookup; it walks Programs to Locations,
			// Floors and both localization tables.
			final String SCHEDULES_WITH_LOCATIONS_TABLE = String.format(
				"%s AS S LEFT JOIN %s AS L on S.%s = L.%s LEFT JOIN %s as F on F.%s = L.%s LEFT JOIN %s as LLOC on L" +
					".%s = LLOC.%s LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
				"Programs", "Locations", "locationId", "_id",
				"Floors", "_id", "floor",
				"LocationLocalization", "_id", "owner",
				"FloorLocalization", "_id", "owner");
			StringBuilder selection = new StringBuilder()
				.append("LLOC.").append("language").append(" = ?")
				.append(" AND ")
				.append("FLOC.").append("language").append(" = ?")
				.append(" AND ")
				.append("S.").append("_id").append(" = ?")
				.append(" AND ")
				.append("F.").append("overview").append(" = 0");
			String[] columns = new String[]{"localizedLocationTitle"};
			// Language is bound twice, once for LLOC and once for FLOC, followed by the program
			// id.
			Cursor cursor = getReadableDatabase().query(SCHEDULES_WITH_LOCATIONS_TABLE, columns,
														selection.toString(),
														new String[]{language, language, String.valueOf(id)},
														null, null, null);
			try {
				return cursor.moveToFirst()
					? cursor.getString(cursor.getColumnIndex("localizedLocationTitle"))
					: null;
			} finally {
				cursor.close();
			}
		}

		/**
		 * Notifications with a non-null title pass whatever their language. Otherwise a localized
		 * title in the requested language is required, yet language is bound in both cases because
		 * the placeholder is always present.
		 */
		public Cursor getPushNotifications(String language, Set<Integer> notificationIds, int eventId, String... columns) {
			StringBuilder selection = new StringBuilder();
			selection.append("(").append("title").append(" IS NOT NULL")
				.append(" OR")
				.append("(").append("localizedTitle").append(" IS NOT NULL")
				.append(" AND ")
				.append("language").append(" = ?")
				.append("))");
			// A non-zero eventId keeps that event's notifications plus the global ones with
			// eventId 0; eventId 0 applies no event filter.
			if (eventId != 0) {
				selection
					.append(" AND ").append("(").append("eventId").append(" = ").append(eventId)
					.append(" OR ").append("eventId").append(" = ").append(0).append(")");
			}
			if (notificationIds != null && !notificationIds.isEmpty()) {
				selection
					.append(" AND ").append("_id").append(" in (")
					.append(TextUtils.join(", ", notificationIds)).append(")");
			}
			String sort = "push_timestamp DESC";
			SQLiteDatabase database = getWritableDatabase();
			return database.query(NOTIFICATIONS_TABLE, columns, selection.toString(), new String[]{language}, null,
								  null, sort);
		}

		/**
		 * Builds one of two joins. The plain form is exhibitors with their localization, sorted by
		 * title. With sortByLocations it adds relations, locations, floors and their
		 * localizations, and those aliases require the I./ILOC. prefixes on otherwise ambiguous
		 * columns.
		 */
		public Cursor getExhibitors(String language, int eventId, boolean isInEvent, boolean favoritesOnly,
		                            Set<Integer> exhibitorIds, String searchText, boolean sortByLocations, String... columns) {
			StringBuilder tableName = new StringBuilder();
			StringBuilder sort = new StringBuilder();
			StringBuilder selection = new StringBuilder()
				.append(sortByLocations ? "ILOC." : "").append("title").append(" IS NOT NULL")
				.append(" AND ")
				.append(sortByLocations ? "ILOC." : "").append("language").append(" = ?");
			// A non-zero eventId limits the list to that event. With eventId 0 and no id list,
			// only eventId 0 rows are kept; with eventId 0 and an id list, no event filter is
			// applied.
			if (eventId != 0) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			} else if (exhibitorIds == null || exhibitorIds.isEmpty()) {
				selection.append(" AND ").append("eventId").append(" = ").append(0);
			}
			if (favoritesOnly) {
				selection.append(" AND ").append("favorite").append(" = 1");
			}
			if (exhibitorIds != null && !exhibitorIds.isEmpty()) {
				selection
					.append(" AND ").append(sortByLocations ? "I." : "").append("_id")
					.append(" in (")
					.append(TextUtils.join(", ", exhibitorIds)).append(")");
			}
			if (!TextUtils.isEmpty(searchText)) {
				selection
					.append(" AND (")
					.append("title").append(" like ? OR ")
					.append("localizedExhibitorBriefDescription")
					.append(" like ? OR ")
					.append("localizedExhibitorFullDescription")
					.append(" like ?)");
			}
			// Every join is a LEFT JOIN, so an exhibitor without a relation or location still
			// produces a row with null location columns. An exhibitor related to several locations
			// produces one row per location.
			if (sortByLocations) {
				tableName
					.append("Exhibitors").append(" AS I")
					.append(" LEFT JOIN ")
					.append("ExhibitorLocalization").append(" AS ILOC ON I.").append("_id")
					.append(" = ILOC.").append("owner")
					.append(" LEFT JOIN ")
					.append("ItemRelations").append(" AS R ON I.").append("_id")
					.append(" = R.").append("left_item_id")
					.append(" LEFT JOIN ")
					.append("Locations").append(" AS L ON L.").append("_id")
					.append(" = R.").append("right_item_id")
					.append(" LEFT JOIN ")
					.append("Floors").append(" AS F ON F.").append("_id")
					.append(" = L.").append("floor")
					.append(" LEFT JOIN ")
					.append("LocationLocalization").append(" AS LLOC ON LLOC.").append("owner")
					.append(" = L.").append("_id")
					.append(" LEFT JOIN ")
					.append("FloorLocalization").append(" AS FLOC ON FLOC.").append("owner")
					.append(" = F.").append("_id");
				// The IS NULL alternatives keep exhibitors that have no relation row at all;
				// otherwise only relations with these action type codes count.
				selection
					.append(" AND (")
						.append("left_action_type")
							.append(" = ").append(2)
						.append(" OR ").append("left_action_type").append(" IS NULL)")
					.append(" AND (")
						.append("right_action_type")
							.append(" = ").append(3)
						.append(" OR ").append("right_action_type").append(" IS NULL)");
				// A location localized only in another language removes the row, while a missing
				// location, with a null LLOC.language, keeps it. The same rule is then applied to
				// floors.
				selection
					.append(" AND ((")
					.append("localizedLocationTitle").append(" IS NOT NULL")
					.append(" AND ").append("LLOC.").append("language")
					.append(" = ?)")
					.append(" OR ")
					.append("LLOC.").append("language").append(" IS NULL)");
				selection
					.append(" AND ((")
					.append("localizedFloorTitle").append(" IS NOT NULL")
					.append(" AND ").append("FLOC.").append("language")
					.append(" = ?)")
					.append(" OR ")
					.append("FLOC.").append("language").append(" IS NULL)");
				// "X IS NULL" sorts 0 before 1, so rows with a sequence come first, then rows with
				// a floor title, then rows with a location title. Titles containing a letter sort
				// as text, others as integers, so "9" precedes "10", and SQLite puts those
				// integers before any text value.
				sort
					.append("sequence").append(" IS NULL, ").append("sequence")
					.append(", ")
					.append("localizedFloorTitle")
					.append(" IS NULL, ").append("localizedLocationTitle")
					.append(" IS NULL, ")
					.append("CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*')")
					.append(" THEN ").append("localizedLocationTitle").append(" ELSE CAST(")
					.append("localizedLocationTitle").append(" AS int) END, ")
					.append("title").append(" COLLATE LOCALIZED");
			} else {
				tableName
					.append("Exhibitors").append(" AS L LEFT JOIN ")
					.append("ExhibitorLocalization").append(" AS R ON L.")
					.append("_id").append(" = R.")
					.append("owner");
				sort.append("title").append(" COLLATE LOCALIZED");
			}
			SQLiteDatabase database = getWritableDatabase();
			// Arguments follow the order of the placeholders in the selection
			List<String> selectionArgs = new ArrayList<>();
			selectionArgs.add(language);
			if (!TextUtils.isEmpty(searchText)) {
				selectionArgs.add(searchText);
				selectionArgs.add(searchText);
				selectionArgs.add(searchText);
			}
			if (sortByLocations) {
				selectionArgs.add(language);
				selectionArgs.add(language);
			}
			return database.query(
				tableName.toString(),
				columns, selection.toString(), selectionArgs.toArray(new String[0]), null, null, sort.toString()
			);
		}


		/**
		 * Mirrors getExhibitors for sponsors, always requiring inList = 1. It has no event or
		 * favorite filter, and the relation filter uses different action type codes.
		 */
		public Cursor getSponsors(String language, Set<Integer> sponsorIds, String searchText,
		                          boolean sortByLocations, String... columns) {
			StringBuilder tableName = new StringBuilder();
			StringBuilder sort = new StringBuilder();
			StringBuilder selection = new StringBuilder()
				.append(sortByLocations ? "ILOC." : "").append("localizedSponsorTitle")
					.append(" IS NOT NULL AND ")
				.append(sortByLocations ? "ILOC." : "").append("language")
					.append(" = ? AND ")
				.append("inList").append(" = 1");
			// The I. prefix is needed only in the joined form, where both Sponsors and
			// ItemRelations carry an _id column.
			if (sponsorIds != null && !sponsorIds.isEmpty()) {
				selection
					.append(" AND ")
					.append(sortByLocations ? "I." : "")
					.append("_id")
					.append(" in (").append(TextUtils.join(", ", sponsorIds)).append(")");
			}
			if (!TextUtils.isEmpty(searchText)) {
				selection
					.append(" AND (")
					.append("localizedSponsorTitle").append(" like ? OR ")
					.append("localizedSponsorBriefDescription").append(" like ? OR ")
					.append("localizedSponsorFullDescription").append(" like ?)");
			}
			if (sortByLocations) {
				tableName
					.append("Sponsors").append(" AS I")
					.append(" LEFT JOIN ")
					.append("SponsorLocalization").append(" AS ILOC ON I.").append("_id")
					.append(" = ILOC.").append("owner")
					.append(" LEFT JOIN ")
					.append("ItemRelations").append(" AS R ON I.").append("_id")
					.append(" = R.").append("left_item_id")
					.append(" LEFT JOIN ")
					.append("Locations").append(" AS L ON L.").append("_id")
					.append(" = R.").append("right_item_id")
					.append(" LEFT JOIN ")
					.append("Floors").append(" AS F ON F.").append("_id")
					.append(" = L.").append("floor")
					.append(" LEFT JOIN ")
					.append("LocationLocalization").append(" AS LLOC ON LLOC.").append("owner")
					.append(" = L.").append("_id")
					.append(" LEFT JOIN ")
					.append("FloorLocalization").append(" AS FLOC ON FLOC.").append("owner")
					.append(" = F.").append("_id");
				// As with exhibitors, IS NULL keeps sponsors with no relation, and otherwise the
				// relation must use these codes on each side.
				selection
					.append(" AND (")
						.append("left_action_type")
							.append(" = ").append(6)
						.append(" OR ").append("left_action_type").append(" IS NULL)")
					.append(" AND (")
						.append("right_action_type")
							.append(" = ").append(3)
						.append(" OR ").append("right_action_type").append(" IS NULL)");
				selection
					.append(" AND ((")
					.append("localizedLocationTitle").append(" IS NOT NULL")
					.append(" AND ").append("LLOC.").append("language")
					.append(" = ?)")
					.append(" OR ")
					.append("LLOC.").append("language").append(" IS NULL)");
				selection
					.append(" AND ((")
					.append("localizedFloorTitle").append(" IS NOT NULL")
					.append(" AND ").append("FLOC.").append("language")
					.append(" = ?)")
					.append(" OR ")
					.append("FLOC.").append("language").append(" IS NULL)");
				sort
					.append("sequence").append(" IS NULL, ").append("sequence")
					.append(", ")
					.append("localizedFloorTitle")
					.append(" IS NULL, ").append("localizedLocationTitle")
					.append(" IS NULL, ")
					.append("CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*')")
					.append(" THEN ").append("localizedLocationTitle").append(" ELSE CAST(")
					.append("localizedLocationTitle").append(" AS int) END, ")
					.append("localizedSponsorTitle").append(" COLLATE LOCALIZED");
			} else {
				tableName
					.append("Sponsors").append(" AS L LEFT JOIN ")
					.append("SponsorLocalization").append(" AS R ON L.").append("_id")
					.append(" = R.").append("owner");
				sort.append("localizedSponsorTitle").append(" COLLATE LOCALIZED");
			}
			SQLiteDatabase database = getWritableDatabase();
			// Arguments follow the order of the placeholders in the selection
			List<String> selectionArgs = new ArrayList<>();
			selectionArgs.add(language);
			if (!TextUtils.isEmpty(searchText)) {
				selectionArgs.add(searchText);
				selectionArgs.add(searchText);
				selectionArgs.add(searchText);
			}
			if (sortByLocations) {
				selectionArgs.add(language);
				selectionArgs.add(language);
			}
			return database.query(tableName.toString(),
								  columns, selection.toString(), selectionArgs.toArray(new String[0]),
								  sortByLocations ? "I._id" : null, null, sort.toString());
		}

		/**
		 * Selects speakers whose isInEvent flag equals the argument, and when it is true, also
		 * those of the given eventId. orderBy is passed straight to the query; null leaves the
		 * order to SQLite.
		 */
		public Cursor getSpeakers(String language, int eventId, boolean isInEvent, boolean favoritesOnly,
		                          Set<Integer> itemIds, String searchString, String orderBy,
		                          String... columns) {
			StringBuilder selection = new StringBuilder()
				.append("localizedSpeakerFullName").append(" IS NOT NULL")
				.append(" AND ").append("language").append(" = ?")
				.append(" AND ")
				.append("isInEvent").append(" = ").append(isInEvent ? 1: 0);
			if (isInEvent) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			}
			if (favoritesOnly) {
				selection.append(" AND ").append("favorite").append(" = 1");
			}
			if (itemIds != null && !itemIds.isEmpty()) {
				selection
					.append(" AND ").append("_id")
					.append(" in (")
					.append(TextUtils.join(", ", itemIds)).append(")");
			}
			// One search string is tested against seven name and description columns, so it is
			// bound seven times after language, giving eight arguments in total. No wildcards are
			// added here.
			if (!TextUtils.isEmpty(searchString)) {
				selection
					.append(" AND (")
					.append("localizedSpeakerFirstName").append(" LIKE ? OR ")
					.append("localizedSpeakerBriefDescription").append(" LIKE ? OR ")
					.append("localizedSpeakerFullDescription").append(" LIKE ? OR ")
					.append("insertion").append(" LIKE ? OR ")
					.append("company").append(" LIKE ? OR ")
					.append("nameTitle").append(" LIKE ? OR ")
					.append("localizedSpeakerFullName").append(" LIKE ?)");
			}
			SQLiteDatabase database = getWritableDatabase();
			String[] selectionArgs = TextUtils.isEmpty(searchString)
				? new String[]{language}
				: new String[]{language, searchString, searchString, searchString, searchString, searchString,
					searchString, searchString};
			return database.query(SPEAKERS_TABLE, columns, selection.toString(), selectionArgs, null, null, orderBy);
		}

        /**
         * Expands to "Locations as L LEFT JOIN LocationLocalization as R on L._id = R.owner",
         * giving one row per localization of each location. A location with no localization still
         * yields one row with NULL R columns, which the "language = ?" filter in locationsByIds
         * then drops.
         */
        private String LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Locations",
                "LocationLocalization", "_id", "owner");

        /**
         * Same L/R pattern for timeline locations. timeLineLocationsByIds names columns without an
         * alias, so a name present in both joined tables would make SQLite reject the query as
         * ambiguous.
         */
        private String TIME_LINE_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "TimeLineLocations",
                "TimeLineLocationLocalization", "_id", "owner");

        /**
         * Novelties joined to their localizations; getNovelties filters the joined rows on
         * language, so each novelty appears once per matching localization row.
         */
        private String NOVELTY_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Novelties",
                "NoveltiesLocalization", "_id", "owner");

        /**
         * Participants joined to ParticipantLocalization. getParticipants requires the localized
         * name columns to be non-null, which excludes participants without a localization in the
         * requested language.
         */
        private String PARTICIPANTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Participants",
                "ParticipantLocalization", "_id", "owner");

        // preparing joins to use in the queries
        /**
         * Uses the aliases T and TL rather than L and R. touristsByCategory selects "T.image", so
         * renaming the alias would break that query.
         */
        private String TOURIST_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s", "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner");

        /**
         * Adds an INNER JOIN on ProgramsTourists (alias P), matching L._id to P.tourist. Only
         * tourist items linked to at least one program are returned, once per link, and
         * touristsInProgram filters and sorts on the P columns.
         */
        private String TOURISTS_IN_PROGRAM_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s INNER JOIN %s as P on L.%s = P.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "ProgramsTourists", "_id", "tourist");

        /**
         * Positional specifiers reuse the base table name, giving "News LEFT JOIN NewsLocalization
         * as NL ON News._id = NL.owner LEFT JOIN Submodule as SM ON SM._id = News.submoduleId".
         * News keeps no alias, so getNews must qualify its id as "News._id". Both joins are LEFT,
         * so news without a submodule still appear with NULL SM columns.
         */
        private String SUB_MODULES_NEWS_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s", "News",
                "NewsLocalization", "_id", "owner",
                "Submodule", "_id", "submoduleId");

        /**
         * Buildings joined to their localizations, read by allBuildings and, through it,
         * countOfBuildings.
         */
        private String BUILDINGS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Buildings",
                "BuildingLocalization", "_id", "owner");

        /**
         * Floors joined to their localizations, read by getFloors.
         */
        private String FLOORS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Floors",
                "FloorLocalization", "_id", "owner");

        /**
         * Video albums joined to their localizations; getVideoAlbums keeps only rows of one
         * language.
         */
        private String VIDEO_ALBUMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "VideoAlbums",
                "VideoAlbumsLocalization", "_id", "owner");

        /**
         * Video items joined to their localizations; getVideoItems restricts them by album and
         * language.
         */
        private String VIDEO_ITEMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "VideoItems",
                "VideoItemsLocalization", "_id", "owner");

        /**
         * Builds a comma-separated display list of the speakers of one schedule in the given
         * language, reading the name columns by name from the cursor that getItemRelations
         * returns. Returns an empty string when there are no rows.
         */
        public String getSpeakersListForSchedule(String language, int scheduleId) {
            StringBuilder builder = new StringBuilder();
            Cursor cursor = null;
            try {
                String[] speakerColumns = {"localizedSpeakerFirstName", "localizedSpeakerFullName", "insertion"};
                // The numeric arguments are passed to getItemRelations unchanged. The returned
                // cursor must expose the three columns listed above, because they are looked up by
                // name below.
                cursor = getItemRelations(true, 0, language, scheduleId, 1, 4, speakerColumns);
                if (cursor.moveToFirst()) {
                    do {
                        // The separator goes before every name except the first, so the result
                        // never ends in a comma.
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        // Example: first name "Ann", insertion "van" and full name "Berg" give
                        // "Ann van Berg". An empty first name or insertion is skipped together
                        // with its trailing space, so a row with only a full name adds just that
                        // name.
                        String speakerFirstName = cursor.getString(cursor.getColumnIndex("localizedSpeakerFirstName"));
                        if (!TextUtils.isEmpty(speakerFirstName)) {
                            builder.append(speakerFirstName).append(' ');
                        }
                        String insertion = cursor.getString(cursor.getColumnIndex("insertion"));
                        if (!TextUtils.isEmpty(insertion)) {
                            builder.append(insertion).append(' ');
                        }
                        builder.append(cursor.getString(cursor.getColumnIndex("localizedSpeakerFullName")));
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closing in finally releases the cursor even if reading throws. The null check
                // covers the case where getItemRelations fails before the cursor is assigned.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return builder.toString();
        }

        /**
         * Get the {@code Cursor} with all albums
         *
         * @param columns the columns to return
         * @return the {@code Cursor}
         */
        public Cursor getAlbums(String... columns) {
            // Sorts by sequence first, then by title with Android's locale-aware LOCALIZED
            // collation for equal sequence numbers. There is no WHERE clause, so every album row
            // is returned.
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query("Albums", columns, null, null, null, null, orderBy);

        }

        /**
         * Get the {@code Cursor} with all albums for passed {@code language}
         *
         * @param language the language
         * @param columns  the columns to return
         * @return the {@code Cursor}
         */
        public Cursor getVideoAlbums(String language, String... columns) {
            // The language is bound as a selection argument rather than written into the SQL.
            String selection = String.format("%s = ?", "language");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query(VIDEO_ALBUMS_TABLE, columns, selection, new String[]{language}, null, null, orderBy);
        }

        /**
         * Get the {@code Cursor} with all items for passed {@code albumId}
         *
         * @param language the language for localized data
         * @param albumId  the album id
         * @param columns  the columns to return
         * @return the {@code Cursor}
         */
        public Cursor getVideoItems(String language, int albumId, String... columns) {
            // The placeholders run album then language, which matches the argument array {albumId,
            // language}.
            String whereClause = String.format("%s = ? AND %s = ?", "album", "language");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query(VIDEO_ITEMS_TABLE, columns, whereClause, new String[]{String.valueOf(albumId), language}, null, null, orderBy);
        }

        /**
         * Get the {@code Cursor} with all user album for passed {@code userId}
         *
         * @param userId  the id of the current application user
         * @param columns the columns to return
         * @return the {@code Cursor}
         */
        public Cursor getUserAlbums(int userId, String... columns) {
            // The user id is written straight into the clause, e.g. userId 7 gives "user_id = 7",
            // so the query gets no selection arguments.
            String whereClause = String.format("%s = %s", "user_id", userId);
            String orderBy = String.format("%s COLLATE LOCALIZED", "title");
            return getWritableDatabase().query("UsersAlbums", columns, whereClause, null, null, null, orderBy);
        }

        /**
         * Returns participants in the given language that have both localized names. When isPublic
         * is true it selects isInEvent = 1 and restricts to eventId. When it is false it selects
         * isInEvent = 0 and ignores eventId. The order string is used verbatim as ORDER BY.
         */
        public Cursor getParticipants(String language, int eventId, boolean isPublic, boolean onlyFavorite, Set<Integer> participantIds,
                                      String filter, String order, String... columns) {

            StringBuilder whereClause = new StringBuilder();
            whereClause.append("localizedParticipantFirstName")
                    .append(" IS NOT NULL AND ")
                    .append("localizedParticipantFullName")
                    .append(" IS NOT NULL AND ")
                    .append("language")
                    .append(" = ? AND ")
                    .append("isInEvent")
                    .append(" = ")
                    .append(isPublic ? 1 : 0);
            if (isPublic) {
                whereClause.append(" AND ")
                        .append("eventId")
                        .append(" = ")
                        .append(eventId);
            }
            if (onlyFavorite) {
                whereClause.append(" AND ").append("favorite").append(" = 1");
            }
            // Ids are joined into an IN list, e.g. {3, 8} gives "_id in (3, 8)". A null or empty
            // set adds no restriction at all rather than matching nothing.
            if (participantIds != null && !participantIds.isEmpty()) {
                whereClause.append(" AND ")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", participantIds))
                        .append(")");
            }
            // Nine LIKE placeholders follow the language placeholder, so the argument array below
            // holds the language and then nine copies of filter. The filter is bound unchanged, so
            // a substring match needs the caller to include % wildcards.
            if (!TextUtils.isEmpty(filter)) {
                whereClause.append(" AND (")
                        .append("localizedParticipantFirstName")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedParticipantBriefDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedParticipantFullDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("insertion")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("company")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("position")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("address")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("nameTitle")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedParticipantFullName")
                        .append(" LIKE ?")
                        .append(")");
            }


            SQLiteDatabase dataBase = getWritableDatabase();
            // The argument count must equal the placeholder count: 1 without a filter, 10 with
            // one. Adding another LIKE column above needs another copy of filter here.
            Cursor result = dataBase.query(PARTICIPANTS_TABLE, columns, whereClause.toString(),
                    TextUtils.isEmpty(filter) ? new String[]{language} :
                            new String[]{language, filter, filter, filter, filter, filter, filter, filter, filter, filter},
                    null, null, order);

            return result;
        }

        /**
         * Returns localized news for one actionType in the given language. isExternalFavorite
         * requires favoriteSetFromBackEnd = 1 and onlyFavorite requires favorite = 1; when both
         * are set, both conditions apply.
         */
        public Cursor getNews(int actionType, boolean onlyFavorite, boolean canHaveNoActionType, boolean isExternalFavorite, String language,
                              Set<Integer> newsIds, String text, String... columns) {
            StringBuilder where = new StringBuilder();

            where.append('(')
                    .append("localizedNewsTitle")
                    .append(" is NOT NULL")
                    .append(") AND ")
                    .append("language")
                    .append(" = ?");
            if (isExternalFavorite) {
                where.append(" AND ")
                        .append("favoriteSetFromBackEnd")
                        .append(" = 1");
            }
            if (onlyFavorite) {
                where.append(" AND ")
                        .append("favorite")
                        .append(" = 1");
            }
            // Qualified as News._id because the joined Submodule table also has an _id column.
            if (newsIds != null && !newsIds.isEmpty()) {
                where.append(" AND ")
                        .append("News")
                        .append('.')
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", newsIds))
                        .append(")");
            }
            // These three placeholders come after the language placeholder, giving arguments
            // {language, text, text, text}. actionType is written into the SQL afterwards, so it
            // takes no argument.
            if (!TextUtils.isEmpty(text)) {
                where
                        .append(" AND ")
                        .append('(')
                        .append("localizedNewsTitle")
                        .append(" LIKE ? OR ")
                        .append("localizedNewsFullDescription")
                        .append(" LIKE ? OR ")
                        .append("localizedNewsBriefDescription")
                        .append(" LIKE ?")
                        .append(')');
            }
            // With canHaveNoActionType, rows whose actionType is NULL also match, e.g. actionType
            // 2 gives "((actionType = 2) OR (actionType IS NULL))". Otherwise only plain equality
            // is used, and that never matches NULL.
            if (canHaveNoActionType) {
                where.append(" AND (")
                        .append('(')
                        .append("actionType")
                        .append(" = ")
                        .append(actionType)
                        .append(')')
                        .append(" OR ")
                        .append('(')
                        .append("actionType")
                        .append(" IS NULL")
                        .append(')')
                        .append(')');
            } else {
                where.append(" AND (")
                        .append("actionType")
                        .append(" = ")
                        .append(actionType)
                        .append(')');
            }

            // Qualify the id column, since the joined tables also have one
            for(int iterator = 0; iterator < columns.length; iterator++) {
                // This rewrites entries of the columns array in place. A caller that passes its
                // own array and reuses it will afterwards find "News._id" in it. The builder size
                // is only a capacity hint.
                if ("_id".equals(columns[iterator])) {
                    StringBuilder stringBuilder = new StringBuilder(columns.length * 10);
                    columns[iterator] = stringBuilder.append("News").append('.').append(columns[iterator]).toString();
                }
            }

            String groupBy = null;
            // Newest date_column first; news with the same date fall back to locale-aware title
            // order. groupBy stays null, so rows are not grouped.
            String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED", "date_column", "localizedNewsTitle");

            SQLiteDatabase dataBase = getWritableDatabase();
            Cursor result = dataBase.query(SUB_MODULES_NEWS_TABLE, columns, where.toString(), TextUtils.isEmpty(text) ? new String[]{language} :
                    new String[]{language, text, text, text}, groupBy, null, orderBy);
            return result;
        }

        /**
         * Returns localized locations whose ids are in locationsIds, sorted by sequence and then
         * title. The ids are written into the SQL, so only the language takes an argument.
         */
        public Cursor locationsByIds(String language, Collection<? extends Integer> locationsIds, String... columns) {
            SQLiteDatabase dataBase = getWritableDatabase();
            StringBuilder where = new StringBuilder();
            where.append("localizedLocationTitle")
                    .append(" IS NOT NULL AND ")
                    .append("_id")
                    .append(" in (")
                    .append(TextUtils.join(", ", locationsIds))
                    .append(")")
                    .append(" AND ")
                    .append("language")
                    .append(" = ?");

            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedLocationTitle");
            Cursor result = dataBase.query(LOCATIONS_TABLE, columns, where.toString(), new String[]{language}, null, null, orderBy);
            return result;
        }

        /**
         * Same shape as locationsByIds, applied to the timeline location tables and their title
         * column.
         */
        public Cursor timeLineLocationsByIds(String language, Collection<? extends Integer> locationsIds, String... columns) {
            StringBuilder where = new StringBuilder();
            where.append("localizedTimeLineLocationTitle")
                    .append(" IS NOT NULL AND ")
                    .append("_id")
                    .append(" in (")
                    .append(TextUtils.join(", ", locationsIds))
                    .append(") AND ")
                    .append("language")
                    .append(" = ?");

            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedTimeLineLocationTitle");
            Cursor result = getWritableDatabase().query(TIME_LINE_LOCATIONS_TABLE, columns, where.toString(), new String[]{language}, null, null, orderBy);
            return result;
        }

        /**
         * Returns non-fictive locations (L.fictive = 0) together with their floors, requiring both
         * titles in the given language. The two language placeholders filter the LL and FL aliases
         * of FLOOR_LOCATIONS_TABLE and receive the same value.
         */
        public Cursor floorsWithLocationsByIds(String language, Collection<? extends Integer> locationsIds, String... columns) {
            String where = String.format("%s IS NOT NULL AND %s IS NOT NULL AND %s in (%s) AND LL.%s = ? AND FL.%s = ? AND L.%s = 0",
                    "localizedLocationTitle", "localizedFloorTitle",
                    "L._id", TextUtils.join(", ", locationsIds),
                    "language", "language", "fictive");
            // Location titles that contain letters sort as text, the others as numbers
            String orderBy = String.format("%3$s, %1$s, %4$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s ELSE CAST(%2$s AS int) END",
                    "localizedFloorTitle", "localizedLocationTitle",
                    "order_column", "sequence");
            // Rows sort by order_column, floor title, sequence, then location title. With titles
            // "10", "2" and "B", the numeric ones are cast to 2 and 10 and come before the text
            // one, because SQLite orders numbers before text, giving 2, 10, B.
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, where, new String[]{language, language}, null, null, orderBy);
        }

        /**
         * Returns tourist items linked to any of the given program ids, once per link, sorted by
         * the link's order_column and then by title. "P.tourist" is put in front of the requested
         * columns so each row carries the linked item id. A new array replaces the local
         * reference, so the caller's array is not changed.
         */
        public Cursor touristsInProgram(String language, Set<Integer> ids, String... columns) {
            SQLiteDatabase dataBase = getWritableDatabase();
            String where = String.format("%s IS NOT NULL AND %s in (%s) AND %s = ?", "localizedTitle", "program", TextUtils.join(", ", ids), "language");

            ArrayList<String> finalColumns = new ArrayList<>();
            finalColumns.add("P.tourist");
            finalColumns.addAll(Arrays.asList(columns));
            columns = finalColumns.toArray(new String[finalColumns.size()]);
            String orderBy = String.format("P.%s, %s COLLATE LOCALIZED", "order_column", "localizedTitle");
            Cursor result = dataBase.query(TOURISTS_IN_PROGRAM_TABLE, columns, where, new String[]{language}, null, null, orderBy);
            return result;
        }

        /**
         * Returns tourist items with their categories and requires both titles in the language;
         * the two language arguments bind TL.language and CL.language in that order. Sorting by
         * category sequence and title first keeps items grouped by category, followed by item
         * sequence and title.
         */
        public Cursor touristsWithCategories(String language, Set<Integer> ids, String... columns) {
            SQLiteDatabase dataBase = getWritableDatabase();
            StringBuilder where = new StringBuilder();
            where
                    .append("localizedTitle")
                    .append(" IS NOT NULL AND ")
                    .append("localizedCategoryTitle")
                    .append(" IS NOT NULL")
                    .append(" AND TL.")
                    .append("language")
                    .append(" = ?")
                    .append(" AND CL.")
                    .append("language")
                    .append(" = ?")
                    .append(" AND T.").append("_id")
                    .append(" in (")
                    .append(TextUtils.join(", ", ids))
                    .append(")");


            String orderBy = String.format("C.%s, CL.%s COLLATE LOCALIZED, T.%s, TL.%s COLLATE LOCALIZED", "sequence",
                    "localizedCategoryTitle",
                    "sequence", "localizedTitle");
            Cursor result = dataBase.query(TOURISTS_WITH_CATEGORIES_TABLE, columns, where.toString(), new String[]{language, language}, null, null, orderBy);
            return result;
        }

        /**
         * Returns non-private programs (private = 0) linked to one tourist item, sorted by start
         * time and then title. The id is written as a one-element IN list, e.g. 12 gives "tourist
         * in (12)".
         */
        public Cursor programsInTourists(String language, int touristId, String... columns) {
            SQLiteDatabase dataBase = getWritableDatabase();
            String where = String.format("%s IS NOT NULL AND %s = ? AND %s in (%s) and %s = 0", "localizedProgramsTitle", "language", "tourist", String.valueOf(touristId), "private");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
            Cursor result = dataBase.query(PROGRAM_IN_TOURISTS_TABLE, columns, where, new String[]{language}, null, null, orderBy);
            return result;
        }

        /**
         * Only buildings that have a title in the language are returned, sorted by order_column
         * and then title.
         */
        public Cursor allBuildings(String language, String... columns) {
            String where = String.format("%s IS NOT NULL AND %s = ?", "localizedBuildingTitle", "language");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "order_column", "localizedBuildingTitle");
            return getWritableDatabase().query(BUILDINGS_TABLE, columns, where, new String[]{language}, null, null, orderBy);
        }

        /**
         * Counts the rows of allBuildings with only _id selected. The finally block closes the
         * cursor after getCount has produced the return value.
         */
        public int countOfBuildings(String language) {
            Cursor cursor = allBuildings(language, "_id");
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        /**
         * Returns floors that have a title in the language, optionally limited to one building by
         * its id.
         */
        public Cursor getFloors(String language, int buildingId, String... columns) {
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append("localizedFloorTitle")
                    .append(" IS NOT NULL AND ")
                    .append("language")
                    .append(" = ?");

            // -1 means floors of all buildings
            if (buildingId != -1) {
                whereBuilder.append(" AND ")
                        .append("building")
                        .append(" in (")
                        .append(String.valueOf(buildingId))
                        .append(")");
            }

            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "order_column", "localizedFloorTitle");
            return getWritableDatabase().query(FLOORS_TABLE, columns, whereBuilder.toString(), new String[]{language}, null, null, orderBy);
        }

        /**
         * visited has three values: null adds no condition, true adds "visited = 1" and false adds
         * "visited = 0". The placeholders run language, then three copies of text; the ids are
         * written in afterwards and need no argument. The order string is used verbatim as ORDER
         * BY.
         */
        public Cursor getNovelties(String language, boolean favorite, Boolean visited, Set<Integer> noveltyIds, String text, String order, String... columns) {
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append("title")
                    .append(" IS NOT NULL AND ")
                    .append("language")
                    .append(" = ?");

            if (favorite) {
                whereBuilder.append(" AND ")
                        .append("favorite")
                        .append(" = 1");
            }
            if (visited != null) {
                whereBuilder.append(" AND ")
                        .append("visited")
                        .append(" = ")
                        .append(visited ? 1 : 0);
            }
            if (!TextUtils.isEmpty(text)) {
                whereBuilder.append(" AND (")
                        .append("title")
                        .append(" like ?")
                        .append(" OR ")
                        .append("briefDescription")
                        .append(" like ?")
                        .append(" OR ")
                        .append("fullDescription")
                        .append(" like ?")
                        .append(")");
            }
            if (noveltyIds != null && !noveltyIds.isEmpty()) {
                whereBuilder.append(" AND ")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", noveltyIds))
                        .append(")");
            }

            return getWritableDatabase().query(NOVELTY_TABLE, columns, whereBuilder.toString(), TextUtils.isEmpty(text) ? new String[]{language} : new String[]{language, text, text, text}, null, null, order);
        }

        /**
         * Returns the n_sequence of the first unvisited novelty in ascending n_sequence order,
         * which is the smallest such value, or 0 when there is none. Passing false for visited
         * adds "visited = 0". The null text and ids add no conditions.
         */
        public int getAvailableNoveltyOrder(String language) {
            Cursor cursor = null;
            try {
                cursor = getNovelties(language, false, false, null, null, "n_sequence", "n_sequence");
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex("n_sequence"));
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return 0;
        }

        /**
         * Returns one row per category (GROUP BY C._id) that has displayable tourist items in the
         * language. The items, isFavorite, text and touristIds filters narrow which items count
         * toward a category. noItemSelected appends "1 = 0", so the cursor has no rows but still
         * has its columns.
         */
        public Cursor categoriesInTourists(String language, String[] columns, Set<Integer> items,
                                           boolean isFavorite, Set<Integer> touristIds, String text,
                                           boolean noItemSelected) {
            SQLiteDatabase dataBase = getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("CL")
                    .append(".")
                    .append("language")
                    .append(" = ?")
                    .append(" AND TL")
                    .append(".")
                    .append("language")
                    .append(" = ?")
                    .append(" AND ")
                    .append("displayInInfoList")
                    .append(" = 1");
            if (noItemSelected) {
                sb.append(" AND ")
                        .append("1 = 0");
            }
            if (items != null && !items.isEmpty()) {
                sb
                        .append(" AND C")
                        .append(".")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", items))
                        .append(")");
            }
            if (isFavorite) {
                sb
                        .append(" AND ")
                        .append("favorite")
                        .append(" = 1");
            }
            if (!TextUtils.isEmpty(text)) {
                sb
                        .append(" AND (")
                        .append("localizedFullDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedTitle")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("address")
                        .append(" LIKE ?")
                        .append(')');
            }
            if (touristIds != null && !touristIds.isEmpty()) {
                sb.append(" AND T")
                        .append(".")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", touristIds))
                        .append(")");
            }

            ArrayList<String> finalColumns = new ArrayList<>();
            // C._id and the category image, aliased as category_logo, are put in front of the
            // caller's columns in a new array.
            finalColumns.add("C._id");
            finalColumns.add("C.image as category_logo");
            finalColumns.addAll(Arrays.asList(columns));
            columns = finalColumns.toArray(new String[finalColumns.size()]);

            String orderBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");
            // The argument order follows the clause: CL.language, TL.language, then three copies
            // of text. The ids are written into the SQL and take no arguments.
            String[] selectionArgs = TextUtils.isEmpty(text) ? new String[]{language, language} : new String[]{language, language, text, text, text};
            String groupBy = "C._id";
            Cursor result = dataBase.query(CATEGORIES_EXIST_IN_TOURISTS, columns, sb.toString(), selectionArgs, groupBy, null, orderBy);
            return result;
        }

        /**
         * Returns the displayable tourist items of one category; the category id is bound as a
         * string argument after the language. The caller cannot choose columns: a fixed list with
         * the aliases item_logo and item_title is always returned.
         */
        public Cursor touristsByCategory(String language, int categoryId, Set<Integer> items, boolean isFavorite, String text) {
            SQLiteDatabase dataBase = getWritableDatabase();
            StringBuilder where = new StringBuilder();
            where.append("language")
                    .append(" = ?")
                    .append(" AND ")
                    .append("category")
                    .append(" = ?")
                    .append(" AND ")
                    .append("displayInInfoList")
                    .append(" = 1");
            if (items != null && !items.isEmpty()) {
                where
                        .append(" AND ")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", items))
                        .append(")");
            }
            if (isFavorite) {
                where
                        .append(" AND ")
                        .append("favorite")
                        .append(" = 1");
            }
            if (!TextUtils.isEmpty(text)) {
                where
                        .append(" AND (")
                        .append("localizedFullDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedTitle")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("address")
                        .append(" LIKE ?")
                        .append(')');
            }

            ArrayList<String> finalColumns = new ArrayList<>();
            finalColumns.add("_id");
            finalColumns.add("category");
            finalColumns.add("favorite");
            finalColumns.add("T.image as item_logo");
            finalColumns.add("localizedTitle as item_title");
            finalColumns.add("status");
            String[] columns = finalColumns.toArray(new String[finalColumns.size()]);

            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedTitle");
            String[] selectionArgs = TextUtils.isEmpty(text) ? new String[]{language, String.valueOf(categoryId)} : new String[]{language, String.valueOf(categoryId), text, text, text};
            Cursor result = dataBase.query(TOURIST_TABLE, columns, where.toString(), selectionArgs, null, null, orderBy);
            return result;
        }

        /**
         * Returns displayable tourist items for the map, optionally limited by ids, favorites and
         * search text. Rows sort by category sequence in descending order, then item sequence,
         * then title using NOCASE rather than LOCALIZED.
         */
        public Cursor getTouristsForMap(String language, Set<Integer> touristIds, boolean isFavoriteChecked, boolean allObjectsSelected, String text, String... columns) {
            SQLiteDatabase dataBase = getWritableDatabase();
            StringBuilder where = new StringBuilder();
            where.append("language")
                    .append(" = ?")
                    .append(" AND ")
                    .append("displayInInfoList")
                    .append(" = 1");
            if (touristIds != null && !touristIds.isEmpty()) {
                where
                        .append(" AND ")
                        .append("T.")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", touristIds))
                        .append(")");
            }
            if (isFavoriteChecked) {
                where
                        .append(" AND ")
                        .append("favorite")
                        .append(" = 1");
            }
            if (!TextUtils.isEmpty(text)) {
                where
                        .append(" AND (")
                        .append("localizedFullDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedTitle")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("address")
                        .append(" LIKE ?")
                        .append(')');
            }

            String orderBy = String.format("C.%s DESC, T.%s, %s COLLATE NOCASE", "sequence", "sequence", "localizedTitle");
            // One language argument, plus three copies of text when a search text is given,
            // matching the placeholder order above.
            String[] selectionArgs = TextUtils.isEmpty(text) ? new String[]{language} : new String[]{language, text, text, text};
            Cursor result = dataBase.query(TOURIST_FOR_MAP_TABLE, columns, where.toString(), selectionArgs, null, null, orderBy);
            return result;
        }

		/**
		 * The aliases F and FL are what facilitiesByCategory's F.-qualified columns rely on. The
		 * LEFT JOIN keeps facilities that have no localization row, but a language filter on FL
		 * then drops them, because NULL never equals the bound value.
		 */
		private String FACILITIES_TABLE = String.format("%s as F " + "LEFT JOIN %s as FL on F.%s = FL.%s",
				"Facilities", "FacilityLocalization", "_id", "owner");

		/**
		 * Reuses the aliases F and FL for sections and their localizations, so faqByCategory can
		 * qualify columns the same way as the facilities query.
		 */
		private String FAQ_TABLE = String.format("%s as F " + "LEFT JOIN %s as FL on F.%s = FL.%s",
				"sections", "SectionLocalization", "_id", "owner");

		/**
		 * %1$s appears three times, so Contentlist stays unaliased and is referenced by its full
		 * name. That is why getContentList rewrites _id as Contentlist._id. Submodule is joined as
		 * SM through Contentlist.submoduleId.
		 */
		private String SUB_MODULES_CONTENT_LIST_TABLE = String
				.format("%1$s " + "LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s " + "LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
						"Contentlist", "ContentListLocalization", "_id", "owner",
						"Submodule", "_id", "submoduleId");

		/**
		 * Returns one row per category (grouped by C._id) that has facilities in the given
		 * language. With returnEmpty the caller gets the same columns but no rows.
		 */
		public Cursor categoriesInFacilities(String language, Set<Integer> categoriesId, Set<Integer> itemsIds, String query,
				boolean returnEmpty, String[] columns) {
			// Category and facility localizations are both filtered on the same language. The
			// selection arguments must follow the placeholder order: language, language, then
			// query twice.
			StringBuilder whereStatement = new StringBuilder().append("CL.").append("language").append(" = ?")
					.append(" AND FL.").append("language").append(" = ?");
			if (returnEmpty) {
				whereStatement.append(" AND 1 = 0");
			}
			// The query text is bound to LIKE exactly as given, with no wildcards added here.
			// Without % in the caller's text, SQLite's LIKE matches the whole value, ignoring
			// ASCII case.
			if (!TextUtils.isEmpty(query)) {
				whereStatement.append(" AND (").append("localizedFacilityFullDescr").append(" LIKE ?")
						.append(" OR ").append("localizedFacilityTitle").append(" LIKE ?").append(")");
			}
			// A null or empty set means no restriction. Ids are written in as integer literals, so
			// {3, 7} gives C._id in (3, 7).
			if (categoriesId != null && !categoriesId.isEmpty()) {
				whereStatement.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", categoriesId))
						.append(")");
			}
			if (itemsIds != null && !itemsIds.isEmpty()) {
				whereStatement.append(" AND F.").append("_id").append(" in (").append(TextUtils.join(", ", itemsIds))
						.append(")");
			}
			// C._id and category_logo always come first, followed by the caller's columns in their
			// given order.
			ArrayList<String> colmunsList = new ArrayList<String>();
			colmunsList.add("C." + "_id");
			colmunsList.add("C." + "image" + " as category_logo");
			colmunsList.addAll(Arrays.asList(columns));
			String[] colmuns = colmunsList.toArray(new String[colmunsList.size()]);
			// Sorts by the category's sequence, then by localized title using Android's LOCALIZED
			// collation.
			String orderBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence",
					"localizedCategoryTitle");
			// The argument array is picked with the same TextUtils.isEmpty test that added the
			// LIKE clause, so the placeholder count and the argument count always agree.
			return getWritableDatabase().query(CATEGORIES_EXIST_IN_FACILITIES, colmuns, whereStatement.toString(),
					TextUtils.isEmpty(query) ? new String[] { language, language } : new String[] { language, language, query, query },
					"C." + "_id", null, orderBy);
		}

		/**
		 * Lists the facilities of one category in one language, optionally narrowed by search text
		 * and by a set of facility ids.
		 */
		public Cursor facilitiesByCategory(String language, int categoryId, Set<Integer> itemIds, String query) {
			StringBuilder whereStatement = new StringBuilder().append("language").append(" = ? AND ")
					.append("category").append(" = ?");
			if (!TextUtils.isEmpty(query)) {
				whereStatement.append(" AND (").append("localizedFacilityFullDescr").append(" LIKE ?")
						.append(" OR ").append("localizedFacilityTitle").append(" LIKE ?").append(")");
			}
			if (itemIds != null && !itemIds.isEmpty()) {
				whereStatement.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", itemIds))
						.append(")");
			}
			ArrayList<String> colmunsList = new ArrayList<String>();
			colmunsList.add("_id");
			colmunsList.add("category");
			colmunsList.add("F." + "image" + " as item_logo");
			colmunsList.add("localizedFacilityTitle" + " as item_title");
			String[] colmuns = colmunsList.toArray(new String[colmunsList.size()]);
			String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedFacilityTitle");
			// categoryId is bound as its decimal string, so category 12 becomes the argument "12".
			return getWritableDatabase().query(FACILITIES_TABLE, colmuns, whereStatement.toString(),
					TextUtils.isEmpty(query) ? new String[] { language, String.valueOf(categoryId) } : new String[] { language, String.valueOf(categoryId), query, query }, null, null, orderBy);
		}

		/**
		 * Returns the ids of the items of the given module (tourist info or facilities) whose tags contain
		 * one of the saved tags and, when both sets are given, also one of the saved and-conditional tags.
		 *
		 * @param ownerActionType
		 *            action type of the module the items belong to
		 * @param savedTags
		 *            tags selected by the user
		 * @param savedAndConditionalsTags
		 *            and-conditional tags selected by the user
		 */
		public HashSet<Integer> getItemsWithConditionalTags(int ownerActionType, String language, Set<Integer> savedTags, Set<Integer> savedAndConditionalsTags) {
			// Only action types 15 and 29 are mapped to a table, id column and language column.
			String tableName = null;
			String languageColumn = null;
			String idColumn = null;
			switch (ownerActionType) {
			case 15: {
				tableName = TOURIST_TABLE;
				languageColumn = "language";
				idColumn = "_id";
				break;
			}
			case 29: {
				tableName = FACILITIES_TABLE;
				languageColumn = "language";
				idColumn = "_id";
				break;
			}
			}

			StringBuilder selection = new StringBuilder().append(languageColumn).append(" = ?");
			HashSet<Integer> ids = new HashSet<>();

			Cursor cursor = null;
			try {
				// Reads every item id in the language, then runs a separate tag query for each
				// item inside the loop.
				cursor = getWritableDatabase().query(tableName, new String[] { idColumn }, selection.toString(),
						new String[] { language }, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						int itemId = cursor.getInt(cursor.getColumnIndex(idColumn));
						// ids of all tags of this item
						HashSet<Integer> tagsIds = getPreparedQueries().getTagsIdsForItem(language, itemId, ownerActionType, true, -1, false);
						// An item with no tags is never returned, whatever the saved sets contain.
						if (tagsIds != null && !tagsIds.isEmpty()) {
							// search in selected tags, stop at the first match
							boolean containSavedTag = false;
							if (savedTags != null) {
								for (int saveTag : savedTags) {
									if (tagsIds.contains(saveTag)) {
										containSavedTag = true;
										break;
									}
								}
							}
							boolean containSavedTagAndConditional = false;
							if (savedAndConditionalsTags != null) {
								for (int saveTag : savedAndConditionalsTags) {
									if (tagsIds.contains(saveTag)) {
										containSavedTagAndConditional = true;
										break;
									}
								}
							}
							// process tags and and_conditionals
							if (savedAndConditionalsTags == null || savedAndConditionalsTags.isEmpty() || savedTags == null || savedTags.isEmpty()) {
								if (containSavedTag || containSavedTagAndConditional) {
									ids.add(itemId);
								}
							} else if (containSavedTag && (containSavedTagAndConditional || savedAndConditionalsTags.isEmpty())) {
								ids.add(itemId);
							}
						}
					} while (cursor.moveToNext());
				}
			} finally {
				// Runs even if a query throws, so the cursor is closed on every path once it has
				// been opened.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return ids;
		}

		/**
		 * Returns FAQ sections of one category in the given language, skipping sections that lack
		 * a localized title or description.
		 */
		public Cursor faqByCategory(String language, int categoryId, String... columns) {
			String whereStatement = String.format("%s = ? AND %s = ? AND %s IS NOT NULL AND %s IS NOT NULL", "language",
					"category", "localizedSectionTitle",
					"localizedSectionDescription");
			ArrayList<String> colmunsList = new ArrayList<String>();
			colmunsList.add("F." + "image" + " as item_logo");
			colmunsList.add("localizedSectionTitle" + " as item_title");
			// The varargs columns come after item_logo and item_title. With no extra columns, only
			// those two are returned.
			colmunsList.addAll(Arrays.asList(columns));
			String orderBy = String.format("F.%s, %s COLLATE LOCALIZED", "sequence", "localizedSectionTitle");
			return getWritableDatabase().query(FAQ_TABLE, colmunsList.toArray(new String[colmunsList.size()]), whereStatement,
					new String[] { language, String.valueOf(categoryId) }, null, null, orderBy);
		}

		/**
		 * One row per category, limited to categories that have at least one section whose title
		 * and description are both localized in the language.
		 */
		public Cursor categoriesInFaq(String language, String[] colmnsRequiered) {
			String whereStatement = String.format("CL.%s = ? AND FL.%s = ? AND %s IS NOT NULL AND %s IS NOT NULL", "language",
					"language", "localizedSectionTitle", "localizedSectionDescription");
			ArrayList<String> colmunsList = new ArrayList<String>();
			colmunsList.add("C." + "_id");
			colmunsList.add("C." + "image" + " as category_logo");
			colmunsList.addAll(Arrays.asList(colmnsRequiered));
			String[] colmuns = colmunsList.toArray(new String[colmunsList.size()]);
			String orderBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence",
					"localizedCategoryTitle");
			return getWritableDatabase().query(CATEGORIES_EXIST_IN_FAQ, colmuns, whereStatement, new String[] { language, language },
					"C." + "_id", null, orderBy);
		}

		public Cursor getContentList(int actionType, boolean includeNoActionTypeItems, int eventId, String language, String... colmnsRequiered) {
			StringBuilder whereStatement = new StringBuilder()
					.append("(")
					.append("localized_title")
					.append(" is NOT NULL) and (")
					.append("language")
					.append(" = ?)");
			// When includeNoActionTypeItems is set, rows whose actionType is NULL also match, as
			// well as rows with the given type.
			if (includeNoActionTypeItems) {
				whereStatement.append(" AND ((").append("actionType").append(" = ").append(actionType).append(") OR (").append("actionType").append(" IS NULL))");
			} else {
				whereStatement.append(" AND (").append("actionType").append(" = ").append(actionType).append(")");
			}
			// An eventId of 0 means no event filter is applied.
			if (eventId != 0) {
				whereStatement.append(" AND ").append("eventId").append(" = ").append(eventId);
			}
			String orderBy = String.format("%1$s, %2$s  COLLATE LOCALIZED", "_order", "localized_title");
			// Rewrites the caller's array in place, so after the call an entry of _id reads
			// Contentlist._id.
			for (int i = 0; i < colmnsRequiered.length; i++) {
				if ("_id".equals(colmnsRequiered[i])) {// id field is present in more than one table, so it gets qualified
					colmnsRequiered[i] = "Contentlist" + "." + colmnsRequiered[i];
				}
			}
			return getReadableDatabase().query(SUB_MODULES_CONTENT_LIST_TABLE, colmnsRequiered, whereStatement.toString(),
					new String[] { language }, null, null, orderBy);
		}

		/**
		 * Returns true if there is at least one tag for the items of the given module.
		 */
		public boolean tagsIsVisible(int ownerActionType, int _eventId, Boolean isInEvent, String language, boolean showAllSessions) {
			// Requests tag ids with no item, tag, saved-only, and-conditional or group filters,
			// and reports whether any exist.
			return tagsByActionType(ownerActionType, null, null, _eventId, isInEvent, language, false,
					false, showAllSessions).size() != 0;
		}

		public HashSet<Integer> tagsByActionType(int ownerActionType, Set<Integer> itemIds, Set<Integer> tagsIds,
				int eventId, Boolean isInEvent, String language, boolean onlySaved, boolean returnItemsIds, boolean showAllProgramsSessions) {
			// Passes null for andConditional and hasGroup, so neither adds a condition.
			return tagsByActionType(ownerActionType, itemIds, tagsIds, eventId, isInEvent, language, onlySaved, returnItemsIds,
					showAllProgramsSessions, null, null);
		}

		public HashSet<Integer> tagsByActionType(int ownerActionType, Set<Integer> itemIds, Set<Integer> tagsIds,
				int eventId, Boolean isInEvent, String language, boolean onlySaved, boolean returnItemsIds, boolean showAllProgramsSessions,
				Boolean andConditional, Boolean hasGroup) {
			String tagIdColumn = "tagId";
			String itemIdColumn = "itemId";
			String itemLocalizationOwnerColumn = "language";
			String ownerTableName = "";
			String ownerTableIdColumn = "";
			String ownerTableLocalizationName = "";
			String ownerTableOwnerColumn = "";
			String ownerTableIsInEventColumn = "";
			String itemCategoryColumn = "";
			String eventIdFiledName = "";
			// Each case sets the item table. The event id and isInEvent columns are set only for
			// types whose items carry event data, the localization table only for types that have
			// one, and the category column only for 15 and 29.
			switch (ownerActionType) {// each module type has its own item table
			case 1: {
				eventIdFiledName = "I.eventId";
				ownerTableIsInEventColumn = "I.isInEvent";
				ownerTableName = "Programs";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "ProgramLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			case 2: {
				eventIdFiledName = "I.eventId";
				ownerTableIsInEventColumn = "I.isInEvent";
				ownerTableName = "Exhibitors";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "ExhibitorLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			case 4: {
				eventIdFiledName = "I.eventId";
				ownerTableIsInEventColumn = "I.isInEvent";
				ownerTableName = "Speakers";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "SpeakerLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			case 5: {
				ownerTableName = "News";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "NewsLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			case 6: {
				ownerTableName = "Sponsors";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "SponsorLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			case 13: {
				ownerTableName = "Novelties";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "NoveltiesLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			case 15: {
				ownerTableName = "TouristInfo";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "TouristicInfoLocalization";
				ownerTableOwnerColumn = "owner";
				itemCategoryColumn = "category";
				break;
			}
			case 27: {
				ownerTableName = "PublicEvents";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "EventLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			case 29: {
				ownerTableName = "Facilities";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "FacilityLocalization";
				ownerTableOwnerColumn = "owner";
				itemCategoryColumn = "category";
				break;
			}
			case 62: {
				ownerTableName = "MMUsers";
				ownerTableIdColumn = "_id";
				break;
			}
			case 66: {
				ownerTableName = "TimeLineMessages";
				ownerTableIdColumn = "_id";
				eventIdFiledName = "I.eventId";
				ownerTableIsInEventColumn = "I.isInEvent";
				break;
			}
			case 1003: {
				eventIdFiledName = "I.eventId";
				ownerTableName = "ContentPages";
				ownerTableIdColumn = "_id";
				ownerTableLocalizationName = "ContentPageLocalization";
				ownerTableOwnerColumn = "owner";
				break;
			}
			}
			String joins = new StringBuilder()
					.append("TagsRelations").append(" as L ")
					.append("LEFT JOIN ").append("TagsLocalization").append(" as R on L.").append("tagId").append(" = R.").append("owner")
					.append(" LEFT JOIN ").append("Tags").append(" as T on T.").append("_id").append(" = L.").append("tagId")
					.append(" LEFT JOIN ").append(ownerTableName).append(" as I on I.").append(ownerTableIdColumn).append(" = L.").append("itemId")
					.append(" LEFT JOIN ").append("TagGroups").append(" as TG on T.")
					.append("groupId").append(" = TG.").append("_id")
					.toString();
			// Types 62 and 66 have no localization table, so both the LC join and its language
			// condition are left out for them.
			if (!TextUtils.isEmpty(ownerTableLocalizationName)) {
				joins += " LEFT JOIN " + ownerTableLocalizationName + " as LC on LC." + ownerTableOwnerColumn + " = L." + "itemId";
			}
			if (ownerActionType == 29 || ownerActionType == 15) {
				joins += " LEFT JOIN " + "categories" + " AS C on I." + itemCategoryColumn + " = C." + "_id"
						+ " LEFT JOIN " + "CategoryLocalization" + " as CL on CL." + "owner" + " = C." + "_id";
			}
			String[] colmns = new String[] { "L." + tagIdColumn, itemIdColumn };
			ArrayList<String> selectionArgs = new ArrayList<String>();
			// Every ? added below has its value appended to selectionArgs in the same order.
			// Reordering these blocks must keep the two in step.
			StringBuilder selectionBuilder = new StringBuilder()
					.append("R.").append("language").append(" = ?")
					.append(" AND L.").append("actionType").append(" = ").append(ownerActionType);
			selectionArgs.add(language);
			if (!TextUtils.isEmpty(ownerTableLocalizationName)) {
				selectionBuilder.append(" AND LC.").append(itemLocalizationOwnerColumn).append(" = ?");
				selectionArgs.add(language);
			}
			// For news, when the personalNewsEnabled config is "true" (any case) or "1", only
			// links to items with favoriteSetFromBackEnd = 1 count.
			if (ownerActionType == 5) {
				String personalNewsConfig = SQLiteDataHelper.this.getConfigValue("personalNewsEnabled");
				if ("true".equalsIgnoreCase(personalNewsConfig) || "1".equals(personalNewsConfig)) {
					selectionBuilder.append(" AND ").append("favoriteSetFromBackEnd").append(" = 1");
				}
			}
			// A null andConditional leaves the flag unfiltered. true or false keeps only links
			// whose and_conditional is 1 or 0.
			if (andConditional != null) {
				selectionBuilder.append(" AND ").append("and_conditional").append(" = ").append(andConditional ? 1 : 0);
			}
			// isInEvent is ignored for types that have no isInEvent column.
			if (!TextUtils.isEmpty(ownerTableIsInEventColumn) && isInEvent != null) {
				selectionBuilder.append(" AND ").append(ownerTableIsInEventColumn).append(" = ").append(isInEvent ? 1 : 0);
			}
			// For content pages, any non-null isInEvent requires only that the page has some
			// event, not the given eventId.
			if (ownerActionType == 1003 && isInEvent != null) {
				selectionBuilder.append(" AND ").append(eventIdFiledName).append(" != 0");
			}
			// Requires a start time and compares the first 16 characters of endTime as text with
			// DateUtils.getNow(), keeping items whose end time has not passed or is absent.
			if (ownerActionType == 1003) {
				selectionBuilder.append(" AND I.").append("startTime").append(" IS NOT NULL AND (SUBSTR(I.").append("endTime").append(",1,16) >= ? OR I.")
						.append("endTime").append(" IS NULL)");
				selectionArgs.add(DateUtils.getNow());
			}
			if (ownerActionType == 27) {
				selectionBuilder.append(" AND I.").append("startTime").append(" IS NOT NULL AND (SUBSTR(I.").append("endTime").append(",1,16) >= ? OR I.")
						.append("endTime").append(" IS NULL)");
				selectionArgs.add(DateUtils.getNow());
			}
			// The LEFT JOIN combined with ST.actionType IS NOT NULL acts as an inner join, keeping
			// only tags saved for this action type.
			if (onlySaved) {
				joins += " LEFT JOIN " + "SavedTags" + " as ST on (L." + tagIdColumn + " = ST." + "tagId" + " AND ST." + "actionType" + " = " + ownerActionType + ")";
				selectionBuilder.append(" AND ST.").append("actionType").append(" IS NOT NULL");
			}
			// Event-scoped requests require the item's event to equal eventId. Types 27 and 1003
			// are excluded: 27 sets no event column, and 1003 is handled above.
			if (isInEvent != null && isInEvent && ownerActionType != 27 && ownerActionType != 1003) {
				selectionBuilder.append(" AND ").append(eventIdFiledName).append(" = ").append(eventId);
			}
			if (itemIds != null && !itemIds.isEmpty()) {
				selectionBuilder.append(" AND ").append(itemIdColumn).append(" in (").append(TextUtils.join(", ", itemIds))
						.append(")");
			}
			if (tagsIds != null && !tagsIds.isEmpty()) {
				selectionBuilder.append(" AND L.").append(tagIdColumn).append(" in (").append(TextUtils.join(", ", tagsIds))
						.append(")");
			}
			// Private programs are always excluded. Programs with sessions enabled are excluded
			// unless showAllProgramsSessions is set.
			if (ownerActionType == 1) {
				selectionBuilder.append(" AND ").append("private").append(" = 0");
				if (!showAllProgramsSessions) {
					selectionBuilder.append(" AND ").append("sessionsEnabled").append(" = 0 ");
				}
			}
			// Facilities and tourist info must belong to a category that has a title in the
			// requested language.
			if (ownerActionType == 29 || ownerActionType == 15) {
				selectionBuilder.append(" AND I.").append(itemCategoryColumn).append(" IS NOT NULL");
				selectionBuilder.append(" AND CL.").append("localizedCategoryTitle").append(" IS NOT NULL");
				selectionBuilder.append(" AND CL.").append("language").append(" = ?");
				selectionArgs.add(language);
			}
			if (ownerActionType == 62) {
				selectionBuilder.append(" AND ").append("hidden").append(" = 0");
			}
			// true adds a group flag only for types 62 and 66. false keeps only tags that belong
			// to no group.
			if (hasGroup != null) {
				if (hasGroup) {
					if (ownerActionType == 62) {
						selectionBuilder.append(" AND ").append("userGroup").append(" = 1");
					}
					if (ownerActionType == 66) {
						selectionBuilder.append(" AND ").append("timelineGroup").append(" = 1");
					}
				} else {
					selectionBuilder.append(" AND TG.").append("_id").append(" IS NULL");
				}
			}
			// There is no grouping or ordering. Duplicate ids from several links collapse in the
			// HashSet.
			Cursor cursor = getWritableDatabase().query(
					joins,
					colmns,
					selectionBuilder.toString(),
					selectionArgs.toArray(new String[selectionArgs.size()]), null,
					null, null);
			try {
				HashSet<Integer> ids = new HashSet<Integer>();
				if (cursor.moveToFirst()) {
					// returnItemsIds decides which column is collected. Its index is looked up
					// once, before the loop.
					String fieldName = returnItemsIds ? itemIdColumn : tagIdColumn;
					int columnIndex = cursor.getColumnIndex(fieldName);
					do {
						ids.add(cursor.getInt(columnIndex));
					} while (cursor.moveToNext());
				}
				return ids;
			} finally {
				cursor.close();
			}
		}

		/**
		 * Returns the ids of all tags saved for the action type, or an empty set if none are
		 * saved. The type is written into the SQL as an integer literal.
		 */
		public HashSet<Integer> getSavedTags(int actionType) {
			HashSet<Integer> ids = new HashSet<>();
			Cursor cursor = getWritableDatabase().query("SavedTags", new String[] { "tagId" },
					"actionType" + " = " + actionType, null, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex("tagId");
					do {
						ids.add(cursor.getInt(columnIndex));
					} while (cursor.moveToNext());
				}
				return ids;
			} finally {
				cursor.close();
			}
		}

		/**
		 * Look-and-feel rows joined with their localizations by owner, shared by getHomeButtonsIds
		 * and getLooknFeelButtons.
		 */
		private String HOME_BUTTONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
			"LooknFeel", "LooknFeelLocalization", "_id", "owner");

		/**
		 * The tag title must be in the given language, but the group localization may be absent so
		 * that ungrouped tags still pass. A null ids set leaves the filter off. groupId -1 means
		 * any group, 0 means ungrouped only, and any other value selects that group. The returned
		 * cursor holds the requested columns.
		 */
		public Cursor tagsByIds(int actionType, String language, Set<Integer> ids, int groupId, boolean sortByAndConditional,
			boolean sortByGroup, boolean withGroupsOnly, boolean withoutGroupOnly, String... columns) {

			StringBuilder where = new StringBuilder();
			where.append("TLOC.").append("language").append(" = '").append(language).append("' AND (")
				.append("GLOC.").append("language").append(" = '").append(language).append("' OR ")
				.append("GLOC.").append("language").append(" iS NULL)");
			// A null set skips the id filter entirely, which is not the same as an empty set. For
			// example, {3, 7} adds " AND T._id in (3, 7)".
			if (ids != null) {
				if (!ids.isEmpty())
					where.append(" AND T.")
						.append("_id").append(" in (")
						.append(TextUtils.join(", ", ids)).append(")");
				else
					where.append(" AND 1 = 0"); // If set is empty no tag is visible
			}
			// A groupId of 0 matches tags whose LEFT JOINed group row is missing, and 5 gives "
			// AND G._id = 5".
			if (groupId != -1) {
				where.append(" AND G.").append("_id");
				if (groupId == 0) where.append(" IS NULL");
				else where.append(" = ").append(groupId);
			}
			// This flag only narrows the result for action types 62 and 66. For any other type it
			// adds nothing.
			if (withGroupsOnly) {
				if (actionType == 62)
					where.append(" AND ").append("userGroup").append(" = 1");
				if (actionType == 66)
					where.append(" AND ").append("timelineGroup").append(" = 1");
			}
			// Combined with a positive groupId this returns no rows, because G._id cannot be both
			// NULL and equal to a number.
			if (withoutGroupOnly) where.append(" AND G.").append("_id").append(" IS NULL");

			String orderBy;
			// Android's LOCALIZED collation sorts titles by the device locale. With both sort
			// flags true, the result is "G.order_column, GLOC.localizedTagGroupTitle COLLATE
			// LOCALIZED,and_conditional, T.order_column, localizedTagsTitle COLLATE LOCALIZED".
			if (sortByAndConditional) orderBy = String.format("%s, T.%s, %s COLLATE LOCALIZED",
				"and_conditional", "order_column", "localizedTagsTitle");
			else orderBy = String.format("T.%s, %s COLLATE LOCALIZED", "order_column", "localizedTagsTitle");
			if (sortByGroup) orderBy = String.format("G.%s, GLOC.%s COLLATE LOCALIZED,%s",
				"order_column", "localizedTagGroupTitle", orderBy);

			// The cursor is returned open, and the caller must close it.
			SQLiteDatabase database = getWritableDatabase();
			return database.query(ALL_TAGS_TABLE, columns, where.toString(), null, null, null, orderBy);
		}

		/**
		 * Checks a fixed list of action types in order and stops at the first one that reports
		 * true. Only type 1 passes true as the last argument.
		 */
		public boolean allTagsIsVisible(String language) {
			return tagsIsVisible(2, 0, null, language, false) ||
				tagsIsVisible(4, 0, null, language, false) ||
				tagsIsVisible(1, 0, null, language, true) ||
				tagsIsVisible(6, 0, null, language, false) ||
				tagsIsVisible(5, 0, null, language, false) ||
				tagsIsVisible(13, 0, null, language, false) ||
				tagsIsVisible(29, 0, null, language, false) ||
				tagsIsVisible(15, 0, null, language, false) ||
				tagsIsVisible(62, 0, null, language, false);
		}

		/**
		 * The eventId is matched only when isInEvent is true, so for a tag saved outside an event
		 * any eventId gives the same answer. Returns true if at least one row matches.
		 */
		public boolean isTagSaved(int tagId, int actionType, int eventId, boolean isInEvent) {
			StringBuilder where = new StringBuilder();
			where.append("tagId").append(" = ").append(tagId).append(" AND ")
				.append("actionType").append(" = ").append(actionType).append(" AND ")
				.append("isInEvent").append(" = ").append(isInEvent ? 1 : 0);
			if (isInEvent) {
				where.append(" AND ").append("eventId").append(" = ").append(eventId);
			}
			SQLiteDatabase writableDatabase = getWritableDatabase();
			Cursor c = writableDatabase.query("SavedTags", new String[]{"tagId"},
				where.toString(), null, null, null, null);
			// The finally block closes the cursor even though the value is returned from inside
			// the try.
			try {
				return c.moveToFirst();
			} finally {
				c.close();
			}
		}

		/**
		 * When save is true, a SavedTags model is written through the DAO, and any failure is
		 * printed and swallowed, so the caller cannot tell it failed. When save is false, matching
		 * rows are deleted using the same conditions as isTagSaved, so a save followed by an
		 * unsave makes isTagSaved false again.
		 */
		public void saveTag(int tagId, int actionType, int eventId, boolean isInEvent, boolean save) {
			if (save) {
				try {
					SavedTags model = new SavedTags();
					model.setEventId(eventId);
					model.setActionType(actionType);
					model.setIsInEvent(isInEvent);
					model.setTagId(tagId);
					getSavedTagsDAO().createOrUpdate(model);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// This condition mirrors isTagSaved, including leaving out eventId when isInEvent
				// is false.
				StringBuilder where = new StringBuilder();
				where.append("tagId").append(" = ").append(tagId).append(" AND ")
					.append("actionType").append(" = ").append(actionType).append(" AND ")
					.append("isInEvent").append(" = ").append(isInEvent ? 1 : 0);
				if (isInEvent) {
					where.append(" AND ").append("eventId").append(" = ").append(eventId);
				}
				getWritableDatabase().delete("SavedTags", where.toString(), null);
			}
		}

		/**
		 * Unlike saveTag, this method does not catch exceptions from the DAO write. In the delete
		 * branch, value and type are bound as ? arguments using their String.valueOf text, while
		 * temp is written into the SQL as 1 or 0.
		 */
		public void saveUsersFilter(String value, UsersFilterModel.Type type, boolean save, boolean temp) {
			if (save) {
				SavedUsersFilter model = new SavedUsersFilter();
				model.setValue(value);
				model.setType(type);
				model.setTemp(temp);
				getSavedUserFiltersDAO().createOrUpdate(model);
			} else {
				StringBuilder where = new StringBuilder();
				where.append("value").append(" = ?").append(" AND ")
					.append("type").append(" = ?").append(" AND ")
					.append("temp").append(" = ").append(temp ? 1 : 0);
				getWritableDatabase().delete("SavedUsersFilter", where.toString(),
					new String[]{String.valueOf(value), String.valueOf(type)});
			}
		}

		/**
		 * Removes every saved filter with the given temp flag, whatever its type or value.
		 */
		public void deleteSavedUserFilters(boolean temp) {
			StringBuilder where = new StringBuilder();
			where.append("temp").append(" = ").append(temp ? 1 : 0);
			getWritableDatabase().delete("SavedUsersFilter", where.toString(), null);
		}

		/**
		 * A null type returns filters of all types. Sorting by type keeps rows of one type
		 * together. The caller closes the cursor.
		 */
		public Cursor getSavedUserFilters(UsersFilterModel.Type type, boolean temp) {
			StringBuilder where = new StringBuilder();
			where.append("temp").append(" = ").append(temp ? 1 : 0);
			if (type != null) where.append(" AND ").append("type").append(" = ").append("'").append(type).append("'");
			String orderBy = String.format("%s", "type");
			return getWritableDatabase().query("SavedUsersFilter", null, where.toString(), null, null, null, orderBy);
		}

		public HashSet<String> getSavedUserFiltersList(UsersFilterModel.Type type, boolean temp) {
			HashSet<String> result = new HashSet<>();
			StringBuilder where = new StringBuilder();
			where.append("temp").append(" = ").append(temp ? 1 : 0);
			if (type != null) where.append(" AND ").append("type").append(" = ").append("'").append(type).append("'");
			// The rows come from getSavedUserFilters called with the same type and temp arguments.
			Cursor cursor = getSavedUserFilters(type, temp);
			try {
				// Returns null rather than an empty set when nothing is saved. Equal values stored
				// under different types collapse into one entry.
				if (!cursor.moveToFirst())
					return null;
				do {
					result.add(cursor.getString(cursor.getColumnIndex("value")));
				} while (cursor.moveToNext());
			} finally {
				if (!cursor.isClosed())
					cursor.close();
			}
			return result;
		}

		/**
		 * A row is identified by all three of _id, itemId and actionType. A missing row returns 0,
		 * so "not rated" and a stored 0 look the same to callers.
		 */
		public int getSavedRating(int ratingId, int itemId, int actionType) {
			SQLiteDatabase writableDatabase = getWritableDatabase();
			Cursor c = writableDatabase.query("SavedRatings", new String[]{"rating"},
				"_id = " + ratingId + " AND itemId = " + itemId + " AND actionType = " + actionType, null, null, null, null);
			try {
				if (c.moveToFirst()) {
					return c.getInt(c.getColumnIndex("rating"));
				} else {
					return 0;
				}
			} finally {
				c.close();
			}
		}

		/**
		 * Uses the same three-column key as getSavedRating, and returns null when no row exists.
		 */
		public String getSavedRatingMessage(int ratingId, int itemId, int actionType) {
			SQLiteDatabase writableDatabase = getWritableDatabase();
			Cursor c = writableDatabase.query("SavedRatings", new String[]{"message"},
				"_id = " + ratingId + " AND itemId = " + itemId + " AND actionType = " + actionType, null, null, null, null);
			try {
				if (c.moveToFirst()) {
					return c.getString(c.getColumnIndex("message"));
				} else {
					return null;
				}
			} finally {
				c.close();
			}
		}

		/**
		 * ratingId is stored through setId, which is the same value the read methods above match
		 * against _id.
		 */
		public void saveRating(int ratingId, int itemId, int actionType, int rating, boolean sent, String message) {
			SavedRatings model = new SavedRatings();
			model.setActionType(actionType);
			model.setItemId(itemId);
			model.setId(ratingId);
			model.setRating(rating);
			model.setSent(sent);
			model.setMessage(message);
			getSavedRatingsDAO().createOrUpdate(model);
		}

		/**
		 * Lists the tags attached to one item through TagsRelations, localized in the given
		 * language. With withGroupsOnly false, only ungrouped tags are returned. With it true,
		 * user groups (62) or timeline groups (66) are required, and other action types get no
		 * group condition at all.
		 */
		public Cursor getTagsForItem(String language, int itemId, int actionType,
			boolean ignoreOrder, boolean withGroupsOnly, String... columns) {
			StringBuilder table = new StringBuilder();
			table.append("TagsRelations").append(" as L LEFT JOIN ")
				.append("TagsLocalization").append(" as R on L.").append("tagId")
				.append(" = R.").append("owner")
				.append(" LEFT JOIN ").append("Tags").append(" as T on T.")
				.append("_id").append(" = L.").append("tagId")
				.append(" LEFT JOIN ").append("TagGroups").append(" as G on T.")
				.append("groupId").append(" = G.").append("_id")
				.append(" LEFT JOIN ").append("TagGroupsLocalization").append(" as GLOC on G.").append("_id")
				.append(" = GLOC.").append("owner");
			StringBuilder where = new StringBuilder();
			where.append("R.").append("language").append(" = '").append(language).append("' AND (")
				.append("GLOC.").append("language").append(" = '").append(language).append("' OR ")
				.append("GLOC.").append("language").append(" iS NULL)").append(" AND ")
				.append("itemId").append(" = ").append(itemId).append(" AND ")
				.append("actionType").append(" = ").append(actionType);
			if (withGroupsOnly) {
				if (actionType == 62)
					where.append(" AND ").append("userGroup").append(" = 1");
				if (actionType == 66)
					where.append(" AND ").append("timelineGroup").append(" = 1");
			} else {
				where.append(" AND G.").append("_id").append(" IS NULL");
			}
			String orderBy;
			// With ignoreOrder false, the final order is "G.order_column, localizedTagGroupTitle
			// COLLATE LOCALIZED, L.ord, localizedTagsTitle COLLATE LOCALIZED", with group order
			// always taking precedence.
			if (ignoreOrder) orderBy = String.format("%s COLLATE LOCALIZED", "localizedTagsTitle");
			else orderBy = String.format("L.%s, %s COLLATE LOCALIZED", "ord",
				"localizedTagsTitle");
			orderBy = String.format("G.%s, %s COLLATE LOCALIZED, %s", "order_column",
				"localizedTagGroupTitle", orderBy);

			SQLiteDatabase database = getWritableDatabase();
			return database.query(table.toString(), columns, where.toString(), null, null, null, orderBy);
		}

		/**
		 * Joins the item's localized tag titles into one string, for example "A, B, C". There is
		 * no group join here, so grouped and ungrouped tags both appear. Returns null when the
		 * item has no tags in that language.
		 */
		public String getTagsListForDetails(String language, int itemId, int actionType, boolean ignoreOrder) {
			StringBuilder table = new StringBuilder();
			table.append("TagsRelations").append(" as L LEFT JOIN ")
				.append("TagsLocalization").append(" as R on L.").append("tagId")
				.append(" = R.").append("owner")
				.append(" LEFT JOIN ").append("Tags").append(" as T on T.")
				.append("_id").append(" = L.").append("tagId");
			StringBuilder whereClause = new StringBuilder();
			// Unlike the sibling queries, the language is bound as a ? argument here instead of
			// being written into the SQL text.
			whereClause.append("R.").append("language").append(" = ").append("? AND ")
				.append("itemId").append(" = ").append(itemId).append(" AND ")
				.append("actionType").append(" = ").append(actionType);
			String orderBy;
			if (ignoreOrder) orderBy = String.format("%s COLLATE LOCALIZED", "localizedTagsTitle");
			else
				orderBy = String.format("%s, %s COLLATE LOCALIZED", "ord", "localizedTagsTitle");

			SQLiteDatabase database = getWritableDatabase();
			Cursor cursor = database.query(table.toString(), new String[]{"localizedTagsTitle"}, whereClause.toString(),
				new String[]{language}, null, null, orderBy);
			try {
				if (cursor.moveToFirst()) {
					int fieldCount = cursor.getCount();
					StringBuilder result = new StringBuilder();
					// The loop runs getCount times from the first row and adds the separator only
					// before the last title, so there is no trailing comma.
					for (int i = 0; i < fieldCount; i++) {
						result.append(cursor.getString(cursor.getColumnIndex("localizedTagsTitle")));
						if (i < fieldCount - 1) result.append(", ");
						cursor.moveToNext();
					}
					return result.toString();
				}
				return null;
			} finally {
				if (!cursor.isClosed())
					cursor.close();
			}
		}

		/**
		 * Returns tag groups that contain at least one tag titled in the language. The
		 * TLOC.language condition drops groups with no tags, even though a LEFT JOIN is used. A
		 * null or empty tagIds set means no id filter, unlike tagsByIds, where an empty set hides
		 * everything.
		 */
		public Cursor getTagGroups(String language, Set<Integer> tagIds,
			boolean onlyUserGroups, boolean onlyTimeLineGroup, String... columns) {
			StringBuilder table = new StringBuilder();
			table.append("TagGroups").append(" AS G LEFT JOIN ")
				.append("TagGroupsLocalization").append(" as GLOC on G.").append("_id")
				.append(" = GLOC.").append("owner")
				.append(" LEFT JOIN ").append("Tags").append(" as T on G.")
				.append("_id").append(" = T.").append("groupId")
				.append(" LEFT JOIN ").append("TagsLocalization").append(" as TLOC on T.")
				.append("_id").append(" = TLOC.").append("owner");

			StringBuilder where = new StringBuilder();
			where.append("GLOC.").append("language").append(" = '").append(language).append("' AND ")
				.append("TLOC.").append("language").append(" = '").append(language).append("'");
			if (tagIds != null && !tagIds.isEmpty())
				where.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", tagIds)).append(")");
			if (onlyUserGroups) where.append(" AND ").append("userGroup").append(" = 1");
			if (onlyTimeLineGroup) where.append(" AND ").append("timelineGroup").append(" = 1");
			String orderBy = String.format("G.%s, %s COLLATE LOCALIZED", "order_column", "localizedTagGroupTitle");

			SQLiteDatabase database = getWritableDatabase();
			// GROUP BY G._id gives one row per group, so getCount on this cursor is the number of
			// distinct groups.
			return database.query(table.toString(), columns, where.toString(), null, "G._id", null, orderBy);
		}

		/**
		 * Projects only T._id. groupId -1 means any group, and 0 has no special meaning here. With
		 * andConditionalVisible false, and_conditional tags are excluded. With groupByGroups true,
		 * SQLite keeps one row per group, taking one tag id from it. All ungrouped tags share the
		 * NULL group and collapse into one row.
		 */
		public Cursor getTagsForItem(String language, int itemId, int actionType,
			boolean andConditionalVisible, int groupId, boolean groupByGroups) {
			StringBuilder table = new StringBuilder();
			table.append("TagsRelations").append(" as L LEFT JOIN ")
				.append("TagsLocalization").append(" as R on L.").append("tagId")
				.append(" = R.").append("owner")
				.append(" LEFT JOIN ").append("Tags").append(" as T on T.")
				.append("_id").append(" = L.").append("tagId")
				.append(" LEFT JOIN ").append("TagGroups").append(" as G on T.")
				.append("groupId").append(" = G.").append("_id")
				.append(" LEFT JOIN ").append("TagGroupsLocalization").append(" as GLOC on G.").append("_id")
				.append(" = GLOC.").append("owner");
			StringBuilder where = new StringBuilder();
			where.append("R.").append("language").append(" = '")
				.append(language).append("' AND ").append("itemId")
				.append(" = ").append(itemId).append(" AND ").append("actionType")
				.append(" = ").append(actionType).append(" AND (")
				.append("GLOC.").append("language").append(" = '").append(language).append("' OR ")
				.append("GLOC.").append("language").append(" iS NULL)");
			if (!andConditionalVisible)
				where.append(" AND ").append("and_conditional").append(" = 0");
			if (groupId != -1) {
				where.append(" AND G.").append("_id").append(" = ").append(groupId);
			}
			String orderBy = String.format("L.%s, %s COLLATE LOCALIZED", "ord",
				"localizedTagsTitle");

			SQLiteDatabase database = getWritableDatabase();
			return database.query(table.toString(), new String[]{"T._id"},
				where.toString(), null, groupByGroups ? "G._id" : null, null, orderBy);
		}

		/**
		 * The projection "T._id" appears in the cursor under the name "_id", which is what is read
		 * below. Returns null when the item has no matching tags.
		 */
		public HashSet<Integer> getTagsIdsForItem(String language, int itemId, int actionType,
			boolean andConditionalVisible, int groupId, boolean groupByGroups) {
			HashSet<Integer> result = new HashSet<>();
			Cursor cursor = getTagsForItem(language, itemId, actionType, andConditionalVisible, groupId, groupByGroups);
			try {
				if (!cursor.moveToFirst())
					return null;
				do {
					result.add(cursor.getInt(cursor.getColumnIndex("_id")));
				} while (cursor.moveToNext());
			} finally {
				if (!cursor.isClosed())
					cursor.close();
			}
			return result;
		}

		/**
		 * Reports whether any tag localized in the language exists. Tags in user or timeline
		 * groups are allowed only when the matching flag is true, while ungrouped tags always
		 * pass. A null andConditionalOnly skips that column check.
		 */
		public boolean isDefaultTagsAvailable(String language, Boolean andConditionalOnly,
			boolean includeForUser, boolean includeForTimeline) {
			StringBuilder table = new StringBuilder();
			table.append("Tags").append(" as T LEFT JOIN ")
				.append("TagsLocalization").append(" as TLOC on T.").append("_id")
				.append(" = TLOC.").append("owner")
				.append(" LEFT JOIN ").append("TagGroups").append(" as G on T.")
				.append("groupId").append(" = G.").append("_id");
			StringBuilder where = new StringBuilder();
			where.append("language").append(" = '").append(language).append("'");
			where.append(" AND (G.").append("userGroup").append(" = ").append(includeForUser ? 1 : 0)
				.append(" OR G.").append("userGroup").append(" IS NULL)");
			where.append(" AND (G.").append("timelineGroup").append(" = ").append(includeForTimeline ? 1 : 0)
				.append(" OR G.").append("timelineGroup").append(" IS NULL)");
			if (andConditionalOnly != null)
				where.append(" AND ").append("and_conditional").append(" = ").append(andConditionalOnly ? 1 : 0);

			SQLiteDatabase database = getWritableDatabase();
			Cursor cursor = database.query(table.toString(), null, where.toString(), null, null, null, null);
			try {
				return cursor.getCount() != 0;
			} finally {
				cursor.close();
			}
		}

		/**
		 * Keeps an item if its tags span exactly groupsCount groups. For action type 62 the items
		 * are non-hidden users with a name, and for 66 they are messages whose author has a name.
		 * For example, with groupsCount 3, an item whose tags fall into groups 1 and 4 counts 2
		 * and is left out.
		 */
		public HashSet<Integer> getItemsWithGroupTags(int actionType, String language, int groupsCount) {
			String table = null;
			String itemIdColumn = null;
			StringBuilder where = new StringBuilder();
			switch (actionType) {
				case 62:
					table = NETWORKING_USERS;
					itemIdColumn = "L._id";
					where.append("(").append("full_name").append(" IS NOT NULL OR ")
						.append("last_name").append(" IS NOT NULL) AND ")
						.append("hidden").append(" = 0");
					break;
				case 66:
					table = TIME_LINE_MESSAGES_TABLE;
					itemIdColumn = "T._id";
					where.append("(").append("full_name")
						.append(" IS NOT NULL OR ").append("last_name")
						.append(" IS NOT NULL)");
					break;
			}
			HashSet<Integer> result = new HashSet<>();
			// Declared outside the try so the finally block can close it if the query succeeded.
			Cursor cursor = null;
			try {
				SQLiteDatabase writableDatabase = getWritableDatabase();
				cursor = writableDatabase.query(table, new String[]{itemIdColumn},
					where.toString(), null, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						int itemId = cursor.getInt(cursor.getColumnIndex(itemIdColumn));
						// Each row runs two more queries. When an item has no tags this returns
						// null, and getTagGroups then applies no id filter, so the count covers
						// all groups of that kind.
						HashSet<Integer> tags = getTagsIdsForItem(language, itemId, actionType, false, -1, false);
						Cursor groupsCursor = getPreparedQueries().getTagGroups(language, tags,
							actionType == 62, actionType == 66);
						int itemTagsGroups;
						try {
							itemTagsGroups = groupsCursor.getCount();
						} finally {
							groupsCursor.close();
						}
						if (itemTagsGroups == groupsCount) {
							// Adding to a HashSet removes the duplicate item ids that the join
							// rows produce.
							result.add(itemId);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
			return result;
		}

		/**
		 * Returns enabled buttons of type 401 whose version is at most "1.1" in the given
		 * language, ordered by sequence. All three values are bound as arguments.
		 */
		public Cursor getHomeButtonsIds(String language, String... columns) {
			String whereClause = String.format("%s = ? AND %s = 1 AND %s <= ? AND %s = ?",
				"type", "enabled", "version", "language");
			String orderBy = String.format("%s", "sequence");

			SQLiteDatabase database = getWritableDatabase();
			return database.query(HOME_BUTTONS_TABLE, columns,
				whereClause, new String[]{String.valueOf(401), "1.1", language},
				null, null, orderBy);
		}

		/**
		 * A null or empty ids set returns every button in the language, ordered by sequence.
		 */
		public Cursor getLooknFeelButtons(String language, Set<Integer> ids, String... columns) {
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("language").append(" = ?");
			if (ids != null && !ids.isEmpty()) whereClause.append(" AND ")
				.append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
			String orderBy = String.format("%s", "sequence");

			SQLiteDatabase database = getWritableDatabase();
			return database.query(HOME_BUTTONS_TABLE, columns,
				whereClause.toString(), new String[]{language}, null, null, orderBy);
		}


		/**
		 * Parses the stored color text with Color.parseColor. Both a missing row and text that
		 * will not parse return -1. Because -1 is also the ARGB value of opaque white, a stored
		 * white cannot be told apart from "not found".
		 */
		public int getLooknFeelColor(String owner, int type) {
			String whereClause = String.format("%s = ? AND %s = ?", "owner", "type");
			SQLiteDatabase database = getWritableDatabase();
			Cursor cursor = database.query("LooknFeelColor", new String[]{"color"},
				whereClause, new String[]{owner, String.valueOf(type)}, null, null, null);
			try {
				int result = -1;
				if (cursor.moveToFirst()) {
					String colorId = cursor.getString(cursor.getColumnIndex("color"));
					result = Color.parseColor(colorId);
				}
				return result;
			} catch (Exception e) {
				return -1;
			} finally {
				cursor.close();
			}
		}

        /**
         * The join strings below are passed to query() as the table name, and their aliases (S/SL,
         * L/R, E/EL) are what qualified column names elsewhere must use; LEFT JOIN keeps base rows
         * that have no localization, with null localized columns.
         */
        private String PROGRAMS_TABLE = String.format("%s as S LEFT JOIN %s as SL on S.%s = SL.%s", "Programs", "ProgramLocalization", "_id", "owner");

        public String getLooknFeelParameter(String owner, int type) {
            String where = String.format("%s = ? AND %s = ?", "owner", "type");
            // Returns the first matching row's parameter, or an empty string when owner and type
            // match nothing.
            Cursor c = getWritableDatabase().query("LooknFeelParameters", new String[]{"parameter"}, where, new String[]{owner, String.valueOf(type)}, null, null, null);
            try {
                if (!c.moveToFirst())
                    return "";
                return c.getString(c.getColumnIndex("parameter"));
            } finally {
                c.close();
            }
        }

        public int getLooknFeelImage(String owner, int type, LFUtils.Dpi dpi) {

            String image = "";

            // Each density selects its own image column; for example HDPI reads imageHdpi from the
            // matching LooknFeelImage row.
            switch(dpi){
                case MDPI:
                    image = "imageMdpi";
                    break;
                case HDPI:
                    image = "imageHdpi";
                    break;
                case XHDPI:
                    image = "imageXHdpi";
                    break;
                case XXHDPI:
                    image = "imageXXHdpi";
                    break;
                default:
                    break;
            }

            String where = String.format("%s = ? AND %s = ?", "owner", "type");
            Cursor c = getWritableDatabase().query("LooknFeelImage", new String[]{image}, where, new String[]{owner, String.valueOf(type)}, null, null, null);
            try {
                // No matching row yields 0 rather than an exception, so callers get 0 when no
                // image is stored.
                if (!c.moveToFirst())
                    return 0;
                return c.getInt(c.getColumnIndex(image));
            } finally {
                c.close();
            }
        }

        public boolean isGalleryImage(int imageId) {
            Cursor c = null;
            try {
                c = getWritableDatabase().query("AlbumsImages", new String[]{"_id"}, "image = " + imageId, null, null, null, null);
                // True as soon as any AlbumsImages row references the image id; the row contents
                // are never read.
                return c.moveToFirst();
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        public boolean isModulePublic(String language, int actionTpe) {
            // Starts as true so a module with no LooknFeel row for this language counts as public;
            // only a stored isPublic other than 1 makes it false.
            boolean isPublic = true;

            String where = String.format("%s = ? AND %s = %d", "language", "actionType", actionTpe);
            Cursor c = getWritableDatabase().query(HOME_BUTTONS_TABLE,
                    new String[]{"isPublic"}, where,
                    new String[]{language}, null, null, null);

            try {
                if (c.moveToFirst()) {
                    if (c.getInt(c.getColumnIndex("isPublic")) == 1) {
                        isPublic = true;
                    } else {
                        isPublic = false;
                    }
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }

            return isPublic;
        }

        public boolean isModuleEnabled(int actionTpe) {
            String where = String.format("%s = %d", "actionType", actionTpe);
            // Unlike isModulePublic, a missing row here means disabled, because the method returns
            // false when no row matches.
            Cursor c = getWritableDatabase().query("LooknFeel",
                    new String[]{"enabled"}, where,
                    null, null, null, null);

            try {
                if (c.moveToFirst()) {
                    return c.getInt(c.getColumnIndex("enabled")) == 1;
                } else {
                    return false;
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        public boolean isContentListContains(int actionTpe) {
            // Matches on content_type, not on an action type column, and reports only whether any
            // Contentlist row exists.
            String where = String.format("%s = %d", "content_type", actionTpe);
            Cursor c = getWritableDatabase().query("Contentlist",
                    new String[]{"_id"}, where,
                    null, null, null, null);

            try {
                return c.moveToFirst();
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        public Cursor getEvents(String language, EventsListFragment.Mode mode, Set<Integer> eventIds, Set<Integer> contentPageIds, String[] columns) {
            String now = DateUtils.getNow();
            StringBuilder where = new StringBuilder();
            where.append("((EL.").append("localizedPublicEventTitle").append(" IS NOT NULL AND EL").append(".").append("language").append(" = ?) OR ").append("(CL.").append("localizedContentPageTitle").append(" IS NOT NULL AND CL").append(".").append("language").append(" = ?)) AND (E.").append("startTime").append(" IS NOT NULL OR C.").append("startTime").append(" IS NOT NULL)");

            // FILTERS and FULL keep events that have not ended yet, PAST keeps ended ones,
            // FAVORITES keeps downloaded or favourite ones; only FULL and PAST also require
            // isPublic = 1.
            if (mode != null) {
                switch (mode) {
                    case FILTERS:
                        where.append(" AND ((SUBSTR(E.").append("endTime").append(",1,16) >= ? OR E.").append("endTime").append(" IS NULL) OR (SUBSTR(C.").append("endTime").append(",1,16) >= ?))");
                        break;
                    case PAST:
                        where.append(" AND (SUBSTR(E.").append("endTime").append(",1,16) < ? OR SUBSTR(C.").append("endTime").append(",1,16) < ?) AND ").append("isPublic").append(" = 1");
                        break;
                    case FULL:
                        where.append(" AND ((SUBSTR(E.").append("endTime").append(",1,16) >= ? OR E.").append("endTime").append(" IS NULL) OR (SUBSTR(C.").append("endTime").append(",1,16) >= ?)) AND ").append("isPublic").append(" = 1");
                        break;
                    case FAVORITES:
                        where.append(" AND (").append("isDownload").append(" = 1 OR ").append("favorite").append(" = 1)");
                        break;
                    default:
                        break;
                }
            }

            // With both id sets non-empty the two lists are ORed; for example eventIds {3, 7} and
            // contentPageIds {12} append " AND (E._id in (3, 7) OR C._id in (12))". With only one
            // set non-empty that set alone restricts the rows.
            if (eventIds != null && !eventIds.isEmpty() && contentPageIds != null && !contentPageIds.isEmpty()) {
                where.append(" AND (E.").append("_id").append(" in (").append(TextUtils.join(", ", eventIds)).append(")");
                where.append(" OR C.").append("_id").append(" in (").append(TextUtils.join(", ", contentPageIds)).append("))");
            } else {
                if (eventIds != null && !eventIds.isEmpty()) {
                    where.append(" AND E.").append("_id").append(" in (").append(TextUtils.join(", ", eventIds)).append(")");
                }
                if (contentPageIds != null && !contentPageIds.isEmpty()) {
                    where.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", contentPageIds)).append(")");
                }
            }

            // Each CASE falls back from the event column to the content page column when the event
            // value is null or empty, so rows sort by start, then end, then title; PAST puts DESC
            // on start and end so the latest events come first.
            String order = String.format("(CASE WHEN (%1$s IS NULL or %1$s = '') THEN (%4$s) ELSE (%1$s) END) %7$s, (CASE WHEN (%2$s IS NULL or %2$s = '') THEN (%5$s) ELSE (%2$s) END) %7$s, (CASE WHEN (%3$s IS NULL or %3$s = '') THEN (%6$s COLLATE LOCALIZED) ELSE (%3$s COLLATE LOCALIZED) END)", "E.startTime", "E.endTime", "EL.localizedPublicEventTitle", "C.startTime", "C.endTime", "CL.localizedContentPageTitle", mode != null && mode == EventsListFragment.Mode.PAST ? "DESC" : "");

            // Prepending isDownload DESC lists downloaded favourites before those that are only
            // marked favourite, keeping the normal order inside each group.
            if (mode != null && mode == EventsListFragment.Mode.FAVORITES)
                order = String.format("%s DESC, %s", "isDownload", order);

            // The bind arguments must match the ? count built above: the two language values, plus
            // now twice for FILTERS, PAST and FULL. Grouping by E._id collapses the repeated rows
            // the localization joins produce for one event.
            return getWritableDatabase().query(EVENTS_TABLE, columns, where.toString(), mode != null && mode != EventsListFragment.Mode.FAVORITES ? new String[]{language, language, now, now} : new String[]{language, language}, "E._id", null, order);
        }

        public Cursor getGlobalEvents(String language, GlobalEventsListFragment.Mode mode, String[] columns) {
            String now = DateUtils.getNow();
            StringBuilder where = new StringBuilder();
            where.append("(EL.").append("localizedGlobalEventTitle").append(" IS NOT NULL AND EL.").append("language").append(" = ?) AND ").append("E.").append("startTime").append(" IS NOT NULL");

            if (mode != null) {
                switch (mode) {
                    case PAST:
                        where.append(" AND SUBSTR(E.").append("endTime").append(",1,16) < ?");
                        break;
                    case FULL:
                        where.append(" AND SUBSTR(E.").append("endTime").append(",1,16) >= ?");
                        break;
                    case FAVORITES:
                        where.append(" AND ").append("favorite").append(" = 1");
                        break;
                    default:
                        break;
                }
            }

            // Sorts by sequence first, then start and end time (descending in PAST mode), then
            // title, so sequence always outranks the dates.
            String order = String.format("%1$s, %2$s %5$s, %3$s %5$s, %4$s", "sequence", "E.startTime", "E.endTime", "EL.localizedGlobalEventTitle", mode == GlobalEventsListFragment.Mode.PAST ? "DESC" : "");

            // FAVORITES and a null mode add no date placeholder, so they bind only the language.
            return getWritableDatabase().query(GLOBAL_EVENTS_TABLE, columns, where.toString(), mode != null && mode != GlobalEventsListFragment.Mode.FAVORITES ? new String[]{language, now} : new String[]{language}, null, null, order);
        }

        public int getEventActionBarColor(int eventId) {
            // Stays 0 when no event has this id, or when a non-public event has no content page.
            int color = 0;
            EventModel event = getEventsDAO().queryForId(eventId);
            if (event != null) {
                if (event.isPublic()) {
                    // Public events use their own action bar color; others take the color of the
                    // first content page linked by eventId. Color.parseColor throws on a string it
                    // cannot parse.
                    color = Color.parseColor(event.getActionBarColor());
                } else {
                    List<ContentPageModel> pages = getContentPagesDAO().queryForEq("eventId", eventId);
                    if (pages.size() != 0)
                        color = Color.parseColor(pages.get(0).getActionBarColor());
                }
            }
            return color;
        }

        public boolean isEventAvailable(String language, int eventId) {
            boolean isAvailableEvent = false;
            boolean isAvailableContentPage = false;

            Cursor c = null;

            try {
                // First checks for a content page titled in the language for this event; this
                // cursor is closed explicitly because c is reused below and the finally block
                // closes only the last one.
                c = getWritableDatabase().query(CONTENT_PAGES_TABLE, new String[]{"_id"}, String.format("%s IS NOT NULL AND %s = ? AND %s = ?", "localizedContentPageTitle", "language", "eventId"), new String[]{language, String.valueOf(eventId)}, null, null, null);
                isAvailableContentPage = c.moveToFirst();
                c.close();

                // Then checks the joined events table for the same event with either localized
                // title; either check being true makes the event available.
                c = getWritableDatabase().query(EVENTS_TABLE, new String[]{"E._id"}, String.format("((EL.%s IS NOT NULL AND EL.%s = ?) OR (CL.%s IS NOT NULL AND CL.%s = ?)) AND E.%s = ?", "localizedPublicEventTitle", "language", "localizedContentPageTitle", "language", "_id"), new String[]{language, language, String.valueOf(eventId)}, null, null, null);
                isAvailableEvent = c.moveToFirst();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return isAvailableContentPage || isAvailableEvent;
        }

        public void deleteNotificationsForEvent(int eventId) {
            String where = String.format("%s = %s", "eventId", eventId);
            // Removes every PushNotification row linked to the event and returns nothing about how
            // many rows went.
            getWritableDatabase().delete("PushNotification", where, null);
        }

        public Cursor allProgramForDeleteEvent(int eventId, String... columns) {
            SQLiteDatabase db = getWritableDatabase();

            // Only programs flagged isInEvent = 1 are returned, and because of the localization
            // join one program can appear once per localization row.
            String where = String.format("%s = 1 AND %s = %d", "isInEvent", "eventId", eventId);
            Cursor c = db.query(PROGRAMS_TABLE, columns, where, null, null, null, null);

            // The cursor is returned open; the caller owns it and must close it.
            return c;
        }

        public Cursor allSpeakersForDeleteEvent(int eventId, String... columns) {
            String where = String.format("%s = %d", "eventId", eventId);
            // Like the other allXForDeleteEvent methods, this returns an open cursor over every
            // row with this eventId and leaves closing to the caller.
            Cursor c = getWritableDatabase().query("Speakers", columns, where, null, null, null, null);
            return c;
        }

        public Cursor allTimeLineMessagesForDeleteEvent(int eventId, String... columns) {
            String where = String.format("%s = %d", "eventId", eventId);
            Cursor c = getWritableDatabase().query("TimeLineMessages", columns, where, null, null, null, null);
            return c;
        }

        public Cursor allParticipantsForDeleteEvent(int eventId, String... columns) {
            String where = String.format("%s = %d", "eventId", eventId);
            Cursor c = getWritableDatabase().query("Participants", columns, where, null, null, null, null);
            return c;
        }

        public Cursor allMyContentForDeleteEvent(int eventId, String... columns) {
            String where = String.format("%s = %d", "eventId", eventId);
            Cursor c = getWritableDatabase().query("MyContent", columns, where, null, null, null, null);
            return c;
        }

        public Cursor allContentPageForDeleteEvent(int eventId, String... columns) {
            String where = String.format("%s = %d", "eventId", eventId);
            Cursor c = getWritableDatabase().query("ContentPages", columns, where, null, null, null, null);
            return c;
        }

        public Cursor allContentListForEvent(int eventId, String... columns) {
            Cursor cursor = null;
            // The event id is written as a quoted literal here, unlike the unquoted %d used by the
            // methods above.
            String where = String.format("%s = '%s'", "eventId", eventId);
            cursor = getWritableDatabase().query("Contentlist", columns, where, null, null, null, null);
            return cursor;
        }

        public Cursor allPollsForEvent(int eventId, String... columns) {
            Cursor cursor = null;
            String where = String.format("%s = '%s'", "eventId", eventId);
            cursor = getWritableDatabase().query("Polls", columns, where, null, null, null, null);
            return cursor;
        }

        /**
         * Returns true when no row of tableName still has this image id; getCount forces the whole
         * result to be counted rather than stopping at the first row.
         */
        public boolean shouldWeRemoveImage(String tableName, int imageID) {
            String where = String.format("%s = %d", "image", imageID);
            Cursor c;
            c = getWritableDatabase().query(tableName, new String[]{"image"}, where, null, null, null, null);

            try {
                return c.getCount() == 0;
            } finally {
                c.close();
            }
        }

        /**
         * Runs exactly the same query as shouldWeRemoveImage against whatever table it is given.
         */
        public boolean shouldWeRemoveMMImage(String tableName, int imageID) {
            String where = String.format("%s = %d", "image", imageID);
            Cursor c;
            c = getWritableDatabase().query(tableName, new String[]{"image"}, where, null, null, null, null);

            try {
                return c.getCount() == 0;
            } finally {
                c.close();
            }
        }

        /**
         * The following methods repeat the same zero-count check against a fixed table: Albums,
         * AlbumsImages, VideoAlbums and VideoItems.
         */
        public boolean shouldWeRemoveAlbumImage(int imageID) {
            String where = String.format("%s = %d", "image", imageID);
            Cursor c;
            c = getWritableDatabase().query("Albums", new String[]{"image"}, where, null, null, null, null);

            try {
                return c.getCount() == 0;
            } finally {
                c.close();
            }
        }

        public boolean shouldWeRemoveAlbumImageImage(int imageID) {
            String where = String.format("%s = %d", "image", imageID);
            Cursor c;
            c = getWritableDatabase().query("AlbumsImages", new String[]{"image"}, where, null, null, null, null);

            try {
                return c.getCount() == 0;
            } finally {
                c.close();
            }
        }

        public boolean shouldWeRemoveVideoAlbumImage(int imageID) {
            String where = String.format("%s = %d", "image", imageID);
            Cursor c;
            c = getWritableDatabase().query("VideoAlbums", new String[]{"image"}, where, null, null, null, null);

            try {
                return c.getCount() == 0;
            } finally {
                c.close();
            }
        }

        public boolean shouldWeRemoveVideoItemImage(int imageID) {
            String where = String.format("%s = %d", "image", imageID);
            Cursor c;
            c = getWritableDatabase().query("VideoItems", new String[]{"image"}, where, null, null, null, null);

            try {
                return c.getCount() == 0;
            } finally {
                c.close();
            }
        }

        public void deleteAllConnectionBetweenEventsAndPush(Context context) {
            final RuntimeExceptionDao<EventModel, Integer> eventsDao;

            try {
                eventsDao = getEventsDAO();
                // Picks every event still flagged as having a push registration that was not
                // removed.
                final List<EventModel> events = getEventsDAO().queryBuilder().where().in("isConnectionBetweenEventAndPushNotDeleted", true).query();

                // The list refresh task starts once, and only when at least one event is flagged,
                // not once per event.
                if (events.size() > 0)
                    new UpdateEventsListTask(context, false).execute();

                for (int i = 0; i < events.size(); i++) {
                    // Copying i into a final local lets the anonymous task read its own event; the
                    // captured events list and DAO are final for the same reason.
                    final int j = i;
                    // Each flagged event gets its own RegisterEventNotifications task in DELETE
                    // mode, keyed by the event code.
                    new RegisterEventNotifications(context, RegisterEventNotifications.Mode.DELETE, events.get(j).getCode()) {

                        @Override
                        protected void onPostExecute(Boolean isSuccess) {

                            // The flag is cleared and saved only when the delete reports success,
                            // so failed events stay flagged and are picked up again on the next
                            // call.
                            if (isSuccess) {
                                EventModel event = events.get(j);
                                event.setIsConnectionBetweenEventAndPushNotDeleted(false);
                                eventsDao.createOrUpdate(event);
                            }
                        }
                    }.execute();
                }
            } catch (Exception e) {
                // Any exception while querying or starting tasks is printed and swallowed, so the
                // caller gets no failure signal.
                e.printStackTrace();
            }
        }

        public String getAllDownloadedEventsCodes(Context context) {

            String whereString = null;

            try {

                // A set removes repeated codes, so codes A, B, A give two entries; HashSet
                // iteration order is not defined, so the joined order is not fixed.
                Set<String> list = new HashSet<>();
                List<EventModel> events = getEventsDAO().queryBuilder().where().in("isDownload", true).query();

                for (int i = 0; i < events.size(); i++)
                    list.add(events.get(i).getCode());

                // Joins codes with ", "; no downloaded events gives an empty string.
                whereString = TextUtils.join(", ", list);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stays null only if the query threw, which lets callers tell a failed query from an
            // empty result.
            return whereString;
        }

        /**
         * Joins users to their localization rows by owner and to rating rows by other_user. The
         * LEFT JOINs keep users that lack either row. A user with several matching rows appears
         * once per combination, which is why callers collect ids into sets.
         */
        /**
         * MMUsers is aliased L and left-joined to its localization R by owner and to ratings UR by
         * other_user. Because the joins are LEFT, a user row with no rating still appears, with UR
         * columns null, which is why the WHERE clause accepts UR.this_user IS NULL.
         */
        private String NETWORKING_USERS =
                String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as UR on L.%s = UR.%s",
                        "MMUsers", "MMUserLocalization", "_id", "owner",
                        "MMUserRatings", "_id", "other_user"
                );

        /**
         * Chains Submodule to Contentlist through Contentlist.submoduleId, then to
         * ContentListLocalization through its owner; these joins use full table names instead of
         * aliases.
         */
        /**
         * Chains Submodule to Contentlist by submoduleId, then to ContentListLocalization by
         * owner, so each content item appears once per localization row and the language condition
         * picks one.
         */
        private final String HAMBURGER_ITEMS_TABLE =
                String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                        "Submodule", "Contentlist", "_id", "submoduleId",
                        "ContentListLocalization", "_id", "owner"
                );

        /**
         * Built from exactly the same format and arguments as HAMBURGER_ITEMS_TABLE, so both
         * produce identical join text.
         */
        /**
         * Same join string as the hamburger table; tutorialContentListItems tells the two apart
         * only by its actionType condition.
         */
        private final String TUTORIAL_ITEMS_TABLE =
                String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                        "Submodule", "Contentlist", "_id", "submoduleId",
                        "ContentListLocalization", "_id", "owner"
                );

        /**
         * Returns users that match the search text, the one-off filters and, when useFilters is
         * set, the saved filters, with all conditions joined by AND. The columns are passed
         * unchanged to query, so they must be names or expressions valid on the L/R/UR join.
         */
        public Cursor getNetworkingUsers(int currentUserId, boolean favoritesOnly, boolean showAllEnabled, Set<Integer> ids, String query,
                                         String orderBy, String locationFilter, String positionFilter, String expertiseFilter,
                                         String sectorFilter, boolean ignoreHidden, boolean emptyMode, boolean useFilters, String... columns) {

            // Starts true only when there is no search text, and each non-empty filter below
            // clears it. If showAllEnabled is false and nothing narrows the list, the query
            // matches no rows.
            boolean emptyRequest = TextUtils.isEmpty(query);

            StringBuilder whereClause = new StringBuilder();
            // Base rule: the user needs a full or a last name, and the joined rating row must be
            // the current user's or missing. A rating made by another user alone therefore does
            // not let that row through.
            whereClause.append("(")
                    .append("full_name").append(" IS NOT NULL OR ")
                    .append("last_name").append(" IS NOT NULL) AND ")
                    .append("(UR.").append("this_user").append(" = ").append(currentUserId)
                    .append(" OR UR.").append("this_user").append(" IS NULL)");
            // Hidden users are left out unless the caller asks for them with ignoreHidden.
            if (!ignoreHidden)
                whereClause.append(" AND ").append("hidden").append(" = 0");

            if (!TextUtils.isEmpty(query)) {
                // Nine LIKE placeholders, matched by the nine copies of query bound in the final
                // call. The query text is bound as given, so any % wildcards must already be in
                // it.
                whereClause.append(" AND (")
                        .append("full_name").append(" LIKE ? OR ")
                        .append("first_name").append(" LIKE ? OR ")
                        .append("last_name").append(" LIKE ? OR ")
                        .append("company").append(" LIKE ? OR ")
                        .append("sector").append(" LIKE ? OR ")
                        .append("expertise").append(" LIKE ? OR ")
                        .append("name_insertion").append(" LIKE ? OR ")
                        .append("address").append(" LIKE ? OR ")
                        .append("position").append(" LIKE ?)");
            }
            if (!TextUtils.isEmpty(locationFilter)) {
                emptyRequest = false;
                // quotes are doubled so the value stays inside the SQL string literal
                locationFilter = locationFilter.replace("'", "''");
                // locationFilter is compared to the company column as an exact match under the
                // LOCALIZED collation.
                whereClause.append(" AND ")
                        .append("company").append(" = '")
                        .append(locationFilter).append("' COLLATE LOCALIZED");
            }
            if (!TextUtils.isEmpty(positionFilter)) {
                emptyRequest = false;
                positionFilter = positionFilter.replace("'", "''");
                whereClause.append(" AND ")
                        .append("position").append(" = '")
                        .append(positionFilter).append("' COLLATE LOCALIZED");
            }
            if (!TextUtils.isEmpty(sectorFilter)) {
                emptyRequest = false;
                sectorFilter = sectorFilter.replace("'", "''");
                // The four patterns match the filter as the middle, last, first or only item of a
                // value separated by "+ " and " +". For example, "A + B" matches filter B through
                // "%+ B" and filter A through "A +%".
                whereClause.append(" AND (")
                        .append("sector").append(" LIKE '").append("%+ ").append(sectorFilter).append(" +%' COLLATE LOCALIZED OR ")
                        .append("sector").append(" LIKE '").append("%+ ").append(sectorFilter).append("' COLLATE LOCALIZED OR ")
                        .append("sector").append(" LIKE '").append(sectorFilter).append(" +%' COLLATE LOCALIZED OR ")
                        .append("sector").append(" LIKE '").append(sectorFilter).append("' COLLATE LOCALIZED)");
            }
            if (!TextUtils.isEmpty(expertiseFilter)) {
                emptyRequest = false;
                expertiseFilter = expertiseFilter.replace("'", "''");
                // Same four-pattern item match as the sector filter, applied to expertiseShort.
                whereClause.append(" AND (")
                        .append("expertiseShort").append(" LIKE '").append("%+ ").append(expertiseFilter).append(" +%' COLLATE LOCALIZED OR ")
                        .append("expertiseShort").append(" LIKE '").append("%+ ").append(expertiseFilter).append("' COLLATE LOCALIZED OR ")
                        .append("expertiseShort").append(" LIKE '").append(expertiseFilter).append(" +%' COLLATE LOCALIZED OR ")
                        .append("expertiseShort").append(" LIKE '").append(expertiseFilter).append("' COLLATE LOCALIZED)");
            }
            // Restricts to rows whose favorite column is 1. Note that this also clears
            // emptyRequest, so a favorites-only list shows even without search text.
            if (favoritesOnly) {
                emptyRequest = false;
                whereClause.append(" AND ")
                        .append("favorite").append(" = 1");
            }
            // Ids are written into the SQL, not bound. For example, {3, 7} becomes "_id in (3,
            // 7)". An empty or null set adds no condition.
            if (ids != null && !ids.isEmpty()) {
                emptyRequest = false;
                whereClause.append(" AND ").append("_id").append(" in (")
                        .append(TextUtils.join(", ", ids)).append(")");
            }
            // "1 = 0" keeps a valid cursor with the requested columns but no rows. emptyMode
            // forces it whatever the other filters are.
            if ((!showAllEnabled && emptyRequest) || emptyMode)
                whereClause.append(" AND 1 = 0");

            if (useFilters) {
                Cursor cursor = null;
                try {
                    // Rows must come back grouped by type, because a new AND group starts only
                    // when a row's type differs from the row before it.
                    cursor = getSavedUserFilters(null, true);
                    if (cursor.moveToFirst()) {
                        whereClause.append(" AND (");

                        int typeIndex = cursor.getColumnIndex("type");
                        int valueIndex = cursor.getColumnIndex("value");

                        // filters of the same type are OR-ed, groups of different types are AND-ed
                        boolean firstGroup = true;
                        UsersFilterModel.Type type = null;
                        // Trace with rows COMPANY a, COMPANY b, SECTOR c: the loop appends
                        // "((company = 'a' … OR company = 'b' …) AND (sector patterns for c))"
                        // after the " AND (" above, and the closing "))" then ends both groups.
                        for (int i = 0; i < cursor.getCount(); i++) {
                            String value = cursor.getString(valueIndex);
                            if (value != null)
                                value = value.replace("'", "''");
                            // The stored type string must name a UsersFilterModel.Type constant,
                            // otherwise valueOf throws. The finally block still closes the cursor.
                            UsersFilterModel.Type tempType = UsersFilterModel.Type.valueOf(cursor.getString(typeIndex));

                            if (i == 0)
                                type = tempType;
                            // True only when this row's type differs from the previous row's. The
                            // first row is handled by the i == 0 test below.
                            boolean firstItemInGroup = (tempType != type);
                            type = tempType;

                            if (firstItemInGroup || i == 0) {
                                if (firstGroup) {
                                    whereClause.append("(");
                                    firstGroup = false;
                                } else {
                                    whereClause.append(") AND (");
                                }
                            } else {
                                whereClause.append(" OR ");
                            }
                            // type now holds this row's type, so each switch case appends that
                            // type's condition using the quote-doubled value.
                            switch (type) {
                                case COMPANY:
                                    whereClause.append("company").append(" = '").append(value).append("' COLLATE LOCALIZED");
                                    break;
                                case POSITION:
                                    whereClause.append("position").append(" = '").append(value).append("' COLLATE LOCALIZED");
                                    break;
                                case EXPERTISE:
                                    whereClause.append("(").append("expertiseShort").append(" LIKE '").append("%+ ").append(value).append(" +%' COLLATE LOCALIZED OR ")
                                            .append("expertiseShort").append(" LIKE '").append("%+ ").append(value).append("' COLLATE LOCALIZED OR ")
                                            .append("expertiseShort").append(" LIKE '").append(value).append(" +%' COLLATE LOCALIZED OR ")
                                            .append("expertiseShort").append(" LIKE '").append(value).append("' COLLATE LOCALIZED)");
                                    break;
                                case SECTOR:
                                    whereClause.append("(").append("sector").append(" LIKE '").append("%+ ").append(value).append(" +%' COLLATE LOCALIZED OR ")
                                            .append("sector").append(" LIKE '").append("%+ ").append(value).append("' COLLATE LOCALIZED OR ")
                                            .append("sector").append(" LIKE '").append(value).append(" +%' COLLATE LOCALIZED OR ")
                                            .append("sector").append(" LIKE '").append(value).append("' COLLATE LOCALIZED)");
                                    break;
                                default:
                                    break;
                            }
                            // Moves the cursor by hand, once per loop step, so exactly getCount()
                            // rows are read starting from the first.
                            cursor.moveToNext();
                        }
                        whereClause.append("))");
                    }
                } finally {
                    // Closes the filter cursor on every path, including when valueOf or a cursor
                    // read throws.
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            }

            // With no search text the bound arguments are an empty array, which matches the WHERE
            // clause having no ? placeholders.
            return getWritableDatabase().query(NETWORKING_USERS,
                    columns,
                    whereClause.toString(),
                    TextUtils.isEmpty(query) ? new String[0] : new String[]{query, query, query, query, query, query, query, query, query},
                    null, null, orderBy);
        }

        /**
         * Returns named, non-hidden users from MMUsers alone, optionally limited to the given ids.
         * There is no rating join, so each user appears once.
         */
        public Cursor getNetworkingUsersFiltersData(int currentUserId, Set<Integer> ids, String... columns) {
            StringBuilder where = new StringBuilder();
            where.append("(")
                    .append("full_name").append(" IS NOT NULL OR ")
                    .append("last_name").append(" IS NOT NULL) AND ")
                    .append("hidden").append(" = 0");
            if (ids != null && !ids.isEmpty()) {
                where.append(" AND ").append("_id").append(" in (")
                        .append(TextUtils.join(", ", ids)).append(")");
            }
            return getWritableDatabase().query("MMUsers", columns, where.toString(), null, null, null, null);
        }

        /**
         * Returns top-level messages from tableName, aliased M, newest first. Each row carries a
         * reactionsCount column, and the list can be narrowed by type, ids and search text.
         */
        public Cursor getNetworkingPublicMessages(String tableName, NetworkingListFragment.NetworkingListType type, int userId, Set<Integer> ids, String query, boolean searchUsedInActionBar, String... columns) {

            String table = String.format("%s as M", tableName);
            StringBuilder whereClause = new StringBuilder();
            // Only rows with parent_msg_id -1 are listed. The reactionsCount subquery counts rows
            // whose parent_msg_id equals the listed message's _id.
            whereClause.append("parent_msg_id").append(" = -1");
            // MY keeps messages written by userId, FAVORITE keeps messages flagged 1, and every
            // other type adds no condition here.
            switch (type) {
                case MY:
                    whereClause.append(" AND ").append("author_id").append(" = ").append(userId);
                    break;
                case FAVORITE:
                    whereClause.append(" AND ").append("favorite").append(" = 1");
                    break;
                default:
                    break;
            }
            if (ids != null && !ids.isEmpty()) {
                whereClause.append(" AND ").append("_id").append(" in (")
                        .append(TextUtils.join(", ", ids)).append(")");
            }
            ArrayList<String> queryColumns = new ArrayList<>();
            // The correlated subquery is added as the first column, so the caller's columns follow
            // it in the cursor.
            queryColumns.add(String.format("(SELECT COUNT(%s) FROM %s WHERE %s = M.%s) as %s",
                    "_id", tableName, "parent_msg_id", "_id", "reactionsCount"));
            queryColumns.addAll(Arrays.asList(columns));
            columns = queryColumns.toArray(new String[queryColumns.size()]);
            String orderBy;
            orderBy = String.format("%s DESC", "created");

            String[] selection = null;

            // The LIKE is added when action-bar search is used with non-empty text, or when type
            // is SEARCH and the action bar is not used, even if the text is then empty. Action-bar
            // search with empty text lists messages unfiltered.
            if ((searchUsedInActionBar || type == NetworkingListFragment.NetworkingListType.SEARCH) &&
                    !(searchUsedInActionBar && TextUtils.isEmpty(query))) {
                whereClause.append(" AND ").append("text").append(" LIKE ?");
                selection = new String[]{query};
            }
            return getWritableDatabase().query(table, columns, whereClause.toString(), selection, null, null, orderBy);
        }


        /**
         * Returns auctions with a title in the given language that also have either an exhibitor
         * title or a facility title in that language, ordered by localized title. AUCTIONS_TABLE
         * must expose the aliases A, ALOC, E, ELOC, F and FLOC used here.
         */
        public Cursor getAuctions(String language, Set<Integer> ids, Set<Integer> exhibitorIds, Set<Integer> facilityIds, String... columns) {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("ALOC.").append("localizedAuctionTitle").append(" IS NOT NULL AND ")
                    .append("ALOC.").append("language").append(" = ? AND (")
                    .append("(ELOC.").append("title").append(" IS NOT NULL AND ").append("ELOC.").append("language").append(" = ?")
                    .append(") OR (")
                    .append("FLOC.").append("localizedFacilityTitle").append(" IS NOT NULL AND ").append("FLOC.").append("language").append(" = ?")
                    .append("))");
            // Each id set is written into the SQL and narrows by its own alias: auctions by A,
            // exhibitors by E, facilities by F. Null or empty sets add nothing.
            if (ids != null && !ids.isEmpty()) {
                whereClause.append(" AND A.").append("_id").append(" in (")
                        .append(TextUtils.join(", ", ids)).append(")");
            }
            if (exhibitorIds != null && !exhibitorIds.isEmpty()) {
                whereClause.append(" AND E.").append("_id").append(" in (")
                        .append(TextUtils.join(", ", exhibitorIds)).append(")");
            }
            if (facilityIds != null && !facilityIds.isEmpty()) {
                whereClause.append(" AND F.").append("_id").append(" in (")
                        .append(TextUtils.join(", ", facilityIds)).append(")");
            }
            String orderBy = String.format("%s COLLATE LOCALIZED", "localizedAuctionTitle");

            // The three ? placeholders, for ALOC, ELOC and FLOC, are all bound to the same
            // language.
            return getWritableDatabase().query(AUCTIONS_TABLE, columns, whereClause.toString(), new String[]{language, language, language}, null, null, orderBy);
        }

        /**
         * Returns the content-list items under parentId for the submodule with the given fixed
         * actionType, in one language, sorted by _order and then by localized title.
         */
        public Cursor hamburgerMenuContentListItems(String language, int parentId, String... columns) {
            StringBuilder where = new StringBuilder();
            where.append("(").append("Submodule").append(".");
            where.append("actionType")
                    .append(" = ").append(51);
            where.append(") AND ").append("language").append(" = ? AND ");
            where.append("language").append(" IS NOT NULL AND ");
            where.append("parentId").append(" = ").append(parentId);
            String orderBy = String.format("%1$s.%2$s, %3$s.%4$s COLLATE LOCALIZED",
                    "Contentlist", "_order",
                    "ContentListLocalization", "localized_title");
            // Only the language is bound; parentId and actionType are written into the SQL.
            return getReadableDatabase().query(HAMBURGER_ITEMS_TABLE, columns, where.toString(), new String[]{language}, null, null, orderBy);
        }

        /**
         * Same query shape as the hamburger items, with a different fixed actionType and no
         * parentId condition.
         */
        public Cursor tutorialContentListItems(String language, String... columns) {
            StringBuilder where = new StringBuilder();
            where.append("(").append("Submodule").append(".");
            where.append("actionType")
                    .append(" = ").append(67);
            where.append(") AND ").append("language").append(" = ? AND ");
            where.append("language").append(" IS NOT NULL ");
            String orderBy = String.format("%1$s.%2$s, %3$s.%4$s COLLATE LOCALIZED",
                    "Contentlist", "_order",
                    "ContentListLocalization", "localized_title");
            return getReadableDatabase().query(TUTORIAL_ITEMS_TABLE, columns, where.toString(), new String[]{language}, null, null, orderBy);
        }

        /**
         * Returns floors that have at least one meeting location with both location and floor
         * titles in the given language.
         */
        public Cursor getFloorsForMeetings(String language, String... columns) {

            String where = String.format("%s IS NOT NULL AND %s IS NOT NULL AND LL.%s = ? AND FL.%s = ? AND L.%s = 1",
                    "localizedLocationTitle",
                    "localizedFloorTitle",
                    "language",
                    "language",
                    "usedForMeetings");

            String orderBy = String.format("%1$s, %2$s COLLATE LOCALIZED", "order_column", "localizedFloorTitle");

            // Grouping by F._id folds the one-row-per-location join into one row per floor before
            // sorting by order_column and floor title.
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, where, new String[]{language, language}, "F._id", null, orderBy);
        }

        /**
         * Returns meeting locations with both titles in the given language, optionally limited to
         * one floor.
         */
        public Cursor getLocationsForMeetings(String language, int floorId, String... columns) {
            StringBuilder where = new StringBuilder();
            where.append("localizedLocationTitle").append(" IS NOT NULL AND ")
                    .append("localizedFloorTitle").append(" IS NOT NULL AND ")
                    .append("LL.").append("language").append(" = ? AND ")
                    .append("FL.").append("language").append(" = ? AND ")
                    .append("L.").append("usedForMeetings").append(" = 1");
            // A floorId of -1 means all floors; any other value is written into the SQL as F._id.
            if (floorId != -1) {
                where.append(" AND ").append("F.").append("_id").append(" = ").append(floorId);
            }
            // titles containing letters sort as text, purely numeric titles sort as numbers
            String orderBy = String.format("%1$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s  COLLATE LOCALIZED ELSE CAST(%2$s AS int) END",
                    "sequence", "localizedLocationTitle");

            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, where.toString(), new String[]{language, language}, null, null, orderBy);
        }

        /**
         * Runs the location query with no columns listed, so the answer depends only on whether
         * any row matches. The cursor is closed on both return paths.
         */
        public boolean haveLocationsForMeetings(String language) {
            Cursor cursor = getLocationsForMeetings(language, -1);
            try {
                if (cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                cursor.close();
            }
            return false;
        }

        /**
         * Returns the row for one location id together with its floor data in the given language;
         * locationId is written into the SQL.
         */
        public Cursor getOneFloorWithLocationForMeetings(String language, int locationId, String... columns) {

            String where = String.format("L.%s = %d AND LL.%s = ? AND FL.%s = ?",
                    "_id", locationId,
                    "language",
                    "language");

            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, where, new String[]{language, language}, null, null, null);
        }

        /**
         * Returns invitations still in the UNKNOWN state whose meeting has a title and whose
         * author has a name, ordered by start time, end time and then author name.
         */
        public Cursor getInvitations(String language, int invitationId, int currentUserId, boolean newOnly, String... columns) {

            // The chain links invitations to their meeting, author, the author's ratings, and the
            // meeting's location and floor localizations. All joins are LEFT, so a missing
            // location or rating leaves nulls instead of dropping the invitation.
            String INVITATIONS_TABLE = String.format("%s as I LEFT JOIN %s as M on I.%s = M.%s LEFT JOIN %s as U on I.%s = U.%s LEFT JOIN %s as R on U.%s = R.%s LEFT JOIN %s as L on M.%s = L.%s LEFT JOIN %s as LL on L.%s = LL.%s LEFT JOIN %s as FL on L.%s = FL.%s",
                    "Invitations", "Meetings", "meetingId", "_id", "MMUsers", "authorId", "_id", "MMUserRatings", "_id", "other_user", "Locations", "locationId", "_id", "LocationLocalization", "_id", "owner", "FloorLocalization", "floor", "owner"
            );

            // The two language conditions also accept NULL, so invitations whose meeting has no
            // location still pass. The rating condition keeps only the current user's rating or
            // none.
            StringBuilder where = new StringBuilder();
            where.append("M.").append("title").append(" IS NOT NULL AND ")
                    .append("state").append(" = '").append(InvitationModel.State.UNKNOWN).append("' AND (")
                    .append("U.").append("full_name").append(" IS NOT NULL OR U.").append("last_name").append(" IS NOT NULL) AND (")
                    .append("R.").append("this_user").append(" = ").append(currentUserId)
                    .append(" OR R.").append("this_user").append(" IS NULL)")
                    .append(" AND (FL.").append("language").append(" = ? OR FL.").append("language").append(" IS NULL)")
                    .append(" AND (LL.").append("language").append(" = ? OR LL.").append("language").append(" IS NULL)");
            // newOnly keeps rows whose is_new column is 1, and an invitationId other than -1
            // narrows the result to that one invitation.
            if (newOnly)
                where.append(" AND ").append("is_new").append(" = 1");
            if (invitationId != -1) {
                where.append(" AND I.").append("_id").append(" = ").append(invitationId);
            }
            // MMUserModel.ORDER_BY_CURRENT_NAME is put in as the third sort key exactly as that
            // model defines it.
            String orderBy = String.format("%s, %s, %s", "startTime", "endTime", MMUserModel.ORDER_BY_CURRENT_NAME);

            return getWritableDatabase().query(INVITATIONS_TABLE, columns, where.toString(), new String[]{language, language}, null, null, orderBy);
        }

        /**
         * Returns one line per unavailable slot of userId, in "date | start - end" form and
         * ordered by start, or null when the user has none.
         */
        public String getNotAvailableMeetingTimeForUser(int userId) {
            String where = String.format("%s = %d", "userId", userId);
            String orderBy = String.format("%s, %s", "startTime", "endTime");
            Cursor cursor = getWritableDatabase().query("MeetingNotAvailable",
                    new String[]{"startTime", "endTime"},
                    where, null, null, null, orderBy);
            try {
                if (cursor.moveToFirst()) {
                    StringBuilder result = new StringBuilder();
                    do {
                        // Times are stored as SQL date strings and go through
                        // DateUtils.parseSqlDate before formatting in Global.currentLanguage.
                        String dirtyStartTime = cursor.getString(cursor.getColumnIndex("startTime"));
                        String dirtyEndTime = cursor.getString(cursor.getColumnIndex("endTime"));
                        try {
                            Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
                            Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
                            result.append(String.format("%s | %s - %s",
                                    DateUtils.PROGRAMS_TO_DATE.format(pureStartTime),
                                    DateUtils.format(context, DateUtils.Type.SCHEDULE, pureStartTime, false, null, Global.currentLanguage),
                                    DateUtils.format(context, DateUtils.Type.SCHEDULE, pureEndTime, false, null, Global.currentLanguage)
                            ));
                            // A newline goes only between entries, so the result has no trailing
                            // line break when the last row parses.
                            if (!cursor.isLast())
                                result.append("\n");
                        } catch (Exception e) {
                            // A row that fails to parse or format is skipped and the rest are
                            // still added.
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());

                    return result.toString();
                }
            } finally {
                cursor.close();
            }
            return null;
        }

        /**
         * Returns the rating currentUserId gave userId, or 0 when no such row exists; the cursor
         * is closed on both paths.
         */
        public int getScoreForOneUser(int userId, int currentUserId) {
            String where = String.format("%s = %d AND %s = %d",
                    "this_user", currentUserId, "other_user", userId);
            Cursor cursor = getWritableDatabase().query("MMUserRatings", new String[]{"rating"}, where, null, null, null, null);
            try {
                if (cursor.moveToFirst())
                    return cursor.getInt(cursor.getColumnIndex("rating"));
            } finally {
                cursor.close();
            }
            return 0;
        }

        /**
         * Saves each rating and returns how many were updated or inserted, with each rating
         * counted at most once. An existing row is updated only while its like_status is
         * NOT_CHOSEN.
         */
        public int createOrUpdateRatingInstances(List<MMUserRatingsModel> userRatingsToUpdate) {
            int nUpdated = 0;
            SQLiteDatabase db = getWritableDatabase();
            // All updates and inserts commit together, and an exception before
            // setTransactionSuccessful rolls back the whole batch.
            db.beginTransaction();
            try {
                for (MMUserRatingsModel rating : userRatingsToUpdate) {
                    ContentValues values = new ContentValues();
                    values.put("rating", rating.getRating());
                    // composite_id and the NOT_CHOSEN status name are written into the SQL as
                    // quoted strings, so only the rating column changes on a match.
                    String updWhere = String.format("%1$s = '%3$s' AND %2$s = '%4$s'",
                            "composite_id", "like_status",
                            rating.getId(), MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN);
                    int updated = db.update("MMUserRatings", values, updWhere, null);
                    if (updated == 0) {
                        // No row was updated. If a rating already exists for this pair of users,
                        // for example one whose like status is already chosen, it is left
                        // untouched and not counted.
                        if (checkUserRatingExist(db, rating.getThisUserId(), rating.getOtherUserId().getId())) {
                            continue;
                        }
                        // values already holds the rating, and the remaining fields are added so
                        // the insert writes a full row.
                        values.put("composite_id", rating.getId());
                        values.put("this_user", rating.getThisUserId());
                        values.put("other_user", rating.getOtherUserId().getId());
                        values.put("like_status", rating.getLikeStatus().toString());
                        values.put("committed", rating.isCommitted());
                        values.put("status_uploaded", rating.wasLikeStatusUploaded() ? 1 : 0);

                        long id = db.insert("MMUserRatings", null, values);
                        // SQLiteDatabase.insert returns -1 on failure, so only rows that were
                        // actually inserted raise the count.
                        nUpdated += (id > 0 ? 1 : 0);
                    } else {
                        nUpdated++;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return nUpdated;
        }

        /**
         * Checks if UserRating exist
         */
        private boolean checkUserRatingExist(SQLiteDatabase db, int thisUser, int otherUser) {
            // Positional indices put the two column names first and the ids after, so thisUser 5
            // and otherUser 9 give "this_user = 5 AND other_user = 9".
            String where = String.format("%1$s = %3$d AND %2$s = %4$d", "this_user", "other_user", thisUser, otherUser);
            Cursor result = db.query("MMUserRatings", new String[] {"rating"}, where, null, null, null, null);
            try {
                // Only the row count matters; the rating column is selected just to give the query
                // a projection, and the cursor is closed even if getCount throws.
                return result.getCount() > 0;
            } finally {
                result.close();
            }
        }

        /**
         * Deletes this user's ratings whose other_user is not in the given list, but only rows
         * still NOT_CHOSEN, so liked or disliked rows survive, and returns the deleted count. For
         * example, thisUser 3 with ratings for users 7 and 8 gives "(this_user = 3) AND
         * (other_user NOT IN (7, 8)) AND (like_status = ?)".
         */
        public int removeNotNeededUserRatings(int thisUser, List<MMUserRatingsModel> userRatingsToUpdate) {
            StringBuilder where = new StringBuilder(String.format("(%s = %d) AND (%s NOT IN (", "this_user", thisUser, "other_user"));

            // The first flag puts a comma only between ids, never before the first one.
            boolean first = true;
            for (MMUserRatingsModel userRating : userRatingsToUpdate) {
                if (!first) {
                    where.append(", ");
                } else {
                    first = false;
                }

                where.append(userRating.getOtherUserId().getId());
            }
            where.append("))");
            // keep if user have LikeDislikeStatus
            where.append(" AND (").append("like_status").append(" = ?)");

            // The status is bound through its toString form, the same text that
            // updateLikeStatusForSuggestion writes.
            return getWritableDatabase().delete("MMUserRatings", where.toString(), new String[] {MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN.toString()});
        }

        /**
         * Only rows with committed = 0 can change; after commitAllPreparedSuggestion has run, the
         * WHERE matches nothing and the method returns false. It returns true only when exactly
         * one row was updated.
         */
        public boolean updateLikeStatusForSuggestion(int thisUser, int otherUser, MMUserRatingsModel.LikeDislikeStatus likeStatus) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("like_status", likeStatus.toString());
            String where = String.format("%1$s = %4$d AND %2$s = %5$d AND %3$s = 0", "this_user", "other_user", "committed", thisUser, otherUser);
            int updatedEntitys = db.update("MMUserRatings", contentValues, where, null);
            return updatedEntitys == 1;
        }

        /**
         * Sets status_uploaded on committed ratings of the listed other users; uncommitted rows
         * are never touched. With thisUser 2 and otherUsers 4 and 6 the clause reads "((this_user
         * = 2) AND (committed = 1) AND (other_user IN (4, 6)))". Returns the number of rows
         * updated.
         */
        public int setUploadedForSuggestions(int thisUser, int... otherUsers) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("status_uploaded", 1);
            StringBuilder where = new StringBuilder(String.format("((%1$s = %4$d) AND (%2$s = 1) AND (%3$s IN (", "this_user", "committed", "other_user", thisUser));
            boolean first = true;
            for (int otherUser : otherUsers) {
                if (!first) {
                    where.append(", ");
                } else {
                    first = false;
                }
                where.append(otherUser);
            }
            where.append(")))");
            int updatedEntitys = db.update("MMUserRatings", contentValues, where.toString(), null);
            return updatedEntitys;
        }

        /**
         * Commits every uncommitted rating of this user whose status is LIKED or DISLIKED;
         * NOT_CHOSEN rows stay uncommitted. The enum values are inlined in quotes through their
         * toString form. Returns the updated row count.
         */
        public int commitAllPreparedSuggestion(int thisUser) {
            String where = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))", "this_user", "committed", "like_status", thisUser, MMUserRatingsModel.LikeDislikeStatus.LIKED, MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
            ContentValues cv = new ContentValues();
            cv.put("committed", 1);
            return getWritableDatabase().update("MMUserRatings", cv, where, null);
        }

        /**
         * Uses the same selection as commitAllPreparedSuggestion, so with no writes in between the
         * count equals the rows a following commit would update.
         */
        public int getNReadyForCommitSuggestions(int thisUser) {
            String where = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))", "this_user", "committed", "like_status", thisUser, MMUserRatingsModel.LikeDislikeStatus.LIKED, MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
            SQLiteDatabase db = getReadableDatabase();
            Cursor query = db.query("MMUserRatings", new String[]{"other_user"}, where, null, null, null, null);
            try {
                return query.getCount();
            } finally {
                query.close();
            }
        }

        /**
         * The WHERE and ORDER BY name the aliases M and R, so MATCHED_USERS_TABLE must define
         * both. Rows where both name columns are null are dropped, and the rest are sorted by
         * rating, highest first, then by name. The caller chooses the columns and must close the
         * cursor.
         */
        public Cursor selectMatchedUsers(int thisUserId, String... counselingColumns) {
            String where = String.format("M.%1$s = %2$d AND (%3$s IS NOT NULL OR %4$s IS NOT NULL)", "this_user", thisUserId, "full_name", "last_name");
            String orderBy = String.format("R.%1$s DESC, %2$s", "rating", MMUserModel.ORDER_BY_CURRENT_NAME);

            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(MATCHED_USERS_TABLE, counselingColumns, where, null, null, null, orderBy);
            return cursor;
        }

        /**
         * Collects candidate user ids for suggestions: users left joined to ratings, excluding
         * thisUser itself, keeping rows that have no rating or a rating by thisUser that is not
         * yet committed, and only users with some name.
         */
        public Set<Integer> getValidSuggestionsUserIds(int thisUser, long limit) {
            //User left join THIS_USER_RATINGS ON id == OTHER_USER AND hidden == 0
            String tables = String.format("%s as U LEFT JOIN %s as UR on U.%s = UR.%s AND U.%s = 0", "MMUsers", "MMUserRatings", "_id", "other_user", "hidden");
            // "UR.rating IS NULL" is 1 for unrated rows, so they sort after rated ones. Rated rows
            // sort by rating, highest first, then by name. This order only decides which rows fit
            // inside the limit; the returned HashSet keeps no order.
            String orderBy = String.format("UR.%s IS NULL, UR.%s DESC, %s", "rating", "rating", MMUserModel.ORDER_BY_CURRENT_NAME);

            SQLiteDatabase db = getReadableDatabase();
            // A limit of -1 passes null, which means the query has no LIMIT.
            Cursor cursor = db.query(tables, new String[] {"_id"}, "(this_user = " + thisUser + " OR this_user IS NULL) AND _id != " + thisUser + " AND (committed = 0 OR committed IS NULL) AND (U.full_name IS NOT NULL OR U.last_name IS NOT NULL)", null, null, null, orderBy, limit == -1 ? null : String.valueOf(limit));

            try {
                Set<Integer> temp = new HashSet<>();
                if (cursor.moveToFirst()) {
                    do {
                        temp.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    } while (cursor.moveToNext());
                }
                return temp;
            } finally {
                cursor.close();
            }
        }


        /**
         * Each join text is built once per PreparedQueries instance. The aliases defined here
         * (L/R, GL/A, T/TLOC/U) are the prefixes the query methods use in their clauses, such as
         * GL._id, A._id and T._id.
         */
        private String PDFS_RELATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PdfRelations",
                "Pdfs",
                "pdfId",
                "_id");

        /**
         * Because this is a LEFT JOIN, a location without a matching action comes back with null A
         * columns; getGeoLocations removes those rows with "A._id IS NOT NULL".
         */
        private String GEO_LOCATION_WITH_ACTIONS_TABLE = String.format("%s as GL LEFT JOIN %s as A on GL.%s = A.%s",
                "GeoLocations",
                "BeaconActions",
                "actionId",
                "_id");

        /**
         * A poll appears once per localization row; getPolls narrows this to one language with its
         * "language LIKE ?" argument.
         */
        private String POLLS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Polls",
                "PollLocalization",
                "_id",
                "owner");

        private String POLL_ANSWERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PollAnswers",
                "PollAnswerLocalization",
                "_id",
                "owner");

        /**
         * Joins timeline messages to their localization and to the MMUsers row named by user_id,
         * so name columns in filters refer to the message author.
         */
        /**
         * Messages are joined to their localization and to the posting user; getTimeLineMessages
         * keeps only rows where the user has a name, which also removes messages with no matching
         * user row.
         */
        private String TIME_LINE_MESSAGES_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s LEFT JOIN %s as U on T.%s = U.%s",
                "TimeLineMessages",
                "TimeLineMessageLocalization",
                "_id",
                "owner",
                "MMUsers",
                "user_id",
                "_id");

        /**
         * Each like row is joined to the liking user through the user column, so the name filter
         * and name ordering in getTimeLineMessageLikes can apply.
         */
        private String TIME_LINE_MESSAGE_LIKES_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
                "TimeLineMessagesLikes",
                "MMUsers",
                "user",
                "_id");

        /**
         * Each reaction row is joined to its author through user_id, so getTimeLineMessageReacties
         * can filter and sort by name.
         */
        private String TIME_LINE_MESSAGE_REACTIONS_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
                "TimeLineMessageReactie",
                "MMUsers",
                "user_id",
                "_id");

        @SuppressWarnings("UnnecessaryLocalVariable")
        public Cursor getGeoLocations(int id, String... columns) {
            // Keeps locations with a positive radius and coordinates strictly inside the bounds:
            // latitude between -89.0 and 89.0 and longitude between -180 and 180, all bounds
            // excluded. Only locations with an existing action are kept. An id of -1 skips the id
            // filter.
            StringBuilder where = new StringBuilder();
            where.append("radius").append(" > 0").append(" AND ");
            where.append("latitude").append(" > ").append(-89.0F).append(" AND ");
            where.append("latitude").append(" < ").append(89.0F).append(" AND ");
            where.append("longitude").append(" > ").append(-180).append(" AND ");
            where.append("longitude").append(" < ").append(180).append(" AND ");
            where.append("A.").append("_id").append(" IS NOT NULL");
            if (id != -1) {
                where.append(" AND ").append("GL.").append("_id").append(" in (").append(String.valueOf(id)).append(")");
            }
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(GEO_LOCATION_WITH_ACTIONS_TABLE, columns, where.toString(), null, null, null, null);
            return cursor;
        }

        /**
         * Counts the same rows getGeoLocations(-1) returns, selecting only GL._id, and closes the
         * cursor before returning.
         */
        public int getGeoLocationsCount() {
            Cursor cursor = getGeoLocations(-1, "GL._id");
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        /**
         *
         * @param language
         * @param id = -1 to get any id
         * @param seriesId - id of series = -1 to get any seriesId
         * @param limit - max post for element = -1 to get all polls
         * @param voted - Select from polls with user vote/without user vote or all
         * @param isSpecial - Select only polls whose start and end date enclose the current date
         * @param notSent - Select only not sent polls
         */
        public Cursor getPolls(String language, int id, int seriesId, int limit, Boolean voted, boolean notSent, boolean isSpecial, boolean showFuture, int currentEventId, Boolean is_in_event, String... columns) {
            // The current time is used only as a bound argument. It is compared as text against
            // the first 16 characters of startDate and endDate, so both sides must share one
            // format for the comparison to order correctly.
            String date = DateUtils.getNow();

            // Generate query
            StringBuilder where = new StringBuilder();
            where.append("title").append(" IS NOT NULL").append(" AND ");
            where.append("language").append(" LIKE ?").append(" AND ");
            where.append("not_sent").append(" = ").append(notSent ? 1 : 0);
            // A null voted adds no voted filter, so polls are returned whether or not the user
            // voted.
            if (voted != null) {
                where.append(" AND ").append("voted").append(" = ").append(voted ? 1 : 0);
            }
            // The event filter is added only when is_in_event is TRUE; with null or false,
            // currentEventId is ignored.
            if (is_in_event != null && is_in_event) {
                where.append(" AND ").append("eventId").append(" = ").append(currentEventId);
            }
            // Every ? added here and in the showFuture block needs a matching entry in
            // selectedArgs, in the same order, after the language argument.
            if (isSpecial) {
                where.append(" AND ").append("SUBSTR(").append("startDate").append(",1,16)").append(" <= ?").append(" AND ");
                where.append("SUBSTR(").append("endDate").append(",1,16)").append(" >= ?");
            }
            if (showFuture) {
                where.append(" AND ");
                where.append("SUBSTR(").append("startDate").append(",1,16)").append(" >= ? ");
            }
            if (id != -1) {
                where.append(" AND ").append("_id").append(" in (").append(String.valueOf(id)).append(")");
            }
            if (seriesId != -1) {
                where.append(" AND ").append("seriesId").append(" in (").append(String.valueOf(seriesId)).append(")");
            }

            // Generate sort
            StringBuilder orderBy = new StringBuilder();
            // Sorts by sequence, then by startDate when future polls are shown, then by title
            // using Android's locale-aware LOCALIZED collation.
            orderBy.append("sequence").append(", ");
            if (showFuture) {
                orderBy.append("startDate").append(", ");
            }
            orderBy.append("title").append(" COLLATE LOCALIZED");

            // The argument array mirrors the placeholders: language alone, then the date twice for
            // isSpecial and once for showFuture.
            String[] selectedArgs = new String[]{language};
            if (isSpecial) {
                selectedArgs = showFuture ? new String[]{language, date, date, date} : new String[]{language, date, date};
            } else if (showFuture) {
                selectedArgs = new String[]{language, date};
            }

            SQLiteDatabase db = getWritableDatabase();
            // A limit of -1 passes null, so no LIMIT is applied; the caller must close the
            // returned cursor.
            Cursor cursor = db.query(POLLS_TABLE, columns, where.toString(), selectedArgs, null, null, orderBy.toString(), limit == -1 ? null : String.valueOf(limit));
            return cursor;
        }

        /**
         *
         * @param language - current language for query
         * @param id = -1 to get any id
         * @param pollId - id of poll = -1 to get any pollId
         * @param onlyChecked - get only voted answer
         */
        public Cursor getPollAnswers(String language, int id, int pollId, boolean onlyChecked, String... columns) {
            // Answers are limited to one language through the bound LIKE argument; id and pollId
            // of -1 each skip their filter.
            StringBuilder where = new StringBuilder();
            where.append("title").append(" IS NOT NULL").append(" AND ");
            where.append("language").append(" LIKE ?");
            if (onlyChecked) {
                where.append("AND ").append("checked").append(" = 1");
            }
            if (id != -1) {
                where.append(" AND ").append("_id").append(" in (").append(String.valueOf(id)).append(")");
            }
            if (pollId != -1) {
                where.append(" AND ").append("poll").append(" in (").append(String.valueOf(pollId)).append(")");
            }
            // Answers sort by sequence and then by localized title, so the first checked row is
            // the lowest in sequence.
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(POLL_ANSWERS_TABLE, columns, where.toString(), new String[]{language}, null, null, orderBy);
            return cursor;
        }

        /**
         * Sends all voted polls that are marked as not sent
         * @param context is just to pass it to async task
         */
        public void sendNotSendPollsToServer(final Context context, final int currentUserId) {
            // Nothing is sent when there is exactly one poll
            if (getPollDao().queryForAll().size() == 1) {
                return;
            }

            // Selects up to 24 polls in the current language that are voted and still marked not
            // sent, with no date, series or event filter, reading only _id.
            Cursor pollsCursor = getPolls(Global.currentLanguage, -1, -1, 24, true, true, false, false, 0, null, "_id");

            try {
                if (pollsCursor.moveToFirst()) {
                    do {
                        final int pollId = pollsCursor.getInt(pollsCursor.getColumnIndex("_id"));
                        // Get voted answers from poll
                        Cursor answersCursor = getPollAnswers(Global.currentLanguage, -1, pollId, true, "_id");
                        try {
                            if (answersCursor.moveToFirst()) {
                                // Send 1st voted answer as answer to server
                                new SendVoteTask(context, currentUserId, pollId, answersCursor.getInt(answersCursor.getColumnIndex("_id"))) {
                                    @Override
                                    protected void onPostExecute(Boolean success) {
                                        super.onPostExecute(success);
                                        // Get poll from DB
                                        PollModel poll = getPollDao().queryForId(pollId);

                                        // Set notSent flag and update in DB if sending is not successfully
                                        if (success != null && success) {
                                            poll.setNotSent(false);
                                        } else {
                                            poll.setNotSent(true);
                                        }

                                        getPollDao().createOrUpdate(poll);
                                    }
                                }.execute();
                            } else {
                                // A poll marked voted but with no checked answer has nothing to
                                // send; clearing notSent keeps it from being selected on every
                                // later call.
                                PollModel poll = getPollDao().queryForId(pollId);
                                poll.setNotSent(false);
                                getPollDao().createOrUpdate(poll);
                            }
                        } finally {
                            // The null and isClosed checks let the finally block close the cursor
                            // only when it is still open.
                            if (answersCursor != null && !answersCursor.isClosed()) {
                                answersCursor.close();
                            }
                        }
                    } while (pollsCursor.moveToNext());
                }
            } finally {
                if (pollsCursor != null && !pollsCursor.isClosed()) {
                    pollsCursor.close();
                }
            }
        }

        /**
         *
         * @param userToken - Only if userId equal to 0
         */
        public Cursor getBuckets(int id, int userId, String userToken, boolean onOtherProfile, BucketsFragment.Mode type, String... columns) {
            // user_id is matched with LIKE against the userId text. The isCompleted flag is 1 only
            // for COMPLETED mode, so every other mode lists incomplete buckets.
            StringBuilder where = new StringBuilder();
            where.append("user_id").append(" LIKE ?");
            where.append(" AND ").append("isCompleted").append(" = ").append(type == BucketsFragment.Mode.COMPLETED ? 1 : 0);
            // The userToken placeholder is added only when userId is 0; the args array below
            // follows the same rule, so userId 0 gives {"0", userToken}.
            if (userId == 0) {
                where.append(" AND ").append("userToken").append(" LIKE ?");
            }
            // Show only public buckets
            if (onOtherProfile) {
                where.append(" AND ").append("isPrivate").append(" = 0");
            }
            if (id != -1) {
                where.append(" AND ").append("_id").append(" in (").append(String.valueOf(id)).append(")");
            }
            // Completed buckets sort by achievedDate, newest first, and the others by status,
            // highest first; both then sort by localized title.
            String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED", type == BucketsFragment.Mode.COMPLETED ? "achievedDate" : "status", "title");
            String[] args = userId != 0 ? new String[]{String.valueOf(userId)} : new String[]{String.valueOf(userId), userToken};
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query("Buckets", columns, where.toString(), args, null, null, orderBy);
            return cursor;
        }

        public Cursor getTimeLineMessages(int currentUserId, boolean onlyFavorites, boolean onlyMy, Set<Integer> allowedMessagesIds, String innerMessageQuery, int forEventId, String... columns) {
            // The event filter has three cases. A non-zero forEventId keeps only that event. Zero
            // with no allowed ids keeps only eventId 0. Zero with allowed ids adds no event
            // filter, and the id list alone decides.
            StringBuilder where = new StringBuilder();
            where.append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL)");
            if (forEventId != 0) {
                where.append(" AND ").append("eventId").append(" = ").append(forEventId);
            } else if (allowedMessagesIds == null || allowedMessagesIds.isEmpty()) {
                where.append(" AND ").append("eventId").append(" = ").append(0);
            }
            // The search text is bound as the LIKE argument exactly as given, so any % wildcards
            // must come from the caller; with no text the argument array is empty.
            if (!TextUtils.isEmpty(innerMessageQuery)) {
                where.append(" AND (").append("message").append(" LIKE ?").append(")");
            }
            // The id is qualified as T._id because the joined MMUsers table also has an _id
            // column.
            if (allowedMessagesIds != null && !allowedMessagesIds.isEmpty()) {
                where.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", allowedMessagesIds)).append(")");
            }
            if (onlyFavorites) {
                where.append(" AND ").append("cheers").append(" = 1 ");
            }
            if (onlyMy) {
                where.append(" AND ").append("user_id").append(" = ").append(currentUserId);
            }
            // Messages are ordered newest postedAt first, with the poster's name breaking ties.
            String orderBy = String.format("%s DESC, %s", "postedAt", MMUserModel.ORDER_BY_CURRENT_NAME);

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(TIME_LINE_MESSAGES_TABLE, columns, where.toString(), TextUtils.isEmpty(innerMessageQuery) ? new String[0] : new String[]{innerMessageQuery}, null, null, orderBy);
            return cursor;
        }

        /**
         * Returns the likes of one message from users that have a name, sorted by name; the caller
         * must close the cursor.
         */
        public Cursor getTimeLineMessageLikes(int messageId, String... projection) {

            String orderBy = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);
            SQLiteDatabase db = getWritableDatabase();
            Cursor likes = db.query(TIME_LINE_MESSAGE_LIKES_TABLE, projection,
                    "(" + "full_name" + " IS NOT NULL OR " + "last_name" + " IS NOT NULL)" + " AND " +
                            "message" + " = " + messageId,
                    null, null, null, orderBy);
            return likes;
        }

        /**
         * Returns the reactions whose parent_message_id is the given message, newest first, from
         * users that have a name.
         */
        public Cursor getTimeLineMessageReacties(int parrentMessageId, String... projection) {
            String orderBy = String.format("%s DESC, %s", "postedAt", MMUserModel.ORDER_BY_CURRENT_NAME);
            SQLiteDatabase db = getWritableDatabase();
            Cursor likes = db.query(TIME_LINE_MESSAGE_REACTIONS_TABLE, projection,
                    "(" + "full_name" + " IS NOT NULL OR " + "last_name" + " IS NOT NULL)" + " AND " +
                            "parent_message_id" + " = " + parrentMessageId,
                    null, null, null, orderBy);
            return likes;
        }

        /**
         * Returns list of Attachments with title as ordering parameter
         * @param itemId = Id of concrete item where located pdf
         * @param requiredActionType = action type
         */
        public Cursor getPdfs(int itemId, int requiredActionType, String... projection) {
            // Keeps only relations with a title for the given item and action type, sorted by
            // localized title.
            StringBuilder where = new StringBuilder();
            where.append("title").append(" IS NOT NULL").append(" AND ");
            where.append("itemId").append(" = ").append(itemId).append(" AND ");
            where.append("actionType").append(" = ").append(requiredActionType);
            String orderBy = String.format("%s COLLATE LOCALIZED", "title");

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(PDFS_RELATIONS_TABLE, projection, where.toString(), null, null, null, orderBy);
            return cursor;
        }

        /**
         * Collects the itemIds of visible NearBy rows for one action type; duplicates collapse in
         * the set, and an empty set means none matched.
         */
        public HashSet<Integer> getNearBy(int requiredActionType) {
            HashSet<Integer> nearByItems = new HashSet<>();
            String where = String.format("%s = 1 AND %s = %d", "isVisible", "actionType", requiredActionType);

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query("NearBy", new String[]{"itemId"}, where, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        nearByItems.add(cursor.getInt(cursor.getColumnIndex("itemId")));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return nearByItems;
        }

        /**
         * Returns the ActionNearBy rows of one action with the caller's columns; the caller must
         * close the cursor.
         */
        public Cursor getActionNearBy(int actionId, String... columns) {
            String where = String.format("%s = %d", "actionId", actionId);
            SQLiteDatabase db = getWritableDatabase();
            return db.query("ActionNearBy", columns, where, null, null, null, null);
        }

    	/**
    	 * Rows are tourist entries that sit on the right side of a relation; touristsInTouristIds
    	 * uses this join when its left flag is true.
    	 */
    	private String TOURISTS_IN_TOURIST_RIGHT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s", 
    			"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "ItemRelations", "_id", "right_item_id");

    	/**
    	 * Same join, matched on left_item_id instead; touristsInTouristIds uses it when left is
    	 * false.
    	 */
    	private String TOURISTS_IN_TOURIST_LEFT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s", 
    			"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "ItemRelations", "_id", "left_item_id");

    	    	
    	/**
    	 * Returns an open cursor of items of one action type with their locations and floors; the
    	 * caller must close it. An id of -1 disables the id filter and a limit of -1 disables
    	 * LIMIT.
    	 */
    	public Cursor getItemLocations(boolean isLeft, int actionType, String language, int id, int limit, boolean addSortByFloor, boolean withoutLocation, String... columns) {
    		
    		StringBuilder table = new StringBuilder();
    		StringBuilder where = new StringBuilder();
    		StringBuilder orderBy = new StringBuilder();
    		
    		String itemTable = null, itemLocalizationTable = null, itemIdColumn = null, itemLocalizationOwnerColumn = null, itemLocalizationTitleColumn = null, itemLocalizationLanguageColumn = null;
    		// Only action types 2, 6 and 13 set the item and localization table names used by the
    		// joins below.
    		switch (actionType) {
				case 2:
					itemTable = "Exhibitors";
					itemLocalizationTable = "ExhibitorLocalization";
					itemIdColumn = "_id";
					itemLocalizationOwnerColumn = "owner";
					itemLocalizationTitleColumn = "title";
					itemLocalizationLanguageColumn = "language";
					break;
				case 6:
					itemTable = "Sponsors";
					itemLocalizationTable = "SponsorLocalization";
					itemIdColumn = "_id";
					itemLocalizationOwnerColumn = "owner";
					// Sponsor localizations keep their title in a differently named column, which
					// is also used in the final WHERE condition and sort.
					itemLocalizationTitleColumn = "localizedSponsorTitle";
					itemLocalizationLanguageColumn = "language";
					break;
				case 13:
					itemTable = "Novelties";
					itemLocalizationTable = "NoveltiesLocalization";
					itemIdColumn = "_id";
					itemLocalizationOwnerColumn = "owner";
					itemLocalizationTitleColumn = "title";
					itemLocalizationLanguageColumn = "language";
					break;
				default:
					break;
			}
    		// Joins run item, item localization, relations with the item on the left, location on
    		// the right, floor, then location and floor localizations. They are all LEFT JOINs, so
    		// an item with no relation row still appears with NULL relation columns.
    		table.append(itemTable).append(" AS I");
    		table.append(" LEFT JOIN ").append(itemLocalizationTable).append(" AS ILOC ON I.").append(itemIdColumn).append(" = ILOC.").append(itemLocalizationOwnerColumn);
    		
    		table.append(" LEFT JOIN ").append("ItemRelations").append(" AS R ON I.").append(itemIdColumn).append(" = R.").append("left_item_id");
    		table.append(" LEFT JOIN ").append("Locations").append(" AS L ON L.").append("_id").append(" = R.").append("right_item_id");
    		table.append(" LEFT JOIN ").append("Floors").append(" AS F ON F.").append("_id").append(" = L.").append("floor");
    		table.append(" LEFT JOIN ").append("LocationLocalization").append(" AS LLOC ON LLOC.").append("owner").append(" = L.").append("_id");
    		table.append(" LEFT JOIN ").append("FloorLocalization").append(" AS FLOC ON FLOC.").append("owner").append(" = F.").append("_id");
    		
    		// isLeft picks which relation side is matched to id. The trailing AND is needed
    		// because the item-title condition is always appended last.
    		if (id != -1) {
    			where.append(isLeft ? "left_item_id" : "right_item_id").append(" = ").append(id).append(" AND ");
    		}
    		
    		// With withoutLocation, a NULL left_action_type picks items that joined no relation
    		// row. Otherwise the relation must go from actionType to 3 and both location and floor
    		// titles must exist in the language. Example: isLeft true, id 5, actionType 2,
    		// language "nl" gives "left_item_id = 5 AND left_action_type = 2 AND right_action_type
    		// = 3 AND ... FLOC.language = 'nl' AND title IS NOT NULL AND ILOC.language = 'nl'".
    		if (withoutLocation) {
    			where.append("left_action_type").append(" IS NULL AND ");    			
    		} else {
    			where.append("left_action_type").append(" = ").append(actionType).append(" AND ").append("right_action_type").append(" = ").append(3);    	    		
    			where.append(" AND ").append("localizedLocationTitle").append(" IS NOT NULL AND LLOC.").append("language").append(" = '").append(language).append("'");
    			where.append(" AND ").append("localizedFloorTitle").append(" IS NOT NULL AND FLOC.").append("language").append(" = '").append(language).append("'").append(" AND ");    		
    		}
    		where.append(itemLocalizationTitleColumn).append(" IS NOT NULL AND ILOC.").append(itemLocalizationLanguageColumn).append(" = '").append(language).append("'");
    			    				    		
    		// "X IS NULL, X" sorts rows with a NULL floor order after all others, because the
    		// false result 0 sorts before 1.
    		if (addSortByFloor) {
    			orderBy.append("F.").append("order_column").append(" IS NULL, ").append("F.").append("order_column").append(", ");
    		}
    		
    		// Sequence comes first with NULLs last, then rows lacking a floor or location title go
    		// last.
    		orderBy.append("sequence").append(" IS NULL, ").append("sequence").append(", ");
    		// In SQLite, numbers sort before text. So cast titles 2 and 10 come in numeric order,
    		// ahead of "A1" and "B3".
    		orderBy.append("localizedFloorTitle").append(" IS NULL, ").append("localizedLocationTitle").append(" IS NULL, ");
    		// titles containing letters sort as text, purely numeric titles sort as numbers
    		orderBy.append("CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ").append("localizedLocationTitle").append(" ELSE CAST(").append("localizedLocationTitle").append(" AS int) END, ");
    		// Item title in Android's LOCALIZED collation is the last tie-breaker.
    		orderBy.append(itemLocalizationTitleColumn).append(" COLLATE LOCALIZED");

            SQLiteDatabase db = getWritableDatabase();
            // A limit of -1 is passed as null, which means no LIMIT clause.
            Cursor cursor = db.query(table.toString(), columns, where.toString(), null, null, null, orderBy.toString(), limit == -1 ? null : String.valueOf(limit));
            return cursor;
    	}

        /**
         * Joins the matching location titles with ", " into one string, for example "Hall 1, Hall
         * 2". Returns an empty string when no row matches. It calls getItemLocations without a
         * limit and with withoutLocation false.
         */
        public String getItemLocationsList(boolean isLeft, int actionType, String language, int id, boolean addSortByFloor) {
            StringBuilder result = new StringBuilder();
            final String[] COLUMNS = {String.format("LLOC.%s", "localizedLocationTitle")};
            Cursor cursor = null;
            try {
                cursor = getItemLocations(isLeft, actionType, language, id, -1, addSortByFloor, false, COLUMNS);
                if (cursor.moveToFirst()) {
                    final int locationTitleIndex = cursor.getColumnIndex("localizedLocationTitle");
                    do {
                        // The separator is added only before the second and later titles.
                        if (result.length() > 0) {
                            result.append(", ");
                        }
                        result.append(cursor.getString(locationTitleIndex));
                    } while (cursor.moveToNext());
                }
            }
            finally {
                // Closing in finally releases the cursor even if reading a row throws.
                if (cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
            return result.toString();
        }

    	/**
    	 * True when at least one item of this action type has a location localized in the
    	 * language. Uses the left side, no id filter and no limit.
    	 */
    	public boolean moduleHaveLocations(int actionType, String language, String... columns) {

            Cursor cursor = getItemLocations(true, actionType, language, -1, -1, false, false);
            boolean returnResult;
            try {
                returnResult = cursor.moveToFirst();
            } finally {
                cursor.close();
            }
            return returnResult;
    	}

    	
    	/**
    	 * Returns an open cursor of items related to leftItemId, or null when both action types
    	 * are equal. With isLeft, leftItemId is matched on the left side and the returned items
    	 * are of rightActionType on the right side; otherwise the sides swap.
    	 */
    	public Cursor getItemRelations(boolean isLeft, int eventId, String language, int leftItemId, int leftActionType, int rightActionType, String... columns) {
    		
    		
    		if (leftActionType != rightActionType) {
    			boolean newLocalization = false;
        		StringBuilder table = new StringBuilder();
        		StringBuilder where = new StringBuilder();
        		
        		String leftTable = null, leftLocalizationTable = null, leftIdColumn = null, leftLocalizationOwnerColumn = null, orderBy = null;
        		
        		// The switch describes the other side of the relation: the right type when isLeft
        		// is true, the left type otherwise.
        		switch (isLeft ? rightActionType : leftActionType) {
    			// Programs also require private = 0 and are sorted by start time before title.
    			case 1:
    				leftTable = "Programs";
    				leftLocalizationTable = "ProgramLocalization";
    				leftIdColumn = "_id";
    				leftLocalizationOwnerColumn = "owner";

    				where.append("localizedProgramsTitle").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'").append(" AND ").append("private").append(" = 0");
    				orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
    				break;
    			case 4:
    				leftTable = "Speakers";
    				leftLocalizationTable = "SpeakerLocalization";
    				leftIdColumn = "_id";
    				leftLocalizationOwnerColumn = "owner";
    				where.append("localizedSpeakerFullName").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
    				orderBy = String.format("%s COLLATE LOCALIZED, %s COLLATE LOCALIZED", "localizedSpeakerFirstName", "localizedSpeakerFullName");
    				break;
    			case 2:
    				leftTable = "Exhibitors";
    				leftLocalizationTable = "ExhibitorLocalization";
    				leftIdColumn = "_id";
    				leftLocalizationOwnerColumn = "owner";    				    				
    				where.append("title").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
    				orderBy = String.format("%s COLLATE LOCALIZED", "title");
    				break;
    			case 13:
    				leftTable = "Novelties";
    				leftLocalizationTable = "NoveltiesLocalization";
    				leftIdColumn = "_id";
    				leftLocalizationOwnerColumn = "owner";    				    				
    				where.append("title").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
    				// Novelties sort by title in UNICODE collation, not LOCALIZED.
    				orderBy = String.format("%s COLLATE UNICODE", "title");
    				break;
    			// MMUsers have no localization table, so the ILOC join is skipped below and no
    			// language condition is added.
    			case 62:
    				leftTable = "MMUsers";
    				leftIdColumn = "_id";
    				where.append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL)");
    				orderBy = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);
    				break;
                case 29:
                    leftTable = "Facilities";
                    leftLocalizationTable = "FacilityLocalization";
                    leftIdColumn = "_id";
                    leftLocalizationOwnerColumn = "owner";
                    where.append("localizedFacilityTitle").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
                    orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedFacilityTitle");
                    break;
                // Sets newLocalization, so the join below uses the shared table's itemId column
                // and restricts ILOC.actionType to 71.
                case 71:
                    newLocalization = true;
                    leftTable = "MyContent";
                    leftLocalizationTable = "Localizations";
                    leftIdColumn = "_id";
                    where.append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("'");
                    orderBy = String.format("I.%s, ILOC.%s COLLATE LOCALIZED", "order_column", "title");
                    break;
				default:
					break;
    			}
        		
        		table.append(leftTable).append(" AS I");
        		if (leftLocalizationTable != null) {
                    if (newLocalization) {
                        // shared localization table is keyed by item id and action type
                        table.append(" LEFT JOIN ").append(leftLocalizationTable).append(" AS ILOC ON I.").append(leftIdColumn).append(" = ILOC.").append("itemId");
                        where.append(" AND ILOC.").append("actionType").append(" = ").append(isLeft ? rightActionType : leftActionType);
                    } else {
                        table.append(" LEFT JOIN ").append(leftLocalizationTable).append(" AS ILOC ON I.").append(leftIdColumn).append(" = ILOC.").append(leftLocalizationOwnerColumn);
                    }
        		}
        		
        		// INNER JOIN keeps only items that have a matching relation row, joined on the
        		// side opposite to leftItemId.
        		table.append(" INNER JOIN ").append("ItemRelations").append(" AS R ON I.").append(leftIdColumn).append(" = R.").append(isLeft ? "right_item_id" : "left_item_id");
        		
        		where.append(" AND ").append(isLeft ? "left_item_id" : "right_item_id").append(" = ").append(leftItemId).append(" AND ").append("left_action_type").append(" = ").append(leftActionType).append(" AND ").append("right_action_type").append(" = ").append(rightActionType);
        		// Only program-to-exhibitor relations (1 to 2) are narrowed to one event.
        		if (leftActionType == 1 && rightActionType == 2) {
                    where.append(" AND I.").append("eventId").append(" = ").append(eventId);
        		}        		
        		        		        		
        		// The relation's own order_column sorts first and the type-specific order breaks
        		// ties. For example, isLeft true with types 1 and 4 sorts by R.order_column, then
        		// the speaker first name, then the full name.
        		orderBy = String.format("R.%s, %s", "order_column", orderBy);        		
        		Cursor cursor = getWritableDatabase().query(table.toString(), columns, where.toString(), null, null, null, orderBy);
        		
        		return cursor;	
    		}    		
    		
    		// Callers must check for null when the two action types are equal.
    		return null;
    	}

    	/**
    	 * Gathers tourist ids related to id in both directions. The Set keeps an id that appears
    	 * on both sides only once. The merged ids go to touristsWithCategories.
    	 */
    	public Cursor touristsInTourist(String language, int id, String[] columns) {
			Set<Integer> ids = new HashSet<Integer>();
			
			ids.addAll(touristsInTouristIds(language, id, true));
			ids.addAll(touristsInTouristIds(language, id, false));
			
			return touristsWithCategories(language, ids, columns);    		
    	}

    	/**
    	 * Reads the ids of tourist entries linked to id by relations whose two action types are
    	 * both 15. The language is bound as a query argument, and the result must carry an _id
    	 * column. Example: id 8 with left true matches left_item_id = 8 and joins on
    	 * right_item_id, so it returns the tourists that 8 points to.
    	 */
    	public Set<Integer> touristsInTouristIds(String language, int id, boolean left, String... columns) {
			Set<Integer> ids = new HashSet<Integer>();

			int actionTyre = 15;

			SQLiteDatabase db = getWritableDatabase();
			String whereClause = String.format("%s IS NOT NULL AND %s = %s AND TL.%s = ? AND %s = %d AND %s = %d", "localizedTitle", 
					left ? "left_item_id" : "right_item_id", id, "language", "left_action_type", actionTyre, "right_action_type", actionTyre);
			Cursor cursor = db.query(left ? TOURISTS_IN_TOURIST_RIGHT_TABLE : TOURISTS_IN_TOURIST_LEFT_TABLE, columns, whereClause, new String[]{language}, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					do {
						int tempId = cursor.getInt(cursor.getColumnIndex("_id"));
						// A self-relation would return id itself, so that row is dropped.
						if (id != tempId) {
							ids.add(tempId);							
						}
					} while (cursor.moveToNext());
				}
			}
			finally {
				cursor.close();
			}			

			return ids;
    	}

    	
    	/**
    	 * Returns an open cursor of ratings joined to their shared localizations with action type
    	 * 1004 in the given language. Rows are ordered by the rating's order column, then title.
    	 */
    	public Cursor getRatings(String language, int itemId, int actionType, String... columns) {
    		StringBuilder table = new StringBuilder();
    		table.append("Ratings").append(" AS R");
    		table.append(" LEFT JOIN ").append("Localizations").append(" as L on R.").append("_id").append(" = L.").append("itemId");

    		StringBuilder where = new StringBuilder();
    		
    		where.append("L.").append("language").append(" = '").append(language).append("'");
    		where.append(" AND L.").append("actionType").append(" = ").append(1004);

    		String orderBy = String.format("R.%s, L.%s COLLATE LOCALIZED", "order_column", "title");
    		Cursor cursor = getWritableDatabase().query(table.toString(), columns, where.toString(), null, null, null, orderBy);
    		return cursor;    		
    	}

    	
    	/**
    	 * Returns the relation rows where the given item is on the left side with the given action
    	 * type, unsorted and without joins.
    	 */
    	public Cursor getImages(String language, int itemId, int actionType, String... columns) {    		    		
    		Cursor cursor = getWritableDatabase().query("ItemRelations", columns, "left_action_type" + " = " + actionType + " AND " + "left_item_id" + " = " + itemId, null, null, null, null);
    		return cursor;    		
    	}

    	
    	/**
    	 * Selects only the MAX aggregate over the localized ratings. Returns it, or 0 when the
    	 * cursor has no row.
    	 */
    	public int getMaxRatingStarsCount(String language, int itemId, int actionType) {
    		Cursor cursor = null;
    		try {
	    		cursor = getRatings(language, itemId, actionType, String.format("MAX(%s)", "starsCount"));	
	    		if (!cursor.moveToFirst()) {
	    			return 0;
	    		}
	    		return cursor.getInt(0);
    		}
    		finally {
    			if (cursor != null && !cursor.isClosed()) {
    				cursor.close();
    			}    	    	
    		}    			
    	}

    	
    	/**
    	 * Selects only R._id, since the answer depends solely on whether any localized rating row
    	 * exists.
    	 */
    	public boolean ratingsEnabled(String language, int itemId, int actionType) {
    		Cursor cursor = null;
    		try {
    			cursor = getRatings(language, itemId, actionType, "R." + "_id");
    			return cursor.moveToFirst();    	    		    			    			
    		}
    		finally {
    			if (cursor != null && !cursor.isClosed()) {
    				cursor.close();
    			}    	    	
    		}    			    		    		    		    		    		
    	}

        /**
         * Returns an open cursor of MyContent items with a title in the language, using
         * localization action type 71. Optional filters: qrCode as a bound argument when
         * non-empty, isMy = 1 when myOnly, _id when id is not -1, and eventId when it is not 0.
         */
        public Cursor getMyContent(String language, boolean myOnly, int id, int eventId, String qrCode, String... columns) {
			StringBuilder table = new StringBuilder();
			table.append("MyContent").append(" AS I LEFT JOIN ").append("Localizations").append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("itemId");

			StringBuilder where = new StringBuilder();
			String[] whereArgs = null;

			where.append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("' AND ILOC.").append("actionType").append(" = ").append(71);

            // TextUtils.isEmpty treats null and "" alike, so both skip the QR filter and leave
            // whereArgs null.
            if (!TextUtils.isEmpty(qrCode)) {
                where.append(" AND ").append("qrCode").append(" = ?");
                whereArgs = new String[]{qrCode};
            }

            if (myOnly) {
				where.append(" AND ").append("isMy").append(" = 1");
			}

            if (id != -1) {
                where.append(" AND ").append("_id").append(" = ").append(id);
            }

            if (eventId != 0) {
                where.append(" AND ").append("eventId").append(" = ").append(eventId);
            }

			String orderBy = String.format("I.%s, ILOC.%s COLLATE LOCALIZED", "order_column", "title");
			Cursor cursor = getWritableDatabase().query(table.toString(), columns, where.toString(), whereArgs, null, null, orderBy);
			return cursor;
		}

        /**
         * Returns an open cursor of the interaction whose code matches, with its title localized
         * in the language through localization action type 73. The code is bound as an argument
         * rather than concatenated.
         */
        public Cursor getInteraction(String language, String code, String... columns) {
            StringBuilder table = new StringBuilder();
            table.append("Interactions").append(" AS I LEFT JOIN ").append("Localizations").append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("itemId");

            StringBuilder where = new StringBuilder();

            where.append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("' AND ILOC.").append("actionType").append(" = ").append(73);

            where.append(" AND ").append("code").append(" = ?");

            Cursor cursor = getWritableDatabase().query(table.toString(), columns, where.toString(), new String[]{String.valueOf(code)}, null, null, null);
            return cursor;
        }

        /**
         * Returns an open cursor of coupons with a title in the language, using localization
         * action type 74, sorted by that title.
         */
        public Cursor getCoupons(String language, String... columns) {
            StringBuilder table = new StringBuilder();
            table.append("CouponModel").append(" AS C LEFT JOIN ").append("Localizations").append(" AS CLOC ON C.").append("_id").append(" = CLOC.").append("itemId");

            String where = "CLOC.title IS NOT NULL AND CLOC.language = '" + language + "' AND CLOC.actionType = 74";
            String orderBy = String.format("CLOC.%s COLLATE LOCALIZED", "title");
            Cursor cursor = getWritableDatabase().query(table.toString(), columns, where, null, null, null, orderBy);
            return cursor;
        }

        /**
         * Reads the column named by key from the first Localizations row matching language,
         * actionType and itemId. Returns null when no row matches. Example: id 3, actionType 71,
         * key "title" yields the localized title of MyContent item 3.
         */
        public String getLocalizationValue(int id, int actionType, String key, String language) {
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query("Localizations", new String[]{key}, "language = '" + language + "' AND actionType = " + actionType + " AND itemId = " + id, null, null, null, null);
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(key));
                }
            }
            finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return null;
        }
    }

    public String getConfigValue(String configKey) {
        Cursor cursor = null;
        try {
            StringBuilder where = new StringBuilder().append("key").append(" = ? ");
            cursor = getWritableDatabase().query("Config", null, where.toString(), new String[]{configKey}, null, null, null);
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndex("value"));
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

    }

    public void deleteConfig() {
        getWritableDatabase().delete("Config", null, null);
    }

    public String getLocalConfigValue(String key) {

        Cursor cursor = null;
        try {
            StringBuilder where = new StringBuilder().append("key").append(" = ? ");
            cursor = getWritableDatabase().query("LocalConfigModel", null, where.toString(), new String[]{key}, null, null, null);
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndex("value"));
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    public void deleteLocalConfigValue(String key) {
        String where = String.format("%s = ?", "key");
        getWritableDatabase().delete("LocalConfigModel", where, new String[]{key});
    }
}
