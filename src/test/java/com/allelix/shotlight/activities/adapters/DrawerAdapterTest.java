/*
 * Exercises DrawerAdapter on a bare activity with a hand-built DrawerLayout and ListView, with and
 * without a header view. drawer builds a fresh setup on each call, so the activity and list fields
 * refer to the latest one. clickRow turns a row into a list position, clicks it and returns the
 * class name of the started activity, or null if none started. The tests pin down that row 0 only
 * closes the drawer, that other rows start their screen and finish the current one, and that a
 * click on the header starts nothing.
 */
package com.allelix.shotlight.activities.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.allelix.shotlight.activities.ActivitiesConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerAdapterTest {

    // Screens that exist on any host, one per drawer row.
    private static final String[] SCREENS = {"android.app.Activity", "android.app.ListActivity",
            "android.app.AliasActivity", "android.app.ExpandableListActivity",
            "android.app.LauncherActivity", "android.app.NativeActivity"};

    private Activity activity;
    private ListView list;

    private void drawer(boolean withHeader) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawerLayout drawer = new DrawerLayout(activity);
        list = new ListView(activity);
        // START gravity makes the list the drawer's sliding panel, which is what gets closed.
        drawer.addView(list, new DrawerLayout.LayoutParams(100, 100, Gravity.START));
        if (withHeader) list.addHeaderView(new View(activity));
        // The adapter object is not kept; the click tests rely on its constructor wiring the
        // list's item clicks.
        new DrawerAdapter(activity, drawer, list, SCREENS,
                ActivitiesConstants.getDrawerMenu(activity), ActivitiesConstants.IMAGE_ID, false);
    }

    private String clickRow(int row) {
        int position = row + list.getHeaderViewsCount();
        list.performItemClick(null, position, position);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null means no activity was started, which is what row 0 and the header should give.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void eachRowOpensItsOwnScreenWithAndWithoutHeader() {
        for (boolean header : new boolean[]{false, true}) {
            for (int row = 0; row < 6; row++) {
                // A fresh drawer for every row, because a row that starts a screen finishes the
                // current activity.
                drawer(header);
                // Row 0 is the screen the drawer is on: it only closes the drawer.
                assertEquals(row == 0 ? null : SCREENS[row], clickRow(row));
                // isFinishing is true after any row that starts a new screen; row 0 leaves the
                // activity running.
                assertEquals(row != 0, activity.isFinishing());
            }
        }
    }

    @Test
    public void headerOpensNothing() {
        drawer(true);
        // With a header, position 0 is the header itself, not row 0.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // The six menu entries match the six SCREENS and the six rows looped over above.
        assertEquals(6, ActivitiesConstants.getDrawerMenu(activity).length);
    }
}
