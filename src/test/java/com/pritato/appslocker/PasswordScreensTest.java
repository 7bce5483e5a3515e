/*
 * Robolectric tests that drive the password screens the way a user would. They press keypad
 * buttons by id, drag across the pattern grid with synthetic touch events, and follow each started
 * activity into a freshly built instance of the next screen. They cover first-run setup of the
 * number password, security question and pattern, login with each kind, the forgotten-password
 * path, changing the number password, and the input rules of the entry screens. Saved values are
 * read back and decrypted with the same seed to check what was stored.
 */
package com.pritato.appslocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pritato.patternlock.util.SimpleCypher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest {
	private static final String SEED = PasswordSettings.SEED;
	private Context ctx;

	@Before
	public void setUp() {
		TestState.reset();
		ctx = RuntimeEnvironment.getApplication();
	}

	/**
	 * Pops the next activity started by a and fails unless it targets class c; the returned intent
	 * keeps its extras, so the next screen can be built from it.
	 */
	private static Intent started(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * Runs the activity through its full setup lifecycle, so its views exist before the test
	 * clicks them.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Builds each keypad id from a resource name, so "12" presses key_1 then key_2; getIdentifier
	 * returns 0 when no resource has that name.
	 */
	private static void type(Activity a, String digits) {
		for (char c : digits.toCharArray()) {
			click(a, a.getResources().getIdentifier("key_" + c, "id", a.getPackageName()));
		}
	}

	private static void drag(Activity a, String pattern) {
		View v = a.findViewById(R.id.pattern_lock_view);
		float x = 0, y = 0;
		for (int k = 0; k < pattern.length(); k++) {
			// Each digit 0–8 names a cell of a 3×3 grid in row-major order, and the touch lands at
			// that cell's centre. For example, '5' on a 300×300 view is column 2, row 1, giving x
			// = 2.5 × 100 = 250 and y = 1.5 × 100 = 150; the first point is ACTION_DOWN and the
			// rest are ACTION_MOVE.
			int i = pattern.charAt(k) - '0';
			x = (i % 3 + 0.5f) * v.getWidth() / 3;
			y = (i / 3 + 0.5f) * v.getHeight() / 3;
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// ACTION_UP repeats the last point to end the gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Stores number 1234, pattern 0125 and answer Rex encrypted with the shared seed, so tests can
	 * skip the setup screens.
	 */
	private void storePasswords() {
		PasswordSettings.setNumberPassword(ctx, SimpleCypher.encrypt(SEED, "1234"));
		PasswordSettings.setPatternPassword(ctx, SimpleCypher.encrypt(SEED, "0125"));
		PasswordSettings.setSecurityAnswer(ctx, SimpleCypher.encrypt(SEED, "Rex"));
	}

	@Test
	public void firstRunStoresBothPasswordsAndTheAnswer() {
		// With no password stored, the entry screen forwards to number setup; each password below
		// is entered twice, the second time to confirm.
		MainActivity main = open(MainActivity.class, null);
		SetNumberPasswordActivity num = open(SetNumberPasswordActivity.class, started(main, SetNumberPasswordActivity.class));
		type(num, "1234");
		click(num, R.id.right_button);
		type(num, "1234");
		click(num, R.id.right_button);
		SetSecurityQuestionActivity q = open(SetSecurityQuestionActivity.class, started(num, SetSecurityQuestionActivity.class));
		((EditText) q.findViewById(R.id.security_question_editor)).setText("First pet?");
		((EditText) q.findViewById(R.id.security_answer_editor)).setText("Rex");
		click(q, R.id.right_button);
		SetPasswordActivity p = open(SetPasswordActivity.class, started(q, SetPasswordActivity.class));
		drag(p, "0125");
		click(p, R.id.right_button);
		drag(p, "0125");
		click(p, R.id.right_button);
		// Once the pattern is confirmed, the flow returns to the entry screen already logged in.
		started(p, MainActivity.class);
		assertTrue(MainActivity.mLogin);
		assertEquals("1234", SimpleCypher.decrypt(SEED, PasswordSettings.getNumberPassword(ctx)));
		assertEquals("0125", SimpleCypher.decrypt(SEED, PasswordSettings.getPatternPassword(ctx)));
		assertEquals("Rex", SimpleCypher.decrypt(SEED, PasswordSettings.getSecurityAnswer(ctx)));
	}

	@Test
	public void numberAndPatternLoginPassOnlyOnTheRightPassword() {
		storePasswords();
		NumberLoginActivity num = open(NumberLoginActivity.class, started(open(MainActivity.class, null), NumberLoginActivity.class));
		type(num, "4321");
		// A wrong four-digit code opens nothing; the four deletes clear it before the right code
		// is typed.
		assertNull(shadowOf(num).getNextStartedActivity());
		for (int k = 0; k < 4; k++) click(num, R.id.key_delete);
		type(num, "1234");
		started(num, MainActivity.class);
		assertTrue(MainActivity.mLogin && num.isFinishing());

		MainActivity.mLogin = false;
		// login_main set to true opens the login as if for the app itself; pressing the switch
		// stores pattern as the default and opens the pattern screen.
		num = open(NumberLoginActivity.class, new Intent().putExtra("login_main", true));
		click(num, R.id.change_pattern_lock);
		assertTrue(PasswordSettings.defaultPatternLogin(ctx));
		LoginActivity pat = open(LoginActivity.class, started(num, LoginActivity.class));
		// 0124 differs from the stored 0125 only in the last dot and must not pass.
		drag(pat, "0124");
		assertNull(shadowOf(pat).getNextStartedActivity());
		drag(pat, "0125");
		started(pat, MainActivity.class);
		assertTrue(MainActivity.mLogin && pat.isFinishing());
	}

	@Test
	public void forgottenPasswordAsksTheAnswerThenANewNumberPassword() {
		storePasswords();
		NumberLoginActivity num = open(NumberLoginActivity.class, null);
		click(num, R.id.forget_pwd);
		SecurityQuestionLoginActivity sq = open(SecurityQuestionLoginActivity.class, started(num, SecurityQuestionLoginActivity.class));
		EditText answer = (EditText) sq.findViewById(R.id.security_answer_editor);
		// Submitting an empty answer leaves an animation on the field and opens nothing.
		click(sq, R.id.right_button);
		assertNotNull(answer.getAnimation());
		assertNull(shadowOf(sq).getNextStartedActivity());
		answer.setText("Rex");
		click(sq, R.id.right_button);
		started(sq, SetNumberPasswordActivity.class);
		// After the right answer leads to new number setup, pwdInStep reads false.
		assertFalse(PasswordSettings.pwdInStep(ctx));
	}

	@Test
	public void changingTheNumberPasswordAsksTheOldOneFirst() {
		storePasswords();
		// The test clears pwdInStep before opening settings; in that state the password button
		// opens number login titled for the old password.
		PasswordSettings.setPwdInStep(ctx, false);
		SettingsActivity settings = open(SettingsActivity.class, null);
		click(settings, R.id.set_password_btn);
		NumberLoginActivity num = open(NumberLoginActivity.class, started(settings, NumberLoginActivity.class));
		assertEquals(ctx.getString(R.string.number_enter_old_password), text(num, R.id.number_pwd_input_title));
		type(num, "1234");
		SetNumberPasswordActivity set = open(SetNumberPasswordActivity.class, started(num, SetNumberPasswordActivity.class));
		type(set, "5678");
		click(set, R.id.right_button);
		type(set, "5678");
		click(set, R.id.right_button);
		assertEquals("5678", SimpleCypher.decrypt(SEED, PasswordSettings.getNumberPassword(ctx)));
		// Changing an existing password saves it and opens no further screen, unlike first setup,
		// which continues to the security question.
		assertNull(shadowOf(set).getNextStartedActivity());
	}

	@Test
	public void numberEntryNeedsFourDigitsAndAMismatchStartsOver() throws Exception {
		SetNumberPasswordActivity set = open(SetNumberPasswordActivity.class, null);
		View next = set.findViewById(R.id.right_button);
		type(set, "123");
		assertFalse(next.isEnabled());
		type(set, "4");
		assertTrue(next.isEnabled());
		next.performClick();
		type(set, "5678");
		next.performClick();
		assertEquals(ctx.getString(R.string.pwd_not_match), text(set, R.id.number_pwd_input_title));
		// the screen's own 2 s Timer posts the restart to the main looper
		for (int k = 0; k < 50 && !text(set, R.id.number_pwd_input_title).equals(ctx.getString(R.string.number_enter_new_password)); k++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(ctx.getString(R.string.number_enter_new_password), text(set, R.id.number_pwd_input_title));
		assertEquals("", text(set, R.id.number_pwd_edit));
		assertFalse(next.isEnabled());
		// The mismatch must not have saved either entry.
		assertEquals("", PasswordSettings.getNumberPassword(ctx));
	}

	@Test
	public void threeDotPatternIsShort() {
		SetPasswordActivity p = open(SetPasswordActivity.class, null);
		// Three dots are below the accepted length, so the state text reports it and next stays
		// disabled.
		drag(p, "012");
		assertEquals(ctx.getString(R.string.pattern_lock_password_too_short), text(p, R.id.lock_state_text));
		assertFalse(p.findViewById(R.id.right_button).isEnabled());
	}
}
