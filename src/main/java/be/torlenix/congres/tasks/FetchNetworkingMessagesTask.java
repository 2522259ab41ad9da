/*
 * Background sync of the networking message feeds into the local database, returning whether the
 * server sent any sections. fetchMessagesSync does the work and can be called directly with a
 * helper the caller owns; doInBackground only wraps it between getHelper and releaseHelper. It can
 * request public messages and, when a self user exists, private messages. Each request sends the
 * last version stored in Settings and saves the response's last-version afterwards. Each response
 * holds a list of sections, dispatched by title to static helpers that upsert "updated" entries by
 * id and delete "deleted" ids through the matching DAO. Any exception ends the sync and reports
 * false.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.text.Html;

import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ImageModel;
import be.torlenix.congres.models.mainmodels.MMChatModel;
import be.torlenix.congres.models.mainmodels.MMOtherModel;
import be.torlenix.congres.models.mainmodels.MMmodel;
import be.torlenix.congres.models.relations.TagsRelations;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task which fetches new messages for networking and stores it in database
 *
 */
@SuppressWarnings("unchecked")
public class FetchNetworkingMessagesTask extends BaseAsyncTask<Boolean> {

	/**
	 * Controls only the public feed; the private feed is requested whenever a self user exists.
	 */
	private boolean getPublicMessages;

	public FetchNetworkingMessagesTask(Context context, boolean isNeedDialog, boolean getPublicMessages) {
		super(context, isNeedDialog);
		this.getPublicMessages = getPublicMessages;
	}

	@Override
	protected Boolean doInBackground(Void... p) {
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			// Returns the sync result directly; the finally block releases the helper obtained on
			// the line above.
			return fetchMessagesSync(getContext(), dbHelper, getPublicMessages);
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * Does not release dbHelper, so callers must open it before the call and release it
	 * themselves. Returns true when either feed returned at least one section.
	 */
	public static boolean fetchMessagesSync(Context context, SQLiteDataHelper dbHelper, boolean getPublicMessages) {
		boolean haveData = false;
		try {
			// When no version is stored yet, "0" is sent as the version.
			String clientVersion = Settings.get().getString("mm_client_version", "0");
			String privateVersion = Settings.get().getString("mm_private_version", "0");
			// A result of -1 skips only the private feed; the public feed is still fetched if
			// requested.
			int currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);

			HashMap<String, String> httpHeaders = new HashMap<>();
			httpHeaders.put("Accept", "json");
			httpHeaders.put("EO-Event-Code", "394");

			if(getPublicMessages) {
				String url = ApiUrls.get(dbHelper,"meetandmatch.svc/messages/{version}").replace("{version}", clientVersion);

				// The response status is not examined; a body that is not a JSON object with a
				// "sections" array throws, and the method returns false.
				String response = Network.doRequest(new NetworkRequest(url, null, NetworkRequest.Method.GET,httpHeaders)).readResponse();

				JSONObject json = new JSONObject(response);

				JSONArray sections = json.getJSONArray("sections");

				if(sections.length() !=0)
					haveData = true;
				else
					haveData = false;

				for (int i = 0; i < sections.length(); i++) {
					JSONObject tempJsonObject = sections.getJSONObject(i);
					String title = tempJsonObject.optString("title");
					// Titles match case-insensitively, unknown titles are ignored, and "logos"
					// sections are handled in both feeds.
					if (title.equalsIgnoreCase("mm_messages")) {
						fetchMMMessage(tempJsonObject, dbHelper.getMessageMbDAO(), dbHelper.getTagsRelationsDAO());

					}
					if (title.equalsIgnoreCase("twitter_messages")) {
						fetchTwitterMessage(tempJsonObject, dbHelper.getMessageOtherDAO());

					}
					if (title.equalsIgnoreCase("logos")) {
						fetchLogos(tempJsonObject, dbHelper.getImageDAO());
					}


				}

				// Stored only after all sections are processed; a response without "last-version"
				// stores "0".
				Settings.get().putString("mm_client_version",String.valueOf(json.optInt("last-version", 0)));
			}
			if(currentUserId != -1) {
				// For user 42 with stored private version 7, this builds the base URL followed by
				// "/42/7".
				String url = String.format("%s/%d/%s", ApiUrls.get(dbHelper, "meetandmatch.svc/private/messages"),currentUserId,privateVersion);

				String response = Network.doRequest(new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders)).readResponse();

				JSONObject json = new JSONObject(response);

				JSONArray sections = json.getJSONArray("sections");

				// Only an empty public result is overwritten here, so a true from the public feed
				// is kept.
				if(!haveData) {
					if (sections.length() != 0)
						haveData = true;
					else
						haveData = false;
				}
				for (int i = 0; i < sections.length(); i++) {
					JSONObject tempJsonObject = sections.getJSONObject(i);
					String title = tempJsonObject.optString("title");
					if (title.equalsIgnoreCase("mm_private_messages")) {
						fetchMMChatMessage(tempJsonObject, dbHelper.getMessageChatDAO());
					}
					if (title.equalsIgnoreCase("logos")) {
						fetchLogos(tempJsonObject, dbHelper.getImageDAO());
					}
				}

				// As with the public feed, the version advances only after every private section
				// is applied.
				Settings.get().putString("mm_private_version",String.valueOf(json.optInt("last-version", 0)));
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Also discards an earlier true, so a sync that wrote some rows before failing still
			// reports false.
			haveData = false;
		}

		return haveData;
	}

