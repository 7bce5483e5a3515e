/*
 * Runs a polling thread that checks the foreground app's package every 500 ms. When that app is on
 * the locked list and locking is on, it starts the pattern or number login activity and broadcasts
 * INTENT_LOCK_APP with the package name. Other components drive the service through
 * startWithCommand, whose integer extra handleCommand maps to reloading the locked list, launcher
 * packages, timeout or lock switch, or to recording an unlock time. mTimeoutList holds, per
 * package, the time a grace period of mTimeout seconds started, during which the app is not locked
 * again. That list is saved through TimeoutSettings and reloaded on start, and a screen-off
 * outside a call clears it.
 */
package com.pritato.appslocker;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Pair;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AppsLockerService extends Service {
	public static final int COMMAND_NONE = 0;
	public static final int COMMAND_START_APPS_LOCKER = 1;
	public static final int COMMAND_STOP_APPS_LOCKER = 2;
	public static final int COMMAND_UPDATE_LOCKED_LIST = 3;
	public static final int COMMAND_UPDATE_TIMEOUT = 4;
	public static final int COMMAND_UPDATE_UNLOCK_TIME = 5;
	public static final int COMMAND_UPDATE_LAUNCHER_COMPONENTS = 6;
	public static final int COMMAND_UPDATE_LOCK_STATE = 7;

	public static final String START_COMMAND_ID = "start_command_id";
	public static final String PKG_NAME = "pkg_name";
	public static final String LOGIN_MAIN = "login_main";
	public static final String INTENT_LOCK_APP = "com.pritato.appslocker.lockapp";

	/**
	 * Maps a package name to the millisecond time its grace period started. The field is static,
	 * so it is shared by every service instance in the process, and the methods here touch it
	 * under the service's monitor.
	 */
	static HashMap<String, Long> mTimeoutList = new HashMap<String, Long>();
	public static Object mLock = new Object();
	boolean mAppLockOn;
	String mSelfPkgName;

	private TelephonyManager mTelephonyMgr = null;
	private TeleListener mListener = null;
	/**
	 * Set by TeleListener. The screen-off receiver reads it so that grace periods survive a
	 * screen-off during a call.
	 */
	boolean mCalling = false;

	List<String> mLockList = new ArrayList<String>();
	List<String> mLauncherPkgNames = new ArrayList<String>();
	/**
	 * The running thread loops only while this equals its own id, so setting 0 or a new id makes
	 * it exit after its current pass.
	 */
	long mAppsLockerThreadId = 0;
	/**
	 * Time of the last save of the timeout list. The poll loop uses it to limit how often
	 * saveTimeoutList runs.
	 */
	long mLastSaveTimeList = 0;
	/**
	 * Package seen in the foreground on the previous poll. A difference from the current package
	 * marks a switch of app.
	 */
	String mLastPkgName = null;
	/**
	 * Grace period in seconds. It stays at the default of 30 until updateTimeout reads settings.
	 */
	int mTimeout = 30;
	ScreenEventsWatcher mScreenEventsWatcher = new ScreenEventsWatcher();

	/**
	 * If the service is not running, startService creates it first, so onCreate finishes before
	 * handleCommand sees the command.
	 */
	public static void startWithCommand(Context context, int command) {
		Intent intent = new Intent(context, AppsLockerService.class);
		intent.putExtra(START_COMMAND_ID, command);
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported, so clients reach the service only through start intents.
		return null;
	}

	@Override
	public void onCreate() {
		_MyLog.d("Server created");
		// Locked types are updated when the common settings report it is needed, before the locked
		// list is loaded below.
		if (CommonSettings.needToUpdate(this)) {
			AppsLockerSettings.updateLockedTypes(this);
		}
		mAppLockOn = CommonSettings.isAppLockOn(this);
		// Must be set before updateLauncherPkgNames, which filters this package out by comparing
		// against it.
		mSelfPkgName = getPackageName();
		updateLauncherPkgNames();
		updateLockedList();
		updateTimeout();

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		AppsLockerService.this.registerReceiver(mScreenEventsWatcher, filter);
		// The thread starts only after the locked list and timeout are loaded, so its first poll
		// uses them.
		startAppsLocker();

		mListener = new TeleListener();
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyMgr.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void updateLauncherPkgNames() {
		mLauncherPkgNames.clear();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> ril = getPackageManager().queryIntentActivities(
				mainIntent, 0);
		for (ResolveInfo ri : ril) {
			if (ri.activityInfo.packageName != null
					&& !ri.activityInfo.packageName.equals(mSelfPkgName)) {
				ComponentName cn = new ComponentName(
						ri.activityInfo.applicationInfo.packageName,
						ri.activityInfo.name);
				mLauncherPkgNames.add(cn.getPackageName());
			}
		}
	}

	private void updateTimeout() {
		mTimeout = CommonSettings.getTimeout(this);
	}

	private void updateLockedList() {
		mLockList.clear();
		List<String> list = AppsLockerSettings.getLockedApps(this);
		for (String str : list) {
			mLockList.add(str);
		}
	}

	/**
	 * Reads the hidden processState field by reflection for each process of foreground importance,
	 * and returns the first package of the first process whose state is 2, or null. If the field
	 * is not found, field stays null, getInt throws, the catch swallows it, and every process is
	 * skipped, so the result is null.
	 */
	private String getCurrentPkgName() {
		RunningAppProcessInfo currentInfo = null;
		Field field = null;
		try {
			field = RunningAppProcessInfo.class.getDeclaredField("processState");
		} catch (Exception e) {
		}
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appList = am.getRunningAppProcesses();
		for (RunningAppProcessInfo app : appList) {
			if (app.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				continue;
			}
			Integer state = null;
			try {
				state = field.getInt(app);
			} catch (Exception e) {
			}
			// 2 is the hidden process state of the top activity
			if (state != null && state == 2) {
				currentInfo = app;
				break;
			}
		}
		return currentInfo != null && currentInfo.pkgList != null
				&& currentInfo.pkgList.length > 0 ? currentInfo.pkgList[0]
				: null;
	}

	/**
	 * Reloads the grace list and the last foreground package from storage, then starts a thread
	 * only if none is marked running. A call while the thread runs just reloads that state.
	 */
	private synchronized void startAppsLocker() {
		mTimeoutList.clear();
		List<Pair<String, Long>> list = TimeoutSettings.getTimeoutApps(this);
		for (int i = 0; i < list.size(); i++) {
			Pair<String, Long> pair = list.get(i);
			String pkgName = pair.first;
			if (pkgName != null) {
				long unlockTime = pair.second;
				_MyLog.d("Server created, time out list:" + pkgName);
				mTimeoutList.put(pair.first, unlockTime);
			}
		}

		mLastPkgName = CommonSettings.getLastPkgName(this);
		// An empty stored name is treated as none, so the first poll counts as a switch of app.
		if (mLastPkgName != null && mLastPkgName.length() == 0) {
			mLastPkgName = null;
		}
		_MyLog.d("Server created, get pkgName:" + mLastPkgName);

		if (mAppsLockerThreadId == 0) {
			// The current time serves as the id, so a thread left over from an earlier start sees
			// a different value and exits.
			mAppsLockerThreadId = System.currentTimeMillis();
			new AppsLockerThread(mAppsLockerThreadId).start();
		}
	}

	private synchronized void stopAppsLocker() {
		// The thread notices this on its next loop check, at most one 500 ms sleep later.
		mAppsLockerThreadId = 0;
	}

	/**
	 * Rewrites the stored list with only the entries still inside their grace period, and drops
	 * expired ones from memory too. With mTimeout 30, the window is 30000 ms: an entry started
	 * 10000 ms ago is saved, and one started 40000 ms ago, or with a time in the future, is
	 * removed.
	 */
	private synchronized void saveTimeoutList() {
		TimeoutSettings.clearAll(this);

		Set<String> keys = mTimeoutList.keySet();
		Iterator<String> iter = keys.iterator();

		long now = System.currentTimeMillis();
		List<String> removeList = new ArrayList<String>();
		while (iter.hasNext()) {
			String key = iter.next();
			Long time = mTimeoutList.get(key);
			if (time != null) {
				long unlockTime = time;
				long timeout = 1000 * mTimeout;
				// A zero or negative timeout setting still gives a 500 ms window, one poll
				// interval.
				if (timeout < 500) {
					timeout = 500;
				}
				long timePass = now - unlockTime;
				if (timePass >= 0 && timePass < timeout) {
					_MyLog.d("save time out list for:" + key);
					TimeoutSettings.addTimeoutApp(this, key, unlockTime);
				} else {
					removeList.add(key);
				}
			}
		}

		// Removal happens after the iteration, because removing from the map while iterating its
		// keySet would throw ConcurrentModificationException.
		for (String key : removeList) {
			mTimeoutList.remove(key);
		}

		if (mLastPkgName != null) {
			CommonSettings.setLastPkgName(this, mLastPkgName);
		}
		mLastSaveTimeList = now;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Both start callbacks route here. The onStartCommand override does not call super, so
		// each intent is handled once.
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		handleCommand(intent);
		// START_STICKY lets the system recreate the service after it is killed, possibly with a
		// null intent, which handleCommand ignores.
		return START_STICKY;
	}

	void handleCommand(Intent intent) {
		synchronized (AppsLockerService.this) {
			if (intent != null) {
				// A missing extra yields COMMAND_NONE, which matches no case and does nothing.
				int command = intent.getIntExtra(START_COMMAND_ID, COMMAND_NONE);
				switch (command) {
				case COMMAND_START_APPS_LOCKER:
					startAppsLocker();
					break;
				case COMMAND_STOP_APPS_LOCKER:
					stopAppsLocker();
					break;
				case COMMAND_UPDATE_LOCKED_LIST:
					updateLockedList();
					break;
				case COMMAND_UPDATE_TIMEOUT:
					updateTimeout();
					break;
				case COMMAND_UPDATE_UNLOCK_TIME:
					synchronized (AppsLockerService.this) {
						String pkgName = intent.getStringExtra(PKG_NAME);
						if (pkgName != null && pkgName.length() > 0) {
							updateAndSaveTimeoutList(pkgName);
						}
					}

					break;
				case COMMAND_UPDATE_LAUNCHER_COMPONENTS:
					updateLauncherPkgNames();
					break;
				case COMMAND_UPDATE_LOCK_STATE:
					synchronized (AppsLockerService.this) {
						// The switch is re-read from settings, and the thread is then started or
						// stopped to match it.
						mAppLockOn = CommonSettings.isAppLockOn(this);
					}
					if (mAppLockOn) {
						startAppsLocker();
					} else {
						stopAppsLocker();
					}
					break;
				}
			}
		}
	}

	/**
	 * Restarts the grace period of pkgName at the current time, then writes every in-memory entry
	 * to TimeoutSettings. Unlike saveTimeoutList, it neither clears the stored list nor drops
	 * expired entries.
	 */
	private synchronized void updateAndSaveTimeoutList(String pkgName) {
		mTimeoutList.remove(pkgName);
		mTimeoutList.put(pkgName, System.currentTimeMillis());

		Set<String> keys = mTimeoutList.keySet();
		Iterator<String> iter = keys.iterator();

		long now = System.currentTimeMillis();
		while (iter.hasNext()) {
			String key = iter.next();
			Long time = mTimeoutList.get(key);
			if (time != null) {
				long unlockTime = time;
				TimeoutSettings.addTimeoutApp(this, key, unlockTime);
			}
		}

		mLastSaveTimeList = now;
	}

	@Override
	public void onDestroy() {
		_MyLog.d("Server destroyed");
		// Stopping first lets the thread exit. The receiver is unregistered to pair with its
		// registration in onCreate.
		stopAppsLocker();
		mLockList.clear();
		AppsLockerService.this.unregisterReceiver(mScreenEventsWatcher);

		if (mTelephonyMgr != null) {
			mTelephonyMgr.listen(mListener, PhoneStateListener.LISTEN_NONE);
			mListener = null;
			mTelephonyMgr = null;
		}
	}

	private class AppsLockerThread extends Thread {
		long mId = 0;

		public AppsLockerThread(long id) {
			mId = id;
		}
		public void run() {
			while (mAppsLockerThreadId == mId) {
				// Each poll holds the service monitor, so commands and screen-off handling wait
				// until the poll finishes.
				synchronized (AppsLockerService.this) {
					String pkgName = null;
					// Up to API 20 the package comes from the top task's activity, and above that
					// from getCurrentPkgName.
					if (Build.VERSION.SDK_INT <= 20) {
						ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		
						List<RunningTaskInfo> taskList = activityManager
								.getRunningTasks(1);
						if (taskList != null && taskList.size() > 0) {
							ComponentName cn = taskList.get(0).topActivity;
							pkgName = cn.getPackageName();
						}
					} else {
						pkgName = getCurrentPkgName();
					}
					long now = System.currentTimeMillis();

					// Polls where the foreground is this app, such as its login screen, or unknown
					// leave all state unchanged.
					if (pkgName != null && !pkgName.equals(mSelfPkgName)) {
						boolean needLock = true;
						if (mLastPkgName == null
								|| !mLastPkgName.equals(pkgName)) {
							_MyLog.d("forground changed from " + mLastPkgName
									+ " to " + pkgName);
							// The app being left has its grace period restarted at now, so the
							// timeout counts from when the user left it. This happens only if it
							// already had an entry.
							if (mLastPkgName != null
									&& mLastPkgName.length() > 0
									&& mTimeoutList.containsKey(mLastPkgName)) {
								mTimeoutList.remove(mLastPkgName);
								mTimeoutList.put(mLastPkgName, now);
							}
							if (mLockList.contains(pkgName)) {
								if (mTimeoutList.containsKey(pkgName)) {
									long unlockTime = mTimeoutList.get(pkgName);
									long timeout = 1000 * mTimeout;
									long timePass = now - unlockTime;
									if (timeout < 500) {
										timeout = 500;
									}
									// With mTimeout 30, an app unlocked 10000 ms earlier has
									// timePass 10000 < 30000, so it stays open and its grace
									// restarts. The package equal to UNINSTALL_PKG_NAME is always
									// locked.
									if (!SettingsActivity.UNINSTALL_PKG_NAME
											.equals(pkgName) && timePass > 0
											&& timePass < timeout) {
										_MyLog.d("no need to lock");
										needLock = false;
										mTimeoutList.remove(pkgName);
										mTimeoutList.put(pkgName, now);
									}
								}
							} else {
								needLock = false;
							}

							// The stored switch is checked on every switch of app, in addition to
							// the mAppLockOn check before launching.
							if (!CommonSettings.isAppLockOn(AppsLockerService.this)) {
								needLock = false;
							}

							mLastPkgName = pkgName;
							if (mLastPkgName != null) {
								CommonSettings.setLastPkgName(
										AppsLockerService.this, mLastPkgName);
							}
						} else {
							// The same app is still in front. With a grace entry, the entry moves
							// to now. Without one, a listed app keeps needLock true, so the login
							// screen is raised again on each poll that sees it until an unlock
							// time is recorded.
							if (mTimeoutList.containsKey(mLastPkgName)) {
								mTimeoutList.put(mLastPkgName, now);
								needLock = false;
							} else if (!mLockList.contains(mLastPkgName)) {
								needLock = false;
							}
						}

						if (needLock) {
							if (mAppLockOn) {
								Intent intent;
								if (PasswordSettings.defaultPatternLogin(AppsLockerService.this)) {
									intent = new Intent(AppsLockerService.this, LoginActivity.class);
								} else {
									intent = new Intent(AppsLockerService.this, NumberLoginActivity.class);
								}
								// NEW_TASK is required to start an activity from a service
								// context. The other two flags keep the login screen out of
								// recents and off the back stack.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								intent.putExtra(LOGIN_MAIN, false);
								intent.putExtra(PKG_NAME, pkgName);
								AppsLockerService.this.startActivity(intent);
								Intent broadIntent = new Intent(INTENT_LOCK_APP);
								broadIntent.putExtra(PKG_NAME, pkgName);
								AppsLockerService.this.sendBroadcast(broadIntent);

								// The grace entry is dropped, so the app must be unlocked again.
								if (mTimeoutList.containsKey(pkgName)) {
									mTimeoutList.remove(pkgName);
								}
								// Saves are limited to 4/5 of the grace period. With mTimeout 30,
								// a save happens when the last one is more than 24000 ms old or
								// the clock went backwards, and the limit never falls below 500
								// ms.
								long timeout = (1000 * mTimeout * 4) / 5;
								if (timeout < 500) {
									timeout = 500;
								}
								long timePass = now - mLastSaveTimeList;
								if (timePass < 0 || timePass > timeout) {
									saveTimeoutList();
								}
							}
						}
					}
				}

				try {
					// Sets the 500 ms poll interval. An interrupt only cuts the sleep short.
					sleep(500);
				} catch (Exception ex) {
				}
			}
		}
	}

	class ScreenEventsWatcher extends BroadcastReceiver {
		public ScreenEventsWatcher() {
			super();
		}

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			String actionName = intent.getAction();

			// On screen off outside a call, grace periods are cleared and the last package is
			// reset. The next app seen then counts as a switch, so any locked app asks for the
			// login again.
			if (Intent.ACTION_SCREEN_OFF.equals(actionName)) {
				if (!mCalling) {
					_MyLog.d("screen off and not calling, clear time out list");
					synchronized (AppsLockerService.this) {
						mTimeoutList.clear();
						mLastPkgName = null;
					}
				}
			}
		}
	}

	class TeleListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Ringing and off-hook both count as a call, and only idle clears the flag.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				mCalling = false;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				mCalling = true;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				mCalling = true;
				break;
			}
		}
	}
}
