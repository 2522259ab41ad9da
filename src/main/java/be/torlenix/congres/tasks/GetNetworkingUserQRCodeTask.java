/*
 * Refreshes a user's QR code data from the authorized user endpoint, caches the QR image on disk
 * and saves the user only when the code id or url changed. The passed-in UserModel is updated in
 * place and returned, so the caller gets the same object whether or not the request succeeded. A
 * successful run is padded to last at least 600 ms.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.text.TextUtils;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.UserModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.ViewUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class GetNetworkingUserQRCodeTask extends AsyncTaskCompat<UserModel, Void, UserModel> {
    private Context context;

    public GetNetworkingUserQRCodeTask(Context context) {
        this.context = context;
    }


    @Override
    protected UserModel doInBackground(UserModel... userModels) {
        long startTime = System.currentTimeMillis();
        // Only the first argument is used; execute must be given at least one user, or this throws
        // outside the try block.
        UserModel user = userModels[0];
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            String url = ApiUrls.get(dbHelper, "meetandmatchsecure.svc/user");
            HashMap<String, String> headers = new HashMap<>();
            ViewUtils.addAuthorization(headers);
            headers.put("Accept", "json");
            headers.put("EO-Event-Code", "394");
            String json = Network.doRequest(new NetworkRequest(url, null, NetworkRequest.Method.GET, headers)).readResponse();
            JSONObject jsonObject = new JSONObject(json);
            // Missing fields fall back to an empty url and id 0, and these fallbacks are still
            // copied onto the user below, clearing any stored code.
            String qrUrl = jsonObject.optString("qrCodeUrl", "");
            int qrId = jsonObject.optInt("qrCodeId", 0);
            if (!TextUtils.isEmpty(qrUrl) && qrId > 0) {
                // The image file is keyed by qrId, so an already downloaded code is reused and
                // only a new id triggers a download.
                File imageFile = ImageUtils.getImageFile(qrId);
                if (!imageFile.exists()) {
                    Network.downloadImage(imageFile, new NetworkRequest(qrUrl));
                }
            }
            // Comparing before writing skips the database write when nothing changed; for example,
            // the same id 12 with a new url still sets needUpdate.
            boolean needUpdate = false;
            if (user.getQrCodeId() != qrId) {
                user.setQrCodeId(qrId);
                needUpdate = true;
            }
            if (!qrUrl.equals(user.getQrCodeUrl())) {
                user.setQrCodeUrl(qrUrl);
                needUpdate = true;
            }
            if (needUpdate) {
                dbHelper.getUsersDAO().createOrUpdate(user);
            }
            // Keep a successful run going for at least 600 ms
            long deltaTime = System.currentTimeMillis() - startTime;
            // Example: a run that took 250 ms sleeps for 350 ms, while one that took 700 ms does
            // not sleep at all.
            if (deltaTime < 600) {
                try {
                    Thread.sleep(600 - deltaTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Network and JSON errors are only logged; the user is returned with whatever changes
            // were applied before the failure.
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return user;
    }
}
