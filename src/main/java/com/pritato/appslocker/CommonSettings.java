/*
 * Stores general options and counters in one private preferences file, reached through getSP,
 * which caches it statically on first use. The values are the lock switch (on by default), the
 * relock timeout in seconds (30 by default), the last package name, the installed version code,
 * whether the review prompt is still wanted, and a running unlock count. Every setter commits at
 * once. needToUpdate and unlockCount both read and write, so each call changes stored state.
 */
package com.pritato.appslocker;

import android.content.Context;
import android.content.SharedPreferences;

public class CommonSettings {
	private static final String APP_LOCK_ON = "app_lock_on";
	private static final String TIMEOUT = "timeout";
	private static final String LAST_PKG_NAME = "last_pkg_name";
	private static final String VERSION_CODE = "version_code";
	private static final String PROMPT_REVIEW = "prompt_review";
	private static final String UNLOCK_COUNT = "unlock_count";
	private static SharedPreferences mSp;

	public static boolean isAppLockOn(Context context) {
		return getSP(context).getBoolean(APP_LOCK_ON, true);
	}

	public static void setAppLockOn(Context context, boolean on) {
		getSP(context).edit().putBoolean(APP_LOCK_ON, on).commit();
	}

	public static int getTimeout(Context context) {
		return getSP(context).getInt(TIMEOUT, 30);
	}

	public static void setTimeout(Context context, int secs) {
		getSP(context).edit().putInt(TIMEOUT, secs).commit();
	}

	public static String getLastPkgName(Context context) {
		return getSP(context).getString(LAST_PKG_NAME, "");
	}

	public static void setLastPkgName(Context context, String pkgName) {
		getSP(context).edit().putString(LAST_PKG_NAME, pkgName).commit();
	}

	// True once after each install or upgrade.
	public static boolean needToUpdate(Context context) {
		// Stays 0 when the package info can't be read, so a failed lookup is compared and stored
		// as version 0.
		int code = 0;
		try {
			code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			_MyLog.d("No package info: " + e);
		}
		SharedPreferences sp = getSP(context);
		// The contains check is needed because getInt's default 0 would otherwise match a failed
		// lookup; with nothing stored and code 0, the first call still returns true.
		if (sp.contains(VERSION_CODE) && sp.getInt(VERSION_CODE, 0) == code) {
			return false;
		}
		sp.edit().putInt(VERSION_CODE, code).commit();
		return true;
	}

	public static boolean promptReview(Context context) {
		return getSP(context).getBoolean(PROMPT_REVIEW, true);
	}

	public static void setPromptReview(Context context, boolean prompt) {
		getSP(context).edit().putBoolean(PROMPT_REVIEW, prompt).commit();
	}

	public static int unlockCount(Context context) {
		SharedPreferences sp = getSP(context);
		// Increments before returning, so the first call returns 1 and the sixth returns 6;
		// LoginActivity schedules the rate prompt on this count.
		int count = sp.getInt(UNLOCK_COUNT, 0) + 1;
		sp.edit().putInt(UNLOCK_COUNT, count).commit();
		return count;
	}

	static SharedPreferences getSP(Context context) {
		if (mSp == null) {
			mSp = context.getSharedPreferences(CommonSettings.class.getName(), Context.MODE_PRIVATE);
		}
		return mSp;
	}
}
