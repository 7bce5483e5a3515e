/*
 * Writes debug messages to the log under one fixed tag.
 */
package com.pritato.appslocker;

import android.util.Log;

public class _MyLog {
	private static final String TAG = "AppsLocker";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
