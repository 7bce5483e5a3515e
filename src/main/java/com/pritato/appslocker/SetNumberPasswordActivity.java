/*
 * Runs a two-entry flow for choosing a new numeric code: the first entry is held in memory, the
 * second must match it, and the match is encrypted with SEED and saved through PasswordSettings.
 * mState decides the prompt, step image and button label that updateUI shows. On a mismatch a
 * Timer task waits two seconds, then on the UI thread resets to the first entry; onDestroy cancels
 * the timer. When pwdInStep is set, a successful save continues to security question setup.
 */
package com.pritato.appslocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.pritato.common.skins.SkinSettings;
import com.pritato.patternlock.NumberPwdViewHolder;
import com.pritato.patternlock.util.SimpleCypher;

import java.util.Timer;
import java.util.TimerTask;

public class SetNumberPasswordActivity extends Activity implements View.OnClickListener, NumberPwdViewHolder.NumberPwdCallback{
	
	private static final int STATE_FIRST_ENTER = 0;
	private static final int STATE_SECOND_ENTER = 1;
	/**
	 * Entered only after a mismatched second entry; clicks do nothing in this state until the
	 * timer returns to the first one.
	 */
	private static final int STATE_NOT_MATCH = 2;
	
	int mState = STATE_FIRST_ENTER;
	/**
	 * First entry, kept in plain text only until the second entry is compared with it.
	 */
	String mFirstPwd;
	Button mRightButton;
	ImageView mStepImage;
	View mTitle;
	private NumberPwdViewHolder mHolder;
	/**
	 * One Timer for the activity's life; cancelling it in onDestroy drops a pending reset.
	 */
	private Timer timer = new Timer();
	private TimerTask task = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.set_number_pwd_activity);
		
		mState = STATE_FIRST_ENTER;
		
		View numberParent = findViewById(R.id.number_input_parent);
		mHolder = new NumberPwdViewHolder(numberParent);
		mHolder.setCallback(this);
		mHolder.mForgetPwdText.setVisibility(View.GONE);
		mRightButton = (Button)findViewById(R.id.right_button);
		mRightButton.setText(R.string.common_dialog_continue);
		mRightButton.setEnabled(false);
		mRightButton.setOnClickListener(this);
		
		mStepImage = (ImageView)findViewById(R.id.step_image);
		mTitle = findViewById(R.id.title);
				
		updateUI();
	}
	
	private void updateUI(){
		
		switch(mState){
		case STATE_FIRST_ENTER:
			{
				mHolder.mInputTitle.setText(R.string.number_enter_new_password);
				mStepImage.setImageResource(R.drawable.step1);
				mRightButton.setText(R.string.common_dialog_continue);
			}
			break;
		case STATE_SECOND_ENTER:
			{
				mHolder.mInputTitle.setText(R.string.number_enter_new_password_again);
				mStepImage.setImageResource(R.drawable.step2);
				mRightButton.setText(R.string.common_dialog_ok);
			}
			break;
		case STATE_NOT_MATCH:
			mHolder.mInputTitle.setText(R.string.pwd_not_match);
			mRightButton.setText(R.string.common_dialog_ok);
			break;
		}		
		
		// In step mode the step image shows; otherwise it is hidden and the title bar is shown.
		// The not-match state keeps the step image from the second entry.
		if(PasswordSettings.pwdInStep(SetNumberPasswordActivity.this)){
			mStepImage.setVisibility(View.VISIBLE);
		}else{
			mStepImage.setVisibility(View.INVISIBLE);
			mTitle.setVisibility(View.VISIBLE);
		}
		
		SkinSettings.setTitleAndBg(this, R.id.title, R.id.parent_layout, 1);
		SkinSettings.setTitleTextColor(this, R.id.app_name, 1);
		SkinSettings.setNormalTextColor(this, R.id.number_pwd_input_title, 1);
		SkinSettings.setNormalTextColor(this, R.id.forget_pwd, 1);
	}
	
	@Override
	protected void onDestroy() {
		timer.cancel();
		mHolder = null;
		mRightButton = null;
		mStepImage = null;
		mTitle = null;
		mFirstPwd = null;
		super.onDestroy();
	}

	@Override
	public void passwordChanged(String pwd) {
		if(mState == STATE_FIRST_ENTER){
        	// Needs at least four characters: "123" leaves the button disabled, "1234" enables it.
        	// Only the first entry is checked, so during the second the button keeps the state the
        	// first left.
        	if(pwd != null && pwd.length() >= 4){
        		mRightButton.setEnabled(true);
        	}else{
        		mRightButton.setEnabled(false);
        	}
        }
	}

	@Override
	public void forgetPassword() {
		
	}

	@Override
	public void exitPasswordInput() {
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.right_button:
			{
				if(mState == STATE_FIRST_ENTER){
					mFirstPwd = mHolder.mEditText.getEditableText().toString();
					mState = STATE_SECOND_ENTER;
					// State changes before the field is cleared, so if clearing reports a change
					// through passwordChanged, the length check is skipped and the button stays
					// enabled for the second entry.
					mHolder.mEditText.getEditableText().clear();
				}else if(mState == STATE_SECOND_ENTER){
					String pwd = mHolder.mEditText.getEditableText().toString();
					if(pwd != null && pwd.equals(mFirstPwd)){
						String storePwd = SimpleCypher.encrypt(PasswordSettings.SEED, pwd);
						PasswordSettings.setNumberPassword(SetNumberPasswordActivity.this, storePwd);
						Toast.makeText(this, R.string.num_pwd_saved, Toast.LENGTH_LONG).show();
						// Saving always finishes this screen; only in step mode does it also open
						// security question setup.
						if(PasswordSettings.pwdInStep(SetNumberPasswordActivity.this)){
							startActivity(new Intent(SetNumberPasswordActivity.this, SetSecurityQuestionActivity.class));
						}						
						finish();
					}else{
						mState = STATE_NOT_MATCH;
						// Show the mismatch message briefly, then restart from the first entry.
						task = new TimerTask(){
							@Override
							public void run() {
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										// A null holder means onDestroy already ran, so a late
										// reset does nothing.
										if(mHolder != null){
											mState = STATE_FIRST_ENTER;
											mHolder.mEditText.getEditableText().clear();
											updateUI();
										}
									}
								});
							}
						};
						// The mismatch message stays for 2000 ms before the reset.
						timer.schedule(task, 2000);
					}
				}
				// Runs after every click, so a mismatch shows the not-match message at once,
				// before the timer resets it.
				updateUI();
			}
			break;
		}
	}	
}
