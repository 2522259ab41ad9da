package be.torlenix.congres.tasks;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.localization.BuildingLocalization;
import be.torlenix.congres.models.localization.ExhibitorLocalization;
import be.torlenix.congres.models.localization.LocationLocalization;
import be.torlenix.congres.models.localization.SponsorLocalization;
import be.torlenix.congres.models.localization.TagGroupsLocalization;
import be.torlenix.congres.models.localization.TagsLocalization;
import be.torlenix.congres.models.localization.TimeLineLocationLocalization;
import be.torlenix.congres.models.mainmodels.BuildingModel;
import be.torlenix.congres.models.mainmodels.ExhibitorModel;
import be.torlenix.congres.models.mainmodels.LocationModel;
import be.torlenix.congres.models.mainmodels.SponsorModel;
import be.torlenix.congres.models.mainmodels.TagGroupModel;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.models.mainmodels.TimeLineLocationModel;
import be.torlenix.congres.models.relations.ItemRelations;
import be.torlenix.congres.models.relations.TagsRelations;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
    private SQLiteDataHelper              dbHelper;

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

        public void setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public int getEventId() {
            return eventId;
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }

    }

    private void fetchSponsors(JSONObject jObject) throws JSONException {
        JSONArray       updatedItems    = jObject.getJSONArray("updated");
        JSONArray       deletedItems    = jObject.getJSONArray("deleted");
        int             i               = 0;
        JSONObject      fieldData;
        JSONObject      data;
        SponsorModel    fetchedItem;
        String          value;
        String          field;
        int itemId;

        RuntimeExceptionDao<TagsRelations, Integer>     tagsRelationsDao    = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<SponsorModel, Integer>      itemsDao            = dbHelper.getSponsorsDAO();
        RuntimeExceptionDao<ItemRelations, Integer>     itemRelationsDao    = dbHelper.getItemRelationsDAO();

        for (i = 0; i < deletedItems.length(); i ++) {
            itemId  = deletedItems.getInt(i);

            itemsDao.deleteById(itemId);
            removeLocalization(SponsorLocalization.class, itemId);
            deleteTagsRelations(6, itemId, tagsRelationsDao);
            deleteItemRelations(6, 3, itemId, true, itemRelationsDao);
        }

        for (i = 0; i < updatedItems.length(); i ++) {
            data = updatedItems.getJSONObject(i);
            data = data.getJSONObject("fields");

            fetchedItem     = new SponsorModel();
            itemId          = data.optInt("id");

            fetchedItem.setId(itemId);
            fetchedItem.setPostAddress(data.optString("post-address"));
            fetchedItem.setShowOnHome(data.optBoolean("is-on-homescreen"));
            fetchedItem.setPhone(data.optString("phone"));
            fetchedItem.setEmail(data.optString("email"));
            fetchedItem.setSqNumber(data.optInt("homescreen-order"));
            fetchedItem.setWebsite(data.optString("web-site"));
            fetchedItem.setWebsite2(data.optString("web-site2"));
            fetchedItem.setWebsite3(data.optString("web-site3"));
            fetchedItem.setBillingAddress(data.optString("billing-address"));
            fetchedItem.setImage(data.optInt("logo-id"));
            fetchedItem.setIsOnList(data.optBoolean("is-on-list"));
            fetchedItem.setLinkedToDetails(data.optBoolean("isLinkToDetails"));
            fetchedItem.setCellPhone(data.optString("cellPhone"));
            fetchedItem.setFacebook(data.optString("facebookUrl"));
            fetchedItem.setTwitter(data.optString("twitterUrl"));
            fetchedItem.setLinkedInUrl(data.optString("linkedinUrl"));
            fetchedItem.setYoutube(data.optString("youtubeUrlLink"));
            fetchedItem.setBrochureLink(data.optString("broshureUrl"));
            fetchedItem.setContactPerson(data.optString("contactPerson"));

            deleteTagsRelations(6, itemId, tagsRelationsDao);
            removeLocalization(SponsorLocalization.class, itemId);
            deleteItemRelations(6, 3, itemId, true, itemRelationsDao);
            fetchTagsRelations(6, itemId, data, tagsRelationsDao);
            fetchItemRelationsFromArray("locations", 6, 3, itemId, data, true, itemRelationsDao);

            if (data.has("localization")) {
                HashMap<String, SponsorLocalization>    localizationMap = new HashMap<>();
                SponsorLocalization                     itemLocalization;
                JSONArray                               localizationArray;
                localizationArray   = data.getJSONArray("localization");

                for (int l = 0; l < localizationArray.length(); l ++) {
                    fieldData   = localizationArray.getJSONObject(l);
                    value       = fieldData.optString("locale");

                    if (Global.availableLanguages.contains(value)) {
                        itemLocalization    = localizationMap.get(value);

                        if (itemLocalization == null) {
                            itemLocalization = new SponsorLocalization();
                            itemLocalization.setOwnerId(itemId);
                            itemLocalization.setLanguage(value);
                            localizationMap.put(value, itemLocalization);
                        }

                        value   = fieldData.optString("value");
                        field   = fieldData.optString("field");

                        if (field.equals("title")) {
                            itemLocalization.setTitle(value);
                        } else if (field.equals("brief-description")) {
                            itemLocalization.setBriefDescription(value);
                        } else if (field.equals("full-description")) {
                            itemLocalization.setFullDescription(value);
                        }
                    }
                }

                saveLocaLization(SponsorLocalization.class, localizationMap.values(), itemId);
            }

            itemsDao.createOrUpdate(fetchedItem);
        }
    }

    private void fetchBuildings(JSONObject jObject) throws JSONException {
        JSONArray updatedItems  = jObject.getJSONArray("updated");
        JSONArray deletedItems  = jObject.getJSONArray("deleted");
        int         i           = 0;
        JSONObject  data;
        JSONObject  fieldData;
        BuildingModel fetchedItem;
        BuildingLocalization itemLocalisation;
        String      value;
        String      field;
        int itemId;

        RuntimeExceptionDao<BuildingModel, Integer>   itemsDao        = dbHelper.getBuildingsDAO();

        for (i = 0; i < deletedItems.length(); i ++ ) {
            itemId  = deletedItems.getInt(i);

            itemsDao.deleteById(itemId);
            removeLocalization(BuildingLocalization.class, itemId);
        }

        for (i = 0; i < updatedItems.length(); i ++) {
            fetchedItem     = new BuildingModel();
            data            = updatedItems.getJSONObject(i);
            data            = data.getJSONObject("fields");

            fetchedItem.setId(data.optInt("id"));
            fetchedItem.setLongitude(data.optInt("longitude"));
            fetchedItem.setLatitude(data.optInt("latitude"));
            fetchedItem.setOrder(data.optInt("order"));

            removeLocalization(BuildingLocalization.class, fetchedItem.getId());

            if (data.has("localization")) {
                HashMap<String, BuildingLocalization>    localizationMap = new HashMap<>();
                JSONArray                                localizationArray;
                localizationArray   = data.getJSONArray("localization");

                for (int l = 0; l < localizationArray.length(); l ++) {
                    fieldData   = localizationArray.getJSONObject(l);
                    value       = fieldData.optString("locale");

                    if (Global.availableLanguages.contains(value)) {
                        itemLocalisation   = localizationMap.get(value);

                        if (itemLocalisation == null) {
                            itemLocalisation = new BuildingLocalization();
                            itemLocalisation.setOwnerId(fetchedItem.getId());
                            itemLocalisation.setLanguage(value);
                            localizationMap.put(value, itemLocalisation);
                        }

                        value   = fieldData.optString("value");
                        field   = fieldData.optString("field");

                        if (field.equals("title")) {
                            itemLocalisation.setTitle(value);
                        }
                    }
                }
                saveLocaLization(BuildingLocalization.class, localizationMap.values(), fetchedItem.getId());
            }
            itemsDao.createOrUpdate(fetchedItem);
        }
    }

    private void fetchLocations(JSONObject jObject) throws JSONException {
        JSONArray           updatedItems    = jObject.getJSONArray("updated");
        JSONArray           deletedItems    = jObject.getJSONArray("deleted");
        int                 i               = 0;
        JSONObject          fieldData;
        JSONObject          data;
        LocationModel       fetchedItem;
        LocationLocalization        itemLocalisation;
        String              value;
        String              field;
        int itemId;

        RuntimeExceptionDao<LocationModel, Integer>   itemsDao   = dbHelper.getLocationModelDAO();

        for (i = 0; i < deletedItems.length(); i ++) {
            itemId  = deletedItems.getInt(i);

            itemsDao.deleteById(itemId);
            removeLocalization(LocationLocalization.class, itemId);
        }

        for (i = 0; i < updatedItems.length(); i ++) {
            fetchedItem = new LocationModel();
            data        = updatedItems.getJSONObject(i);
            data        = data.getJSONObject("fields");

            fetchedItem.setFloor(data.optInt("floor"));
            fetchedItem.setId(data.optInt("id"));
            fetchedItem.setCode(data.optString("code"));
            fetchedItem.setOrder(data.optInt("order", Integer.MAX_VALUE));
            fetchedItem.setFictive(data.optBoolean("fictive", false));
            fetchedItem.setUsedForMeetings(data.optBoolean("usedForMeetings", false));

            removeLocalization(LocationLocalization.class, fetchedItem.getId());

            if (data.has("localization")) {
                HashMap<String, LocationLocalization>       localizationMap = new HashMap<>();
                JSONArray                                   localizationArray;
                localizationArray = data.getJSONArray("localization");

                for (int l = 0; l < localizationArray.length(); l ++) {
                    fieldData = localizationArray.getJSONObject(l);
                    value     = fieldData.optString("locale");

                    if (Global.availableLanguages.contains(value)) {
                        itemLocalisation = localizationMap.get(value);

                        if (itemLocalisation == null) {
                            itemLocalisation = new LocationLocalization();
                            itemLocalisation.setOwnerId(fetchedItem.getId());
                            itemLocalisation.setLanguage(value);
                            localizationMap.put(value, itemLocalisation);
                        }

                        value = fieldData.optString("value");
                        field = fieldData.getString("field");
                        if (field.equals("title")) {
                            itemLocalisation.setTitle(value);
                        }
                    }
                }

                saveLocaLization(LocationLocalization.class, localizationMap.values(), fetchedItem.getId());
            }

            itemsDao.createOrUpdate(fetchedItem);
        }
    }

    private void fetchTimeLineLocations(JSONObject jObject) throws JSONException {
        JSONArray                   updatedItems    = jObject.getJSONArray("updated");
        JSONArray                   deletedItems    = jObject.getJSONArray("deleted");
        TimeLineLocationModel       fetchedItem;
        TimeLineLocationLocalization        itemLocalization;
        JSONObject                      fieldData;
        JSONObject                      data;
        String                          value;
        String                          field;
        int                             i           = 0;
        int itemId;

        RuntimeExceptionDao<TimeLineLocationModel, Integer> itemsDao   = dbHelper.getTimeLineLocationsDAO();

        for (i = 0; i < deletedItems.length(); i ++) {
            itemId  = deletedItems.getInt(i);

            itemsDao.deleteById(itemId);
            removeLocalization(TimeLineLocationLocalization.class, itemId);
        }

        for (i = 0; i < updatedItems.length(); i ++) {
            fetchedItem = new TimeLineLocationModel();
            data        = updatedItems.getJSONObject(i);
            data        = data.getJSONObject("fields");

            fetchedItem.setId(data.optInt("id"));
            fetchedItem.setOrder(data.optInt("order", Integer.MAX_VALUE));

            removeLocalization(TimeLineLocationLocalization.class, fetchedItem.getId());

            if (data.has("localization")) {
                HashMap<String, TimeLineLocationLocalization>           localizationMap = new HashMap<>();
                JSONArray                                               localizationArray;
                localizationArray = data.getJSONArray("localization");

                for (int l = 0; l < localizationArray.length(); l ++) {
                    fieldData = localizationArray.getJSONObject(l);
                    value     = fieldData.optString("locale");

                    if (Global.availableLanguages.contains(value)) {
                        itemLocalization = localizationMap.get(value);

                        if (itemLocalization == null) {
                            itemLocalization = new TimeLineLocationLocalization();
                            itemLocalization.setOwnerId(fetchedItem.getId());
                            itemLocalization.setLanguage(value);
                            localizationMap.put(value, itemLocalization);
                        }

                        value = fieldData.optString("value");
                        field = fieldData.getString("field");
                        if (field.equals("title")) {
                            itemLocalization.setTitle(value);
                        }
                    }
                }

                saveLocaLization(TimeLineLocationLocalization.class, localizationMap.values(), fetchedItem.getId());
            }

            itemsDao.createOrUpdate(fetchedItem);
        }
    }

    private void fetchTags(JSONObject jObject) throws JSONException {
        JSONArray           updatedItems    = jObject.getJSONArray("updated");
        JSONArray           deletedItems    = jObject.getJSONArray("deleted");
        int                 i               = 0;
        JSONObject          fieldData;
        JSONObject          data;
        String              value;
        String              field;
        TagModel            fetchedItem;
        TagsLocalization    itemLocalization;
        int itemId;

        RuntimeExceptionDao<TagModel, Integer> itemsDAO = dbHelper.getTagsDAO();

        for (i = 0; i < deletedItems.length(); i ++) {
            itemId  = deletedItems.getInt(i);

            itemsDAO.deleteById(itemId);
            removeLocalization(TagsLocalization.class, itemId);
        }

        for (i = 0; i < updatedItems.length(); i ++) {
            fetchedItem = new TagModel();
            data        = updatedItems.getJSONObject(i);
            data        = data.getJSONObject("fields");

            fetchedItem.setId(data.optInt("id"));
            fetchedItem.setSequenceNumber(data.optInt("order", Integer.MAX_VALUE));
            fetchedItem.setAndConditional(data.optBoolean("andCondition", false));
            fetchedItem.setGroupId(data.optInt("groupId"));

            removeLocalization(TagsLocalization.class, fetchedItem.getId());

            if (data.has("localization")) {
                HashMap<String, TagsLocalization>   localizationMap = new HashMap<>();
                JSONArray                           localizationArray;
                localizationArray = data.getJSONArray("localization");

                for (int l = 0; l < localizationArray.length(); l ++) {
                    fieldData       = localizationArray.getJSONObject(l);
                    value           = fieldData.optString("locale");

                    if (Global.availableLanguages.contains(value)) {
                        itemLocalization = localizationMap.get(value);

                        if (itemLocalization == null) {
                            itemLocalization = new TagsLocalization();
                            itemLocalization.setOwnerId(fetchedItem.getId());
                            itemLocalization.setLanguage(value);
                            localizationMap.put(value, itemLocalization);
                        }

                        value = fieldData.optString("value");
                        field = fieldData.getString("field");
                        if (field.equals("title")) {
                            itemLocalization.setTitle(value);
                        }
                    }
                }

                saveLocaLization(TagsLocalization.class, localizationMap.values(), fetchedItem.getId());
            }

            itemsDAO.createOrUpdate(fetchedItem);
        }
    }

    private void fetchTagsGroups(JSONObject jObject) throws JSONException {
        JSONArray               updatedItems    = jObject.getJSONArray("updated");
        JSONArray               deletedItems    = jObject.getJSONArray("deleted");
        int                     i               = 0;
        JSONObject              fieldData;
        JSONObject              data;
        String                  value;
        String                  field;
        TagGroupModel            fetchedItem;
        TagGroupsLocalization    itemLocalization;
        int itemId;

        RuntimeExceptionDao<TagGroupModel, Integer> itemsDAO = dbHelper.getTagGroupsDAO();

        for (i = 0; i < deletedItems.length(); i ++) {
            itemId  = deletedItems.getInt(i);

            itemsDAO.deleteById(itemId);
            removeLocalization(TagGroupsLocalization.class, itemId);
        }


        for (i = 0; i < updatedItems.length(); i ++) {
            fetchedItem = new TagGroupModel();
            data        = updatedItems.getJSONObject(i);
            data        = data.getJSONObject("fields");

            fetchedItem.setId(data.optInt("id"));
            fetchedItem.setSequenceNumber(data.optInt("order", Integer.MAX_VALUE));
            fetchedItem.setForUser(data.optBoolean("userGroup", false));
            fetchedItem.setForTimeline(data.optBoolean("timelineGroup", false));

            removeLocalization(TagGroupsLocalization.class, fetchedItem.getId());

            if (data.has("localization")) {
                HashMap<String, TagGroupsLocalization>  localizationMap     = new HashMap<>();
                JSONArray                               localizationArray;
                localizationArray = data.getJSONArray("localization");

                for (int l = 0; l < localizationArray.length(); l ++) {
                    fieldData = localizationArray.getJSONObject(l);
                    value     = fieldData.optString("locale");

                    if (Global.availableLanguages.contains(value)) {
                        itemLocalization = localizationMap.get(value);

                        if (itemLocalization == null) {
                            itemLocalization = new TagGroupsLocalization();
                            itemLocalization.setOwnerId(fetchedItem.getId());
                            itemLocalization.setLanguage(value);
                            localizationMap.put(value, itemLocalization);
                        }

                        value = fieldData.optString("value");
                        field = fieldData.getString("field");
                        if (field.equals("title")) {
                            itemLocalization.setTitle(value);
                        }
                    }
                }

                saveLocaLization(TagGroupsLocalization.class, localizationMap.values(), fetchedItem.getId());
            }

            itemsDAO.createOrUpdate(fetchedItem);
        }
    }

    private void fetchExhibitors(JSONObject jObject) throws JSONException {
        JSONArray           updatedItems    = jObject.getJSONArray("updated");
        JSONArray           deletedItems    = jObject.getJSONArray("deleted");
        int                 i               = 0;
        JSONObject          fieldData;
        JSONObject          data;
        String              value;
        String              field;
        ExhibitorModel      fetchedItem;
        ExhibitorLocalization itemLocalization;
        int itemId;

        RuntimeExceptionDao<ExhibitorModel, Integer>    itemsDAO            = dbHelper.getExhibitorsDAO();
        RuntimeExceptionDao<TagsRelations, Integer>     tagsRelationsDao    = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<ItemRelations, Integer>     itemRelationsDao    = dbHelper.getItemRelationsDAO();

        for (i = 0; i < deletedItems.length(); i ++) {
            itemId  = deletedItems.getInt(i);

            itemsDAO.deleteById(itemId);
            removeLocalization(ExhibitorLocalization.class, itemId);
            deleteTagsRelations(2, itemId, tagsRelationsDao);
            deleteItemRelations(2, 3, itemId, true, itemRelationsDao);
            deleteItemRelations(2, 4, itemId, true, itemRelationsDao);
            deleteItemRelations(2, 62, itemId, true, itemRelationsDao);
            deleteItemRelations(2, 29, itemId, true, itemRelationsDao);
        }

        for (i = 0; i < updatedItems.length(); i ++) {
            data        = updatedItems.getJSONObject(i);
            data        = data.getJSONObject("fields");

            fetchedItem = new ExhibitorModel();
            itemId      = data.optInt("id");

            fetchedItem.setId(itemId);
            fetchedItem.setAddress(data.optString("post-address"));
            fetchedItem.setPhone(data.optString("phone"));
            fetchedItem.setCellPhone(data.optString("cell_phone"));
            fetchedItem.setEmail(data.optString("email"));
            fetchedItem.setWebsite(data.optString("web-site"));
            fetchedItem.setWebsite2(data.optString("web-site2"));
            fetchedItem.setWebsite3(data.optString("web-site3"));
            fetchedItem.setImage(data.optInt("logo-id", -1));
            fetchedItem.setFacebook(data.optString("facebook_url"));
            fetchedItem.setTwitter(data.optString("twitter_url"));
            fetchedItem.setLinkedInUrl(data.optString("linkedinUrl"));
            fetchedItem.setYoutube(data.optString("youtubeUrlLink"));
            fetchedItem.setBrochureLink(data.optString("broshureUrl"));
            fetchedItem.setFaxNumber(data.optString("fax"));
            fetchedItem.setContactPerson(data.optString("contact_person"));
            fetchedItem.setLatitude((float)data.optDouble("latitude", 0));
            fetchedItem.setLongitude((float)data.optDouble("longitude", 0));
            fetchedItem.setIsInEvent(data.optBoolean("hasAccount"));
            fetchedItem.setEventId(data.optInt("accountId", 0));

            removeLocalization(ExhibitorLocalization.class, itemId);
            deleteTagsRelations(2, itemId, tagsRelationsDao);
            deleteItemRelations(2, 3, itemId, true, itemRelationsDao);
            deleteItemRelations(2, 4, itemId, true, itemRelationsDao);
            deleteItemRelations(2, 62, itemId, true, itemRelationsDao);
            deleteItemRelations(2, 29, itemId, true, itemRelationsDao);

            fetchTagsRelations(2, fetchedItem.getId(), data, tagsRelationsDao);
            fetchItemRelationsFromArray("speakers", 2, 4, itemId, data, true, itemRelationsDao);
            fetchItemRelationsFromArray("users", 2, 62, itemId, data, true, itemRelationsDao);
            fetchItemRelationsFromArray("facilities", 2, 29, itemId, data, true, itemRelationsDao);
            fetchItemRelationsFromArray("locations", 2, 3, itemId, data, true, itemRelationsDao);

            if (data.has("localization")) {
                HashMap<String, ExhibitorLocalization>  localisationMap = new HashMap<>();
                JSONArray                               localizationArray;
                localizationArray = data.getJSONArray("localization");

                for (int l = 0; l < localizationArray.length(); l ++) {
                    fieldData = localizationArray.getJSONObject(l);
                    value     = fieldData.optString("locale");

                    if (Global.availableLanguages.contains(value)) {
                        itemLocalization = localisationMap.get(value);

                        if (itemLocalization == null) {
                            itemLocalization = new ExhibitorLocalization();
                            itemLocalization.setOwnerId(itemId);
                            itemLocalization.setLanguage(value);
                            localisationMap.put(value, itemLocalization);
                        }

                        value     = fieldData.optString("value");
                        field     = fieldData.optString("field");

                        if (field.equals("title")) {
                            itemLocalization.setTitle(value);
                        } else if (field.equals("brief-description")) {
                            itemLocalization.setBriefDescription(value);
                        } else if (field.equals("full-description")) {
                            itemLocalization.setFullDescription(value);
                        }
                    }
                }

                saveLocaLization(ExhibitorLocalization.class, localisationMap.values(), itemId);
            }

            // Keep the favorite flag of the stored exhibitor
            fetchedItem.setFavorite(false);
            ExhibitorModel tmpItem = itemsDAO.queryForId(itemId);
            if (tmpItem != null)
                fetchedItem.setFavorite(tmpItem.isFavorite());

            itemsDAO.createOrUpdate(fetchedItem);
        }
    }
}
