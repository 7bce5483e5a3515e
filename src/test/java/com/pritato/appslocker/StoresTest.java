/*
 * Robolectric tests of the stored-data helpers. The cypher must give the same output for the same
 * input and decrypt back to the original with the shared seed. needToUpdate must report true once
 * per installed version code. updateLockedTypes must rewrite a lock entry saved as a string into a
 * Boolean without unlocking it.
 */
package com.pritato.appslocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.pritato.patternlock.util.SimpleCypher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	private Application app;

	@Before
	public void setUp() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void cypherRoundTripsAndEmptyStaysEmpty() {
		String en = SimpleCypher.encrypt(PasswordSettings.SEED, "My first pet?");
		assertNotEquals("My first pet?", en);
		// Encrypting the same text twice must give the same result, so ciphertexts can be compared
		// directly.
		assertEquals(en, SimpleCypher.encrypt(PasswordSettings.SEED, "My first pet?"));
		assertEquals("My first pet?", SimpleCypher.decrypt(PasswordSettings.SEED, en));
		assertEquals("", SimpleCypher.decrypt(PasswordSettings.SEED, ""));
	}

	@Test
	public void needToUpdateOncePerVersionCode() throws Exception {
		assertTrue(CommonSettings.needToUpdate(app));
		assertFalse(CommonSettings.needToUpdate(app));
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		// Raising versionCode by one and reinstalling makes the next call true again, and the one
		// after false.
		info.versionCode += 1;
		shadowOf(app.getPackageManager()).installPackage(info);
		assertTrue(CommonSettings.needToUpdate(app));
		assertFalse(CommonSettings.needToUpdate(app));
	}

	@Test
	public void olderTypeEntryStaysLockedAfterUpdate() {
		// The preference file is named after AppsLockerSettings' class, and the entry is written
		// as the string "1" rather than a Boolean.
		app.getSharedPreferences(AppsLockerSettings.class.getName(), 0)
				.edit().putString("com.example.old", "1").commit();
		AppsLockerSettings.updateLockedTypes(app);
		assertTrue(AppsLockerSettings.isAppLocked(app, "com.example.old"));
		assertTrue(AppsLockerSettings.getLockedApps(app).contains("com.example.old"));
		// After the update the raw value must be a Boolean, not the original string.
		assertTrue(app.getSharedPreferences(AppsLockerSettings.class.getName(), 0)
				.getAll().get("com.example.old") instanceof Boolean);
	}
}
