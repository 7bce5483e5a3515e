/*
 * Lists apps with their lock state through AppsLockerAdapter and lets a tap toggle one; each
 * toggle asks AppsLockerService to reload the locked list. The static mLogin flag is a one-shot
 * pass. Without a number password, onResume sends the user to password setup, and without the pass
 * it sends the user to a login screen; in both cases it finishes. After a pass it clears the flag,
 * so the next resume asks again. mSelf exposes the live instance so LoginActivity can finish it.
 */
package com.pritato.appslocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pritato.common.skins.SkinSettings;

public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static boolean mLogin;
	public static MainActivity mSelf;

	AppsLockerAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		mSelf = this;

		findViewById(R.id.settings_btn).setOnClickListener(this);
		ListView list = (ListView) findViewById(R.id.apps_list);
		mAdapter = new AppsLockerAdapter(this);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String pwd = PasswordSettings.getNumberPassword(this);
		if (pwd == null || pwd.length() == 0) {
			// First run: set up the passwords before anything else.
			PasswordSettings.setPwdInStep(this, true);
			startActivity(new Intent(this, SetNumberPasswordActivity.class));
			finish();
			return;
		}
		if (!mLogin) {
			Intent intent;
			// Picks pattern or number login by the stored default and marks the login as being for
			// the main screen.
			if (PasswordSettings.defaultPatternLogin(this)) {
				intent = new Intent(this, LoginActivity.class);
			} else {
				intent = new Intent(this, NumberLoginActivity.class);
			}
			intent.putExtra(AppsLockerService.LOGIN_MAIN, true);
			startActivity(intent);
			finish();
			return;
		}
		// Cleared on every successful resume, so leaving and coming back, for example through
		// home, asks for the password again.
		mLogin = false;
		mAdapter.notifyDataSetChanged();
		SkinSettings.setTitleAndBg(this, R.id.title, R.id.parent_layout, 1);
		SkinSettings.setTitleTextColor(this, R.id.app_name, 1);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.settings_btn) {
			startActivity(new Intent(this, SettingsActivity.class));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mAdapter.toggleLockState(position);
		AppsLockerService.startWithCommand(this, AppsLockerService.COMMAND_UPDATE_LOCKED_LIST);
	}

	@Override
	protected void onDestroy() {
		mAdapter.release();
		// Clears mSelf only if it still points here, so a newer instance created before this one
		// is destroyed stays reachable.
		if (mSelf == this) {
			mSelf = null;
		}
		super.onDestroy();
	}
}
