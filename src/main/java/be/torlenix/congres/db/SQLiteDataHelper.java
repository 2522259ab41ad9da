/*
 * Holds the app's local SQLite storage, opened through the ORMLite Android helper under a fixed
 * file name and schema version. Construction opens the writable database at once and sets its
 * locale to English, so the file exists and any create or upgrade callbacks have run by the time
 * the constructor returns. The many DAO fields give typed access to the tables and start out null.
 * A PreparedQueries instance and the Context are kept per helper, so each helper object carries
 * its own set of them.
 */
package be.torlenix.congres.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import be.torlenix.congres.models.localization.TimeLineMessageLocalization;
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
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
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

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.util.Locale;

/**
 * Extending OrmLiteSqliteOpenHelper makes this class an SQLiteOpenHelper that also exposes an
 * ORMLite ConnectionSource. Creating and upgrading the tables is driven by SQLiteOpenHelper's
 * version check, which happens when getWritableDatabase is first called. Each instance opens its
 * own connection to the file, so two instances at once mean two open handles to the same database.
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
     * Keyed by String as well, matching the id type of MMUserRatingsModel; passing an Integer id
     * to its id-based methods does not compile.
     */
    private RuntimeExceptionDao<MMUserRatingsModel, String> mmUserRatingsDAO;
    private RuntimeExceptionDao<NearByModel, Integer> nearByDAO;
    private RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDAO;
    private RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO;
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
    private RuntimeExceptionDao<SubmoduleModel, Integer> subModuleDAO;
    private RuntimeExceptionDao<TimeLineMessageModel, Integer> timeLineMessagesDAO;
    private RuntimeExceptionDao<TimeLineMessagesLikes, Integer> timeLineMessagesLikesDAO;
    private RuntimeExceptionDao<TimeLineMessageLocalization, Integer> timeLineMessagesLocalizationsDAO;
    private RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> timeLineMessagesReactionsDAO;
    private RuntimeExceptionDao<VideoAlbumModel, Integer> videoAlbumDAO;
    private RuntimeExceptionDao<VideoItemModel, Integer> videoItemDAO;
    // the DAO objects we use to access the CONFIG table
    private RuntimeExceptionDao<ConfigModel, Integer> configDAO = null;
    /**
     * The explicit null here changes nothing compared with the fields above; it only makes the
     * starting state visible. A DAO left null makes any call on it fail with a
     * NullPointerException.
     */
    private RuntimeExceptionDao<LocalConfigModel, Integer> localConfigDAO = null;
    private RuntimeExceptionDao<FloorModel, Integer> floorsDao = null;
    private RuntimeExceptionDao<SpeakerModel, Integer> speakersDao = null;
    private RuntimeExceptionDao<NewsModel, Integer> newsDao = null;
    private RuntimeExceptionDao<ExhibitorModel, Integer> exhibitors = null;
    private RuntimeExceptionDao<ProgramModel, Integer> programs = null;
    private RuntimeExceptionDao<ProgramsTourists, Integer> programsTourists = null;
    private RuntimeExceptionDao<ProgramSession, Integer> programSessions = null;
    private RuntimeExceptionDao<LocationMapShape, Integer> locationMapShapeDao = null;
    private RuntimeExceptionDao<LocationModel, Integer> locationModelDao = null;
    private RuntimeExceptionDao<TimeLineLocationModel, Integer> timeLineLocationsDao = null;
    private RuntimeExceptionDao<UserModel, Integer> userDao = null;
    private RuntimeExceptionDao<ContentPageModel, Integer> contentPagesDAO = null;
    private RuntimeExceptionDao<CategoryModel, Integer> categoriesDao = null;
    private RuntimeExceptionDao<TouristInfoModel, Integer> touristDao = null;
    private RuntimeExceptionDao<FileEntityModel, Integer> fileEntityDao = null;
    private RuntimeExceptionDao<PushNotificationModel, Integer> pushNotificationDao = null;
    private RuntimeExceptionDao<FacilityModel, Integer> facilitiesDao = null;
    private RuntimeExceptionDao<TagModel, Integer> tagsDAO = null;
    private RuntimeExceptionDao<TagGroupModel, Integer> tagGroupsDAO = null;
    private RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = null;
    private RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = null;
    private RuntimeExceptionDao<Ratings, Integer> ratingsDAO = null;
    private RuntimeExceptionDao<Localizations, Integer> localizationsDAO = null;
    private RuntimeExceptionDao<UsersFilterModel, Integer> userFiltersDAO = null;
    private RuntimeExceptionDao<SavedUsersFilter, Integer> savedUserFiltersDAO = null;
    private RuntimeExceptionDao<MyContent, Integer> myContentDAO = null;
    private RuntimeExceptionDao<UserAlbumModel, Integer> userAlbumDAO = null;
    private RuntimeExceptionDao<UserContentModel, Integer> userContentDAO = null;
    private RuntimeExceptionDao<InteractionModel, Integer> interactionsDAO = null;
    private RuntimeExceptionDao<CouponModel, Integer> couponsDAO = null;
    /**
     * Built eagerly with the helper, so every SQLiteDataHelper owns its own PreparedQueries rather
     * than sharing one.
     */
    private PreparedQueries preparedQueries = new PreparedQueries();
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
}
