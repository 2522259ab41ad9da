/*
 * The app's key-value store, kept in the default SharedPreferences of the application. get(context)
 * is called once from CoreApplication.onCreate and creates the shared instance; get() returns it
 * afterwards. Missing keys read as null, false or 0 unless the caller gives a default, and putting
 * a null string removes the key.
 */
package be.torlenix.congres.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {
	private static Settings instance;

	private final SharedPreferences preferences;

	private Settings(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static synchronized Settings get(Context context) {
		if (instance == null) {
			instance = new Settings(context);
		}
		return instance;
	}

	public static Settings get() {
		return instance;
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public long getLong(String key) {
		return preferences.getLong(key, 0);
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).apply();
	}
}
