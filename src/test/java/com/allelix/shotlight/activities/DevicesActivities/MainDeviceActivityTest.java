/*
 * Tests the devices screen in its two states. With no light known it shows a hello screen with
 * shop and help links; with lights it shows a list with one row per kind: the headset-jack light
 * and BLE lights. Before each test the BLEManager and MJIblazrManager singletons are reset and the
 * camera screen is created, because these shared instances carry state from one test to the next.
 * Lights are connected through the discovery callback, and the headset light is announced by a
 * plug broadcast delivered straight to its manager. A ShadowAudioTrack listener, registered per
 * test, records each track and thread that writes the headset tone.
 */
package com.allelix.shotlight.activities.DevicesActivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allelix.ibllazrbluetoothlib.BLEIblazrDevice;
import com.allelix.ibllazrbluetoothlib.BLEManager;
import com.allelix.ibllazrbluetoothlib.IblazrPeripheral;
import com.allelix.ibllazrbluetoothlib.OnIblazrDeviceDiscoverCallback;
import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.ShopActivity;
import com.allelix.shotlight.activities.CameraScreen;
import com.allelix.shotlight.activities.ShotLightActivity;
import com.allelix.shotlight.controllers.iblazr.MJIblazrManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The devices screen, with the headset light and stand-in iblazr 2 lights. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // room for both kinds' rows
public class MainDeviceActivityTest {
    /**
     * Every AudioTrack that wrote data, in order; the headset flash test expects exactly one.
     */
    private final List<AudioTrack> tracks = new ArrayList<>();
    /**
     * A blocking queue lets the test wait, with a timeout, for the thread that plays the tone.
     */
    private final BlockingQueue<Thread> toneThreads = new LinkedBlockingQueue<>();
    /**
     * Robolectric calls this on each AudioTrack write, on whatever thread did the write, so the
     * thread recorded here is the one playing the tone.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener headsetTone = (track, data, format) -> {
        tracks.add(track);
        toneThreads.add(Thread.currentThread());
    };
    private BLEManager bleManager;

    @Before
    public void cameraScreenOpenedFirst() {
        // Nulling the singletons makes getInstance build fresh managers, so lights from an earlier
        // test are not still listed.
        ReflectionHelpers.setStaticField(BLEManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MJIblazrManager.class, "instance", null);
        ShadowAudioTrack.addAudioDataListener(headsetTone);
        // Only create() is run: the camera screen has to exist, but it does not need to be started
        // or resumed.
        Robolectric.buildActivity(ShotLightActivity.class).create();
        // connect() and the removal checks all use this same manager instance.
        bleManager = BLEManager.getInstance(BluetoothAdapter.getDefaultAdapter(), RuntimeEnvironment.getApplication());
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(headsetTone);
    }


    /** Lights the phone holds a GATT connection to, found and added as the camera screen does. */
    private IblazrPeripheral[] connect(IblazrPeripheral... lights) {
        // The callback adds each discovered device to the manager; that is what places it in
        // getListWithDevices, which the removal tests count.
        bleManager.setDeviceDiscoverCallback(new OnIblazrDeviceDiscoverCallback() {
            @Override public void onServicesDiscoverError(int status) { }
            @Override public void onDeviceGATTConnectionError(int status) { }
            @Override public void onDeviceDiscovered(BLEIblazrDevice device) {
                bleManager.addBleIblazrDevice(device);
            }
        });
        // Lights are handled one at a time: after each connect the connected devices are scanned,
        // and idling runs the posted work before the next light.
        for (IblazrPeripheral light : lights) {
            light.connectToSystem();
            bleManager.findDeviceFromConnectedDevices();
            CameraScreen.idle();
        }
        return lights;
    }

