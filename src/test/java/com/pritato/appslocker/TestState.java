package com.pritato.appslocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

/** Clears the static state that would otherwise leak from one Robolectric test to the next. */
public class TestState {
	public static void reset() {
		for (Class<?> c : new Class<?>[] { PasswordSettings.class, TimeoutSettings.class,
				AppsLockerSettings.class, CommonSettings.class }) {
			try {
				Field f = c.getDeclaredField("mSp");
				f.setAccessible(true);
				f.set(null, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		MainActivity.mLogin = false;
		MainActivity.mSelf = null;
		SettingsActivity.mSelf = null;
		AppsLockerService.mTimeoutList.clear();
	}

	/** Installs a launchable app in Robolectric's package manager. */
	public static void installApp(String pkgName, String label) {
		Context context = RuntimeEnvironment.getApplication();
		ComponentName cn = new ComponentName(pkgName, pkgName + ".Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(cn).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(cn, filter);
	}

	/** Reports pkgName's process as the one with the top activity, as the service reads it. */
	public static void setForeground(String pkgName) {
		RunningAppProcessInfo info = new RunningAppProcessInfo(pkgName, 1000, new String[] { pkgName });
		info.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		info.processState = 2;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(info));
	}
}