	/**
	 * Each "updated" item is read from its "fields" object. An existing row is reused and
	 * otherwise a new model is created, and absent keys fall back to the opt defaults (0, empty
	 * string, 0L). Deleted ids are removed only when they are stored locally.
	 */
	private static void fetchMMMessage(JSONObject mmMessages, RuntimeExceptionDao<MMmodel, Integer> dao, RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO) throws JSONException {
		JSONArray updatedJson = mmMessages.optJSONArray("updated");
		JSONArray deletedJson = mmMessages.optJSONArray("deleted");

		if (updatedJson != null && updatedJson.length() > 0){
			for (int i = 0; i < updatedJson.length(); i++){
				MMmodel mMmodel;
				JSONObject updElement = updatedJson.optJSONObject(i).optJSONObject("fields");
				int id = updElement.optInt("id");
				MMmodel tempMmodel = dao.queryForId(id);
				if (tempMmodel == null)
					mMmodel = new MMmodel();
				else
					mMmodel = tempMmodel;

				 mMmodel.setId(id);
				 mMmodel.setText(updElement.optString("text"));
				 mMmodel.setMessageType(updElement.optInt("type"));
				 mMmodel.setCreated(updElement.optLong("created-at"));
				 mMmodel.setModified(updElement.optLong("modifid-at"));
				 mMmodel.setAuthorId(updElement.optInt("author-id"));
				 mMmodel.setForeignauthor(updElement.optString("foreign-author"));
				 mMmodel.setAuthorname(updElement.optString("author-name"));
				 mMmodel.setImage(updElement.optInt("logo-id"));
				 // A message without "parentMessageId" gets -1.
				 mMmodel.setParentMessageId(updElement.optInt("parentMessageId", -1));

				dao.createOrUpdate(mMmodel);
			}
		}

		if (deletedJson != null && deletedJson.length()>0){
			for (int i = 0; i < deletedJson.length(); i++){
				int id = deletedJson.optInt(i);
				if (dao.idExists(id)){
					dao.deleteById(id);
				}
			}
		}
	}

