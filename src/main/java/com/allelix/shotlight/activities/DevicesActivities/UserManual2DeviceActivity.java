package com.allelix.shotlight.activities.DevicesActivities;

import android.widget.ImageView;

import com.allelix.shotlight.R;

/**
 * The iblazr 2 user manual: UserManual1DeviceActivity's screen with the second manual's picture,
 * put in right after the layout is set, before the picture is sized to the width.
 */
public class UserManual2DeviceActivity extends UserManual1DeviceActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ((ImageView) findViewById(R.id.user_manual1_picture)).setImageResource(R.drawable.user_manual2);
    }
}
