/*
 * Lets the user pick an unlock timeout on two wheels, whole minutes and seconds in steps of 15,
 * and stores it in seconds through CommonSettings. When the screen opens, the stored value is
 * split onto the wheels. After that, any change on either wheel recombines both, saves the total
 * and sends AppsLockerService the timeout-update command. The minutes wheel also switches its
 * label between singular and plural.
 */
package com.pritato.appslocker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pritato.common.skins.SkinSettings;
import com.pritato.common.widget.NumericWheelAdapter;
import com.pritato.common.widget.OnWheelChangedListener;
import com.pritato.common.widget.WheelView;

public class SetTimeoutActivity extends Activity implements View.OnClickListener {
    private String mMinLabel;
    private String mMinsLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_timeout_activity);

        findViewById(R.id.back_btn).setOnClickListener(this);

        mMinLabel = getResources().getString(R.string.timeout_min);
        mMinsLabel = getResources().getString(R.string.timeout_mins);

        final WheelView mins = (WheelView) findViewById(R.id.mins);
        NumericWheelAdapter numMinsAdapter = new NumericWheelAdapter(0, 10);
        mins.setAdapter(numMinsAdapter);
        mins.setLabel(mMinsLabel);
        mins.setCyclic(true);
        mins.setVisibleItems(3);

        final WheelView secs = (WheelView) findViewById(R.id.secs);
        // Elsewhere in this class a seconds-wheel position is read as a multiple of 15: position i
        // means i*15 seconds.
        NumericWheelAdapter numSecsAdapter = new NumericWheelAdapter(0, 45, "%d", 15);
        secs.setAdapter(numSecsAdapter);
        secs.setLabel(getResources().getString(R.string.timeout_secs));
        secs.setVisibleItems(3);

        int storedTimeSecs = CommonSettings.getTimeout(this);
        // Splits the stored seconds onto the wheels; 135 gives minute 2 and 15 seconds, which is
        // position 1. A remainder that is not a multiple of 15 rounds down, so 130 shows 2 and
        // position 0.
        int minInt = storedTimeSecs / 60;
        int secInt = storedTimeSecs % 60;
        secInt /= 15;
        // The label listener is added before the stored minute is set, so a restored value of 1
        // can show the singular label.
        addChangingListener(mins);
        mins.setCurrentItem(minInt);
        secs.setCurrentItem(secInt);

        // Shared by both wheels and added only after the stored positions are set; it rebuilds the
        // total from both current positions, so 2 and position 3 give 2*60+45 = 165 seconds.
        OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int minInt = mins.getCurrentItem();
                int secsInt = secs.getCurrentItem() * 15;
                int timeInSecs = minInt * 60 + secsInt;
                CommonSettings.setTimeout(SetTimeoutActivity.this, timeInSecs);

                // The service is sent the update command only after the new value is written.
                AppsLockerService.startWithCommand(SetTimeoutActivity.this, AppsLockerService.COMMAND_UPDATE_TIMEOUT);
                _MyLog.d("timeout:" + timeInSecs);
            }
        };
        mins.addChangingListener(wheelListener);
        secs.addChangingListener(wheelListener);

        updateUI();
    }

    private void addChangingListener(final WheelView wheel) {
        wheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Position 1 gets the singular label; every other position, including 0, gets the
                // plural.
                wheel.setLabel(newValue != 1 ? mMinsLabel : mMinLabel);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn: {
                finish();
                overridePendingTransition(
                        R.anim.anim_activity_enter_sup,
                        R.anim.anim_activity_exit_sup);
            } break;
        }
    }

    void updateUI() {
        SkinSettings.setTitleAndBg(this, R.id.title, R.id.parent_layout, 1);
        SkinSettings.setNormalTextColor(this, R.id.set_timeout_hint, 1);
    }

    @Override
    protected void onResume() {
        updateUI();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
