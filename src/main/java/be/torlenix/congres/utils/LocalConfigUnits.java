/*
 * Reads and writes string key/value pairs of the local configuration through SQLiteDataHelper. The
 * typed getters fall back to false or 0 when a value is absent or unreadable.
 */
package be.torlenix.congres.utils;

import android.text.TextUtils;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.LocalConfigModel;

public abstract class LocalConfigUnits {

    public static void saveToConfig(SQLiteDataHelper databaseHelper, String key, String value) {
        // The old row for the key is deleted first, so afterwards the key has only the row holding
        // the new value.
        databaseHelper.deleteLocalConfigValue(key);
        LocalConfigModel model = new LocalConfigModel();
        model.setKey(key);
        model.setValue(value);
        databaseHelper.getLocalConfigDAO().createOrUpdate(model);
    }

    public static String getString(SQLiteDataHelper databaseHelper, String key) {
        return databaseHelper.getLocalConfigValue(key);
    }

    public static boolean getBoolean(SQLiteDataHelper databaseHelper, String key) {
        String s = databaseHelper.getLocalConfigValue(key);
        if (!TextUtils.isEmpty(s)) {
            // Only "true" or "false" (ignoring case) and "1" or "0" are recognised. Any other
            // value, like an empty one, gives false.
            if (s.equalsIgnoreCase("true") || s.equals("1"))
                return true;
            else if (s.equalsIgnoreCase("false") || s.equals("0"))
                return false;
        }
        return false;
    }

    public static int getInt(SQLiteDataHelper databaseHelper, String key) {
        String s = databaseHelper.getLocalConfigValue(key);
        int value = 0;
        // An empty or unparsable value returns 0; for example "12a" gives 0. getFloat below
        // follows the same rule.
        if (!TextUtils.isEmpty(s))
            try {
                value = Integer.valueOf(s);
            } catch (Exception ignore) {
            }
            return value;
    }

    public static float getFloat(SQLiteDataHelper databaseHelper, String key) {
        String s = databaseHelper.getLocalConfigValue(key);
        float value = 0;
        if (!TextUtils.isEmpty(s))
            try {
                value = Float.valueOf(s);
            } catch (Exception e) {
            }
            return value;
    }
}
