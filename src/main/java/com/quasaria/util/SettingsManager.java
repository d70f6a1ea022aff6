package com.quasaria.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Device settings kept in their own preferences file, so that logging out (which clears the
 * default preferences) keeps the push registration.
 */
public class SettingsManager {

	private static final String PREFERENCES_NAME = "settings";
	private static final String PUSH_ID = "push_id";
	private static final String APP_ID = "app_id";

	private SharedPreferences mPreferences;

	public SettingsManager(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public String getPushId() {
		return mPreferences.getString(PUSH_ID, "");
	}

	public void setPushId(String pushId) {
		mPreferences.edit().putString(PUSH_ID, pushId).apply();
	}

	/**
	 * The app version code the push id was registered with.
	 */
	public int getAppVersion() {
		return mPreferences.getInt(APP_ID, Integer.MIN_VALUE);
	}

	public void setAppVersion(int appVersion) {
		mPreferences.edit().putInt(APP_ID, appVersion).apply();
	}
}
