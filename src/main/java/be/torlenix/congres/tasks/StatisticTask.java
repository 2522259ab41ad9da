/*
 * Collects the app version name, OS release, device model and default display size, adds fixed
 * platform and environment numbers, and PUTs the JSON to the statistic endpoint. Only a 200 reply
 * yields true; any other code, including other 2xx codes, or any exception gives false. The
 * database helper is used only to resolve the endpoint URL and is released in finally.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends statistic data to the defined backend. A PUT.
 */
public class StatisticTask extends BaseAsyncTask<Boolean> {

    private final HashMap<String, String> headers = new HashMap<>();

    public StatisticTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("EO-Event-Code", "394");

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {

            // Reads this app's own package with no extra flags; if versionName is null, org.json's
            // put removes the "app-version" key instead of sending null.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            // Display.getSize reports the area available to the app, which can exclude system
            // decoration, so width and height need not equal the physical panel size.
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            JSONObject statisticObject = new JSONObject();
            statisticObject.put("app-version", pInfo.versionName);
            statisticObject.put("os-version", Build.VERSION.RELEASE);
            statisticObject.put("device-name", Build.MODEL);
            statisticObject.put("screen-width", width);
            statisticObject.put("screen-height", height);
            // Both numbers are sent as fixed constants on every call; nothing on the device
            // changes them.
            statisticObject.put("platform", 2);
            statisticObject.put("environment", 1);

            String url = ApiUrls.get(dbHelper, "mobile.svc/v3/statistic");
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.PUT, headers);
            request.setData(statisticObject.toString());

            NetworkResponse httpResponse = Network.doRequest(request);
            int responseCode = httpResponse.getResponseCode();
            result = responseCode == 200;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return result;
    }

}
