/*
 * Reads and writes typed key/value settings stored through SQLiteDataHelper. Every getter fetches
 * the raw string with getConfigValue and converts it. An empty or unparsable value falls back to
 * false, 0 or null.
 */
package be.torlenix.congres.utils;

import android.text.TextUtils;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ConfigModel;

import java.text.ParseException;
import java.util.Date;

public abstract class ConfigUnits {
	public static void saveToConfig(SQLiteDataHelper dbHelper, String key, String value) {
		ConfigModel model = new ConfigModel();
		model.setKey(key);
		model.setValue(value);
		dbHelper.getConfigDAO().createOrUpdate(model);
	}

	public static String getString(SQLiteDataHelper dbHelper, String key) {
		return dbHelper.getConfigValue(key);
	}
	
	public static boolean getBoolean(SQLiteDataHelper dbHelper, String key) {
		boolean result = false;
		String value = dbHelper.getConfigValue(key);
		if (!TextUtils.isEmpty(value)) {
			// Only "true" (in any case) or "1" yields true. Any other text, such as "yes", leaves
			// the result false.
			if (value.equalsIgnoreCase("true") || value.equals("1"))
				result = true;
			else if (value.equalsIgnoreCase("false") || value.equals("0"))
				result = false;
		}
		return result;
	}

	public static int getInt(SQLiteDataHelper dbHelper, String key) {
		int i = 0;
		String value = dbHelper.getConfigValue(key);
		if (!TextUtils.isEmpty(value)) {
			try {
				// A non-integer such as "12.5" throws, the exception is swallowed, and 0 is
				// returned.
				i = Integer.valueOf(value);
			} catch (Exception e) {
			}
		}
		return i;
	}

	public static float getFloat(SQLiteDataHelper dbHelper, String key) {
		float f = 0;
		String value = dbHelper.getConfigValue(key);
		if (!TextUtils.isEmpty(value)) {
			try {
				// Text that is not a number, such as "abc", is swallowed and gives 0.
				f = Float.valueOf(value);
			} catch (Exception e) {
			}
		}
		return f;
	}

	public static Date getEventStart(SQLiteDataHelper dbHelper) {
		String value = dbHelper.getConfigValue("eventDateStart");

		Date date = null;
		try {
			// Text that does not match the DateUtils.NEWS format leaves date null, so callers must
			// handle a null result.
			date = DateUtils.NEWS.parse(value);
		} catch (ParseException e1) {
		}

		return date;
	}

	public static Date getEventEnd(SQLiteDataHelper dbHelper) {
		String value = dbHelper.getConfigValue("eventDateEnd");

		Date date = null;
		try {
			date = DateUtils.NEWS.parse(value);
		} catch (ParseException e1) {
		}

		return date;
	}
}
