/*
 * Robolectric tests of the entry screen. One test checks that installed launchable apps are listed
 * sorted by label. It also checks that tapping a row toggles that package's lock and starts the
 * service with an update command. The other test checks which screen the entry activity forwards
 * to, depending on whether a number password is stored and whether pattern login is the default.
 * TestState.reset runs before each test, so stored settings and static flags start empty.
 */
package com.pritato.appslocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Pair;
import android.widget.ListView;

import com.pritato.patternlock.util.SimpleCypher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	Application app;

	@Before
	public void setUp() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void listsAppsByNameAndTogglesTheirLock() {
		TestState.installApp("z.app", "Zeta");
		TestState.installApp("a.app", "Alpha");
		PasswordSettings.setNumberPassword(app, SimpleCypher.encrypt(PasswordSettings.SEED, "1234"));
		// Marks the session as logged in, so the activity shows the list instead of forwarding to
		// login; the assertion after setup expects the activity to consume the flag.
		MainActivity.mLogin = true;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(MainActivity.mLogin);

		ListView list = (ListView) main.findViewById(R.id.apps_list);
		assertEquals(2, list.getCount());
		// Zeta was installed first, so Alpha at position 0 shows that the list is sorted by label,
		// not by install order.
		assertEquals("Alpha", ((Pair<?, ?>) list.getItemAtPosition(0)).first);
		assertEquals("Zeta", ((Pair<?, ?>) list.getItemAtPosition(1)).first);

		// Drops service starts made during setup, so the next started service is the one caused by
		// the click.
		shadowOf(app).clearStartedServices();
		shadowOf(list).performItemClick(0);
		assertTrue(AppsLockerSettings.isAppLocked(app, "a.app"));
		assertFalse(AppsLockerSettings.isAppLocked(app, "z.app"));
		Intent command = shadowOf(app).getNextStartedService();
		assertEquals(AppsLockerService.COMMAND_UPDATE_LOCKED_LIST,
				command.getIntExtra(AppsLockerService.START_COMMAND_ID, 0));

		// A second click on the same row unlocks it again.
		shadowOf(list).performItemClick(0);
		assertFalse(AppsLockerSettings.isAppLocked(app, "a.app"));
	}

	@Test
	public void asksForSetupThenForThePassword() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(SetNumberPasswordActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());

		PasswordSettings.setNumberPassword(app, SimpleCypher.encrypt(PasswordSettings.SEED, "1234"));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(NumberLoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra(AppsLockerService.LOGIN_MAIN, false));

		// With a number password stored, making pattern login the default sends the entry screen
		// to the pattern screen instead.
		PasswordSettings.setDefaultPatternLogin(app, true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
