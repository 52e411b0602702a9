/*
 * Base class for full-screen drawer screens. onCreate sets the subclass's layout, fetches the
 * shared analytics tracker, paints the toolbar black and wires the drawer list and its toggle.
 * onStart and onStop open and close a Flurry session and report the activity to Google Analytics,
 * so every start is matched by a stop. Subclasses must call super.onCreate before looking up their
 * own views or the action bar, since both are set up here.
 */
package com.allelix.shotlight.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.allelix.shotlight.R;
import com.allelix.shotlight.ShotlightApplication;
import com.allelix.shotlight.activities.adapters.DrawerAdapter;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * A screen under the black toolbar with the shared navigation drawer and the analytics calls, set
 * up as HelpDeviceActivity does. Subclasses give the layout and fill the content.
 */
public abstract class DrawerScreenActivity extends ActionBarActivity {
    /**
     * The application's single tracker, set in onCreate; package-private so subclasses in this
     * package can reach it.
     */
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, otherwise toolbar, drawer and
        // drawer_list come back null and setupDrawer fails.
        setContentView(contentLayout());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Throws ClassCastException if the running application is not ShotlightApplication.
        ShotlightApplication application = (ShotlightApplication) getApplication();
        mTracker = application.getDefaultTracker();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor("#000000"));
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        setupDrawer(toolbar, drawer, drawerList);
    }

    /**
     * The screen's layout: it holds toolbar, drawer and drawer_list.
     */
    protected abstract int contentLayout();

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session opens before logEvent, so the event falls inside it; its name comes from the
        // concrete subclass, for example "FeedbackActivity opened".
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
        FlurryAgent.logEvent(getClass().getSimpleName() + " opened");
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    private void setupDrawer(Toolbar toolbar, DrawerLayout drawer, ListView drawerList) {
        // The toolbar becomes the support action bar before the toggle is built on it, and before
        // subclasses such as FeedbackActivity call getSupportActionBar.
        setSupportActionBar(toolbar);
        // The adapter is not kept in a field. The class names, titles and icons it receives must
        // line up by index.
        new DrawerAdapter(this, drawer, drawerList, ActivitiesConstants.DRAWER_ACTIVITIES_CLASSES, ActivitiesConstants.getDrawerMenu(this), ActivitiesConstants.IMAGE_ID, true);
        // feedback_header serves as both the open and the close description string of the toggle.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.feedback_header, R.string.feedback_header) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Rebuilds the options menu and re-syncs the drawer indicator after each close;
                // the open callback below does the same.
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
        // Brings the indicator in line with the drawer's current state as soon as the listener is
        // attached.
        actionBarDrawerToggle.syncState();
    }
}
