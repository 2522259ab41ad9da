/*
 * Gives the rest of the app one place to get ORMLite data-access objects for each stored model
 * type on the app's SQLite database. Each public getter checks its private field. On the first
 * call it asks the inherited getRuntimeExceptionDao for a DAO of that model class, stores it, and
 * returns the stored object on every later call. The fields are the only state. They start null,
 * and once set, nothing here clears or replaces them, so one helper instance hands out a single
 * DAO per model for its whole life. Getters are independent of each other and need no particular
 * call order.
 */
package be.torlenix.congres.db;
import be.torlenix.congres.models.mainmodels.AlbumImageModel;
import be.torlenix.congres.models.mainmodels.AlbumModel;
import be.torlenix.congres.models.mainmodels.AuctionModel;
import be.torlenix.congres.models.mainmodels.BucketModel;
import be.torlenix.congres.models.mainmodels.BuildingModel;
import be.torlenix.congres.models.mainmodels.CategoryModel;
import be.torlenix.congres.models.mainmodels.ContentListModel;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.models.mainmodels.ExhibitorModel;
import be.torlenix.congres.models.mainmodels.FacilityModel;
import be.torlenix.congres.models.mainmodels.FileEntityModel;
import be.torlenix.congres.models.mainmodels.FloorModel;
import be.torlenix.congres.models.mainmodels.GeoLocationModel;
import be.torlenix.congres.models.mainmodels.GlobalEventModel;
import be.torlenix.congres.models.mainmodels.ImageModel;
import be.torlenix.congres.models.mainmodels.InvitationModel;
import be.torlenix.congres.models.mainmodels.LabelsModel;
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
import be.torlenix.congres.models.mainmodels.SectionModel;
import be.torlenix.congres.models.mainmodels.SpeakerModel;
import be.torlenix.congres.models.mainmodels.SponsorModel;
import be.torlenix.congres.models.mainmodels.SubmoduleModel;
import be.torlenix.congres.models.mainmodels.TimeLineLocationModel;
import be.torlenix.congres.models.mainmodels.TimeLineMessageModel;
import be.torlenix.congres.models.mainmodels.TouristInfoModel;
import be.torlenix.congres.models.mainmodels.UserModel;
import be.torlenix.congres.models.mainmodels.VideoAlbumModel;
import be.torlenix.congres.models.mainmodels.VideoItemModel;
import be.torlenix.congres.models.relations.MeetingModel;
import be.torlenix.congres.models.relations.MeetingNotAvailable;
import be.torlenix.congres.models.relations.PdfRelations;
import be.torlenix.congres.models.relations.ProgramSession;
import be.torlenix.congres.models.relations.ProgramsTourists;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * Everything database-related comes from OrmLiteSqliteOpenHelper, which supplies
 * getRuntimeExceptionDao; this class adds only per-model caching on top of it. Because the DAOs
 * are RuntimeExceptionDao wrappers, database failures reach callers as unchecked exceptions, so
 * callers are not forced to catch SQLException.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    // the DAO object used to access the sub models table
    private RuntimeExceptionDao<SubmoduleModel, Integer> subModuleDAO;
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
    /**
     * pdfModelDao and pdfRelationsDao have no initializer and so start null by default, the same
     * as the fields that spell out = null.
     */
    private RuntimeExceptionDao<PdfModel, Integer> pdfModelDao;
    private RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao;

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

    /**
     * This field's getter, getFacilitiesDao, sits well above it. The rule still holds: it stays
     * null until that getter first runs.
     */
    private RuntimeExceptionDao<FacilityModel, Integer> facilitiesDao = null;

    /**
     * Fields from here down back the getters above. Each is written only by its own getter, and
     * none is written anywhere else in this class.
     */
    private RuntimeExceptionDao<EventModel, Integer> eventsDAO = null;
    private RuntimeExceptionDao<GlobalEventModel, Integer> globalEventsDAO = null;
    private RuntimeExceptionDao<SectionModel, Integer> sectionsDAO = null;
    private RuntimeExceptionDao<GeoLocationModel, Integer> geoLocationsDAO = null;
    private RuntimeExceptionDao<NoveltiesModel,Integer> noveltiesDAO = null;
    private RuntimeExceptionDao<MapIconModel,Integer> mapIconsDao = null;
    private RuntimeExceptionDao<MMmodel, Integer> messageMbDAO = null;
    private RuntimeExceptionDao<MMOtherModel, Integer> messageOtherDAO = null;
    private RuntimeExceptionDao<MMChatModel, Integer> messageChatDAO = null;
    private RuntimeExceptionDao<MMUserModel, Integer> mmUserDAO = null;
    /**
     * The two mm fields typed with a String id must keep that type to match their getters' return
     * types. Changing only one side would not compile.
     */
    private RuntimeExceptionDao<MMUserRatingsModel, String> mmUserRatingsDAO = null;
    private RuntimeExceptionDao<MMUserMatchesModel, String> mmUserMatchesDAO = null;
    private RuntimeExceptionDao<AlbumImageModel, Integer> albumImageDAO = null;
    private RuntimeExceptionDao<AlbumModel, Integer> albumsDAO = null;
    private RuntimeExceptionDao<VideoAlbumModel, Integer> videoAlbumDAO = null;
    private RuntimeExceptionDao<VideoItemModel, Integer> videoItemDAO = null;
    private RuntimeExceptionDao<ProgramTheme, Integer> programThemeDAO = null;
    private RuntimeExceptionDao<SponsorModel, Integer> sponsorsDAO = null;
    private RuntimeExceptionDao<BuildingModel, Integer> buildingsDAO = null;
    private RuntimeExceptionDao<AuctionModel, Integer> auctionDAO = null;
    private RuntimeExceptionDao<ImageModel, Integer> imageDAO = null;
    private RuntimeExceptionDao<TimeLineMessageModel, Integer> timeLineMessagesDAO = null;
    private RuntimeExceptionDao<RangeModel, Integer> rangesDAO = null;
    private RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO = null;
    private RuntimeExceptionDao<BucketModel, Integer> bucketsDAO = null;
    private RuntimeExceptionDao<CategoryModel, Integer> categoriesDao = null;
    private RuntimeExceptionDao<TouristInfoModel, Integer> touristDao = null;
    private RuntimeExceptionDao<PollModel, Integer> pollDAO = null;
    private RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswerDAO = null;
    private RuntimeExceptionDao<InvitationModel, Integer> invitationsDao = null;
    private RuntimeExceptionDao<MeetingModel, Integer> meetingDao = null;
    private RuntimeExceptionDao<LabelsModel, Integer> labelsDao = null;
    private RuntimeExceptionDao<MeetingNotAvailable, Integer> meetingNotAvailableDao = null;
    private RuntimeExceptionDao<LooknFeelModel, Integer> looknFeelDAO = null;
    private RuntimeExceptionDao<PushNotificationModel, Integer> pushNotificationDao = null;
    private RuntimeExceptionDao<ContentListModel, Integer> contentListDAO = null;
    /**
     * Once set, fileEntityDao keeps the same DAO for as long as this helper instance lives, as
     * every cache field here does.
     */
    private RuntimeExceptionDao<FileEntityModel, Integer> fileEntityDao = null;
}
