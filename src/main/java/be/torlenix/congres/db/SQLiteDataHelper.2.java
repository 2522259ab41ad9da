/*
 * Sets up the app's local SQLite database through ORMLite and gives out data-access objects for a
 * few user-side tables. When Android first creates the database file, onCreate builds one table
 * per model, relation and localization class. onUpgrade adds the coupon table to databases created
 * at version 1 or earlier. Nine getters each create an ORMLite RuntimeExceptionDao on first call
 * and keep it in a field, so later calls on the same helper reuse it. Callers should reach the
 * DAOs only through these getters, because the fields start out null.
 */
package be.torlenix.congres.db;
import android.database.sqlite.SQLiteDatabase;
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

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Extends ORMLite's Android open helper, which follows the SQLiteOpenHelper lifecycle: onCreate
 * runs when the database has no stored version yet, and onUpgrade runs when the stored version is
 * lower than the one the helper asks for.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper
{
    /**
     * DAO cache fields stay null until their getter first runs, then hold that DAO for the
     * helper's lifetime; only these nine entity types have getters here, though onCreate builds
     * many more tables.
     */
    private RuntimeExceptionDao<ConfigModel, Integer> configDAO = null;
    private RuntimeExceptionDao<LocalConfigModel, Integer> localConfigDAO = null;
    /**
     * Cache for the UsersFilterModel DAO, a different table from SavedUsersFilter below, which
     * comes from the relations package.
     */
    private RuntimeExceptionDao<UsersFilterModel, Integer> userFiltersDAO = null;
    private RuntimeExceptionDao<MyContent, Integer> myContentDAO = null;
    private RuntimeExceptionDao<UserAlbumModel, Integer> userAlbumDAO = null;
    private RuntimeExceptionDao<UserContentModel, Integer> userContentDAO = null;
    private RuntimeExceptionDao<InteractionModel, Integer> interactionsDAO = null;
    /**
     * Cache for the CouponModel DAO, whose table may come from onCreate on a fresh install or from
     * onUpgrade on an older one.
     */
    private RuntimeExceptionDao<CouponModel, Integer> couponsDAO = null;
    private RuntimeExceptionDao<SavedUsersFilter, Integer> savedUserFiltersDAO = null;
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


}
