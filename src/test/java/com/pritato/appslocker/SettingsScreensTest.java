/*
 * Robolectric tests of the settings screens. Each taps a settings row by id, then checks the saved
 * setting, the checkbox state, the command id in the intent sent to the service, and any dialog or
 * activity started. setUp clears services already started by the application, so lastCommand sees
 * only starts caused by the test. The timeout wheels, the share and feedback intents, the about
 * dialog and the rate prompt after repeated unlocks are covered too.
 */
package com.pritato.appslocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pritato.common.widget.WheelView;
import com.pritato.patternlock.util.SimpleCypher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private Application app;

	@Before
	public void setUp() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
	}

	/**
	 * Builds a fresh settings screen on each call and taps one row; the activity is returned for
	 * later checks.
	 */
	private Activity settingsTap(int rowId) {
		Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		a.findViewById(rowId).performClick();
		return a;
	}

	/**
	 * Pops the oldest unread service start and returns -1 when it has no start_command_id extra;
	 * if no service was started, the call throws NullPointerException.
	 */
	private int lastCommand() {
		Intent i = shadowOf(app).getNextStartedService();
		return i.getIntExtra("start_command_id", -1);
	}

	@Test
	public void switchTurnsLockingOffAndOn() {
		Activity a = settingsTap(R.id.switch_btn);
		assertFalse(CommonSettings.isAppLockOn(a));
		assertFalse(((CheckBox) a.findViewById(R.id.switch_checkbox)).isChecked());
		assertEquals(7, lastCommand());
		a.findViewById(R.id.switch_btn).performClick();
		assertTrue(CommonSettings.isAppLockOn(a));
		// The same command id is sent whether locking is switched off or back on.
		assertEquals(7, lastCommand());
	}

	@Test
	public void uninstallProtectionLocksInstallerAndShowsHint() {
		Activity a = settingsTap(R.id.uninstall_prot_btn);
		// Protection locks the package installer like any other app, then shows the hint dialog.
		assertTrue(AppsLockerSettings.isAppLocked(a, "com.android.packageinstaller"));
		assertTrue(((CheckBox) a.findViewById(R.id.uninstall_prot_checkbox)).isChecked());
		assertEquals(3, lastCommand());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(a.getString(R.string.uninstall_lock_hint),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static void drag(WheelView wheel, int rows) {
		// Presses one pixel above the bottom edge and moves straight up by rows thirds of the
		// height, using integer division. For example, height 300 and rows 2 give y = 299 and to =
		// 299 − 2 × 100 = 99; all three events share one timestamp.
		float y = wheel.getHeight() - 1, to = y - rows * (wheel.getHeight() / 3);
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, to, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, to, 0));
	}

	@Test
	public void wheelsSetTimeoutToOneMinuteThirty() {
		CommonSettings.setTimeout(app, 0);
		Activity a = Robolectric.buildActivity(SetTimeoutActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		// Measuring and laying out the window at a fixed 480 × 800 gives the wheels a known
		// height, which the drag distance is computed from.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		drag((WheelView) a.findViewById(R.id.mins), 1);
		drag((WheelView) a.findViewById(R.id.secs), 2);
		// One row on minutes and two on seconds are expected to give 90 seconds.
		assertEquals(90, CommonSettings.getTimeout(a));
		assertEquals(4, lastCommand());
	}

	@Test
	public void shareSendsStoreLinkThroughChooser() {
		Activity a = settingsTap(R.id.share_btn);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The actual send intent travels inside the chooser as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Security market://details?id=com.pritato.appslocker",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static void clickPositive(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work posted by the button handler before the test checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void feedbackSendsTextToMailApp() {
		Activity a = settingsTap(R.id.feedback_btn);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Works well");
		clickPositive(dialog);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals("Security", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Works well", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		settingsTap(R.id.about_btn);
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Security", about.getTitle().toString());
		assertEquals("Version 1.0", about.getMessage().toString());
	}

	/**
	 * Opens number login for another app (login_main false, pkg_name set) and types the stored
	 * code 1234. It then drains every activity started on the application, keeping the last one
	 * aimed at CommonDialogActivity, and returns null when there is none.
	 */
	private Intent unlock() {
		Intent login = new Intent(app, NumberLoginActivity.class)
				.putExtra("login_main", false).putExtra("pkg_name", "com.example.mail");
		Activity a = Robolectric.buildActivity(NumberLoginActivity.class, login).setup().get();
		for (int key : new int[] { R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4 }) {
			a.findViewById(key).performClick();
		}
		assertTrue(a.isFinishing());
		Intent started, prompt = null;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			if (CommonDialogActivity.class.getName().equals(started.getComponent().getClassName())) {
				prompt = started;
			}
		}
		return prompt;
	}

	@Test
	public void ratePromptOnSixthUnlockAndRateOpensStore() {
		PasswordSettings.setNumberPassword(app, SimpleCypher.encrypt(PasswordSettings.SEED, "1234"));
		// Four counted unlocks up front make the two unlock() calls the fifth and sixth; only the
		// sixth is expected to bring the prompt.
		for (int i = 0; i < 4; i++) {
			CommonSettings.unlockCount(app);
		}
		assertNull(unlock());
		Intent prompt = unlock();
		// The prompt intent is checked to carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((prompt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		Activity d = Robolectric.buildActivity(CommonDialogActivity.class, prompt).setup().get();
		clickPositive(ShadowAlertDialog.getLatestAlertDialog());
		// Choosing rate turns promptReview off and opens the store page for the app's package.
		assertFalse(CommonSettings.promptReview(app));
		assertEquals("market://details?id=com.pritato.appslocker",
				shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(d.isFinishing());
	}
}
