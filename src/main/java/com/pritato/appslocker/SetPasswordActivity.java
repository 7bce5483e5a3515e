/*
 * Guides the user through drawing a new unlock pattern twice, and saves it once both drawings
 * match, encrypted with PasswordSettings.SEED. mState drives everything. Callbacks from
 * PatternLockView in MyPatternLockEventListener advance it as patterns are completed, the left and
 * right buttons in onClick advance or abandon it, and updateUI redraws the buttons from it after
 * each change. The flow runs CONFIRM_OLD_PWD, FIRST_PATTERN, FIRST_PATTERN_DONE, SECOND_PATTERN
 * and SECOND_PATTERN_DONE, then saves; CONFIRM_OLD_PWD is used only when a pattern is saved and
 * the screen is opened outside setup. PasswordSettings.pwdInStep selects setup behaviour: skip
 * instead of cancel, MainActivity opened on leaving, and the back key ignored.
 */
package com.pritato.appslocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pritato.common.skins.SkinSettings;
import com.pritato.patternlock.PatternLockView;
import com.pritato.patternlock.util.SimpleCypher;

/*
 * Sets a new pattern password. If one is already saved and this is not part of
 * the setup steps, the saved pattern has to be confirmed first.
 */
public class SetPasswordActivity extends Activity implements View.OnClickListener {
    /**
     * How long, in milliseconds, PatternLockView.markError keeps a rejected pattern marked.
     */
    private static final long ERROR_DELAY_TIME = 1000;

    /**
     * States of the pattern flow, held in mState; the values are only compared with each other.
     */
    private static final int STATE_CONFIRM_OLD_PWD      = 0;
    private static final int STATE_FIRST_PATTERN        = 1;
    private static final int STATE_SECOND_PATTERN       = 2;
    private static final int STATE_FIRST_PATTERN_DONE   = 3;
    private static final int STATE_SECOND_PATTERN_DONE  = 4;

    private TextView mStateTextView;
    private Button mLeftButton;
    private Button mRightButton;
    private PatternLockView mPatternLockView;
    private int mState;
    private View mStepImage;
    private View mTitle;

