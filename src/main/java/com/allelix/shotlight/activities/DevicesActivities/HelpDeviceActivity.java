/*
 * Shows a full-screen help screen for devices with a black toolbar and a navigation drawer, and
 * opens the feedback screen or one of two user-manual screens when their rows are tapped. onCreate
 * sets the layout before anything else, because every findViewById in setupDrawer and
 * setUpClickViews depends on it. It then fetches the application tracker, wires the drawer and
 * attaches the row listeners. onStart and onStop bracket a Flurry session and Google Analytics
 * activity reporting, so both libraries see the same visible span.
 */
package com.allelix.shotlight.activities.DevicesActivities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.allelix.shotlight.R;
import com.allelix.shotlight.ShotlightApplication;
import com.allelix.shotlight.activities.ActivitiesConstants;
import com.allelix.shotlight.activities.FeedbackActivity;
import com.allelix.shotlight.activities.adapters.DrawerAdapter;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class HelpDeviceActivity extends ActionBarActivity {
    RelativeLayout writeToSupport, userManual1, userManual2;
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devices_helpscreen);
        // FLAG_FULLSCREEN is passed as both value and mask, so only that flag is switched on and
        // the window's other flags stay as they were.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ShotlightApplication application = (ShotlightApplication) getApplication();
        mTracker=application.getDefaultTracker();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor("#000000"));
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        setupDrawer(toolbar, drawer, drawerList);
        setUpClickViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A session begins on every start and ends in onStop, and one open event is logged per
        // start, so returning to this screen counts again.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
        FlurryAgent.logEvent("HelpDevicesActivity opened");
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * Looks up the three tappable rows in the layout set by onCreate, so it must run after
     * setContentView. Each listener starts a new activity without finishing this one, so Back
     * returns here.
     */
    private void setUpClickViews() {
        writeToSupport = (RelativeLayout) findViewById(R.id.write_to_support_click);
        userManual1 = (RelativeLayout) findViewById(R.id.usermanual1_click);
        userManual2 = (RelativeLayout) findViewById(R.id.usermanual2_click);
        writeToSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              startActivity(new Intent(getApplicationContext(), FeedbackActivity.class));
            }
        });
      userManual1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(new Intent(getApplicationContext(), UserManual1DeviceActivity.class));
        }
      });
      userManual2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(new Intent(getApplicationContext(), UserManual2DeviceActivity.class));

        }
      });
    }
    /**
     * Makes the toolbar the action bar, lets DrawerAdapter fill the drawer list from the shared
     * ActivitiesConstants tables, and ties a toggle to the drawer. The same feedback_header string
     * is used as both the open and the close description.
     */
    private void setupDrawer(Toolbar toolbar, DrawerLayout drawer, ListView drawerList) {
        setSupportActionBar(toolbar);
        new DrawerAdapter(this, drawer, drawerList, ActivitiesConstants.DRAWER_ACTIVITIES_CLASSES, ActivitiesConstants.getDrawerMenu(this), ActivitiesConstants.IMAGE_ID, true);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.feedback_header, R.string.feedback_header) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Invalidating rebuilds the options menu for the new drawer state, and syncState
                // redraws the toggle indicator to match it.
                invalidateOptionsMenu();
                syncState();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
                syncState();
            }

        };
        actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        drawer.setDrawerListener(actionBarDrawerToggle);
        // The first syncState makes the indicator match the drawer's current state before any open
        // or close event arrives.
        actionBarDrawerToggle.syncState();
    }

}