    private static void plugHeadsetLight() {
        // A plug intent with state 1 goes straight to onReceive without the system broadcast path,
        // and the screen then shows one headset light (1/1).
        MJIblazrManager.getInstance().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int picture(ViewPager pager, int imageId) {
        // Reads the pager's first child view, the page created at setup, and reports the resource
        // its picture was made from.
        ImageView page = (ImageView) pager.getChildAt(0).findViewById(imageId);
        return shadowOf(page.getDrawable()).getCreatedFromResId();
    }

    private static String nextScreen(MainDeviceActivity devices) {
        // Takes the most recent start request the screen made and returns its target class name.
        return shadowOf(devices).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutLightsHelloScreenOffersShopAndHelp() {
        // Without lights the list view is absent, which is how these tests recognise the hello
        // screen.
        MainDeviceActivity devices = Robolectric.buildActivity(MainDeviceActivity.class).setup().get();
        assertNull(devices.findViewById(R.id.layoutinsv));
        ShopActivity shop = HelpAndManualsTest.clickOpens(devices, R.id.clickbuy_one, ShopActivity.class);
        assertEquals("https://example.com/shop",
                shadowOf((WebView) shop.findViewById(R.id.web_view)).getLastLoadedUrl());
        HelpAndManualsTest.clickOpens(devices, R.id.cant_connect_click, HelpDeviceActivity.class);
    }

    @Test
    public void withLightsEachKindHasARowWithItsPagerAndActions() throws InterruptedException {
        plugHeadsetLight();
        // The numbers 80 and 35 are battery levels, shown as "80%" and "35%"; the other two
        // strings are the firmware and hardware versions shown in the row.
        IblazrPeripheral[] lights = connect(new IblazrPeripheral("AA:BB:CC:DD:EE:01", 80, "fw 1", "hw A"),
                new IblazrPeripheral("AA:BB:CC:DD:EE:02", 35, "fw 2", "hw B"));
        MainDeviceActivity devices = Robolectric.buildActivity(MainDeviceActivity.class).setup().get();
        // Two rows for three lights: one row per kind, and the BLE row pages between its two
        // lights.
        assertEquals(2, ((ListView) devices.findViewById(R.id.layoutinsv)).getChildCount());
        ViewPager headsetPager = (ViewPager) devices.findViewById(R.id.pager3333);
        ViewPager blePager = (ViewPager) devices.findViewById(R.id.pager3334);
        // The row is the pager's grandparent view, and its texts are read from there.
        View headsetRow = (View) headsetPager.getParent().getParent();
        View bleRow = (View) blePager.getParent().getParent();

        assertEquals("Original iBlazr", text(headsetRow, R.id.device_type_name));
        assertEquals("1/1", text(headsetRow, R.id.devices_count));
        assertEquals(R.drawable.iblazrimg, picture(headsetPager, R.id.iblazr_image_devices2));
        assertEquals("iblazr 2", text(bleRow, R.id.device_type_name));
        assertEquals(R.drawable.iblazr2img, picture(blePager, R.id.iblazr_image_devices2));
        // The count reads shown/total, so 1/2 is the first of the two BLE lights.
        assertEquals("1/2", text(bleRow, R.id.devices_count));
        assertEquals("80%", text(bleRow, R.id.battery_value));
        // A lone ACTION_DOWN on the right arrow is enough to page; the 2/2 right after shows that
        // no click or up event is needed.
        bleRow.findViewById(R.id.rightArrow).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("2/2", text(bleRow, R.id.devices_count));
        assertEquals("35%", text(bleRow, R.id.battery_value));
        assertEquals("fw 2", text(bleRow, R.id.softwareDevice_value));
        assertEquals("hw B", text(bleRow, R.id.hardware_version_value));

        // The flash goes only to the light the row shows, the second one, so the first light has
        // received no command.
        bleRow.findViewById(R.id.show_flash_click).performClick();
        CameraScreen.idle();
        assertNull(lights[0].lastCommand());
        assertArrayEquals(new byte[]{BLEIblazrDevice.CMD_FLASH}, lights[1].lastCommand());
        headsetRow.findViewById(R.id.show_flash_click).performClick();
        // The headset flash writes its tone on another thread; poll waits up to 10 s for the first
        // write.
        Thread flash = toneThreads.poll(10, TimeUnit.SECONDS);
        assertNotSame(Thread.currentThread(), flash); // the screen is free while the light is on
        // Joining lets the tone finish, so the track's play state is final when it is checked.
        flash.join(10000);
        assertEquals(1, tracks.size());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(0).getPlayState());

        headsetRow.findViewById(R.id.show_manual_click).performClick();
        // The manual depends on the row: the headset row opens the first manual and the BLE row
        // the second.
        assertEquals(UserManual1DeviceActivity.class.getName(), nextScreen(devices));
        bleRow.findViewById(R.id.show_manual_click).performClick();
        assertEquals(UserManual2DeviceActivity.class.getName(), nextScreen(devices));

        headsetRow.findViewById(R.id.remove_device_click).performClick();
        // Removing the headset row empties its manager's list immediately, with no idling in
        // between.
        assertTrue(MJIblazrManager.getInstance().getListWithDevices().isEmpty());
    }

    private static void tapRemove(MainDeviceActivity devices) {
        // Removal ignores taps within 3 s of the last one; the host's clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        devices.findViewById(R.id.remove_device_click).performClick();
        CameraScreen.idle();
    }

    @Test
    public void removeDisconnectsTheIblazr2AndTheLastOneLeavesTheHelloScreen() {
        connect(new IblazrPeripheral("AA:BB:CC:DD:EE:03", 80, "1", "2"),
                new IblazrPeripheral("AA:BB:CC:DD:EE:04", 35, "1", "2"));
        MainDeviceActivity devices = Robolectric.buildActivity(MainDeviceActivity.class).setup().get();
        // The first remove takes the light the row shows, the first one, so the remaining light
        // reads 35% and 1/1.
        tapRemove(devices);
        assertEquals(1, bleManager.getListWithDevices().size());
        assertEquals("1/1", text(devices.findViewById(R.id.layoutinsv), R.id.devices_count));
        assertEquals("35%", text(devices.findViewById(R.id.layoutinsv), R.id.battery_value));

        // tapRemove moves the clock forward 3 s first, so this second tap is accepted, and
        // removing the last light brings back the hello screen.
        tapRemove(devices);
        assertTrue(bleManager.getListWithDevices().isEmpty());
        assertNull(devices.findViewById(R.id.layoutinsv));
        assertNotNull(devices.findViewById(R.id.clickbuy_one));
    }

    @Test
    public void aSecondRemoveTapWithinASecondRemovesNothing() {
        connect(new IblazrPeripheral("AA:BB:CC:DD:EE:05", 80, "1", "2"),
                new IblazrPeripheral("AA:BB:CC:DD:EE:06", 35, "1", "2"));
        MainDeviceActivity devices = Robolectric.buildActivity(MainDeviceActivity.class).setup().get();
        tapRemove(devices);
        // Only 500 ms after an accepted tap, the next tap falls inside the ignore window and one
        // light stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        devices.findViewById(R.id.remove_device_click).performClick();
        CameraScreen.idle();
        assertEquals(1, bleManager.getListWithDevices().size());
    }

    @Test
    public void removingTheOnlyHeadsetLightLeavesTheHelloScreen() {
        plugHeadsetLight();
        MainDeviceActivity devices = Robolectric.buildActivity(MainDeviceActivity.class).setup().get();
        // The tap comes straight after setup with no clock advance, and it still removes the
        // headset light.
        devices.findViewById(R.id.remove_device_click).performClick();
        CameraScreen.idle();
        assertNull(devices.findViewById(R.id.layoutinsv));
        assertNotNull(devices.findViewById(R.id.clickbuy_one));
        // The camera screen's categories empty too, so the removal reaches shared state and not
        // just this screen's views.
        assertTrue(ShotLightActivity.getInstance().getCategoriesWithDevices().isEmpty());
    }

    @Test
    public void withoutTheCameraScreenItOpensOnTheHelloScreen() {
        // With the camera screen's static instance cleared, the devices screen opens on the hello
        // screen even though @Before created one.
        ReflectionHelpers.setStaticField(ShotLightActivity.class, "instance", null);
        MainDeviceActivity devices = Robolectric.buildActivity(MainDeviceActivity.class).setup().get();
        assertNotNull(devices.findViewById(R.id.clickbuy_one));
    }

    private static int headsetReceivers() {
        // Counts receivers registered on the application for the plug action, to see when the
        // screen is listening.
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).size();
    }

    @Test
    public void thePlugIsHeardWhileResumedAndTheLightsUntilClosed() {
        IblazrPeripheral[] lights = connect(new IblazrPeripheral("AA:BB:CC:DD:EE:07", 80, "1", "2"));
        ActivityController<MainDeviceActivity> screen = Robolectric.buildActivity(MainDeviceActivity.class).setup();
        // Each pause has to unregister what the resume before it registered, so after this
        // sequence no receiver remains.
        screen.pause().resume().pause();
        assertEquals(0, headsetReceivers());
        screen.resume();
        // One resume registers exactly one receiver; a registration left over from the earlier
        // resume would make this 2.
        assertEquals(1, headsetReceivers());

        screen.pause().stop().destroy();
        // With its only light gone, a live screen would redraw to the hello screen without the
        // list, so the list still being there shows the destroyed screen stopped listening.
        lights[0].dropLink();
        CameraScreen.idle();
        assertNotNull(screen.get().findViewById(R.id.layoutinsv)); // a closed screen redraws nothing
    }
}
