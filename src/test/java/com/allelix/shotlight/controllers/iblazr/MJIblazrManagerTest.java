/*
 * Tests MJIblazrManager as a headset-plug broadcast receiver while no ShotLightActivity exists.
 * setUp clears the static instance fields of both classes by reflection, so every test starts with
 * a fresh manager. plug sends a sticky ACTION_HEADSET_PLUG broadcast with the given state and
 * idles the main looper so receivers run before the assertions. The tests check that repeated
 * plugged deliveries keep one device in the list, and that unplugging stops that device's audio
 * and empties the list.
 */
package com.allelix.shotlight.controllers.iblazr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.os.Looper;

import com.allelix.shotlight.activities.ShotLightActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The headset plug, with no camera screen open. */
@RunWith(RobolectricTestRunner.class)
public class MJIblazrManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MJIblazrManager manager;

    @Before
    public void setUp() {
        // Without this, getInstance would return the manager from an earlier test, with its
        // devices.
        ReflectionHelpers.setStaticField(MJIblazrManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ShotLightActivity.class, "instance", null);
        manager = MJIblazrManager.getInstance();
    }

    private void plug(int state) {
        // Sticky, so each later registerReceiver is handed the last plug state again.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyScreensRegistrationRedeliversThePlugButAddsNoSecondLight() {
        plug(1);
        // The same receiver is registered three times, and each registration can redeliver the
        // sticky plug.
        for (int screen = 0; screen < 3; screen++) {
            app.registerReceiver(manager, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
        plug(1);
        // However many plugged deliveries arrive, one device stays listed, and it is the current
        // device.
        assertEquals(1, manager.getListWithDevices().size());
        assertSame(manager.getDevice(), manager.getListWithDevices().get(0));
        assertTrue(manager.isMJIblazrTurned);
    }

    @Test
    public void unplugStopsAndForgetsTheLight() {
        final List<AudioTrack> tracks = new ArrayList<>();
        // Records every track that writes audio so the first one can be checked after the unplug.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, data, format) -> tracks.add(t);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            app.registerReceiver(manager, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            plug(1);
            // Taken before unplugging; the later isEmpty check shows this same list is emptied,
            // not replaced.
            List<?> live = manager.getListWithDevices();
            // Continuous light gives the unplug a playing track to stop.
            manager.getDevice().startLongLight();

            plug(0);
            assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(0).getPlayState());
            assertTrue(live.isEmpty());
            assertNull(manager.getDevice());
            assertFalse(manager.isMJIblazrTurned);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
