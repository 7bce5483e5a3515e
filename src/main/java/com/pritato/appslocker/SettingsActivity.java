/*
 * Settings screen: turns the lock on and off, toggles uninstall protection, and opens the screens
 * for number password, pattern, timeout, sharing, feedback and about. Each toggle writes the new
 * value through CommonSettings or AppsLockerSettings, sends AppsLockerService the matching update
 * command, then calls updateUI, which reads the checkboxes back from storage. Dialogs go through
 * the Activity's managed showDialog/onCreateDialog mechanism. Leaving by the back button or the
 * back key sets MainActivity.mLogin.
 */
package com.pritato.appslocker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.pritato.common.commonutils.CommonUtilities;
import com.pritato.common.customdialog.CustomDialog;
import com.pritato.common.skins.SkinSettings;

public class SettingsActivity extends Activity implements View.OnClickListener {
    /**
     * Static reference to the live instance, set in onCreate and cleared in onDestroy; it is null
     * while no settings screen exists.
     */
    public static SettingsActivity mSelf;

    /**
     * Package name of Android's package installer; locking this package is what the
     * uninstall-protection toggle does.
     */
    public static final String UNINSTALL_PKG_NAME = "com.android.packageinstaller";

    /**
     * Managed dialog ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int DLG_ABOUT = 0;
    private static final int DLG_SEND_FEEDBACK = 1;
    private static final int DLG_RATE_5_STARS = 2;
    private static final int DLG_UNINSTALL_PROT_HINT = 3;

    CheckBox mUninstallLockCheckBox;
    CheckBox mSwitchCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        mSelf = this;

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.about_btn).setOnClickListener(this);
        findViewById(R.id.set_password_btn).setOnClickListener(this);
        findViewById(R.id.feedback_btn).setOnClickListener(this);
        findViewById(R.id.share_btn).setOnClickListener(this);
        findViewById(R.id.set_pattern_lock_btn).setOnClickListener(this);
        findViewById(R.id.unlock_timeout_btn).setOnClickListener(this);
        findViewById(R.id.uninstall_prot_btn).setOnClickListener(this);
        findViewById(R.id.switch_btn).setOnClickListener(this);

        mUninstallLockCheckBox = (CheckBox) findViewById(R.id.uninstall_prot_checkbox);
        mSwitchCheckBox = (CheckBox) findViewById(R.id.switch_checkbox);

        updateUI();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn: {
                finish();
                // MainActivity.mLogin is set on both exit paths, here and in onKeyDown for the
                // back key.
                MainActivity.mLogin = true;
                overridePendingTransition(
                        R.anim.anim_activity_enter_sup,
                        R.anim.anim_activity_exit_sup);
            } break;

            case R.id.switch_btn: {
                toggleAppLock();
            } break;

            case R.id.uninstall_prot_btn: {
                toggleUninstallProtection();
            } break;

            case R.id.set_password_btn: {
                // Raises PasswordSettings' new-number-password flag before NumberLoginActivity
                // opens.
                PasswordSettings.setNewNumPwdLogin(this, true);
                startActivity(new Intent(this, NumberLoginActivity.class));
            } break;

            case R.id.set_pattern_lock_btn: {
                // Clearing pwdInStep makes SetPasswordActivity run outside setup: it asks for any
                // saved pattern first, offers cancel instead of skip and allows the back key.
                PasswordSettings.setPwdInStep(this, false);
                startActivity(new Intent(this, SetPasswordActivity.class));
            } break;

            case R.id.unlock_timeout_btn: {
                startActivity(new Intent(this, SetTimeoutActivity.class));
            } break;

            case R.id.share_btn: {
                CommonUtilities.doShare(this, R.string.apps_locker_app_name);
            } break;

            case R.id.feedback_btn: {
                showDialog(DLG_SEND_FEEDBACK);
            } break;

            case R.id.about_btn: {
                showDialog(DLG_ABOUT);
            } break;
        }
    }

    private void toggleAppLock() {
        // Reads the stored state and writes its opposite; the checkbox is not consulted, so the
        // switch follows storage.
        boolean isLocked = CommonSettings.isAppLockOn(this);
        CommonSettings.setAppLockOn(this, !isLocked);

        AppsLockerService.startWithCommand(this, AppsLockerService.COMMAND_UPDATE_LOCK_STATE);

        updateUI();
    }

    /*
     * Uninstall protection: locks the package installer.
     */
    private void toggleUninstallProtection() {
        // Both branches work on the locked-apps list, so protection is on exactly when the
        // installer package is in it; the hint dialog appears only when turning protection on.
        if (AppsLockerSettings.isAppLocked(this, UNINSTALL_PKG_NAME)) {
            AppsLockerSettings.removeAppForLock(this, UNINSTALL_PKG_NAME);
        } else {
            AppsLockerSettings.addAppForLock(this, UNINSTALL_PKG_NAME);
            showDialog(DLG_UNINSTALL_PROT_HINT);
        }

        // The locked list changed in either branch, so the service is told to reload it.
        AppsLockerService.startWithCommand(this, AppsLockerService.COMMAND_UPDATE_LOCKED_LIST);
        updateUI();
    }

