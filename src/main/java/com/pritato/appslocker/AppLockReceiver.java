/*
 * Turns a lock-app broadcast into a call on the callback given to the constructor, passing the
 * package name carried in the intent. Broadcasts with another action, or with a null or empty
 * package name, are ignored.
 */
package com.pritato.appslocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppLockReceiver extends BroadcastReceiver {
	AppLockCallback mCallback;
	
	public AppLockReceiver(AppLockCallback callback) {
		super();
		mCallback = callback;
	}
		
	public interface AppLockCallback {
		public void lockApp(String pkgName);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppsLockerService.INTENT_LOCK_APP.equals(intent.getAction())) {
			String pkgName = intent.getStringExtra(AppsLockerService.PKG_NAME);
			if (pkgName != null && pkgName.length() > 0) {
				// A null callback is allowed, and the broadcast is then dropped.
				if (mCallback != null) {
					mCallback.lockApp(pkgName);
				}
			}
		}
	}
	
}
