package health720.aircube.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings (user id, place, device serial, sign-in email) in one SharedPreferences
 * file.
 */
public class AirCubeSharepreference {

	private SharedPreferences mPreferences;

	private AirCubeSharepreference(Context context) {
		mPreferences = context.getSharedPreferences("aircube", Context.MODE_PRIVATE);
	}

	public static AirCubeSharepreference getInstance(Context context) {
		// The platform keeps one SharedPreferences per file, so every instance reads the same values.
		return new AirCubeSharepreference(context);
	}

	/**
	 * A null value clears the key.
	 */
	public void saveColume(String key, String value) {
		if (value == null) {
			mPreferences.edit().remove(key).commit();
		} else {
			mPreferences.edit().putString(key, value).commit();
		}
	}

	public String getString(String key) {
		return mPreferences.getString(key, null);
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}
}
