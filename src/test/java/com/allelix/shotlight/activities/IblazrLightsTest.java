/*
 * Drives the camera screen's light controls from outside. A headset-plug broadcast adds the
 * headset light, and advertising IblazrPeripheral objects become iblazr 2 rows once the add button
 * is touched. setUp clears both manager singletons, marks the app as launched before and builds a
 * new activity for each test. Results are read back from two places: the rows in the
 * available_iblazr strip, and what reached a light. For the headset that is the PCM captured by
 * the shared AudioTrack listener; for an iblazr 2 it is the last command bytes the peripheral
 * received. CameraScreen.idle() runs after each action, before the checks.
 */
package com.allelix.shotlight.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.allelix.ibllazrbluetoothlib.AbstractIBlazrDevice;
import com.allelix.ibllazrbluetoothlib.BLEIblazrDevice;
import com.allelix.ibllazrbluetoothlib.BLEManager;
import com.allelix.ibllazrbluetoothlib.IblazrPeripheral;
import com.allelix.shotlight.R;
import com.allelix.shotlight.controllers.iblazr.MJIblazrManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The lights on the started camera screen: the headset light and the iblazr 2 (the devices screen has its own test). */
@RunWith(RobolectricTestRunner.class)
public class IblazrLightsTest {
    /**
     * Built anew in setUp for each test; the restart test also takes it through stop and restart.
     */
    private ActivityController<ShotLightActivity> controller;
    private ShotLightActivity activity;
    /**
     * Every PCM buffer written to any AudioTrack while the listener is registered, oldest first;
     * lastPeak reads only the newest.
     */
    private final List<byte[]> audio = new ArrayList<>();
    /**
     * The track that wrote the latest buffer, so play-state checks look at whichever track the
     * headset light last wrote through.
     */
    private AudioTrack track;
    /**
     * Added in setUp and removed in tearDown, so it collects only during one test.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, data, format) -> {
        track = t;
        audio.add(data);
    };

    @Before
    public void setUp() {
        // Clearing the static instance fields makes the activity built below create new managers
        // instead of reusing those of an earlier test.
        ReflectionHelpers.setStaticField(MJIblazrManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BLEManager.class, "instance", null);
        // Set before setup() so the activity sees an enabled adapter from its first lifecycle
        // step.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowAudioTrack.addAudioDataListener(listener);
        // Not the first launch: the tutorial would hold the bubble's buttons disabled.
        RuntimeEnvironment.getApplication().getSharedPreferences("activities.ShotLightActivity", Context.MODE_PRIVATE)
                .edit().putBoolean("notTheFirstLaunch", true).commit();
        // setup() takes the activity through create, start and resume, so every test begins on a
        // resumed screen.
        controller = Robolectric.buildActivity(ShotLightActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }


    /**
     * State 1 reports a plugged headset and 0 an unplugged one. The intent is sent sticky, so a
     * receiver registered afterwards still gets the last state.
     */
    private void plug(int state) {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        CameraScreen.idle();
    }

    /**
     * The strip of light rows; its last child is the "+" tile, so with n lights it has n + 1
     * children (2 with the headset, 1 after unplugging).
     */
    private LinearLayout rows() {
        return activity.findViewById(R.id.available_iblazr);
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    /** The peak of the last 16-bit little-endian PCM written. */
    private int lastPeak() {
        // Samples are read low byte first, and the & 0xFF keeps the low byte from sign-extending.
        // Bytes 0x0C, 0x00 give 12, and 0xF4, 0xFF give the short -12, whose absolute value is
        // also 12. An odd trailing byte is skipped by the i + 1 bound, and calling this before any
        // buffer was written throws IndexOutOfBoundsException.
        byte[] pcm = audio.get(audio.size() - 1);
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
        }
        return peak;
    }

    /**
     * Sends a lone ACTION_UP with no DOWN before it; in these tests that alone brings every
     * advertising peripheral into the rows.
     */
    private void touchAddIblazrTwo() {
        View button = activity.findViewById(R.id.add_iblazr_two);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        CameraScreen.idle();
    }