    void updateUI() {
        // The checkboxes are set from stored values each time, including on resume.
        mUninstallLockCheckBox.setChecked(AppsLockerSettings.isAppLocked(this, UNINSTALL_PKG_NAME));
        mSwitchCheckBox.setChecked(CommonSettings.isAppLockOn(this));

        SkinSettings.setTitleAndBg(this, R.id.title, R.id.parent_layout, 1);

        SkinSettings.setNormalTextColor(this, R.id.settings_title_switch, 1);
        SkinSettings.setNormalTextColor(this, R.id.settings_title_1, 1);
        SkinSettings.setNormalTextColor(this, R.id.settings_title_3, 1);
        SkinSettings.setNormalTextColor(this, R.id.settings_title_4, 1);
        SkinSettings.setNormalTextColor(this, R.id.settings_title_5, 1);
        SkinSettings.setNormalTextColor(this, R.id.settings_title_6, 1);
        SkinSettings.setNormalTextColor(this, R.id.settings_title_7, 1);
        SkinSettings.setNormalTextColor(this, R.id.settings_title_8, 1);

        SkinSettings.setSeparator(this, R.id.separator_1, 1);
        SkinSettings.setSeparator(this, R.id.separator_3, 1);
        SkinSettings.setSeparator(this, R.id.separator_4, 1);
        SkinSettings.setSeparator(this, R.id.separator_5, 1);
        SkinSettings.setSeparator(this, R.id.separator_6, 1);
        SkinSettings.setSeparator(this, R.id.separator_switch, 1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DLG_ABOUT: {
            dialog = CommonUtilities.createAboutDialog(this, R.string.apps_locker_app_name,
                    "YOUR_ADMOB_AD_UNIT_ID");
        } break;
        case DLG_SEND_FEEDBACK: {
            dialog = CommonUtilities.createFeedbackDialog(R.string.apps_locker_app_name, this);
        } break;
        case DLG_RATE_5_STARS: {
            dialog = CommonUtilities.createRatePromptDialog(this);
        } break;
        case DLG_UNINSTALL_PROT_HINT: {
            dialog = new CustomDialog.Builder(this)
                    .setMessage(R.string.uninstall_lock_hint)
                    .setPositiveButton(R.string.common_dialog_ok, null)
                    .create();
        } break;
        default: {
            dialog = super.onCreateDialog(id);
        } break;
        }

        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void onPause() {
        _MyLog.d("SettingsActivity on pause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        _MyLog.d("SettingsActivity on destroy");
        mSwitchCheckBox = null;
        mUninstallLockCheckBox = null;
        mSelf = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets the login flag just as the back button does, then default handling
        // closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MainActivity.mLogin = true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
