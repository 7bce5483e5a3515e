/*
 * Runs the locking flow under Robolectric with apps set up through TestState: two installed
 * packages, only a.app locked, and number password 1234 stored encoded with PasswordSettings.SEED.
 * Each test creates AppsLockerService through a controller, sends it commands by calling
 * onStartCommand directly, brings packages to the front through TestState, and polls for the login
 * activity the service starts. The cases are the helper file and service start, locking only
 * locked apps, the unlock timeout, relocking on screen off unless a call is active, and the on/off
 * switch.
 */
package com.pritato.appslocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pritato.patternlock.util.SimpleCypher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

@RunWith(RobolectricTestRunner.class)
public class LockingTest {
	Application app;
	ServiceController<AppsLockerService> controller;
	AppsLockerService service;

	@Before
	public void setUp() {
		// Resets the shared test state first, so installs and foreground state from an earlier
		// test don't carry over.
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
		TestState.installApp("a.app", "Alpha");
		TestState.installApp("b.app", "Beta");
		AppsLockerSettings.addAppForLock(app, "a.app");
		// Stored encoded with the same seed the login screens use to decode it.
		PasswordSettings.setNumberPassword(app, SimpleCypher.encrypt(PasswordSettings.SEED, "1234"));
	}

	@After
	public void tearDown() {
		// Only tests that called startService have a controller; the others leave it null.
		if (controller != null) {
			controller.destroy();
		}
	}

	private void startService() {
		controller = Robolectric.buildService(AppsLockerService.class).create();
		service = controller.get();
		// Clears the recorded starts so later checks see only services started during the test,
		// such as the unlock command.
		shadowOf(app).clearStartedServices();
	}

	private void command(int command, String pkgName) {
		Intent intent = new Intent(app, AppsLockerService.class);
		intent.putExtra(AppsLockerService.START_COMMAND_ID, command);
		intent.putExtra(AppsLockerService.PKG_NAME, pkgName);
		// Calls onStartCommand directly, with start id 1, instead of going through startService.
		service.onStartCommand(intent, 0, 1);
	}

	/** Brings pkgName to the front and returns the login screen that the service opens for it, or null. */
	private Intent foreground(String pkgName) throws InterruptedException {
		shadowOf(app).clearNextStartedActivities();
		TestState.setForeground(pkgName);
		// Polls 16 times at 100 ms, about 1.6 s, and returns the first activity start it sees;
		// null means none started in that time.
		for (int i = 0; i < 16; i++) {
			Thread.sleep(100);
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void startCopiesTheHelperAndStartsTheService() throws Exception {
		File daemon = new File(app.getFilesDir(), "daemon_new");
		assertTrue(daemon.exists());
		// Checks that the helper file in the files directory is not writable by other users.
		assertFalse(Files.getPosixFilePermissions(daemon.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
		assertEquals(AppsLockerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void locksOnlyLockedAppsAndTellsTheOpenLoginScreen() throws Exception {
		// A login screen is already open, so the test can check that it gets retitled for a.app.
		Intent loginIntent = new Intent(app, NumberLoginActivity.class).putExtra("login_main", false);
		NumberLoginActivity login = Robolectric.buildActivity(NumberLoginActivity.class, loginIntent).setup().get();
		startService();
		// b.app is not locked, so no login screen may start.
		assertNull(foreground("b.app"));

		Intent intent = foreground("a.app");
		assertEquals(NumberLoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("a.app", intent.getStringExtra(AppsLockerService.PKG_NAME));
		// A lock for a package, unlike opening the main screen, passes LOGIN_MAIN as false.
		assertFalse(intent.getBooleanExtra(AppsLockerService.LOGIN_MAIN, true));
		TextView title = (TextView) login.findViewById(R.id.app_name);
		// Retries up to 10 times, running the main looper each time, until the receiver's callback
		// sets the title to a.app's label.
		for (int i = 0; i < 10 && !"Alpha".equals(title.getText().toString()); i++) {
			Thread.sleep(100); // the broadcast follows the start of the login screen
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Alpha", title.getText().toString());
	}

	@Test
	public void unlockedAppStaysUnlockedWithinTheTimeout() throws Exception {
		startService();
		Intent intent = foreground("a.app");
		// Built from the service's own intent, so this screen guards a.app.
		NumberLoginActivity login = Robolectric.buildActivity(NumberLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.number_pwd_edit)).setText("1234");
		// Typing the right password makes the login screen start the service with the unlock
		// command, which the test then hands to the service itself.
		Intent unlock = shadowOf(app).getNextStartedService();
		assertEquals(AppsLockerService.COMMAND_UPDATE_UNLOCK_TIME,
				unlock.getIntExtra(AppsLockerService.START_COMMAND_ID, 0));
		service.onStartCommand(unlock, 0, 1);

		// Within the default timeout of 30 seconds, neither app asks for a login.
		assertNull(foreground("b.app"));
		assertNull(foreground("a.app"));

		// With timeout 0, reloaded through COMMAND_UPDATE_TIMEOUT, the earlier unlock no longer
		// covers a.app.
		CommonSettings.setTimeout(app, 0);
		command(AppsLockerService.COMMAND_UPDATE_TIMEOUT, null);
		assertNull(foreground("b.app"));
		assertEquals("a.app", foreground("a.app").getStringExtra(AppsLockerService.PKG_NAME));
	}

	@Test
	public void screenOffLocksAgainUnlessACallIsOn() throws Exception {
		startService();
		command(AppsLockerService.COMMAND_UPDATE_UNLOCK_TIME, "a.app");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With a call off-hook, screen off must leave the unlock in place.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(foreground("a.app"));

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Moves away from a.app first, so bringing it back is a new foreground change.
		foreground("b.app");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a.app", foreground("a.app").getStringExtra(AppsLockerService.PKG_NAME));
	}

	@Test
	public void switchStopsAndRestartsLocking() throws Exception {
		startService();
		CommonSettings.setAppLockOn(app, false);
		command(AppsLockerService.COMMAND_UPDATE_LOCK_STATE, null);
		// Thread id 0 shows that the locking thread was stopped.
		assertEquals(0, service.mAppsLockerThreadId);
		assertNull(foreground("a.app"));

		CommonSettings.setAppLockOn(app, true);
		// Leaves a.app before restarting, so its return after the switch is a fresh foreground
		// change.
		foreground("b.app");
		command(AppsLockerService.COMMAND_UPDATE_LOCK_STATE, null);
		assertNotEquals(0, service.mAppsLockerThreadId);
		assertEquals("a.app", foreground("a.app").getStringExtra(AppsLockerService.PKG_NAME));
	}
}
