/*
 * Pattern unlock screen for either the app itself or a locked package. onCreate decodes the stored
 * pattern with SimpleCypher, reads from the intent whether this login is for the main screen and
 * which package it guards, shows that package's label and icon, and registers an AppLockReceiver
 * for INTENT_LOCK_APP so a newer lock request retitles the screen through lockApp. A matching
 * pattern either opens MainActivity with its static login flag set or sends AppsLockerService the
 * unlock-time command for the package. A wrong pattern is marked in red for a second. Back goes to
 * the home screen.
 */
package com.pritato.appslocker;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritato.common.skins.SkinSettings;
import com.pritato.patternlock.PatternLockView;
import com.pritato.patternlock.util.SimpleCypher;

/* The pattern twin of NumberLoginActivity. */
public class LoginActivity extends Activity implements
		View.OnClickListener, AppLockReceiver.AppLockCallback, PatternLockView.PatternLockEventListener {

	/**
	 * Milliseconds a wrong pattern stays marked before PatternLockView clears it.
	 */
	private static final long ERROR_DELAY_TIME = 1000;

	PatternLockView mPatternLockView;
	boolean mLoginMain;
	String mPwd;
	String mPkgName;
	AppLockReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		mPatternLockView = (PatternLockView) findViewById(R.id.pattern_lock_view);
		mPatternLockView.setPatternLockEventListener(this);
		findViewById(R.id.change_number_lock).setOnClickListener(this);

		mPwd = SimpleCypher.decrypt(PasswordSettings.SEED, PasswordSettings.getPatternPassword(this));

		Intent intent = getIntent();
		// Defaults to true, so an intent without the extra unlocks the main screen.
		mLoginMain = intent.getBooleanExtra(AppsLockerService.LOGIN_MAIN, true);
		mPkgName = intent.getStringExtra(AppsLockerService.PKG_NAME);

		updateTitle();
		mReceiver = new AppLockReceiver(this);
		registerReceiver(mReceiver, new IntentFilter(AppsLockerService.INTENT_LOCK_APP));
	}

	private void updateTitle() {
		if (mPkgName != null) {
			try {
				PackageManager pm = getPackageManager();
				// Any failure in this lookup, such as a package without a launch intent, is
				// swallowed and leaves the previous title and icon in place.
				ResolveInfo ri = pm.resolveActivity(pm.getLaunchIntentForPackage(mPkgName), 0);
				((TextView) findViewById(R.id.app_name)).setText(ri.activityInfo.loadLabel(pm));
				((ImageView) findViewById(R.id.app_icon)).setImageDrawable(ri.activityInfo.loadIcon(pm));
			} catch (Exception e) {}
		}
	}

	@Override
	protected void onResume() {
		SkinSettings.setTitleAndBg(this, R.id.title, R.id.parent_layout, 1);
		SkinSettings.setTitleTextColor(this, R.id.app_name, 1);
		SkinSettings.setNormalTextColor(this, R.id.lock_state_text, 1);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; the receiver must be unregistered before the
		// activity goes.
		unregisterReceiver(mReceiver);
		mReceiver = null;
		mPatternLockView = null;
		super.onDestroy();
	}

	@Override
	public void onComplete(String password) {
		// A null mPwd, for example when no pattern is stored, rejects every pattern.
		if (mPwd == null || !mPwd.equals(password)) {
			mPatternLockView.markError(ERROR_DELAY_TIME);
			return;
		}
		if (mLoginMain) {
			// Set before starting MainActivity, whose onResume checks the flag and would otherwise
			// send the user straight back to a login screen.
			MainActivity.mLogin = true;
			startActivity(new Intent(this, MainActivity.class));
		} else if (mPkgName != null && mPkgName.length() > 0) {
			Intent intent = new Intent(this, AppsLockerService.class);
			intent.putExtra(AppsLockerService.START_COMMAND_ID, AppsLockerService.COMMAND_UPDATE_UNLOCK_TIME);
			intent.putExtra(AppsLockerService.PKG_NAME, mPkgName);
			startService(intent);
			// Closes any open MainActivity and SettingsActivity, so they are not left running
			// behind the unlocked package.
			if (MainActivity.mSelf != null) {
				MainActivity.mSelf.finish();
			}
			if (SettingsActivity.mSelf != null) {
				SettingsActivity.mSelf.finish();
			}
		}
		if (CommonSettings.promptReview(this)) {
			int count = CommonSettings.unlockCount(this);
			// Shows the prompt on the 6th, 56th, 106th counted unlock and so on, until the
			// prompt's rate button turns promptReview off.
			if (count % 50 == 6) {
				CommonDialogActivity.showDialogNewTask(this);
			}
		}
		finish();
	}

	@Override
	public void onShortPattern() {
	}

	@Override
	public void onDrawingPattern() {
	}

	@Override
	public void onClick(View v) {
		// Switching stores number login as the default, so MainActivity opens NumberLoginActivity
		// next time; the new intent carries the same target along.
		PasswordSettings.setDefaultPatternLogin(this, false);
		Intent intent = new Intent(this, NumberLoginActivity.class);
		intent.putExtra(AppsLockerService.LOGIN_MAIN, mLoginMain);
		if (mPkgName != null && mPkgName.length() > 0) {
			intent.putExtra(AppsLockerService.PKG_NAME, mPkgName);
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void lockApp(String pkgName) {
		mPkgName = pkgName;
		updateTitle();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and the home screen is started instead, so leaving the login never
		// returns to the guarded app.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
