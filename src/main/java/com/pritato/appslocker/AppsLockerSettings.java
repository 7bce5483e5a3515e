/*
 * Keeps the set of locked package names as the keys of one private preferences file. A package
 * counts as locked when its key exists, whatever the stored value, so adding stores true, removing
 * deletes the key, and the locked list is the key set. updateLockedTypes rewrites every
 * non-boolean value as true. Every method reaches the file through getSP, which caches it in a
 * static field on first use.
 */
package com.pritato.appslocker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsLockerSettings {
	private static SharedPreferences mSp;

	public static boolean isAppLocked(Context context, String pkgName) {
		return getSP(context).contains(pkgName);
	}

	public static void addAppForLock(Context context, String pkgName) {
		getSP(context).edit().putBoolean(pkgName, true).commit();
	}

	public static void removeAppForLock(Context context, String pkgName) {
		getSP(context).edit().remove(pkgName).commit();
	}

	public static List<String> getLockedApps(Context context) {
		// Copies the keys into a new list, so callers can change the list without touching the
		// stored set.
		return new ArrayList<String>(getSP(context).getAll().keySet());
	}

	// Entries of an earlier version may hold another type: store them as this version does.
	public static void updateLockedTypes(Context context) {
		SharedPreferences sp = getSP(context);
		for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
			if (!(entry.getValue() instanceof Boolean)) {
				_MyLog.d("Update locked type of " + entry.getKey());
				// Each rewritten entry is committed on its own, one write per entry.
				sp.edit().putBoolean(entry.getKey(), true).commit();
			}
		}
	}

	static SharedPreferences getSP(Context context) {
		if (mSp == null) {
			// The first caller's context opens the file; later calls ignore their context and
			// reuse the cached instance.
			mSp = context.getSharedPreferences(AppsLockerSettings.class.getName(), Context.MODE_PRIVATE);
		}
		return mSp;
	}
}