    /**
     * Pattern from the first drawing, kept in plain form so the second drawing can be compared
     * with it before it is encrypted on confirm.
     */
    String mFirstPwd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setpassword_activity);

        mLeftButton = (Button) findViewById(R.id.left_button);
        mLeftButton.setOnClickListener(this);
        mRightButton = (Button) findViewById(R.id.right_button);
        mRightButton.setOnClickListener(this);

        mStateTextView = (TextView) findViewById(R.id.lock_state_text);

        mStepImage = findViewById(R.id.step_image);
        mTitle = findViewById(R.id.title);

        String pwd = PasswordSettings.getPatternPassword(this);
        // The saved pattern must be confirmed only outside setup and only when a non-empty pattern
        // is stored; a first-time setup goes straight to drawing.
        if (!PasswordSettings.pwdInStep(this) && !(pwd == null || pwd.length() == 0)) {
            mState = STATE_CONFIRM_OLD_PWD;
            mStateTextView.setText(R.string.pattern_confirm_saved_pattern);
        } else {

            mState = STATE_FIRST_PATTERN;
            mStateTextView.setText(R.string.pattern_lock_draw_hint);
        }

        mPatternLockView = (PatternLockView) findViewById(R.id.pattern_lock_view);
        mPatternLockView.setPatternLockEventListener(new MyPatternLockEventListener());

        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Recomputes the header and buttons from mState and pwdInStep; it is called after every state
     * change and on resume because both values decide the labels. During setup the step image
     * takes the place of the title.
     */
    private void updateUI() {
        if (PasswordSettings.pwdInStep(this)) {
            mStepImage.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.INVISIBLE);
        } else {
            mStepImage.setVisibility(View.INVISIBLE);
            mTitle.setVisibility(View.VISIBLE);
        }
        switch (mState) {
        case STATE_CONFIRM_OLD_PWD: {
            // Only a correct drawing of the old pattern can advance this state, so the right
            // button is hidden.
            mRightButton.setVisibility(View.INVISIBLE);
        } break;
        case STATE_FIRST_PATTERN: {
            mLeftButton.setVisibility(View.VISIBLE);
            if (PasswordSettings.pwdInStep(this)) {
                mLeftButton.setText(R.string.set_pattern_pwd_skip);
            } else {
                mLeftButton.setText(R.string.pattern_lock_btn_cancel);
            }
            // Continue stays disabled until a pattern has been recorded.
            mRightButton.setEnabled(false);
            mRightButton.setVisibility(View.VISIBLE);
        } break;
        case STATE_SECOND_PATTERN: {
            if (PasswordSettings.pwdInStep(this)) {
                mLeftButton.setText(R.string.set_pattern_pwd_skip);
            } else {
                mLeftButton.setText(R.string.pattern_lock_btn_cancel);
            }
            mRightButton.setEnabled(false);
            mRightButton.setVisibility(View.VISIBLE);
        } break;
        case STATE_FIRST_PATTERN_DONE: {
            // After the first drawing the left button offers a redo instead of leaving the screen.
            mLeftButton.setText(R.string.pattern_lock_btn_retry);
            mRightButton.setText(R.string.pattern_lock_btn_continue);
            mRightButton.setEnabled(true);
            mRightButton.setVisibility(View.VISIBLE);
        } break;
        case STATE_SECOND_PATTERN_DONE: {
            if (PasswordSettings.pwdInStep(this)) {
                mLeftButton.setText(R.string.set_pattern_pwd_skip);
            } else {
                mLeftButton.setText(R.string.pattern_lock_btn_cancel);
            }
            mRightButton.setText(R.string.pattern_lock_btn_confirm);
            mRightButton.setEnabled(true);
            mRightButton.setVisibility(View.VISIBLE);
        } break;
        }

        SkinSettings.setTitleAndBg(this, R.id.title, R.id.parent_layout, 1);
        SkinSettings.setTitleTextColor(this, R.id.app_name, 1);
        SkinSettings.setNormalTextColor(this, R.id.lock_state_text, 1);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.left_button) {
            switch (mState) {
            case STATE_FIRST_PATTERN_DONE: {
                // Try again!
                mState = STATE_FIRST_PATTERN;
                mStateTextView.setText(R.string.pattern_lock_draw_hint);
                mPatternLockView.clearPassword();
                updateUI();
            } break;
            // In every other state the left button leaves without saving; during setup this is the
            // skip path and still leads to MainActivity.
            default: {
                if (PasswordSettings.pwdInStep(this)) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
            } break;
            }
        } else if (view.getId() == R.id.right_button) {
            switch (mState) {
            case STATE_FIRST_PATTERN_DONE: {
                // Continue moves on to the second drawing, which onComplete compares with
                // mFirstPwd.
                mStateTextView.setText(R.string.pattern_lock_draw_again_hint);
                mState = STATE_SECOND_PATTERN;
                mPatternLockView.clearPassword();
                updateUI();
            } break;
            case STATE_SECOND_PATTERN_DONE: {
                // Reachable only after the second drawing equalled mFirstPwd; the encrypted form
                // written here is what the confirm step in onComplete later decrypts with the same
                // seed.
                String newPwd = SimpleCypher.encrypt(PasswordSettings.SEED, mFirstPwd);
                PasswordSettings.setPatternPassword(this, newPwd);
                Toast.makeText(this, R.string.pattern_setup_complete, Toast.LENGTH_SHORT).show();

                if (PasswordSettings.pwdInStep(this)) {
                    // The flag is set before MainActivity opens, as SettingsActivity also does
                    // when it is left.
                    MainActivity.mLogin = true;
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    startActivity(mainIntent);
                }
                finish();
            } break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        mPatternLockView = null;
        mStateTextView = null;
        mLeftButton = null;
        mRightButton = null;
        mFirstPwd = null;

        mStepImage = null;
        mTitle = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During setup the back key is consumed, so the user can only skip or finish.
        if (PasswordSettings.pwdInStep(this) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            return true; // In setup wizard, do nothing while back key is pressed.
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives pattern events from PatternLockView and is the only place where a drawing moves
     * mState forward; what a completed pattern means depends wholly on the current state.
     */
    class MyPatternLockEventListener implements PatternLockView.PatternLockEventListener {
        @Override
        public void onComplete(String password) {
            switch (mState) {
            case STATE_CONFIRM_OLD_PWD: {
                String storedPwd = PasswordSettings.getPatternPassword(SetPasswordActivity.this);
                // The stored pattern is decrypted with the seed used when saving, then compared
                // with the plain drawing.
                String pwd = SimpleCypher.decrypt(PasswordSettings.SEED, storedPwd);
                if (password.equals(pwd)) {
                    mStateTextView.setText(R.string.pattern_lock_draw_hint);
                    mState = STATE_FIRST_PATTERN;
                    mPatternLockView.clearPassword();
                    updateUI();
                } else {
                    // A wrong pattern keeps the state, so the user can keep drawing until it
                    // matches.
                    mStateTextView.setText(R.string.pattern_lock_try_confirm);
                    mPatternLockView.markError(ERROR_DELAY_TIME);
                }
            } break;
            case STATE_FIRST_PATTERN: {
                mFirstPwd = password;
                mState = STATE_FIRST_PATTERN_DONE;
                mStateTextView.setText(R.string.pattern_lock_recorderd);
                // The view is disabled so the recorded drawing stays on screen until retry or
                // continue.
                mPatternLockView.setEnabled(false);
                updateUI();
            } break;
            case STATE_SECOND_PATTERN: {
                // A mismatch leaves the state at SECOND_PATTERN, so only the second drawing is
                // repeated and the first is kept.
                if (mFirstPwd == null || !mFirstPwd.equals(password)) {
                    mPatternLockView.markError(ERROR_DELAY_TIME);
                    mStateTextView.setText(R.string.pattern_lock_try_confirm);
                } else {
                    mState = STATE_SECOND_PATTERN_DONE;
                    mStateTextView.setText(R.string.pattern_lock_new_hint);
                }
                updateUI();
            } break;
            }
        }

        @Override
        public void onShortPattern() {
            // In the first step a short pattern gets the too-short message; in the two matching
            // steps it gets the same try-again text as a mismatch, and in the done states the text
            // is left alone.
            switch (mState) {
            case STATE_FIRST_PATTERN: {
                mStateTextView.setText(R.string.pattern_lock_password_too_short);
            } break;
            case STATE_SECOND_PATTERN:
            case STATE_CONFIRM_OLD_PWD: {
                mStateTextView.setText(R.string.pattern_lock_try_confirm);
            } break;
            }
        }

        @Override
        public void onDrawingPattern() {
            mStateTextView.setText(R.string.pattern_lock_release_hint);
        }
    }
}
