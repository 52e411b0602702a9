/*
 * Checks that CustomVideoView reports start and pause to its PlayPauseListener in call order, and
 * that a start made before any listener is set neither fails nor is reported later.
 */
package com.allelix.shotlight.activities.customviews;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.allelix.shotlight.activities.listeners.PlayPauseListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomVideoViewTest {
    @Test
    public void startAndPauseTellTheListener() {
        CustomVideoView video = new CustomVideoView(Robolectric.buildActivity(Activity.class).setup().get());
        // Final so the anonymous listener can append to it; the order of the words records the
        // order of the callbacks.
        final StringBuilder heard = new StringBuilder();
        video.start(); // no listener yet: nothing to tell
        video.setPlayPauseListener(new PlayPauseListener() {
            @Override
            public void onPlay() {
                heard.append("play ");
            }

            @Override
            public void onPause() {
                heard.append("pause ");
            }
        });
        video.start();
        video.pause();
        video.start();
        // The first start came before the listener was set and must not show, leaving two plays
        // and one pause.
        assertEquals("play pause play ", heard.toString());
    }
}
