/*
 * Application subclass that, when the process starts, sets the debug flag from the package's
 * debuggable state and builds the shared SettingsManager. The rest of the app reads that manager
 * through the static getSettings accessor.
 */
package com.quasaria;

import android.app.Application;

import com.quasaria.util.LogHelper;
import com.quasaria.util.SettingsManager;
import com.quasaria.util.Utils;

public class QuasariaApplication extends Application {

	private static final String TAG = QuasariaApplication.class.getSimpleName();

	private static SettingsManager sSettingsManager;

	/**
	 * Returns null until onCreate has run init.
	 */
	public static SettingsManager getSettings() {
		return sSettingsManager;
	}

	/**
	 * Stays true until init overwrites it with the result of the debuggable check.
	 */
	public static boolean IS_DEBUG = true;

	/** to enable view server for ui debugging */
	private final static boolean IS_VIEW_SERVER_ENABLED = false;

	public static boolean isViewServerEnabled() {
		return IS_VIEW_SERVER_ENABLED;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LogHelper.e(TAG, "onLowMemory");
	}

	private void init() {
		IS_DEBUG = Utils.isDebuggable(this);

		sSettingsManager = new SettingsManager(this);
	}
}
