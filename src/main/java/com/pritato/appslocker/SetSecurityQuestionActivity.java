/*
 * Collects a security question, its answer and an optional password hint, and stores each one
 * encrypted with PasswordSettings.SEED before handing over to SetPasswordActivity. Going back
 * empties the stored number password and reopens SetNumberPasswordActivity. Going on sets
 * pwdInStep, so the pattern screen runs in setup mode. Theme colours are applied in onResume
 * through updateUI.
 */
package com.pritato.appslocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.pritato.common.skins.SkinSettings;
import com.pritato.patternlock.util.SimpleCypher;

public class SetSecurityQuestionActivity extends Activity implements View.OnClickListener {
    Button mLeftButton;
    Button mRightButton;
    EditText mSecurityQuestionEdit;
    EditText mSecurityAnswerEdit;
    EditText mPwdHintEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_security_question_activity);

        mLeftButton = (Button) findViewById(R.id.left_button);
        mRightButton = (Button) findViewById(R.id.right_button);
        mLeftButton.setText(R.string.set_security_question_back);
        mRightButton.setText(R.string.common_dialog_continue);
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);

        mSecurityQuestionEdit = (EditText) findViewById(R.id.security_question_editor);
        mSecurityAnswerEdit = (EditText) findViewById(R.id.security_answer_editor);
        mPwdHintEdit = (EditText) findViewById(R.id.pwd_hint_editor);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_button: {
            // Back empties the stored number password, opens the number-password screen and closes
            // this one.
            PasswordSettings.setNumberPassword(this, "");
            startActivity(new Intent(this, SetNumberPasswordActivity.class));
            finish();
        } break;
        case R.id.right_button: {
            String securityQuestion = mSecurityQuestionEdit.getEditableText().toString();
            String securityAnswer = mSecurityAnswerEdit.getEditableText().toString();
            String pwdHint = mPwdHintEdit.getEditableText().toString();
            // The question is checked first, so with both fields empty only the question field
            // shakes and nothing is saved.
            if (securityQuestion == null || securityQuestion.length() == 0) {
                Animation shakeAnim = AnimationUtils.loadAnimation(
                        this,
                        R.anim.shake);
                mSecurityQuestionEdit.startAnimation(shakeAnim);
                return;
            }
            // Nothing is stored until both question and answer are non-empty; both are then
            // written together.
            if (securityAnswer != null && securityAnswer.length() != 0) {
                String encrypted = SimpleCypher.encrypt(PasswordSettings.SEED, securityQuestion);
                PasswordSettings.setSecurityQuestion(this, encrypted);
                encrypted = SimpleCypher.encrypt(PasswordSettings.SEED, securityAnswer);
                PasswordSettings.setSecurityAnswer(this, encrypted);
                // An empty hint writes nothing, leaving any hint stored earlier as it is.
                if (pwdHint != null && pwdHint.length() > 0) {
                    encrypted = SimpleCypher.encrypt(PasswordSettings.SEED, pwdHint);
                    PasswordSettings.setSecurityQuestionHint(this, encrypted);
                }

                // With pwdInStep true, SetPasswordActivity skips confirming an old pattern, offers
                // skip instead of cancel and blocks the back key.
                PasswordSettings.setPwdInStep(this, true);
                startActivity(new Intent(this, SetPasswordActivity.class));
                finish();
            } else {
                Animation shakeAnim = AnimationUtils.loadAnimation(
                        this,
                        R.anim.shake);
                mSecurityAnswerEdit.startAnimation(shakeAnim);
            }
        } break;
        }
    }

    private void updateUI() {
        SkinSettings.setTitleAndBg(this, R.id.title, R.id.parent_layout, 1);
        SkinSettings.setTitleTextColor(this, R.id.app_name, 1);
        SkinSettings.setNormalTextColor(this, R.id.security_question_title, 1);
        SkinSettings.setNormalTextColor(this, R.id.security_answer_title, 1);
        SkinSettings.setNormalTextColor(this, R.id.security_question_hint, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }
}
