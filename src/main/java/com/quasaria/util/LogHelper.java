package com.quasaria.util;

import android.util.Log;

import com.quasaria.QuasariaApplication;

/**
 * Logcat output that is written only while the app is debuggable.
 */
public class LogHelper {

	public static void d(String tag, String msg) {
		if (QuasariaApplication.IS_DEBUG)
			Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (QuasariaApplication.IS_DEBUG)
			Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
