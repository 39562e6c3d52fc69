/*
 * Wraps the SharedPreferences file named by Defs.Settings.PREFS_NAME with typed getters and
 * setters. Each call fetches the preferences again, and each setter commits and echoes the change
 * to Console. If the name starts with "Dev", constructing a Settings wipes every stored value.
 */
package fi.gallaren.watchercommon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single class for saving and loading settings.
 *
 */

public class Settings {
	private Context mContext;

	/**
	 * Public preference keys for callers; their values are read and written through the typed
	 * methods below.
	 */
	public static String SURVEY_1_TAG      = "surveyNotified_1";
	public static String SURVEY_2_TAG      = "surveyNotified_2";
	public static String SCREEN_ON_TAG     = "screenOnCount";

	public Settings(Context context) {
		mContext = context;

		if ( Defs.Settings.PREFS_NAME.startsWith("Dev") ) {
			// Clear all
			getPreferences().edit().clear().commit();
		}

		Log.d("SETTINGS", "" + getDeviceModel());
	}

	public SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(Defs.Settings.PREFS_NAME, Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Upper-cases only the first character and returns "" for null or empty input.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Example: maker "abc" with model "abc 5" gives "Abc 5". Model "ABC 5" fails the
	 * case-sensitive prefix check and gives "Abc ABC 5".
	 */
	public static String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	public boolean getBoolean( String tag, boolean defaultVal ) {
		return getPreferences().getBoolean(tag, defaultVal);
	}
	public int getInt( String tag, int defaultVal ) {
		return getPreferences().getInt(tag, defaultVal);
	}
	public long getLong( String tag, long defaultVal ) {
		return getPreferences().getLong(tag, defaultVal);
	}
	public String getString(String tag, String defaultVal) {
		return getPreferences().getString(tag, defaultVal);
	}

	public void setBoolean( String tag, boolean val) {
		SharedPreferences settings = getPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(tag, val);
		// commit writes the change before returning, unlike apply, so a read right after sees the
		// new value.
		editor.commit();
		Console.addLine("SETTINGS "  + tag + " to "  + val);
	}
	public void setInt( String tag, int val ) {
		SharedPreferences settings = getPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(tag, val );
		editor.commit();
		Console.addLine("SETTINGS "  + tag + " to "  + val);
	}
	public void setLong( String tag, long val ) {
		SharedPreferences settings = getPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(tag, val);
		editor.commit();
		Console.addLine("SETTINGS "  + tag + " to "  + val);
	}
	public void setString(String tag, String val ) {
		SharedPreferences settings = getPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(tag, val);
		editor.commit();
		Console.addLine("SETTINGS "  + tag + " to "  + val);
	}


	public void setWearableInfo( boolean isRound, int chinSize ) {
		// RoundFace is also stored on its own, so it can be read as a boolean without parsing
		// JSON; the JSON adds the chin size and the device model.
		setBoolean("RoundFace", isRound);
		JSONObject jsonRoot = new JSONObject();
		try {
			jsonRoot.put("isRound", isRound);
			jsonRoot.put("chinSize", chinSize);
			jsonRoot.put("model", getDeviceModel());
		} catch (JSONException e ) {
			e.printStackTrace();
		}
		setString("WearableInfo", jsonRoot.toString() );
	}
}
