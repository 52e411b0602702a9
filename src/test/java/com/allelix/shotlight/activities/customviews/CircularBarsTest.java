package com.allelix.shotlight.activities.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The manual-mode dials, inflated with android:alpha as a layout may set it, then laid out and drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircularBarsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AttributeSet halfFaded = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.alpha, "0.5").build();

    private static void layOutAndDraw(View dial) {
        dial.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        dial.layout(0, 0, 200, 300);
        dial.draw(new Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void leftDialTakesAnyLabelCountAndSelectsTheLabelAtItsMiddle() {
        LeftCircularBar dial = new LeftCircularBar(activity, halfFaded);
        dial.setLabels(new String[]{"Auto", "Manual"});
        assertEquals("Manual", dial.getSelected());
        layOutAndDraw(dial);

        // more labels than at layout, and an odd count: one step apart, the middle one at the centre
        dial.setLabels(new String[]{"WB", "Focus", "ISO", "Shutter", "Zoom"});
        layOutAndDraw(dial);
        assertEquals("ISO", dial.getSelected());
        dial.calculateAngle(1);
        assertEquals("Focus", dial.getSelected());
        dial.calculateAngle(-3);
        assertEquals("Zoom", dial.getSelected());
    }

    @Test
    public void rightDialTurnsToTheLastValueAskedAndReadsItBack() throws Exception {
        RightCircularBar dial = new RightCircularBar(activity, halfFaded);
        layOutAndDraw(dial);
        assertEquals(0.5f, dial.getAlpha(), 0f);

        // four labels sweep from -45 to 22.5 degrees: the top value sits at 22.5
        dial.setLabels(new String[]{"100", "200", "300", "400"});
        dial.rotateToValue(500);
        turns(dial, 22.5f, 5000);
        assertEquals(500, dial.getProgress(), 0);

        // asked back down, then up again while it turns: it heads for the last value at once
        dial.rotateToValue(100);
        long end = System.currentTimeMillis() + 5000;
        while (dial.getCurrentDegree() > 20 && System.currentTimeMillis() < end) Thread.sleep(2);
        assertTrue(dial.getCurrentDegree() <= 20);
        dial.rotateToValue(500);
        turns(dial, 22.5f, 800);
        assertEquals(500, dial.getProgress(), 0);
    }

    /** The dial's turn runs on its own thread, 0.25 degrees every 3 ms. */
    private static void turns(RightCircularBar dial, float degree, long withinMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + withinMillis;
        while (dial.getCurrentDegree() != degree && System.currentTimeMillis() < end) Thread.sleep(2);
        assertEquals(degree, dial.getCurrentDegree(), 0f);
    }
}
