/*
 * Checks the help screen's rows by clicking each one and then building the activity that the click
 * asked for. It also checks that each manual's picture spans the display width and that its
 * scroll-up control returns the scroll view to the top. clickOpens is static and package-visible,
 * so other tests in this package reuse the same click-then-start step.
 */
package com.allelix.shotlight.activities.DevicesActivities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpAndManualsTest {

    /** Clicks the view and starts, for real, the activity the click asks for. */
    static <T extends Activity> T clickOpens(Activity from, int viewId, Class<T> expected) {
        // The click only records a start request, and getNextStartedActivity takes it off the
        // shadow's queue, so each call uses up one started intent.
        from.findViewById(viewId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building with the captured intent gives the new screen the same intent and extras that
        // the click produced.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void helpRowsOpenSupportFormAndBothManuals() {
        HelpDeviceActivity help = Robolectric.buildActivity(HelpDeviceActivity.class).setup().get();
        FeedbackActivity feedback = clickOpens(help, R.id.write_to_support_click, FeedbackActivity.class);
        assertEquals("Feedback", feedback.getSupportActionBar().getTitle());
        clickOpens(help, R.id.usermanual1_click, UserManual1DeviceActivity.class);
        clickOpens(help, R.id.usermanual2_click, UserManual2DeviceActivity.class);
    }

    @Test
    public void manualPictureFillsTheWidthAndScrollUpReturnsToTheTop() {
        HelpDeviceActivity help = Robolectric.buildActivity(HelpDeviceActivity.class).setup().get();
        Activity[] manuals = {clickOpens(help, R.id.usermanual1_click, UserManual1DeviceActivity.class),
                clickOpens(help, R.id.usermanual2_click, UserManual2DeviceActivity.class)};
        int[] pictures = {R.drawable.user_manual1, R.drawable.user_manual2};
        // Both manual screens are looked up with the same picture and scroll-view ids, so one loop
        // checks both layouts.
        for (int i = 0; i < 2; i++) {
            Activity screen = manuals[i];
            ImageView picture = (ImageView) screen.findViewById(R.id.user_manual1_picture);
            assertEquals(pictures[i], shadowOf(picture.getDrawable()).getCreatedFromResId());
            int displayWidth = screen.getResources().getDisplayMetrics().widthPixels;
            // For example, with a display 320 px wide the expected height is 320 * 1200 / 360 =
            // 1066 (integer division); the delta of 1 absorbs the view's own rounding.
            assertEquals(displayWidth, picture.getWidth());
            // The placeholder pictures are 360 x 1200: the height keeps that ratio.
            assertEquals(displayWidth * 1200 / 360, picture.getHeight(), 1);

            ScrollView scroll = (ScrollView) screen.findViewById(R.id.scrollViewManual1);
            // The host draws no frames, which a smooth scroll's animation needs.
            scroll.setSmoothScrollingEnabled(false);
            // ScrollView.scrollTo clamps to the scrollable range, so reading back 400 also shows
            // the picture is at least 400 px taller than the view.
            scroll.scrollTo(0, 400);
            assertEquals(400, scroll.getScrollY());
            screen.findViewById(R.id.clickScrollViewUp).performClick();
            // Idling the main looper runs anything the click posted before the position is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, scroll.getScrollY());
        }
    }
}