	/**
	 * Same update and delete pattern as fetchMMMessage, applied to private chat rows and adding
	 * recipient id and name.
	 */
	private static void fetchMMChatMessage(JSONObject mmMessages, RuntimeExceptionDao<MMChatModel, Integer> dao) {
		JSONArray updatedJson = mmMessages.optJSONArray("updated");
		JSONArray deletedJson = mmMessages.optJSONArray("deleted");


		if (updatedJson != null && updatedJson.length() > 0){
			for (int i = 0; i < updatedJson.length(); i++){
				MMChatModel mMmodel;
				JSONObject updElement = updatedJson.optJSONObject(i).optJSONObject("fields");
				int id = updElement.optInt("id");
				MMChatModel tempModel = dao.queryForId(id);
				if (tempModel == null)
					mMmodel = new MMChatModel();
				else
					mMmodel = tempModel;

				mMmodel.setId(id);
				mMmodel.setText(updElement.optString("text"));
				mMmodel.setMessageType(updElement.optInt("type"));
				mMmodel.setCreated(updElement.optLong("created-at"));
				mMmodel.setForeignauthor(updElement.optString("foreign-author"));
				mMmodel.setAuthorId(updElement.optInt("author-id"));
				mMmodel.setAuthorname(updElement.optString("author-name"));
				mMmodel.setRecipientId(updElement.optInt("recipient-id"));
				mMmodel.setRecipientName(updElement.optString("recipient-name"));
				mMmodel.setImage(updElement.optInt("logo-id"));
				mMmodel.setParentMessageId(updElement.optInt("parentMessageId", -1));

				dao.createOrUpdate(mMmodel);
			}
		}

		if (deletedJson != null && deletedJson.length()>0){
			for (int i = 0; i < deletedJson.length(); i++){
				int id = deletedJson.optInt(i);
				if (dao.idExists(id)){
					dao.deleteById(id);
				}
			}
		}
	}

	/**
	 * Twitter entries have their text passed through Html.fromHtml and converted to plain text,
	 * e.g. "a &amp; b" becomes "a & b", and their parent is always -1.
	 */
	private static void fetchTwitterMessage(JSONObject twitterMessages, RuntimeExceptionDao<MMOtherModel, Integer> dao){
		JSONArray updatedJson = twitterMessages.optJSONArray("updated");
		JSONArray deletedJson = twitterMessages.optJSONArray("deleted");

		if (updatedJson != null && updatedJson.length() > 0){
			for (int i = 0; i < updatedJson.length(); i++){
				MMOtherModel mMmodel;
				JSONObject updElement = updatedJson.optJSONObject(i).optJSONObject("fields");
				int id = updElement.optInt("id");
				MMOtherModel tempMmodel = dao.queryForId(id);
				if (tempMmodel == null)
					mMmodel = new MMOtherModel();
				else
					mMmodel = tempMmodel;

				mMmodel.setId(id);
				mMmodel.setCreated(updElement.optLong("created-at"));
				mMmodel.setForeignauthor(updElement.optString("foreign-author"));
				mMmodel.setMessageType(updElement.optInt("type"));
				mMmodel.setText(Html.fromHtml(updElement.optString("text")).toString());
				mMmodel.setParentMessageId(-1);

				dao.createOrUpdate(mMmodel);
			}
		}

		if (deletedJson != null && deletedJson.length()>0){
			for (int i = 0; i < deletedJson.length(); i++){
				int id = deletedJson.optInt(i);
				if (dao.idExists(id)){
					dao.deleteById(id);
				}
			}
		}
	}

	/**
	 * Each logo is downloaded to the file that ImageUtils.getImageFile gives for its id before its
	 * row is written. A failed download skips that row and moves on to the next logo, and deletion
	 * removes the image file before the row.
	 */
	private static void fetchLogos(JSONObject logos, RuntimeExceptionDao<ImageModel, Integer> dao){
		JSONArray updatedJson = logos.optJSONArray("updated");
		JSONArray deletedJson = logos.optJSONArray("deleted");

		if (updatedJson != null && updatedJson.length() > 0){
			for (int i = 0; i < updatedJson.length(); i++){
				// A fresh model is built rather than loaded, so the upsert stores just the id and
				// link given here.
				ImageModel tempMmodel = new ImageModel();
				JSONObject updElement = updatedJson.optJSONObject(i).optJSONObject("fields");
				tempMmodel.setId(updElement.optInt("id"));
				tempMmodel.setUrl(updElement.optString("link"));

				// download image to the phone memory
				NetworkRequest imageRequest = new NetworkRequest(tempMmodel.getUrl());
				try {
					Network.downloadImage(ImageUtils.getImageFile(tempMmodel.getId()),imageRequest);
					dao.createOrUpdate(tempMmodel);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (deletedJson != null && deletedJson.length()>0){
			for (int i = 0; i < deletedJson.length(); i++){
				int id = deletedJson.optInt(i);
				if (dao.idExists(id)){
					ImageUtils.deleteImage(id);
					dao.deleteById(id);
				}
			}
		}
	}

}
