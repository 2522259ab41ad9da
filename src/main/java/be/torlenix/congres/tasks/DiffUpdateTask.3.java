package be.torlenix.congres.tasks;

import android.text.TextUtils;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.localization.ContentListLocalization;
import be.torlenix.congres.models.localization.ContentPageLocalization;
import be.torlenix.congres.models.localization.FloorLocalization;
import be.torlenix.congres.models.localization.PushNotificationsLocalization;
import be.torlenix.congres.models.localization.VideoItemLocalization;
import be.torlenix.congres.models.mainmodels.ContentListModel;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.models.mainmodels.FloorModel;
import be.torlenix.congres.models.mainmodels.ImageModel;
import be.torlenix.congres.models.mainmodels.LocationMapShape;
import be.torlenix.congres.models.mainmodels.ProgramTheme;
import be.torlenix.congres.models.mainmodels.PushNotificationModel;
import be.torlenix.congres.models.mainmodels.SubmoduleModel;
import be.torlenix.congres.models.mainmodels.VideoItemModel;
import be.torlenix.congres.models.relations.TagsRelations;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.FloorMapParser;
import be.torlenix.congres.utils.ImageUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
	private SQLiteDataHelper dbHelper;
	private int eventId;
	public static class UpdateResult{
		private boolean isSuccess = false;
		private int eventId = 0;
		public UpdateResult(boolean isSuccess, int eventId) {
			super();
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



	private void fetchVideoItems(JSONObject jObjServerUpdate) throws JSONException {
		JSONArray jUpdated = jObjServerUpdate.getJSONArray("updated");
		JSONArray jDeleted = jObjServerUpdate.getJSONArray("deleted");

		RuntimeExceptionDao<VideoItemModel, Integer> videoItemsDAO = dbHelper.getVideoItemDAO();
		for (int i = 0; i < jDeleted.length(); i++) {
			int id = jDeleted.getInt(i);
			videoItemsDAO.deleteById(id);
			removeLocalization(VideoItemLocalization.class, id);
		}

		for (int i = 0; i < jUpdated.length(); i++) {
			JSONObject jDataWrapper =  jUpdated.getJSONObject(i);
			JSONObject itemData = jDataWrapper.getJSONObject("fields");

			VideoItemModel model = new VideoItemModel();
			model.setId(itemData.optInt("id"));
			model.setLink(itemData.optString("youtubeUrlLink"));
			model.setIdentifier(itemData.optString("youtubeId"));
			model.setOrder(itemData.optInt("order"));
			model.setAlbum(itemData.optInt("videoAlbumId"));
			model.setImage(itemData.optInt("logo-id"));
			
			//if already exists then delete all localization
			removeLocalization(VideoItemLocalization.class,model.getId());
			//insert new one
			if(itemData.has("localization")){

				//each localization entry is set of this format: { "field": "<title>", "locale": "<en-gb>", "value": "<value>" } 
				HashMap<String,VideoItemLocalization> localizations = new HashMap<String, VideoItemLocalization>();
				JSONArray locArray = itemData.getJSONArray("localization");
				for(int j=0;j<locArray.length();j++){
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)){
						VideoItemLocalization loc = localizations.get(locale);
						//if there is no object for this locale then create it
						if(loc == null){
							loc = new VideoItemLocalization();
							loc.setOwnerId(model.getId());
							loc.setLanguage(locale);
							localizations.put(locale,loc);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");

						if(field.equals("title")){
							loc.setTitle(value);
						}
					}
				}

				saveLocaLization(VideoItemLocalization.class, localizations.values(),model.getId());
			}

			videoItemsDAO.createOrUpdate(model);
		}
	}

	private boolean updateNavigationContentList = false;
	private void fetchContentList(JSONObject jSection) throws JSONException, ParseException {
		JSONArray jUpdated = jSection.getJSONArray("updated");
		JSONArray jDeleted = jSection.getJSONArray("deleted");



		RuntimeExceptionDao<ContentListModel, Integer> contListDAO = dbHelper.getContentListDao();
		RuntimeExceptionDao<SubmoduleModel, Integer> subModuleDAO = dbHelper.getSubModuleDAO();
		for (int i = 0; i < jDeleted.length(); i++) {
			int id = jDeleted.getInt(i);
			contListDAO.deleteById(id);

			removeLocalization(ContentListLocalization.class, id);
			updateNavigationContentList = true;
		}

		for (int i = 0; i < jUpdated.length(); i++) {
			JSONObject jDataWrapper = jUpdated.getJSONObject(i);
			JSONObject jContListItem = jDataWrapper.getJSONObject("fields");

			ContentListModel model = new ContentListModel();
			model.setId(jContListItem.optInt("id"));
			model.setImage(jContListItem.optInt("logo-id"));
			model.setOrder(jContListItem.optInt("order"));
			model.setContent(jContListItem.optString("content"));
			model.setEventId(jContListItem.optInt("accountId", 0));
			model.setParentId(jContListItem.optInt("parentId", -1));
			int typeCode = jContListItem.optInt("type", 0);
			if (jContListItem.has("submodule")) {
				JSONObject jSubmod = jContListItem.getJSONObject("submodule");
				//create submodule
				SubmoduleModel subModule = new SubmoduleModel();
				subModule.setId(jSubmod.getInt("id"));
				int actionType = jSubmod.optInt("actionType", 0);
				subModule.setActionType(actionType);
				model.setSubmodule(subModule.getId());
				subModuleDAO.createIfNotExists(subModule);
				if(actionType == 51){
					updateNavigationContentList = true;
				}
			}

			switch (typeCode) {
				case 1:
					model.setContentType(ContentListModel.ContentType.WEB_CONTAINER);
					break;
				case 2:
					model.setContentType(ContentListModel.ContentType.CONTENT_PAGE);
					break;
				case 3:
					model.setContentType(ContentListModel.ContentType.MODULE);
					break;
				case 4:
					model.setContentType(ContentListModel.ContentType.CONTENT_PAGE);
					break;
				case 5:
					model.setContentType(ContentListModel.ContentType.SPECIAL);
					break;
				case 6:
					model.setContentType(ContentListModel.ContentType.CATEGORY);
					break;
				case 7:
					model.setContentType(ContentListModel.ContentType.DIVIDER);
					break;
			}

			//if already exists then delete all localization
			removeLocalization(ContentListLocalization.class, model.getId());

			if (jContListItem.has("localization")) {

				//each localization entry is set of this format: { "field": "<title>", "locale": "<en-gb>", "value": "<value>" }
				HashMap<String, ContentListLocalization> localizations = new HashMap<String, ContentListLocalization>();
				JSONArray locArray = jContListItem.getJSONArray("localization");
				for (int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)){

						ContentListLocalization localization = localizations.get(locale);
						//if there is no object for this locale then create it
						if (localization == null) {
							localization = new ContentListLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");

						if ("title".equals(field)) {
							localization.setTitle(value);
						} else if (!"brief-description".equals(field)) {
							if ("full-description".equals(field)) {

							}
						}
					}

				}

				saveLocaLization(ContentListLocalization.class, localizations.values(), model.getId());
			}

			contListDAO.createOrUpdate(model);
		}
	}

	private boolean updateNotificationsForUser = false;
	private void fetchNotifications(JSONObject jsonObject) throws JSONException, ParseException  {
		JSONArray jUpdated = jsonObject.getJSONArray("updated");
		JSONArray jDeleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<PushNotificationModel, Integer> notificationsDAO = dbHelper.getPushNotificationDao();
		for (int i = 0; i < jDeleted.length(); i++) {
			int id = jDeleted.getInt(i);
			notificationsDAO.deleteById(id);
			removeLocalization(PushNotificationsLocalization.class, id);
		}

		for (int i = 0; i < jUpdated.length(); i++) {
			JSONObject jDataWrapper = jUpdated.getJSONObject(i);
			JSONObject jData = jDataWrapper.getJSONObject("fields");
			

			int id = jData.optInt("id");

			PushNotificationModel model = new PushNotificationModel();
			model.setId(id);
			model.setEventId(jData.optInt("accountId", 0));
			model.setTimeStamp(DateUtils.JSON.parse(jData.optString("sentAtUtc")).getTime());
			model.setContentData(jData.optString("value"));

			if(!jData.has("localization")){
				model.setTitle(jData.optString("title"));
				model.setMessage(jData.optString("message"));
			}

			model.setContentActionType(jData.optInt("actionType", -1));
			model.setForUser(this.updateNotificationsForUser);

			try {
				List<PushNotificationModel> models = notificationsDAO.queryBuilder().where().eq("_id", id).query();
				if (models.isEmpty()) {
					model.setIsNew(true);
				} else {
					model.setIsNew(models.get(0).isNew());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			//if already exists then delete all localization from old data
			removeLocalization(PushNotificationsLocalization.class,model.getId());

			//do the same as for content lists
			if (jData.has("localization")) {

				//each localization entry is set of this format: { "field": "<title>", "locale": "<en-gb>", "value": "<value>" }
				HashMap<String, PushNotificationsLocalization> localizations = new HashMap<String, PushNotificationsLocalization>();
				JSONArray locArray = jData.getJSONArray("localization");
				for (int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");

					if(Global.availableLanguages.contains(locale)){
						PushNotificationsLocalization localization = localizations.get(locale);
						//if there is no object for this locale then create it
						if (localization == null) {
							localization = new PushNotificationsLocalization();
							localization.setOwnerId(id);
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");

						if (field.equals("title")) {
							localization.setTitle(value);
						} else if (field.equals("message")) {
							localization.setMessage(value);
						}
					}
				}

				saveLocaLization(PushNotificationsLocalization.class, localizations.values(), id);
			}

			notificationsDAO.createOrUpdate(model);

		}
	}

	private void fetchProgramThemes(JSONObject jSection) throws JSONException {
		JSONArray jUpdated = jSection.getJSONArray("updated");
		JSONArray jDeleted = jSection.getJSONArray("deleted");

		RuntimeExceptionDao<ProgramTheme, Integer> programThemeDAO = dbHelper.getProgramThemeDAO();
		for (int i = 0; i < jDeleted.length(); i++) {
			int id = jDeleted.getInt(i);
			programThemeDAO.deleteById(id);
		}

		for (int i = 0; i < jUpdated.length(); i++) {
			JSONObject jDataWrapper = jUpdated.getJSONObject(i);
			JSONObject jsonData = jDataWrapper.getJSONObject("fields");

			ProgramTheme theme = new ProgramTheme();
			theme.setColor(jsonData.optString("color-hex"));
			theme.setId(jsonData.optInt("id"));

			programThemeDAO.createOrUpdate(theme);
		}
	}

	public static void fetchLogos(JSONObject jArrLogos,SQLiteDataHelper dbHelper) throws JSONException {
		JSONArray jUpdated = jArrLogos.getJSONArray("updated");
		JSONArray jDeleted = jArrLogos.getJSONArray("deleted");

		RuntimeExceptionDao<ImageModel, Integer> imageDAO = dbHelper.getImageDAO();
		for (int i = 0; i < jDeleted.length(); i++) {
			final int id = jDeleted.getInt(i);
			ImageUtils.deleteImage(id);
		}

		for (int i = 0; i < jUpdated.length(); i++) { 
			JSONObject jDataWrapper = jUpdated.getJSONObject(i);
			JSONObject jsonData = jDataWrapper.getJSONObject("fields"); 
			String imageUrl = jsonData.optString("link");
			int imageId = jsonData.getInt("id");
			ImageModel model = new ImageModel();
			model.setId(imageId);
			model.setUrl(imageUrl);
			model.setOriginalUrlColumn(jsonData.optString("originalLink"));
			try {
				//gallery images are not downloaded here, the model is saved either way
				if(!dbHelper.getPreparedQueries().isGalleryImage(imageId)){
					NetworkRequest req = new NetworkRequest(imageUrl);
					Network.downloadImage(ImageUtils.getImageFile(imageId), req);
				}//if

				imageDAO.createOrUpdate(model);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} // end for
	}

	private boolean hasContentPageForEvent;
	private void fetchContentPages(JSONObject jArrContentPages) throws JSONException, ParseException {
		JSONArray jUpdated = jArrContentPages.getJSONArray("updated");
		JSONArray jDeleted = jArrContentPages.getJSONArray("deleted");
		int actionType = 1003;

		RuntimeExceptionDao<ContentPageModel, Integer> articlesDAO = dbHelper.getContentPagesDAO();
		RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();
		hasContentPageForEvent = jUpdated.length() != 0;

		for (int i = 0; i < jDeleted.length(); i++) {
			int id = jDeleted.getInt(i);
			articlesDAO.deleteById(id);
			removeLocalization(ContentPageLocalization.class, id);
			deleteTagsRelations(actionType, id, tagsRelationsDAO);
		}

		for (int i = 0; i < jUpdated.length(); i++) {
			JSONObject jDataWrapper = jUpdated.getJSONObject(i);
			JSONObject jsonData = jDataWrapper.getJSONObject("fields");

			ContentPageModel model = new ContentPageModel();
			final int eventId = jsonData.optInt("accountId", 0);
			int id = jsonData.getInt("id");
			model.setId(id);
			model.setCode(jsonData.optString("code"));
			model.setLinkedIn(jsonData.optString("linkedinUrl"));
			model.setTwitter(jsonData.optString("twitterUrl"));
			model.setFacebook(jsonData.optString("facebookUrl"));
			model.setPhone(jsonData.optString("phone"));
			model.setEmail(jsonData.optString("email"));
			model.setWebSite(jsonData.optString("websiteUrl"));
			model.setPdfUrl(jsonData.optString("pdfUrl"));
			model.setYoutube(jsonData.optString("youtube"));
			model.setImage(jsonData.optInt("logo-id", -1));
			model.setLocation(jsonData.optInt("locationId"));

			JSONObject locData = jsonData.getJSONObject("address");

			model.setLongitude((float) locData.optDouble("longitude", 0));
			model.setLatitude((float) locData.optDouble("latitude", 0));

			model.setOrder(jsonData.optInt("order", Integer.MAX_VALUE));
			model.setActionType(jsonData.optInt("actionType", 0));
			model.setEventId(eventId);
			model.setPrice(jsonData.optString("price"));
			model.setContactPerson(jsonData.optString("contactPerson"));
			model.setActionBarColor(jsonData.optString("actionBarColor"));
			model.setButtonsColor(jsonData.optString("buttonColor"));

			if (!jsonData.optString("startTimeUtc").isEmpty()) {
				model.setStartTime(DateUtils.getContentPagesUTC().parse(jsonData.optString("startTimeUtc")));
			}
			if (!jsonData.optString("endTimeUtc").isEmpty()) {
				model.setEndTime(DateUtils.getContentPagesUTC().parse(jsonData.optString("endTimeUtc")));
			}

			this.eventId = eventId;

			String street = locData.optString("street");
			String postalCode = locData.optString("postalCode");
			String city = locData.optString("city");
			String country = locData.optString("country");
			String addressText = "";
			if (!street.isEmpty()) {
				addressText += street;
			}
			if (!postalCode.isEmpty()) {
				addressText += String.format(street.isEmpty() ? "%s " : " - %s ", postalCode);
			}
			if (!city.isEmpty()) {
				addressText += String.format((street.isEmpty() && postalCode.isEmpty()) ? "%s" : "- %s", city);
			}
			if (!country.isEmpty()) {
				addressText += String.format((street.isEmpty() && postalCode.isEmpty() && city.isEmpty()) ? "%s" : ", %s", country);
			}

			model.setAddress(addressText.replaceAll(" ,", ","));

			// if already exists then delete all localization
			removeLocalization(ContentPageLocalization.class, model.getId());
			deleteTagsRelations(actionType, id, tagsRelationsDAO);
			fetchTagsRelations(actionType, id, jsonData, tagsRelationsDAO);

			if (jsonData.has("localization")) {

				// each localization entry is set of this format: { "field":
				// "<title>", "locale": "<en-gb>", "value": "<value>" }
				HashMap<String, ContentPageLocalization> localizations = new HashMap<String, ContentPageLocalization>();
				JSONArray locArray = jsonData.getJSONArray("localization");
				for (int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)){
						ContentPageLocalization localization = localizations.get(locale);
						// if there is no object for this locale then create it
						if (localization == null) {
							localization = new ContentPageLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");

						if (field.equals("title")) {
							localization.setTitle(value);
						} else if (field.equals("description")) {
							localization.setContent(value); // description
						}
					}
				}
				saveLocaLization(ContentPageLocalization.class, localizations.values(), model.getId());
			}

			articlesDAO.createOrUpdate(model);
		} // end for
	}
	

	private void fetchFloors(JSONObject jSection) throws JSONException {
		JSONArray jUpdated = jSection.getJSONArray("updated");
		JSONArray jDeleted = jSection.getJSONArray("deleted");

		RuntimeExceptionDao<FloorModel, Integer> floorsDAO = dbHelper.getFloorsDAO();
		RuntimeExceptionDao<LocationMapShape, Integer> locationsMapShapesDAO = dbHelper.getLocationMapShapeDAO();

		for (int i = 0; i < jDeleted.length(); i++) {
			int id = jDeleted.getInt(i);
			floorsDAO.deleteById(id);
			removeLocalization(FloorLocalization.class, id);
			locationsMapShapesDAO.delete(locationsMapShapesDAO.queryForEq("floor", id));
		}

		for (int i = 0; i < jUpdated.length(); i++) {
			FloorModel model = new FloorModel();
			JSONObject jFloor = jUpdated.getJSONObject(i).getJSONObject("fields");
			model.setId(jFloor.optInt("id"));
			model.setBuilding(jFloor.optInt("building"));
			model.setOrder(jFloor.optInt("order", Integer.MAX_VALUE));
			model.setCode(jFloor.optString("code"));
			model.setMap(jFloor.optString("map"));
			model.setOverview(jFloor.optBoolean("isOverview", false));
			model.setMapScale((float) jFloor.optDouble("mapScale", 1));

			// delete all LocationMapShapes from current floor
			locationsMapShapesDAO.delete(locationsMapShapesDAO.queryForEq("floor", model.getId()));

			removeLocalization(FloorLocalization.class, model.getId());

			if (!TextUtils.isEmpty(model.getMap())) {
				try {
					NetworkRequest request = new NetworkRequest(model.getMap());
					String html = Network.doRequest(request).readResponse();
					FloorMapParser parser = new FloorMapParser(html);
					String imageUrl = parser.getImageLink();
					if (!TextUtils.isEmpty(imageUrl)) {
						File imageFile = ImageUtils.getImageFileForFloor(model.getId());
						Network.downloadImage(true, imageFile, new NetworkRequest(imageUrl));
					}

					List<LocationMapShape> locationMapShapes = parser.getShapes(model.getId());
					for (LocationMapShape s : locationMapShapes) {						
						locationsMapShapesDAO.createOrUpdate(s);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// insert new localizations, if exists
			if (jFloor.has("localization")) {

				// each localization entry is set of this format: { "field": "<title>", "locale": "<en-gb>", "value": "<value>" }
				HashMap<String, FloorLocalization> localizations = new HashMap<String, FloorLocalization>();
				JSONArray locArray = jFloor.getJSONArray("localization");
				for (int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");

					if(Global.availableLanguages.contains(locale)){

						FloorLocalization localization = localizations.get(locale);
						// if there is no object for this locale then create it
						if (localization == null) {
							localization = new FloorLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String localizationValue = fieldData.optString("value");
						String field = fieldData.optString("field");

						if (field.equals("title")) {
							localization.setTitle(localizationValue);
						}
					}
				}

				saveLocaLization(FloorLocalization.class,localizations.values(), model.getId());
			}

			// create model in db
			floorsDAO.createOrUpdate(model);

		}
	}

}
