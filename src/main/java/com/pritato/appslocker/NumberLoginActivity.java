/*
 * Shows a numeric-code lock screen for either the app's main screen or a locked package, and acts
 * on the typed code. onCreate decrypts the stored number password with the shared seed, reads the
 * target from the launching intent, and registers a receiver so a later lock request can retarget
 * the open screen; onDestroy unregisters it. Each entry reported through the NumberPwdViewHolder
 * callback is compared with the decrypted code, and a match continues a password-change flow,
 * opens the main screen, or tells the locker service to record an unlock. The persisted
 * new-number-password-login flag switches several handlers between change-flow and normal
 * behavior.
 */
package com.pritato.appslocker;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritato.common.skins.SkinSettings;
import com.pritato.patternlock.NumberPwdViewHolder;
import com.pritato.patternlock.util.SimpleCypher;

public class NumberLoginActivity extends Activity implements
		View.OnClickListener, AppLockReceiver.AppLockCallback, NumberPwdViewHolder.NumberPwdCallback {

	ImageView mAppIcon;
	TextView mAppName;
	private NumberPwdViewHolder mHolder;
	/**
	 * True when a correct code should open MainActivity rather than release a package; it defaults
	 * to true when the intent lacks the extra, but stays false if there is no intent at all.
	 */
	boolean mLoginMain;
	Button mChangePatternLockBtn;
	/**
	 * Plain-text code decrypted once in onCreate; a code saved later elsewhere is not seen until
	 * this activity is created again.
	 */
	String mPwd;
	/**
	 * Package being guarded; may be null, and lockApp replaces it while the screen is open.
	 */
	String mPkgName;
	AppLockReceiver mReceiver;
	PackageManager mPm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPm = getPackageManager();
		setContentView(R.layout.number_login_activity);
		mAppIcon = (ImageView) findViewById(R.id.app_icon);
		mAppName = (TextView) findViewById(R.id.app_name);

		View numberParent = findViewById(R.id.number_input_parent);
		mHolder = new NumberPwdViewHolder(numberParent);
		mHolder.setCallback(this);

		String pwd = PasswordSettings.getNumberPassword(NumberLoginActivity.this);
		// Decrypting once here lets passwordChanged compare plain strings on each callback instead
		// of encrypting the input.
		mPwd = SimpleCypher.decrypt(PasswordSettings.SEED, pwd);
		
		mChangePatternLockBtn = (Button) findViewById(R.id.change_pattern_lock);
		mChangePatternLockBtn.setOnClickListener(this);
		
		mHolder.mForgetPwdText.setOnClickListener(this);
		mHolder.mForgetPwdText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mHolder.mForgetPwdText.getPaint().setAntiAlias(true);

		mPkgName = null;
		Intent intent = getIntent();
		if (intent != null) {
			mLoginMain = intent.getBooleanExtra(AppsLockerService.LOGIN_MAIN, true);
			mPkgName = intent.getStringExtra(AppsLockerService.PKG_NAME);
		}
		
		updateTitle();
		// Registered for INTENT_LOCK_APP so lockApp can retitle this screen; it must stay paired
		// with the unregister in onDestroy.
		mReceiver = new AppLockReceiver(this);
		IntentFilter filter = new IntentFilter(AppsLockerService.INTENT_LOCK_APP);
		registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Resolves the package's launch activity to show its label and icon; any exception while
	 * resolving or loading is swallowed, leaving both views as they were.
	 */
	private void updateTitle(){
		if(mPkgName != null) {
			try{
    			
				Intent intent = mPm.getLaunchIntentForPackage(mPkgName);
            	ResolveInfo ri = mPm.resolveActivity(intent, 0);
            	mAppName.setText(ri.activityInfo.loadLabel(mPm));
				mAppIcon.setImageDrawable(ri.activityInfo.loadIcon(mPm));
				
			}catch(Exception e){}
		}
	}
	
	/**
	 * Runs from onResume so flag changes made by other screens appear on return. The pattern-lock
	 * button shows only when a pattern password exists and the change flow is off; in the change
	 * flow the prompt asks for the old code. With no pattern password the prompt text is not set
	 * here.
	 */
	private void updateUI(){
		String patternPwd = PasswordSettings.getPatternPassword(NumberLoginActivity.this);
		if(patternPwd != null && patternPwd.length() > 0){
			// Set both patternPwd and number password.
			if(PasswordSettings.newNumPwdLogin(NumberLoginActivity.this)){
				mChangePatternLockBtn.setVisibility(View.INVISIBLE);
				mHolder.mInputTitle.setText(R.string.number_enter_old_password);
			}else{
				mChangePatternLockBtn.setVisibility(View.VISIBLE);
				mHolder.mInputTitle.setText(R.string.number_enter_password);
			}
		}else{
			mChangePatternLockBtn.setVisibility(View.INVISIBLE);
		}
		SkinSettings.setTitleAndBg(this, R.id.title, R.id.parent_layout, 1);
		SkinSettings.setTitleTextColor(this, R.id.app_name, 1);
		SkinSettings.setNormalTextColor(this, R.id.number_pwd_input_title, 1);
		SkinSettings.setNormalTextColor(this, R.id.forget_pwd, 1);
	}

	@Override
	protected void onResume(){
		updateUI();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		mHolder = null;
		mChangePatternLockBtn = null;
		mPwd = null;
		mPkgName = null;
		unregisterReceiver(mReceiver);
		mReceiver = null;
		mChangePatternLockBtn = null;
		mPm = null;
		mAppIcon = null;
		mAppName = null;
		
		// Clearing the flag here ends the change flow however this screen is left, so the next
		// visit behaves as a normal login.
		PasswordSettings.setNewNumPwdLogin(NumberLoginActivity.this, false);
		super.onDestroy();
	}

	@Override
	public void passwordChanged(String pwd) {

		// A non-matching entry does nothing, so the user simply keeps typing; a null decrypted
		// code means nothing matches.
		if (mPwd != null
				&& mPwd.equals(pwd)) {
			// In the change flow a correct code proves the old one; pwdInStep is cleared so the
			// setting screen stops after saving instead of moving on to the security question.
			if(PasswordSettings.newNumPwdLogin(NumberLoginActivity.this)){
				PasswordSettings.setNewNumPwdLogin(NumberLoginActivity.this, false);
				PasswordSettings.setPwdInStep(NumberLoginActivity.this, false);
				startActivity(new Intent(NumberLoginActivity.this, SetNumberPasswordActivity.class));
				finish();
			}else{
				if (mLoginMain) {
					MainActivity.mLogin = true;
					Intent intent = new Intent(NumberLoginActivity.this,
							MainActivity.class);
					startActivity(intent);
				} else {
					if (mPkgName != null && mPkgName.length() > 0) {
						Intent intent = new Intent(NumberLoginActivity.this,
								AppsLockerService.class);
						// The service is asked to update the unlock time for this package, then
						// any MainActivity or SettingsActivity held in their static fields is
						// finished.
						intent.putExtra(AppsLockerService.START_COMMAND_ID, AppsLockerService.COMMAND_UPDATE_UNLOCK_TIME);
						intent.putExtra(AppsLockerService.PKG_NAME, mPkgName);
						startService(intent);

						if (MainActivity.mSelf != null) {
							MainActivity.mSelf.finish();
						}
						if (SettingsActivity.mSelf != null) {
							SettingsActivity.mSelf.finish();
						}

					}
				}
				
				if(CommonSettings.promptReview(NumberLoginActivity.this)){
					int count = CommonSettings.unlockCount(NumberLoginActivity.this);
					// Shows the dialog when the count is 6, 56, 106 and so on.
					if(count % 50 == 6){
						CommonDialogActivity.showDialogNewTask(NumberLoginActivity.this);
					}
				}
				finish();
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.forget_pwd:
			startActivity(new Intent(NumberLoginActivity.this, SecurityQuestionLoginActivity.class));
			finish();
			break;
		case R.id.change_pattern_lock:
			// Switching to the pattern makes it the default login and forwards the same main flag
			// and package to LoginActivity, so that screen unlocks the same target.
			PasswordSettings.setDefaultPatternLogin(NumberLoginActivity.this, true);
			Intent intent = new Intent(NumberLoginActivity.this,
					LoginActivity.class);
			intent.putExtra(AppsLockerService.LOGIN_MAIN, mLoginMain);
			if (mPkgName != null && mPkgName.length() > 0) {
				intent.putExtra(AppsLockerService.PKG_NAME, mPkgName);
			}
			startActivity(intent);
			finish();
			break;
		}		
	}

	@Override
	public void forgetPassword() {
		
	}

	@Override
	public void exitPasswordInput() {
		// In the change flow this screen just closes; otherwise it is not finished and the home
		// screen is started in a new task instead.
		if(PasswordSettings.newNumPwdLogin(NumberLoginActivity.this)){
			finish();
		}else{
    		Intent intent = new Intent(Intent.ACTION_MAIN);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addCategory(Intent.CATEGORY_HOME);	
    		startActivity(intent);
    	}
	}

	@Override
	public void lockApp(String pkgName) {
		// Only the package and title change; mLoginMain keeps its value from the launching intent.
		mPkgName = pkgName;
		updateTitle();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back follows the same two cases as exitPasswordInput, and returning true consumes the
		// key so the default back handling never finishes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
			if(PasswordSettings.newNumPwdLogin(NumberLoginActivity.this)){
				finish();
			}else{
	    		Intent intent = new Intent(Intent.ACTION_MAIN);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		intent.addCategory(Intent.CATEGORY_HOME);	
	    		startActivity(intent);
	    	}
	        return true;
	    }
		
	    return super.onKeyDown(keyCode, event);
	}
}
