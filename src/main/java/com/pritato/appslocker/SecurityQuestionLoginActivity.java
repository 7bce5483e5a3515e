/*
 * Lets a user who forgot the number code answer the stored security question and then set a new
 * code. onCreate decrypts and shows the question and, when it is non-empty, a formatted hint. The
 * check encrypts the typed answer with the same seed and compares it with the stored ciphertext
 * instead of decrypting the stored answer. A wrong or empty answer shakes the input; a correct one
 * clears pwdInStep and opens the number setting screen.
 */
package com.pritato.appslocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.pritato.common.skins.SkinSettings;
import com.pritato.patternlock.util.SimpleCypher;

public class SecurityQuestionLoginActivity extends Activity implements View.OnClickListener {

	TextView mSecurityQuestion;
	EditText mSecurityAnswerEdit; 
	TextView mHintTextView;
	 
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.security_question_activity);
		
		findViewById(R.id.left_button).setOnClickListener(this);
		findViewById(R.id.right_button).setOnClickListener(this);
		
		mSecurityQuestion = (TextView)findViewById(R.id.question_text_view);
		mSecurityAnswerEdit = (EditText)findViewById(R.id.security_answer_editor);
		mHintTextView = (TextView)findViewById(R.id.hint_text_view);		
		
		String questionEn = PasswordSettings.getSecurityQuestion(SecurityQuestionLoginActivity.this);
 		String question = SimpleCypher.decrypt(PasswordSettings.SEED, questionEn);
 		mSecurityQuestion.setText(question);
		String hintEn = PasswordSettings.getSecurityQuestionHint(SecurityQuestionLoginActivity.this);
 		String hint = SimpleCypher.decrypt(PasswordSettings.SEED, hintEn);
		// Without a decrypted hint the hint view keeps whatever text the layout gives it.
		if(hint != null && hint.length() > 0) {
			String hintText = getResources().getString(R.string.pwd_hint_fmt, hint);
	    	mHintTextView.setText(hintText);
		}		
	}	

	@Override
	protected void onResume(){
		super.onResume();
		// Skin colors are applied on every resume, not only at creation, so a skin changed
		// elsewhere shows on return.
		updateUI();
	}
	
	@Override
	protected void onDestroy() {
		mSecurityQuestion = null;
		mSecurityAnswerEdit = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId()){
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
		{
			String answer = mSecurityAnswerEdit.getEditableText().toString();
			boolean fail = false;
			// An empty answer fails without reading the stored one.
			if(answer == null || answer.length() == 0){
				fail = true;
			}else{
				String answerEnStored = PasswordSettings.getSecurityAnswer(SecurityQuestionLoginActivity.this);
				// The two ciphertexts are compared as exact strings, so a match needs the typed
				// text to encrypt to the same stored value.
				String answerEnInput = SimpleCypher.encrypt(PasswordSettings.SEED, answer);
				if(answerEnStored == null || answerEnInput == null ||
						!answerEnStored.equals(answerEnInput)){
					fail = true;
				}
			}
			
			if(fail) {
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				mSecurityAnswerEdit.startAnimation(shake);
			} else {
				// Cleared before launching so the setting screen hides its step image and finishes
				// after saving instead of going on to question setup.
				PasswordSettings.setPwdInStep(SecurityQuestionLoginActivity.this, false);
				startActivity(new Intent(SecurityQuestionLoginActivity.this, SetNumberPasswordActivity.class));
				finish();
			}
			break;
		}
		default:
			break;
		}
	}
	
	private void updateUI(){
		SkinSettings.setTitleAndBg(this, R.id.title, R.id.parent_layout, 1);
		SkinSettings.setTitleTextColor(this, R.id.app_name, 1);
		SkinSettings.setNormalTextColor(this, R.id.security_question_title, 1);
		SkinSettings.setNormalTextColor(this, R.id.security_answer_title, 1);
		SkinSettings.setNormalTextColor(this, R.id.question_text_view, 1);
		SkinSettings.setNormalTextColor(this, R.id.hint_text_view, 1);
	}
}
