/*
 * Sends the user's profile to the networking server and stores the identity that comes back.
 * doInBackground builds shared headers and then calls registerNewUser, which creates the profile
 * or, after setUpdate(true), edits it, or calls returnExistingUser, which logs in with an existing
 * code. A reply with an error_id sets status ERROR and shows the server's text in a dialog.
 * Otherwise, unless updating, the returned id and code go into the RequestResult and onto the
 * local self user row, and the reply is wrapped as a diff for DiffUpdateTask. The database helper
 * is held for the whole call and released in finally.
 */
package be.torlenix.congres.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.RegistrationData;
import be.torlenix.congres.models.RequestResult;
import be.torlenix.congres.models.mainmodels.UserModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers user on the server
 */
public class RegisterUserTask extends BaseAsyncTask<RequestResult> {
    /**
     * Keys under which the server's id and code are put into the RequestResult returned to the
     * caller.
     */
    public static final String RESPONSE_ID_KEY = "id";
    public static final String RESPONSE_CODE_KEY = "code";
    /**
     * Both request builders share this map, and registerNewUser adds either authorization headers
     * or a User-Token, so its contents depend on the path taken.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private RegistrationData data;
    private boolean registration;
    private String deviceId;
    /**
     * Must be set before the task runs; it switches registerNewUser to a PUT on the user endpoint
     * and skips the local save after the reply.
     */
    private boolean update = false;

