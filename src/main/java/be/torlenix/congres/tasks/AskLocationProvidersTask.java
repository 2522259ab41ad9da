/*
 * Works out two flags in the background from the stored geo locations, the device's location
 * providers, the configured event dates and a user setting, and releases the database helper in
 * every case.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.location.LocationManager;

import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class AskLocationProvidersTask extends AsyncTaskCompat<Void, Void, boolean[]> {

    private Context context;

    public AskLocationProvidersTask(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    @Override
    protected boolean[] doInBackground(Void... params) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        boolean[] ret;
        try {
            // ret[0] starts true and is cleared by any of: no geo locations, GPS or network
            // provider enabled, a failed date check or the user setting. ret[1] is true only when
            // geo locations exist and both date checks pass.
            ret = new boolean[2];
            ret[0] = true;
            if (dbHelper.getPreparedQueries().getGeoLocationsCount() > 0) {
                ret[1] = true;
            } else {
                ret[0] = false;
                ret[1] = false;
            }
            LocationManager lm = (LocationManager)
                    getContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                ret[0] = false;
            }
            // The time is checked against the configured event start and end in eventsTimeZone;
            // any exception while reading these clears both flags.
            try {
                final String timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
                if (!DateUtils.after(timeZone, ConfigUnits.getEventStart(dbHelper), false)
                        || !DateUtils.before(timeZone, ConfigUnits.getEventEnd(dbHelper), false)) {
                    ret[0] = false;
                    ret[1] = false;
                }
            } catch (Exception ex) {
                ret[0] = false;
                ret[1] = false;
            }
            if (Settings.get().getBoolean("user_turned_location_on")) {
                ret[0] = false;
            }
        } finally {
            // Pairs with getHelper above, so the helper is released even when a step throws.
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return ret;
    }

}
