/*
 * Shows a full-screen user-manual picture in a scroll view, scaled to the display width, with a
 * navigation drawer and a tap target that scrolls back to the top. onCreate sets the layout first,
 * because the toolbar, drawer and image lookups all depend on it. It then sizes the image in
 * setUpImageView. onStart and onStop open and close a Flurry session and report the activity to
 * Google Analytics.
 */
package com.allelix.shotlight.activities.DevicesActivities;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allelix.shotlight.R;
import com.allelix.shotlight.ShotlightApplication;
import com.allelix.shotlight.activities.ActivitiesConstants;
import com.allelix.shotlight.activities.adapters.DrawerAdapter;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class UserManual1DeviceActivity extends ActionBarActivity {
    Tracker mTracker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_manual1_deviceactivity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ShotlightApplication application = (ShotlightApplication) getApplication();
        mTracker=application.getDefaultTracker();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor("#000000"));
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        setupDrawer(toolbar, drawer, drawerList);
        setUpImageView();
    }

    /**
     * Sets the image width to the display width and derives the height from the drawable's
     * intrinsic aspect ratio. The layout must give the image a drawable, and its parent must be a
     * RelativeLayout because of the cast. Example: a 1000x4000 drawable has a ratio of 0.25, so on
     * a display 1080 pixels wide the image becomes 1080x4320.
     */
    private void setUpImageView() {
        ImageView imageView = (ImageView) findViewById(R.id.user_manual1_picture);
        Drawable drawable = imageView.getDrawable();
        float aspectRatio = (float)drawable.getIntrinsicWidth()/drawable.getIntrinsicHeight();
        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize reports the usable display area for the app, which can be smaller than the
        // physical screen when system bars take space.
        display.getSize(size);
        int width = size.x;
        imageParams.width=width;
        // The cast to int truncates, so the height can be up to one pixel short of the exact
        // value.
        imageParams.height=(int)(width/aspectRatio);
        imageView.setLayoutParams(imageParams);
        final ScrollView sv = (ScrollView) findViewById(R.id.scrollViewManual1);
        LinearLayout clickScrolViewUp = (LinearLayout) findViewById(R.id.clickScrollViewUp);
        clickScrolViewUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting queues the scroll on the view's message queue, so it runs after any
                // pending layout. fullScroll with FOCUS_UP moves the view to its top.
                sv.post(new Runnable() {
                    @Override
                    public void run() {
                        sv.fullScroll(ScrollView.FOCUS_UP);
                    }
                });
            }
        });
    }


    /**
     * Same drawer wiring as the help screen: the toolbar becomes the action bar, DrawerAdapter
     * fills the list, and the toggle redraws its indicator on every open and close.
     */
    private void setupDrawer(Toolbar toolbar, DrawerLayout drawer, ListView drawerList) {
        setSupportActionBar(toolbar);
        new DrawerAdapter(this, drawer, drawerList, ActivitiesConstants.DRAWER_ACTIVITIES_CLASSES, ActivitiesConstants.getDrawerMenu(this), ActivitiesConstants.IMAGE_ID, true);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.feedback_header, R.string.feedback_header) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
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
        actionBarDrawerToggle.syncState();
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
        // A session begins on each start and ends in onStop, so every return to this screen logs
        // one more open event.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
        FlurryAgent.logEvent("UserManual1 opened");
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

    }

}