    public RegisterUserTask(Context context, RegistrationData userData, boolean registration) {
        super(context, true);
        this.data = userData;
        this.registration = registration;
        deviceId = Settings.get().getString("GCM regId");
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        final RequestResult result = new RequestResult();
        try {
            JSONObject response;
            if (registration) {
                response = registerNewUser(data, deviceId, dbHelper, NetworkingUtils.ensureSelfUserExist(dbHelper));
            } else {
                response = returnExistingUser(data, deviceId, dbHelper);
            }
            final JSONObject object = response;
            // isNull is true both for a missing key and for a JSON null, so only a real error_id
            // value counts as failure.
            if (!response.isNull("error_id")) {
                result.setStatus(RequestResult.Status.ERROR);
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.error_dialog_title)
                                .setMessage(object.optString("text"))
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                });
                return result;
            } else if (!update) {
                // Wraps the user object in diff-update form so fetchNetworkingUsers can process
                // it, e.g. {"id":"7"} becomes {"updated": [{"fields": {"id":"7"}}], "deleted":
                // []}.
                String updatedJson = String.format("{\"updated\": [{\"fields\": %s}], \"deleted\": []}", response);
                String id = response.optString("id");
                String code = response.optString("code");
                result.setResponse(RESPONSE_ID_KEY, id);
                result.setResponse(RESPONSE_CODE_KEY, String.valueOf(code));
                // The row with primary key 0 holds the current user; it is created when missing,
                // and createOrUpdate then writes the new id and code.
                UserModel self = dbHelper.getUsersDAO().queryForId(0);
                if (self == null) {
                    self = new UserModel();
                    self.setId(0);
                }
                self.setUserID(id);
                self.setUserCode(code);
                dbHelper.getUsersDAO().createOrUpdate(self);
                DiffUpdateTask.fetchNetworkingUsers(getContext(), dbHelper, new JSONObject(updatedJson), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Network, JSON and database failures all end as ERROR without a dialog; only
            // server-reported errors show one.
            result.setStatus(RequestResult.Status.ERROR);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return result;
    }

    /**
     * Optional fields are added only when non-empty, so blanks are left out rather than sent as
     * empty strings. The name, deviceId, hidden flag and one image entry are always present.
     */
    private JSONObject registerNewUser(RegistrationData data, String deviceId, SQLiteDataHelper dbHelper, int userId) throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("name", data.getName());
        if (!TextUtils.isEmpty(data.getEmail())) {
            jsonObject.put("email", data.getEmail());
        }
        if (!TextUtils.isEmpty(data.getCompany())) {
            jsonObject.put("company", data.getCompany());
        }
        if (!TextUtils.isEmpty(data.getPosition())) {
            jsonObject.put("position", data.getPosition());
        }
        jsonObject.put("deviceId", deviceId);

        // A changed picture is sent as base64 JPEG, an unchanged one by its existing photo id, and
        // no picture as an empty imageBase64.
        if (data.getLogoUri() != null) {
            if (data.isImageChanged()) {
                File imageFile = new File(ImageUtils.getRealPathFromURI(getContext(), data.getLogoUri()));
                try {
                    // The image is scaled to at most 400 by 400, rotated to match the orientation
                    // recorded for the Uri, and compressed as JPEG at quality 75 before base64
                    // encoding.
                    ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(imageFile, 400, 400);
                    Log.w(RegisterUserTask.class.getSimpleName(), "Image scaled: " + scaledImage.getScaledOptions() + " times");
                    Bitmap scaledBitmap = scaledImage.getScaledBitmap();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    scaledBitmap = ImageUtils.getBitmapInCorrectOrientation(getContext(), scaledBitmap, data.getLogoUri());
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);
                    byte[] b = byteArrayOutputStream.toByteArray();
                    Log.w(RegisterUserTask.class.getSimpleName(), "Size of byte array: " + String.valueOf(b.length));
                    String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                    jsonObject.put("imageBase64", encodedImage);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrowing makes doInBackground report ERROR instead of sending a profile
                    // without its new picture.
                    throw e;
                }
            } else {
                jsonObject.put("photoId", data.getImageId());
            }
        } else {
            jsonObject.put("imageBase64", "");
        }

        if (!TextUtils.isEmpty(data.getFirstName())) {
            jsonObject.put("first-name", data.getFirstName());
        }
        if (!TextUtils.isEmpty(data.getLastName())) {
            jsonObject.put("last-name", data.getLastName());
        }
        if (!TextUtils.isEmpty(data.getNameInsertion())) {
            jsonObject.put("insertion", data.getNameInsertion());
        }
        if (!TextUtils.isEmpty(data.getTitle())) {
            jsonObject.put("title", data.getTitle());
        }
        if (!TextUtils.isEmpty(data.getAddress())) {
            jsonObject.put("address", data.getAddress());
        }
        if (!TextUtils.isEmpty(data.getPhone())) {
            jsonObject.put("phone", data.getPhone());
        }
        if (!TextUtils.isEmpty(data.getWebSite())) {
            jsonObject.put("web-site", data.getWebSite());
        }
        if (!TextUtils.isEmpty(data.getSector())) {
            jsonObject.put("sector", data.getSector());
        }
        if (!TextUtils.isEmpty(data.getExpertise())) {
            jsonObject.put("expertise", data.getExpertise());
        }
        if (!TextUtils.isEmpty(data.getAbout())) {
            jsonObject.put("about", data.getAbout());
        }
        if (!TextUtils.isEmpty(data.getPassword())) {
            jsonObject.put("password", data.getPassword());
        }
        jsonObject.put("hidden", data.isHidden());
        HashSet<Integer> tags = data.getTagsIds();
        if (tags != null && !tags.isEmpty()) {
            JSONArray tagsArray = new JSONArray();
            for (int tagId : data.getTagsIds()) {
                tagsArray.put(tagId);
            }
            jsonObject.put("tags", tagsArray);
        }

        String url;
        NetworkRequest.Method method;
        // An update edits the signed-in profile with PUT and authorization headers; otherwise the
        // profile is POSTed to createandlogin with the User-Token.
        if (update) {
            url = ApiUrls.get(dbHelper, "meetandmatchsecure.svc/user");
            ViewUtils.addAuthorization(httpHeaders);
            method = NetworkRequest.Method.PUT;
        } else {
            httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
            url = ApiUrls.get(dbHelper, "meetandmatchsecure.svc/createandlogin");
            method = NetworkRequest.Method.POST;
        }

        NetworkRequest networkRequest = new NetworkRequest(url, null, method, httpHeaders);
        networkRequest.setData(jsonObject.toString());
        NetworkResponse networkResponse = Network.doRequest(networkRequest);
        // A 204 update has no body to parse, so an empty object is returned; doInBackground finds
        // no error_id and, since update is set, stores nothing.
        if (update && networkResponse.getResponseCode() == 204) {
            return new JSONObject();
        }
        String responseData = networkResponse.readResponse();
        return new JSONObject(responseData);
    }

    /**
     * Logs in with an existing user code. It sends only the base headers, and its reply goes
     * through the same error_id check and local save in doInBackground.
     */
    private JSONObject returnExistingUser(RegistrationData data, String deviceId, SQLiteDataHelper dbHelper) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", data.getCode());
        jsonObject.put("deviceId", deviceId);
        NetworkRequest networkRequest = new NetworkRequest(ApiUrls.get(dbHelper, "meetandmatchsecure.svc/createandlogin"), null, NetworkRequest.Method.POST, httpHeaders);
        networkRequest.setData(jsonObject.toString());
        String responseData = Network.doRequest(networkRequest).readResponse();
        return new JSONObject(responseData);
    }
}
