/*
 * Builds a JSON timeline post from the text, user id, selected tags and a list of images, POSTs it
 * to the timeline endpoint, and on a 2xx reply merges the returned message into the local database
 * through GetTimeLineMessagesTask. Images arrive as a mixed list: Integer entries are sent by id,
 * and every other entry is taken as a Uri that getBase64 scales, reorients, JPEG-compresses and
 * encodes. The database helper is taken from OpenHelperManager at the start of doInBackground and
 * released in its finally block, so every exit path gives it back, including the early false
 * return for a failed image.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.ImageUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task to send a new or edited timeline message
 */
public class SendTimeLineMessageTask extends BaseAsyncTask<Boolean> {

    /**
     * Filled at the start of doInBackground rather than in the constructor, so Accept-Language
     * reflects Global.currentLanguage when the task runs.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    /**
     * Each entry must be an Integer image id or a Uri; any other type makes the cast in
     * doInBackground throw, and the inner catch turns that into a false result, as it does for a
     * null list.
     */
    private ArrayList<Object> logoUris;
    /**
     * -1 marks a new message; any other value is sent in the Timeline-Message-Id header.
     */
    private int messageId;
    private String message;
    private int userId;
    private HashSet<Integer> checkedTags;
    /**
     * 0 means no event: the Account-Code header is left out, and the same 0 is passed on to the
     * local merge.
     */
    private int eventId;

    public SendTimeLineMessageTask(Context context, int messageId, String message, int userId, ArrayList<Object> listOfUris, HashSet<Integer> checkedTags, int eventId) {
        super(context, false);
        this.messageId = messageId;
        this.logoUris = listOfUris;
        this.message = message;
        this.userId = userId;
        this.checkedTags = checkedTags;
        this.eventId = eventId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "394");
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        //put message-id when present
        if(messageId != -1)
            httpHeaders.put("Timeline-Message-Id", String.valueOf(messageId));

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // The event lookup sits outside the inner try, so an exception here is not caught by
            // it; the outer finally still releases the helper.
            if (eventId != 0) {
                EventModel selectedEvent = dbHelper.getEventsDAO().queryForId(eventId);
                httpHeaders.put("Account-Code", selectedEvent.getCode());
            }
            try {
                JSONObject data = new JSONObject();
                data.put("userId", userId);
                data.put("message", message);
                // Tags are optional: a null or empty set leaves the "tags" key out entirely
                // instead of sending an empty array.
                if (checkedTags != null && !checkedTags.isEmpty()) {
                    JSONArray tags = new JSONArray();
                    for (int intTag : checkedTags) {
                        tags.put(intTag);
                    }
                    data.put("tags", tags);
                }
                if(!logoUris.isEmpty()) {
                    //existing images are sent by id, new ones as base64 without duplicates
                    JSONArray jArray = new JSONArray();
                    // Duplicates are detected by encoded content, not by Uri: the same photo
                    // picked twice yields one imageBase64 entry. Integer ids are not deduplicated.
                    HashSet<String> listOfaBase64 = new HashSet<>();
                    for(Object logoUri : logoUris) {
                        if(logoUri instanceof Integer) {
                                jArray.put(new JSONObject().put("imageId",(int) logoUri));
                            }
                        else {
                            String result2 = getBase64((Uri) logoUri);
                            // One image that cannot be encoded aborts the whole send with false
                            // before any request is made.
                            if(TextUtils.isEmpty(result2)) {
                                return false;
                            }
                            if(!listOfaBase64.contains(result2)) {
                                listOfaBase64.add(result2);
                                jArray.put(new JSONObject().put("imageBase64", result2));
                            }
                        }
                    }
                    data.put("logos", jArray);
                    // The empty-list branch differs only in these two values: an empty logos array
                    // and resetImage true.
                    data.put("resetImage", false);
                }
                else {
                    data.put("logos", new JSONArray());
                    data.put("resetImage", true);
                }


                String url = ApiUrls.get(dbHelper, "mobile.svc/v3.2/timeline");
                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                request.setData(data.toString());

                NetworkResponse httpResponse = Network.doRequest(request);
                int responseCode = httpResponse.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    // The reply body B is wrapped as {"updated": [B], "deleted": []} so the parser
                    // used for a full timeline fetch can store this single message.
                    String timelineFeedback = String.format("{\"updated\": [%s], \"deleted\": []}", httpResponse.readResponse());
                    GetTimeLineMessagesTask.fetchTimeLineMessages(new JSONObject(timelineFeedback), dbHelper,true, eventId);
                    result = true;
                } else {
                    // Error bodies are parsed as JSON for display; a body that is not JSON throws
                    // into the catch, and result stays false.
                    Network.handleAndShowError(getContext(), new JSONObject(httpResponse.readResponse()));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return result;
    }

    /**
     * Passes 600 and 600 to ImageUtils.getScaledImage for the Uri's resolved file, corrects
     * orientation, compresses as JPEG at quality 75 and encodes with Base64.DEFAULT, which inserts
     * line breaks. Any exception yields null, which the caller treats as failure.
     */
    private String getBase64(Uri logoUri) {
        String result2 = null;
        try {
            ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(new File(ImageUtils.getRealPathFromURI(getContext(), logoUri)), 600, 600);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            Bitmap bitmapForUpdate2 = ImageUtils.getBitmapInCorrectOrientation(getContext(), scaledImage.getScaledBitmap(), logoUri);
            bitmapForUpdate2.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);
            result2 = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result2;
    }


}
