/*
 * Creates or updates a bucket-list goal on the server in the background, and on a 2xx reply stores
 * the returned goal through GetBucketListTask.fetchBucketList. A user id of 0 sends the stored
 * user token, both as a header and to fetchBucketList. goalId -1 omits the Goal-Id header. The
 * image is sent as scaled base64 JPEG, reset, or left out, depending on imageChanged and logoUri.
 * Any failure returns false, and a server error body is shown to the user.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.BucketModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.NetworkingUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendBucketGoalTask extends BaseAsyncTask<Boolean>
{
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private String userToken;

    private BucketModel model;
    private Uri logoUri;
    private boolean imageChanged;

    private int goalId;

    public SendBucketGoalTask(Context context, BucketModel model, int goalId, Uri logoUri, boolean imageChanged)
    {
        super(context, true);

        this.model = model;
        this.goalId = goalId;
        this.logoUri = logoUri;
        this.imageChanged = imageChanged;
        // The token is read once, when the task is constructed.
        this.userToken = NetworkingUtils.getUserToken();
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code",
                "394");
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Accept-Language",
                Network.getAcceptLanguageHeader(Global.currentLanguage));

        if(model.getUserId() == 0)
        {
            httpHeaders.put("User-Token", userToken);
        }

        // -1 means no Goal-Id header is sent.
        if(goalId != -1)
        {
            httpHeaders.put("Goal-Id", String.valueOf(goalId));
        }

        Boolean result = false;

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try
        {
            JSONObject data = new JSONObject();

            data.put("title", model.getTitle());
            data.put("status", model.getStatus());
            data.put("isPrivate", model.isPrivate());
            data.put("description", model.getDescription());

            if(model.getDueDate() != null)
            {
                // The due date is formatted in UTC and given a literal " +00:00" suffix.
                data.put("dueDate", DateUtils.getBucketSendWithTimeZone("UTC").format(model.getDueDate()) + " +00:00");
            }

            data.put("priority", model.getPriority());

            // Three cases: a changed image with a URI is sent, a changed image without a URI sets
            // resetImage, and an unchanged image adds no image field at all.
            if(imageChanged)
            {
                if(logoUri != null)
                {
                    final File imageFile = new File(ImageUtils.getRealPathFromURI(getContext(), logoUri));

                    try
                    {
                        // The 600 by 600 bounds and JPEG quality 75 limit the size of the base64
                        // payload.
                        final ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(imageFile, 600, 600);
                        final ByteArrayOutputStream stream = new ByteArrayOutputStream();

                        final Bitmap resultBitmap = ImageUtils.getBitmapInCorrectOrientation(getContext(), scaledImage.getScaledBitmap(), logoUri);

                        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);

                        data.put("imageBase64", Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
                    }
                    catch (Exception e)
                    {
                        // An image failure is only logged; the goal is still posted without
                        // imageBase64.
                        e.printStackTrace();
                    }
                }
                else
                {
                    data.put("resetImage", true);
                }
            }

            // {id} becomes the model's user id, for example ".../bucketlist/0/goal" for user id 0.
            final String url = ApiUrls
                    .get(dbHelper, "mobile.svc/v3.2/bucketlist/{id}/goal")
                    .replace("{id}", String.valueOf(model.getUserId()));

            final NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);

            request.setData(data.toString());

            NetworkResponse response = Network.doRequest(request);

            int responseCode = response.getResponseCode();

            if (responseCode >= 200 && responseCode < 300)
            {
                // parse the response result in same format as get bucket goal to make it easier to parse
                final JSONArray arr = new JSONArray(String.format("[%s]", response.readResponse()));

                GetBucketListTask.fetchBucketList(arr, getContext(), false, (model.getUserId() == 0 ? userToken : null));

                result = true;
            }
            else
            {
                // The error body is assumed to be JSON; if it fails to parse, the outer catch logs
                // it and the result stays false.
                JSONObject errorObject = new JSONObject(response.readResponse());

                Network.handleAndShowError(getContext(), errorObject);

                result = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (dbHelper != null)
            {
                OpenHelperManager.releaseHelper();
            }
        }

        return result;
    }
}
