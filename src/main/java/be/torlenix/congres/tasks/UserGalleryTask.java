/*
 * Runs one user-gallery operation, chosen by Type, against the web service and mirrors the result
 * into the local album and image tables. getUrl picks the endpoint, doInBackground picks the HTTP
 * method and builds the body (an album title as JSON or a scaled JPEG), sends the request, then
 * either merges a sync payload through fetchAlbums or deletes one local row by id. The two GET
 * types send the timestamp saved from the previous response, so a 304 reply leaves local data and
 * the saved timestamp untouched. Result reports success together with the id given to the
 * constructor.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ParseException;
import android.net.Uri;
import android.text.TextUtils;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.UserAlbumModel;
import be.torlenix.congres.models.mainmodels.UserContentModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGalleryTask extends BaseAsyncTask<UserGalleryTask.Result> {
	private Type type;
	private int userId;
	private String title;
	/**
	 * Album id for album operations and the target album for CREATE_CONTENT; image id for
	 * DELETE_CONTENT.
	 */
	private int id;
	private Uri logoUri;

	public UserGalleryTask(Context context, Type type, int id, String title, Uri logoUri, boolean needLoading) {
		super(context, needLoading);

		this.title = title;
		this.id = id;
		this.logoUri = logoUri;
		this.type = type;
	}

	@Override
	protected Result doInBackground(Void... voids) {
		HashMap<String, String> httpHeaders = new HashMap<>();
		httpHeaders.put("Accept", "json");
		// CREATE_CONTENT sends raw JPEG bytes, so it is labelled octet-stream; all other types
		// send JSON or no body.
		httpHeaders.put("Content-Type", type == Type.CREATE_CONTENT ? "application/octet-stream" : "application/json");
		httpHeaders.put("EO-Event-Code", "394");
		httpHeaders.put("Deny-Cache", "true");
		httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

		try {
			userId = NetworkingUtils.ensureSelfUserExist(dbHelper);
			httpHeaders.put("User-Id", String.valueOf(userId));

			JSONObject data = new JSONObject();
			if (type == Type.CREATE_ALBUM || type == Type.UPDATE_ALBUM) {
				data.put("title", title);
			}

			// Every Type value sets the method in one of the checks below.
			NetworkRequest.Method method = null;
			String url = getUrl(dbHelper);

			if (type == Type.GET_MY) {
				method = NetworkRequest.Method.GET;

				// The timestamp comes from the EO-Timestamp header of the last successful fetch; a
				// saved "123" gives ".../users/gallery?t=123", and none gives the bare URL.
				String timestamp = Settings.get().getString("user_gallery", null);
				url = String.format("%s%s", url, timestamp == null ? "" : ("?t=" + timestamp));
			}
			if (type == Type.GET_SHARED) {
				method = NetworkRequest.Method.GET;

				String timestamp = Settings.get().getString("user_shared_gallery", null);
				url = String.format("%s%s", url, timestamp == null ? "" : ("?t=" + timestamp));
			}
			if (type == Type.CREATE_ALBUM || type == Type.CREATE_CONTENT) {
				method = NetworkRequest.Method.PUT;
			}
			if (type == Type.UPDATE_ALBUM || type == Type.SHARE_CONTENT) {
				method = NetworkRequest.Method.POST;
			}
			if (type == Type.DELETE_ALBUM || type == Type.DELETE_CONTENT) {
				method = NetworkRequest.Method.DELETE;
			}

			NetworkRequest request = new NetworkRequest(url, null, method, httpHeaders);
			if (type == Type.CREATE_ALBUM || type == Type.UPDATE_ALBUM) {
				request.setData(data.toString());
			}

			if (type == Type.CREATE_CONTENT) {
				// With a null logoUri no body is attached and the PUT goes out empty.
				if (logoUri != null) {
					String path = ImageUtils.getRealPathFromURI(getContext(), logoUri);
					// Falls back to the Uri's own path when no file path can be resolved from the
					// content Uri.
					if (TextUtils.isEmpty(path)) {
						path = logoUri.getPath();
					}
					File f = new File(path);
					try {
						// The image is scaled with 1200 by 1200 as its bounds, turned to the
						// correct orientation using the Uri, then compressed as JPEG at quality
						// 75.
						ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(f, 1200, 1200);
						ByteArrayOutputStream output = new ByteArrayOutputStream();
						Bitmap taggedImage = ImageUtils.getBitmapInCorrectOrientation(getContext(), scaledImage.getScaledBitmap(), logoUri);
						taggedImage.compress(Bitmap.CompressFormat.JPEG, 75, output);
						request.setData(output.toByteArray());
					} catch (Exception e) {
						e.printStackTrace();
						// An unreadable image ends the task before any request is sent.
						return new Result(false, 0);
					}
				}
			}

			NetworkResponse response = Network.doRequest(request);
			int code = response.getResponseCode();
			switch (type) {
				case GET_MY: {
					// Any status other than 304 has its body parsed as a sync payload, so a JSON
					// parse error ends in the outer catch.
					if (response.getResponseCode() != 304) {
						JSONObject result = new JSONObject(response.readResponse());
						fetchAlbums(result, dbHelper);
						// Saved only after the merge succeeds, so a failed merge leaves the old
						// timestamp for the next call.
						Settings.get().putString("user_gallery", response.connection.getHeaderField("EO-Timestamp"));
					}
					break;
				}

				case GET_SHARED: {
					if (response.getResponseCode() != 304) {
						JSONObject result = new JSONObject(response.readResponse());
						fetchAlbums(result, dbHelper);
						Settings.get().putString("user_shared_gallery", response.connection.getHeaderField("EO-Timestamp"));
					}
					break;
				}

				// The server returns a single album object, which is placed in albums.updated so
				// fetchAlbums can store it like a sync entry.
				case CREATE_ALBUM: {
					if (code >= 200 && code < 300) {
						// Wrap the returned album in the gallery sync format
						String json = String.format("{\"albums\": {\"updated\": [%s], \"deleted\": []} , \"images\": {\"updated\": [], \"deleted\": []}}", response.readResponse());
						JSONObject result = new JSONObject(json);
						fetchAlbums(result, dbHelper);
					} else {
						Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
						return new Result(false, 0);
					}
					break;
				}

				case UPDATE_ALBUM: {
					if (code >= 200 && code < 300) {
						// Same wrapping as CREATE_ALBUM: the returned album replaces the local row
						// with the same id.
						String json = String.format("{\"albums\": {\"updated\": [%s], \"deleted\": []} , \"images\": {\"updated\": [], \"deleted\": []}}", response.readResponse());
						JSONObject result = new JSONObject(json);
						fetchAlbums(result, dbHelper);
					} else {
						Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
						return new Result(false, 0);
					}
					break;
				}

				case CREATE_CONTENT: {
					if (code >= 200 && code < 300) {
						// Wrap the returned image in the gallery sync format
						String json = String.format("{\"albums\": {\"updated\": [], \"deleted\": []} , \"images\": {\"updated\": [%s], \"deleted\": []}}", response.readResponse());
						JSONObject result = new JSONObject(json);
						fetchAlbums(result, dbHelper);
					} else {
						Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
						return new Result(false, 0);
					}
					break;
				}

				case DELETE_ALBUM: {
					if (code >= 200 && code < 300) {
						// Removes the local row only after the server confirmed the delete, keyed
						// by the constructor's id.
						dbHelper.getUserAlbumDAO().deleteById(id);
					} else {
						Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
						return new Result(false, 0);
					}
					break;
				}

				case DELETE_CONTENT: {
					if (code >= 200 && code < 300) {
						dbHelper.getUserContentDAO().deleteById(id);
					} else {
						Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
						return new Result(false, 0);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new Result(false, 0);
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		// SHARE_CONTENT has no case above, so it reaches this line whatever status the server
		// returned. The id is the one passed in, not an id assigned by the server.
		return new Result(true, id);
	}

	/**
	 * Applies a sync payload in a fixed order: deleted albums, updated albums, deleted images,
	 * updated images. For
	 * {"albums":{"updated":[{"id":5,"title":"X","userId":9}],"deleted":[3]},...}, album 3 is
	 * removed and album 5 is inserted or overwritten. Any of the four arrays being absent makes
	 * getJSONObject or getJSONArray throw.
	 */
	private void fetchAlbums(JSONObject result, SQLiteDataHelper dbHelper) throws JSONException, ParseException, SQLException {
		JSONArray albums_updated = result.getJSONObject("albums").getJSONArray("updated");
		JSONArray albums_deleted = result.getJSONObject("albums").getJSONArray("deleted");
		JSONArray images_upated = result.getJSONObject("images").getJSONArray("updated");
		JSONArray images_deleted = result.getJSONObject("images").getJSONArray("deleted");

		RuntimeExceptionDao<UserAlbumModel, Integer> dao = dbHelper.getUserAlbumDAO();
		RuntimeExceptionDao<UserContentModel, Integer> imagesDAO = dbHelper.getUserContentDAO();

		// Builds one IN query over the "_id" column so all listed rows go in one delete; an empty
		// list skips the query.
		if (albums_deleted.length() > 0) {
			Integer[] ids = new Integer[albums_deleted.length()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = albums_deleted.getInt(i);
			}
			DeleteBuilder<UserAlbumModel, Integer> deleteDao = dao.deleteBuilder();
			deleteDao.where().in("_id", ids);
			deleteDao.delete();
		}
		for (int i = 0; i < albums_updated.length(); i++) {
			JSONObject album = albums_updated.getJSONObject(i);
			UserAlbumModel ua = new UserAlbumModel();
			// optInt yields 0 for a missing id, so such entries are all stored under id 0.
			ua.setId(album.optInt("id"));
			ua.setTitle(album.optString("title"));
			ua.setUserId(album.optInt("userId"));
			dao.createOrUpdate(ua);
		}

		if (images_deleted.length() > 0) {
			Integer[] ids = new Integer[images_deleted.length()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = images_deleted.getInt(i);
			}
			DeleteBuilder<UserContentModel, Integer> deleteDao = imagesDAO.deleteBuilder();
			deleteDao.where().in("_id", ids);
			deleteDao.delete();
		}
		// createOrUpdate inserts a new row or overwrites the existing one with the same id, so
		// repeated syncs do not duplicate images.
		for (int i = 0; i < images_upated.length(); i++) {
			JSONObject image = images_upated.getJSONObject(i);
			UserContentModel ua = new UserContentModel();
			ua.setId(image.optInt("id"));
			ua.setAlbumId(image.optInt("albumId"));
			ua.setUrl(image.optString("link"));
			imagesDAO.createOrUpdate(ua);
		}
	}

	/**
	 * Maps the operation to its endpoint, resolved through ApiUrls. UPDATE_ALBUM and DELETE_ALBUM
	 * append the album id, e.g. id 42 gives ".../users/album/42"; CREATE_CONTENT and
	 * DELETE_CONTENT fill the {id} placeholder in the resolved string. Each of the eight Type
	 * values has its own case.
	 */
	private String getUrl(SQLiteDataHelper dbHelper) {
		String url = null;
		switch (type) {
			case GET_MY: {
				url = ApiUrls.get(dbHelper, "meetandmatch.svc/users/gallery");
				break;
			}
			case GET_SHARED: {
				url = ApiUrls.get(dbHelper, "meetandmatch.svc/users/sharedgallery");
				break;
			}
			case CREATE_ALBUM: {
				url = ApiUrls.get(dbHelper, "meetandmatch.svc/users/album");
				break;
			}
			case UPDATE_ALBUM: {
				url = String.format("%s/%s", ApiUrls.get(dbHelper, "meetandmatch.svc/users/album"), id);
				break;
			}
			case DELETE_ALBUM: {
				url = String.format("%s/%s", ApiUrls.get(dbHelper, "meetandmatch.svc/users/album"), id);
				break;
			}
			case CREATE_CONTENT: {
				url = ApiUrls.get(dbHelper, "meetandmatch.svc/users/album/{id}/image").replace("{id}", String.valueOf(id));
				break;
			}
			case DELETE_CONTENT: {
				url = ApiUrls.get(dbHelper, "meetandmatch.svc/users/image/{id}").replace("{id}", String.valueOf(id));
				break;
			}
			case SHARE_CONTENT: {
				url = ApiUrls.get(dbHelper, "meetandmatch.svc/users/image/share");
				break;
			}
			default:
				break;
		}
		return url;
	}

	/**
	 * Outcome handed back from doInBackground; failures always carry id 0.
	 */
	public static class Result {
		private boolean isSuccess = false;
		private int id = 0;

		public Result(boolean isSuccess, int id) {
			this.isSuccess = isSuccess;
			this.id = id;
		}

		public boolean isSuccess() {
			return isSuccess;
		}

		public void setSuccess(boolean isSuccess) {
			this.isSuccess = isSuccess;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}
	}

	/**
	 * Selects the endpoint, HTTP method, body and local database step that doInBackground uses.
	 */
	public enum Type {
		GET_MY, GET_SHARED, CREATE_ALBUM, UPDATE_ALBUM, DELETE_ALBUM, CREATE_CONTENT, SHARE_CONTENT, DELETE_CONTENT;
	}
}