    @Test
    public void headsetLightComesWithThePlugDrivesThePhotoAndGoesWithTheUnplug() {
        plug(1);
        assertEquals(2, rows().getChildCount()); // its row, then the "+" tile
        assertNotNull(rows().getChildAt(0).findViewById(R.id.blazr2_blazr));
        // The headset row is told apart from an iblazr 2 row by having no blazr2_battery view.
        assertNull(rows().getChildAt(0).findViewById(R.id.blazr2_battery));
        ImageView icon = rows().getChildAt(0).findViewById(R.id.blazr2_blazr);
        // PorterDuffColorFilter compares colour and mode, so this checks the exact yellow SRC_ATOP
        // tint that marks the selected row.
        assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_ATOP),
                icon.getColorFilter()); // the selected row is tinted
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar_lightness_menu).getVisibility());

        bar(R.id.seekbar_lightness).setProgress(12);
        // The tone's peak sample equals the bar's progress: progress 12 writes a wave whose
        // largest absolute sample is 12.
        assertEquals(12, lastPeak());
        // Precapture and video light each start playback and their stop calls stop it, checked on
        // the track that last wrote audio.
        activity.performPrecapture();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        activity.stopCapture();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        activity.startVideoLight();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        activity.stopVideoLight();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());

        // Unplugging removes the headset row, leaving only the "+" tile, and hides the lightness
        // bar once no light is left.
        plug(0);
        assertEquals(1, rows().getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.seekbar_lightness_menu).getVisibility());
    }

    @Test
    public void iblazrTwoIsFoundByTheButtonDrivenByTheBarsAndDropped() {
        // advertise makes this peripheral visible, so the add button's touch below can turn it
        // into a row.
        IblazrPeripheral light = new IblazrPeripheral("AA:BB:CC:DD:EE:10", 75, "1.0", "2.0");
        light.advertise();
        touchAddIblazrTwo();
        assertEquals(2, rows().getChildCount());
        assertNotNull(rows().getChildAt(0).findViewById(R.id.blazr2_battery));
        // An iblazr 2 row brings in the daylight bar as well as the lightness bar.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar_daylight_menu).getVisibility());

        // lastCommand holds only the newest command, so each check must come right after its own
        // action and idle, before the next action replaces it.
        rows().getChildAt(0).performClick();
        CameraScreen.idle();
        assertArrayEquals(new byte[]{BLEIblazrDevice.CMD_FLASH}, light.lastCommand());
        bar(R.id.seekbar_lightness).setProgress(9);
        CameraScreen.idle();
        assertArrayEquals(new byte[]{BLEIblazrDevice.CMD_BRIGHTNESS, 9, 0}, light.lastCommand());
        bar(R.id.seekbar_daylight).setProgress(25);
        CameraScreen.idle();
        // Daylight progress 25 is expected on the wire as the value 100.
        assertArrayEquals(new byte[]{BLEIblazrDevice.CMD_TEMPERATURE, 100, 0}, light.lastCommand());
        activity.performPrecapture();
        CameraScreen.idle();
        assertArrayEquals(new byte[]{BLEIblazrDevice.CMD_LIGHT, 1}, light.lastCommand());

        // Losing the link removes the row without any user action, leaving only the "+" tile.
        light.dropLink();
        CameraScreen.idle();
        assertEquals(1, rows().getChildCount());
    }

    @Test
    public void afterARestartTheBarsTalkToTheAdapterThatDrewTheRows() {
        IblazrPeripheral light = new IblazrPeripheral("AA:BB:CC:DD:EE:11", 75, "1.0", "2.0");
        light.advertise();
        touchAddIblazrTwo();
        // A full stop and restart of the screen; the rows survive it, and the bars must still
        // reach the light that drew them.
        controller.stop().restart().start().resume();
        CameraScreen.idle();

        rows().getChildAt(0).performClick();
        bar(R.id.seekbar_lightness).setProgress(5);
        CameraScreen.idle();
        assertArrayEquals(new byte[]{BLEIblazrDevice.CMD_BRIGHTNESS, 5, 0}, light.lastCommand());
    }

    @Test
    public void batteryIconIsRedUnder30YellowTo60WhiteAbove() {
        // Levels on each side of both limits: 29 is red, 30 and 60 are yellow, 61 is white.
        int[] levels = {29, 30, 60, 61};
        for (int i = 0; i < levels.length; i++) {
            // One light per level, with addresses ending 20 to 23.
            new IblazrPeripheral("AA:BB:CC:DD:EE:2" + i, levels[i], "1", "1").advertise();
        }
        touchAddIblazrTwo();
        // Row i is checked against the manager's i-th device, so the rows must keep the manager's
        // order. The expected colour comes from the level that device reports, not from levels[i].
        List<AbstractIBlazrDevice> lights = BLEManager.getInstance(null, activity).getListWithDevices();
        // Four lights plus the "+" tile.
        assertEquals(levels.length + 1, rows().getChildCount());
        for (int i = 0; i < lights.size(); i++) {
            int battery = ((BLEIblazrDevice) lights.get(i)).getBatteryLevel();
            int expected = battery < 30 ? R.drawable.battery_red : battery <= 60 ? R.drawable.battery_yellow : R.drawable.battery_white;
            ImageView icon = rows().getChildAt(i).findViewById(R.id.blazr2_battery);
            assertEquals("battery " + battery, expected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * A row counts as selected when its light icon carries any colour filter at all.
     */
    private boolean selected(int row) {
        ImageView icon = rows().getChildAt(row).findViewById(R.id.blazr2_blazr);
        return icon.getColorFilter() != null;
    }

    @Test
    public void headsetPluggedBesideAnIblazrTwoBecomesTheSelection() {
        new IblazrPeripheral("AA:BB:CC:DD:EE:30", 75, "1", "1").advertise();
        touchAddIblazrTwo();
        // Plugging in while an iblazr 2 is already shown puts the headset row first and moves the
        // selection onto it, so the lightness bar now drives the tone.
        plug(1);
        assertNull(rows().getChildAt(0).findViewById(R.id.blazr2_battery)); // the headset's row comes first
        assertTrue(selected(0));
        assertFalse(selected(1));
        bar(R.id.seekbar_lightness).setProgress(12);
        assertEquals(12, lastPeak());
    }

    @Test
    public void headsetSelectedAfterAnIblazrTwoGetsItsWholeScale() {
        new IblazrPeripheral("AA:BB:CC:DD:EE:31", 75, "1", "1").advertise();
        touchAddIblazrTwo();
        plug(1);
        // Selects the iblazr 2 row, then the headset row again.
        rows().getChildAt(1).performClick();
        rows().getChildAt(0).performClick();
        // SeekBar clamps progress to its max, so a peak of 20000 shows the bar was given a max of
        // at least 20000 when the headset was selected again.
        bar(R.id.seekbar_lightness).setProgress(20000);
        assertEquals(20000, lastPeak());
    }

    @Test
    public void headsetUnpluggedBeforeTheSelectedIblazrTwoKeepsTheSelection() {
        IblazrPeripheral light = new IblazrPeripheral("AA:BB:CC:DD:EE:32", 75, "1", "1");
        light.advertise();
        plug(1);
        touchAddIblazrTwo();
        // The headset row sat at index 0, ahead of the iblazr 2; once it goes, the iblazr 2 moves
        // to index 0 and must still be the selection the bar drives.
        plug(0);
        assertTrue(selected(0));
        bar(R.id.seekbar_lightness).setProgress(9);
        CameraScreen.idle();
        assertArrayEquals(new byte[]{BLEIblazrDevice.CMD_BRIGHTNESS, 9, 0}, light.lastCommand());
    }

    @Test
    public void anIblazrTwoDeletedByItsLinkBeforeTheSelectedOneKeepsTheSelection() {
        IblazrPeripheral[] lights = {new IblazrPeripheral("AA:BB:CC:DD:EE:34", 75, "1", "1"),
                new IblazrPeripheral("AA:BB:CC:DD:EE:35", 75, "1", "1")};
        for (IblazrPeripheral light : lights) light.advertise();
        touchAddIblazrTwo();
        // Selects the second light's row.
        rows().getChildAt(1).performClick();
        // The manager lets go of a light before the list hears of its link.
        BLEIblazrDevice first = (BLEIblazrDevice) BLEManager.getInstance(null, activity).getListWithDevices().remove(0);
        // The removed device's gatt tells the controller which row to drop; the selected row then
        // shifts from index 1 to index 0.
        activity.getIblazrController().deleteIblazr(first.getGatt());
        CameraScreen.idle();
        assertTrue(selected(0));
        bar(R.id.seekbar_lightness).setProgress(9);
        CameraScreen.idle();
        // The manager's order need not match the array's, so the light that stays is found by
        // comparing each peripheral's device with the removed gatt's device.
        IblazrPeripheral kept = lights[0].device.equals(first.getGatt().getDevice()) ? lights[1] : lights[0];
        assertArrayEquals(new byte[]{BLEIblazrDevice.CMD_BRIGHTNESS, 9, 0}, kept.lastCommand());
    }

    @Test
    public void aFingerMovingOnTheAddButtonAsksForLocationOnce() {
        // With GPS off, touching the add button asks for location. The gesture below is one down,
        // two moves and an up, and it must show exactly one dialog.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Dialogs shown before the gesture are counted first, so only the gesture's own dialogs
        // are compared.
        int shown = ShadowDialog.getShownDialogs().size();
        View button = activity.findViewById(R.id.add_iblazr_two);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
        CameraScreen.idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void eachLightRowIs64dpWithTheBatteryAtItsLight() {
        new IblazrPeripheral("AA:BB:CC:DD:EE:33", 75, "1", "1").advertise();
        touchAddIblazrTwo();
        plug(1);
        activity.findViewById(R.id.add_iblazr).performClick();
        CameraScreen.idle();
        // 64 dp in pixels at this screen's density, rounded: 64 px at density 1.0, 128 px at 2.0.
        int size = Math.round(64 * activity.getResources().getDisplayMetrics().density);
        assertEquals(3, rows().getChildCount()); // headset, iblazr 2, "+"
        for (int i = 0; i < 3; i++) {
            assertEquals(size, rows().getChildAt(i).getWidth());
            assertEquals(size, rows().getChildAt(i).getHeight());
        }
        // getRight is measured in the icon's parent, and it must not pass the row's size.
        assertTrue(rows().getChildAt(1).findViewById(R.id.blazr2_battery).getRight() <= size);
    }
}
