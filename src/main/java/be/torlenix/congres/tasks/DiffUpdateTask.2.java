package be.torlenix.congres.tasks;
import android.content.Intent;
import android.text.TextUtils;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.localization.VideoAlbumLocalization;
import be.torlenix.congres.models.mainmodels.AlbumImageModel;
import be.torlenix.congres.models.mainmodels.AlbumModel;
import be.torlenix.congres.models.mainmodels.VideoAlbumModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.notifications.FavoritesSendService;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LocalConfigUnits;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {

    private SQLiteDataHelper dbHelper;
    private boolean isDiffUpdateSectionsEmpty = false;

    private void fetchConfig(JSONObject result) {
        dbHelper.deleteConfig();
        saveToConfig("imagesDefaultTouristicInfoId", result.optString("images.default-touristicinfos-id"));
        saveToConfig("imagesDefaultSchedulesId", result.optString("images.default-schedules-id"));
        saveToConfig("imagesDefaultContentPageId", result.optString("images.default-contentpageslocalized-id"));
        saveToConfig("imagesDefaultContentListId", result.optString("images.default-contentlists-id"));
        saveToConfig("imagesDefaultNewsId", result.optString("images.default-news-id"));
        saveToConfig("imagesDefaultFacilitiesId", result.optString("images.default-facilities-id"));
        saveToConfig("imagesDefaultNoveltiesId", result.optString("images.default-novelties-id"));
        saveToConfig("imagesDefaultSponsorsId", result.optString("images.default-sponsors-id"));
        saveToConfig("imagesDefaultExhibitorsId", result.optString("images.default-exhibitors-id"));
        saveToConfig("imagesDefaultAuctionsId", result.optString("images.default-actions-id"));
        saveToConfig("apiHost", result.optString("api.host"));
        saveToConfig("api.image-provider-ex", result.optString("api.image-provider-ex"));
        saveToConfig("eventCode", result.optString("api.eventCode"));
        saveToConfig("participantsContact", result.optString("api.ParticipantsContact"));
        saveToConfig("speakersContact", result.optString("api.speakersContact"));
        saveToConfig("usersContactEnabled", result.optString("api.usersContactEnabled"));
        saveToConfig("isUseCodeLogin", result.optString("api.isUseCodeLogin"));
        saveToConfig("mediaGalleryEnabled", result.optString("module.mediaGalleryEnabled"));
        saveToConfig("participantsCode", result.optString("api.participantspassword"));
        saveToConfig("appPassword", result.optString("api.password"));
        saveToConfig("displayExternalLoginOnStartUp", result.optString("api.displayloginpageonstartup"));
        saveToConfig("externalLoginMessageEN", result.optString("api.externalloginmessage.en"));
        saveToConfig("externalLoginMessageNL", result.optString("api.externalloginmessage.nl"));
        saveToConfig("externalLoginMessageFR", result.optString("api.externalloginmessage.fr"));
        saveToConfig("externalLoginMessageDE", result.optString("api.externalloginmessage.de"));
        saveToConfig("externalLoginErrorEN", result.optString("api.wrongexternallogin.en"));
        saveToConfig("externalLoginErrorNL", result.optString("api.wrongexternallogin.nl"));
        saveToConfig("externalLoginErrorFR", result.optString("api.wrongexternallogin.fr"));
        saveToConfig("externalLoginErrorDE", result.optString("api.wrongexternallogin.de"));
        saveToConfig("loginMessageEN", result.optString("api.loginmessage.en"));
        saveToConfig("loginMessageNL", result.optString("api.loginmessage.nl"));
        saveToConfig("loginMessageFR", result.optString("api.loginmessage.fr"));
        saveToConfig("loginMessageDE", result.optString("api.loginmessage.de"));
        saveToConfig("loginErrorEN", result.optString("api.wronglogin.en"));
        saveToConfig("loginErrorNL", result.optString("api.wronglogin.nl"));
        saveToConfig("loginErrorFR", result.optString("api.wronglogin.fr"));
        saveToConfig("loginErrorDE", result.optString("api.wronglogin.de"));
        saveToConfig("isBucketListButtonEnabled", result.optString("modules.enableBucketlistButton"));
        saveToConfig("timeLineTagsEnabled", result.optString("modules.timelineTagsEnabled"));
        saveToConfig("userProfileTagsEnabled", result.optString("modules.userProfileTagsEnabled"));
        saveToConfig("isBucketDueRequired", result.optString("__system_bucket_list_deadline_not_required"));
        saveToConfig("isBucketPrivateEnabled", result.optString("__system_bucket_list_private_enabled"));
        saveToConfig("externalFavoritesEnabled", result.optString("module.scheduleExternalFavoritesEnable"));
        saveToConfig("personalNewsEnabled", result.optString("module.personalNewsEnabled"));
        saveToConfig("externalSkipButtonEnabled", result.optString("api.externallogin.showskipbutton"));
        saveToConfig("externalRegisterButtonEnabled", result.optString("api.externallogin.showregisterbutton"));
        saveToConfig("rateScheduleHoursLimit", result.optString("api.schedulesRatingDaysLimit"));
        saveToConfig("urlScheduleHoursLimit", result.optString("api.schedulesUrlHoursLimit"));
        saveToConfig("scoreEnabled", result.optString("api.scoreEnabled"));
        saveToConfig("exhibitorsNavigationButtonEnabled", result.optString("modules.exhibitorsNavigationButtonEnabled"));
        saveToConfig("sharingEnabled", result.optString("modules.sharingEnabled"));
        saveToConfig("chatsTabEnabled", result.optString("module.chatsEnabled"));
        saveToConfig("inBeaconClientId", result.optString("api.inBeaconClientId"));
        saveToConfig("inBeaconClientSecret", result.optString("api.inBeaconClientSecret"));
        saveToConfig("inBeaconAuthorizationToken", result.optString("api.inBeaconAuthorizationToken"));
        saveToConfig("isExhibitorsNearByTabEnabled", result.optString("api.inBeaconNearExhibitorsEnable"));
        saveToConfig("isFacilityNearByTabEnabled", result.optString("api.inBeaconNearFacilitiesEnable"));
        saveToConfig("isVisitedNoveltyFunctionalityEnabled", result.optString("api.visitedNoveltyEnable"));
        saveToConfig("isShowNextNovelty", result.optString("api.showNextNovelty"));
        saveToConfig("twitterUrl", result.optString("sn.tweetSourceURL"));
        saveToConfig("twitterOfficialUrl", result.optString("sn.officialTweetSourceURL"));
        saveToConfig("facebookKey", result.optString("sn.facebook-android-key"));
        saveToConfig("facebookSecret", result.optString("sn.facebook-android-secret"));
        saveToConfig("twitterKey", result.optString("sn.twitter-android-key"));
        saveToConfig("twitterSecret", result.optString("sn.twitter-android-secret"));
        saveToConfig("hashTag", result.optString("sn.twitterHashTag"));
        saveToConfig("linkedinKey", result.optString("sn.linkedin-android-key"));
        saveToConfig("linkedinSecret", result.optString("sn.linkedin-android-secret"));
        saveToConfig("shareUrl", result.optString("sn.default-URL-for-sharing"));
        saveToConfig("twitterSharingCallback", result.optString("sn.twitter-sharing-callback"));
        saveToConfig("facebookSharingCallback", result.optString("sn.facebook-sharing-callback"));
        saveToConfig("linkedinSharingCallback", result.optString("sn.linkedin-sharing-callback"));
        saveToConfig("twitterUpdateInterval", result.optString("sn.twitterUpdateInterval"));
        saveToConfig("sponsorSortOrder", result.optString("categories.sponsors.order"));
        saveToConfig("newsSortOrder", result.optString("categories.news.order"));
        saveToConfig("programSortOrder", result.optString("categories.schedules.order"));
        saveToConfig("exhibSortOrder", result.optString("categories.exhibitors.order"));
        saveToConfig("speakersSortOrder", result.optString("categories.speakers.order"));
        saveToConfig("noveltySortOrder", result.optString("categories.novelty.order"));
        saveToConfig("facilitySortOrder", result.optString("categories.facility.order"));
        saveToConfig("touristSortOrder", result.optString("categories.touristInfo.order"));
        saveToConfig("participantsUsersSortOrder", result.optString("categories.participantsUsers.order"));
        saveToConfig("mapLatitude", result.optString("latitude"));
        saveToConfig("mapLongitude", result.optString("longitude"));
        saveToConfig("mapLatitudeDelta", result.optString("android-latitude-delta"));
        saveToConfig("mapLongitudeDelta", result.optString("android-longitude-delta"));
        saveToConfig("routeDestLatitude", result.optString("routeplanner.latitude"));
        saveToConfig("routeDestLongitude", result.optString("routeplanner.longitude"));
        saveToConfig("defaultFloorId", result.optString("fpb.defaultFloorID"));
        saveToConfig("calendarInitialTimeScale", result.optString("calendar.timeScaleLength"));
        saveToConfig("callNumber", result.optString("module.callNumber"));
        saveToConfig("webContainer1", result.optString("module.webContainer1"));
        saveToConfig("webContainer2", result.optString("module.webContainer2"));
        saveToConfig("webContainer3", result.optString("module.webContainer3"));
        saveToConfig("floorFacilityOrder", result.optString("module.facility1.order"));
        saveToConfig("floorScheduleOrder", result.optString("module.schedules.order"));
        saveToConfig("floorExhibitorsOrder", result.optString("module.exhibitors.order"));
        saveToConfig("floorSponsorsOrder", result.optString("module.sponsor.order"));
        saveToConfig("floorNoveltiesOrder", result.optString("module.novelties.order"));
        saveToConfig("floorUsersOrder", result.optString("module.users.order"));
        saveToConfig("scheduleRatingEnabled", result.optString("module.scheduleRatingEnabled"));
        saveToConfig("networkingInvitationsEnabled", result.optString("module.networkingInvitationsEnabled"));
        saveToConfig("networkingShowAllUsersEnabled", result.optString("module.networking.showAllUsersEnabled"));
        saveToConfig("scheduleTimelineLocationEnabled", result.optString("module.scheduleTimelineEnabled"));
        saveToConfig("scheduleCalendarView", result.optString("module.scheduleCalendarView"));
        saveToConfig("myScheduleCalendarView", result.optString("module.myScheduleCalendarView"));
        saveToConfig("newsHtmlDescriptionEnabled", result.optString("module.newsHTMLEnabled"));
        saveToConfig("externalSocialLoginEnabled", result.optString("login.isShowExternalSocialLogin"));
        saveToConfig("networkingEditableFields", result.optString("modules-networking-editable-fields"));
        saveToConfig("defaultLanguage", result.optString("default-language", "nl"));
        saveToConfig("eventsTimeZone", result.optString("event.eventsTimeZone"));
        saveToConfig("eventDateStart", result.optString("event.dateStart","01-01-2000"));
        saveToConfig("eventDateEnd", result.optString("event.dateEnd","02-01-2000"));

        getContext().startService(new Intent(getContext(), FavoritesSendService.class));

        String mapVenueIcon = result.optString("map.venueicon");
        if (!TextUtils.isEmpty(mapVenueIcon)) {
            try {
                Network.downloadImage(ImageUtils.getMapVenueIcon(),
                        new NetworkRequest(mapVenueIcon));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveToConfig(String key, String value) {
        ConfigUnits.saveToConfig(dbHelper, key, value);
    }

    private void saveToLocalConfig(String key, String value) {
        LocalConfigUnits.saveToConfig(dbHelper, key, value);
    }

    private int fetchUpdate(JSONObject result) throws Exception {
        JSONArray sections = result.getJSONArray("sections");

        isDiffUpdateSectionsEmpty = sections.length() == 0;

        JSONObject logos = null;

        for (int i = 0; i < sections.length(); i++) {
            JSONObject jsonObject = sections.getJSONObject(i);
            String section = jsonObject.optString("title", "");
            if ("logos".equals(section)) {
                logos = jsonObject;
            } else if ("contentpages".equals(section)) {
                fetchContentPages(jsonObject);
            } else if ("floors".equals(section)) {
                fetchFloors(jsonObject);
            } else if ("sponsors".equals(section)) {
                fetchSponsors(jsonObject);
            } else if ("buildings".equals(section)) {
                fetchBuildings(jsonObject);
            } else if ("locations".equals(section)) {
                fetchLocations(jsonObject);
            } else if ("timelines".equals(section)) {
                fetchTimeLineLocations(jsonObject);
            } else if ("tags".equals(section)) {
                fetchTags(jsonObject);
            } else if ("tagsGroups".equals(section)) {
                fetchTagsGroups(jsonObject);
            } else if ("exhibitors".equals(section)) {
                fetchExhibitors(jsonObject);
            } else if ("news".equals(section)) {
                fetchNews(jsonObject);
            } else if ("schedules".equals(section)) {
                fetchPrograms(jsonObject, getContext(), dbHelper, false);
            } else if ("speakers".equals(section)) {
                fetchSpeakers(jsonObject);
            } else if ("participants".equals(section)) {
                fetchParticipants(jsonObject);
            } else if ("topics".equals(section)) {
                fetchProgramThemes(jsonObject);
            } else if ("actions".equals(section)) {
                fetchAuctions(jsonObject);
            } else if ("novelties".equals(section)) {
                fetchNovelties(jsonObject);
            } else if ("ranges".equals(section)) {
                fetchRanges(jsonObject);
            } else if ("categories".equals(section)) {
                fetchCategories(jsonObject);
            } else if ("map-icons".equals(section)) {
                fetchMapIcons(jsonObject);
            } else if ("touristic-info".equals(section)) {
                fetchTouristInfo(jsonObject);
            } else if ("geolocations".equals(section)) {
                fetchGeoLocations(jsonObject);
            } else if ("albums".equals(section)) {
                fetchAlbums(jsonObject);
            } else if ("albumsImages".equals(section)) {
                fetchAlbumsImages(jsonObject);
            } else if ("videoAlbums".equals(section)) {
                fetchVideoAlbums(jsonObject);
            } else if ("videoItems".equals(section)) {
                fetchVideoItems(jsonObject);
            } else if ("notifications".equals(section)) {
                fetchNotifications(jsonObject);
            } else if ("facilities".equals(section)) {
                fetchFacility(jsonObject);
            } else if ("contentlist".equals(section)) {
                fetchContentList(jsonObject);
            } else if ("fileEntitiesPdf".equals(section)) {
                fetchFileEntities(jsonObject);
            } else if ("sections".equals(section)) {
                fetchSections(jsonObject);
            } else if ("polls".equals(section)) {
                fetchPolls(jsonObject);
            } else if ("pollAnswers".equals(section)) {
                fetchPollAnswers(jsonObject);
            } else if ("networkingUsers".equals(section)) {
                fetchNetworkingUsers(getContext(), dbHelper, jsonObject, true);
            } else if ("localizedLabels".equals(section)) {
                fetchLabels(jsonObject);
            } else if ("beacon_actions".equals(section)) {
                fetchActions(jsonObject);
            } else if ("ratingCategories".equals(section)) {
                fetchRatings(jsonObject);
            } else if ("myContent".equals(section)) {
                fetchMyContent(jsonObject);
            } else if ("interactions".equals(section)) {
                fetchInteractions(jsonObject);
            }
        }

        // Logos are processed only after all other sections
        if (logos != null) {
            fetchLogos(logos, dbHelper);
        }

        final int lastVersion = result.optInt("last-version");

        return lastVersion;
    }

    private int fetchEvent(JSONObject result) throws Exception {
        JSONArray sections = result.getJSONArray("sections");

        for (int i = 0; i < sections.length(); i++) {
            JSONObject jsonObject = sections.getJSONObject(i);
            String section = jsonObject.optString("title");
            if ("contentpages".equals(section)) {
                fetchContentPages(jsonObject);
            }
            if ("schedules".equals(section)) {
                fetchPrograms(jsonObject, getContext(), dbHelper, false);
            }
            if ("logos".equals(section)) {
                fetchLogos(jsonObject, dbHelper);
            }
            if ("speakers".equals(section)) {
                fetchSpeakers(jsonObject);
            }
            if ("exhibitors".equals(section)) {
                fetchExhibitors(jsonObject);
            }
            if ("participants".equals(section)) {
                fetchParticipants(jsonObject);
            }
            if ("notifications".equals(section)) {
                fetchNotifications(jsonObject);
            }
            if ("contentlist".equals(section)) {
                fetchContentList(jsonObject);
            }
            if ("polls".equals(section)) {
                fetchPolls(jsonObject);
            }
            if ("pollAnswers".equals(section)) {
                fetchPollAnswers(jsonObject);
            }
            if ("myContent".equals(section)) {
                fetchMyContent(jsonObject);
            }
        }

        final int lastVersion = result.optInt("last-version");

        return lastVersion;
    }

    private void fetchAlbums(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArrayUpdated = jsonObject.getJSONArray("updated");
        JSONArray jsonArrayDeleted = jsonObject.getJSONArray("deleted");

        RuntimeExceptionDao<AlbumModel, Integer> albumsDAO = dbHelper.getAlbumsDAO();

        for (int i = 0; i < jsonArrayDeleted.length(); i++) {
            int id = jsonArrayDeleted.getInt(i);
            albumsDAO.deleteById(id);
        }

        for (int i = 0; i < jsonArrayUpdated.length(); i++) {
            JSONObject albumData = jsonArrayUpdated.getJSONObject(i).getJSONObject("fields");

            AlbumModel model = new AlbumModel();
            model.setId(albumData.optInt("id"));
            model.setTitle(albumData.optString("title"));
            model.setOrder(albumData.optInt("order"));
            model.setImage(albumData.optInt("logo-id"));

            albumsDAO.createOrUpdate(model);
        }
    }

    private void fetchAlbumsImages(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArrayUpdated = jsonObject.getJSONArray("updated");
        JSONArray jsonArrayDeleted = jsonObject.getJSONArray("deleted");

        RuntimeExceptionDao<AlbumImageModel, Integer> albumImages = dbHelper.getAlbumImageDAO();

        for (int i = 0; i < jsonArrayDeleted.length(); i++) {
            int id = jsonArrayDeleted.getInt(i);
            albumImages.deleteById(id);
        }

        for (int i = 0; i < jsonArrayUpdated.length(); i++) {
            JSONObject albumImageData = jsonArrayUpdated.getJSONObject(i).getJSONObject("fields");

            AlbumImageModel model = new AlbumImageModel();
            model.setId(albumImageData.optInt("id"));
            model.setOrder(albumImageData.optInt("order"));
            model.setAlbum(albumImageData.optInt("album-id"));
            model.setImage(albumImageData.optInt("logo-id"));

            albumImages.createOrUpdate(model);
        }

    }

    private void fetchVideoAlbums(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArrayUpdated = jsonObject.getJSONArray("updated");
        JSONArray jsonArrayDeleted = jsonObject.getJSONArray("deleted");

        RuntimeExceptionDao<VideoAlbumModel, Integer> albumsDAO = dbHelper.getVideoAlbumDAO();

        for (int i = 0; i < jsonArrayDeleted.length(); i++) {
            int id = jsonArrayDeleted.getInt(i);
            albumsDAO.deleteById(id);
            removeLocalization(VideoAlbumLocalization.class, id);
        }

        for (int i = 0; i < jsonArrayUpdated.length(); i++) {
            JSONObject albumData = jsonArrayUpdated.getJSONObject(i).getJSONObject("fields");

            VideoAlbumModel model = new VideoAlbumModel();
            model.setId(albumData.optInt("id"));
            model.setOrder(albumData.optInt("order"));
            model.setImage(albumData.optInt("logo-id"));

            removeLocalization(VideoAlbumLocalization.class, model.getId());

            if (albumData.has("localization")) {
                HashMap<String, VideoAlbumLocalization> localizations = new HashMap<>();
                JSONArray localizationsArray = albumData.getJSONArray("localization");
                for (int k = 0; k < localizationsArray.length(); k++) {
                    JSONObject locJSON = localizationsArray.getJSONObject(k);
                    String locale = locJSON.optString("locale");

                    if (!Global.availableLanguages.contains(locale)) {
                        continue;
                    }

                    VideoAlbumLocalization loc = localizations.get(locale);

                    if (loc == null) {
                        loc = new VideoAlbumLocalization();
                        loc.setOwnerId(model.getId());
                        loc.setLanguage(locale);
                        localizations.put(locale, loc);
                    }

                    String value = locJSON.optString("value");
                    String field = locJSON.optString("field");
                    if (field.equals("title")) {
                        loc.setTitle(value);
                    }
                }
                saveLocaLization(VideoAlbumLocalization.class, localizations.values(), model.getId());
            }

            albumsDAO.createOrUpdate(model);
        }
    }

    public static class UpdateResult {

        private boolean isSuccess = false;
        private int eventId = 0;

        public UpdateResult(boolean isSuccess, int eventId) {
            this.isSuccess = isSuccess;
            this.eventId = eventId;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean success) {
            isSuccess = success;
        }

        public int getEventId() {
            return eventId;
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }
    }

}
