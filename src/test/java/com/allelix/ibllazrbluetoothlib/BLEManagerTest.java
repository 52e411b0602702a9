/*
 * Robolectric tests that drive BLEManager against IblazrPeripheral lights. setUp clears the
 * singleton, enables the shadow adapter and installs a discovery callback that records each light
 * and adds it to the manager's list; each test then runs queued work by idling the main looper.
 * Together they check discovery by scan and through the system's connected devices, single
 * registration of a light found twice, the bytes sent for brightness 0 and for the long light, and
 * the order of removal when a link drops.
 */
package com.allelix.ibllazrbluetoothlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The library replacement against the stand-in light, on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BLEManagerTest {
    private BluetoothAdapter adapter;
    private BLEManager manager;
    private final List<BLEIblazrDevice> discovered = new ArrayList<>();

    @Before
    public void setUp() {
        // BLEManager keeps a static instance; without clearing it, each test would inherit the
        // previous test's manager along with its devices and listeners.
        ReflectionHelpers.setStaticField(BLEManager.class, "instance", null);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        manager = BLEManager.getInstance(adapter, RuntimeEnvironment.getApplication());
        manager.setDeviceDiscoverCallback(new OnIblazrDeviceDiscoverCallback() {
            @Override public void onServicesDiscoverError(int status) { }
            @Override public void onDeviceGATTConnectionError(int status) { }
            @Override public void onDeviceDiscovered(BLEIblazrDevice device) {
                // Discovery must be reported on the main thread; a failure here surfaces while
                // idle() runs the queued task.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                discovered.add(device);
                // The list read through getListWithDevices is filled from this call, so a light
                // discovered twice would show up as a second entry.
                manager.addBleIblazrDevice(device);
            }
        });
    }

    private void idle() {
        // Runs only tasks already due on the main looper without moving the clock, so delayed work
        // such as the scan's end stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScanConnectsTheLightOnceReadsItsInfoAndStopsItself() {
        // The battery level and the firmware and hardware strings given here are the values the
        // device must report back after discovery.
        IblazrPeripheral light = new IblazrPeripheral("AA:BB:CC:DD:EE:01", 45, "fw 1.2", "hw B3");
        light.advertise();
        manager.scanLeDevice(true);
        idle();
        assertEquals(1, discovered.size());
        BLEIblazrDevice device = discovered.get(0);
        assertEquals(45, device.getBatteryLevel());
        assertEquals("fw 1.2", device.getFirmwareVersion());
        assertEquals("hw B3", device.getHardwareVersion());

        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // After the light is found and read, the scan is still running; it ends only once
        // SCAN_PERIOD_MS has passed on the looper clock.
        assertEquals(1, scanner.getActiveScans().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEManager.SCAN_PERIOD_MS));
        assertTrue(scanner.getActiveScans().isEmpty());

        // Found again (a new scan, or the system's own connection): still the same one light.
        manager.scanLeDevice(true);
        // The new scan and the system connection both lead to the same address, so a single
        // discovered entry shows the manager recognises a light it already holds.
        light.connectToSystem();
        manager.findDeviceFromConnectedDevices();
        idle();
        assertEquals(1, discovered.size());
        assertEquals(1, manager.getListWithDevices().size());
    }

    @Test
    public void aLightTheSystemHoldsIsFoundWithoutAScan() {
        // Connected to the system but never advertised, so only findDeviceFromConnectedDevices can
        // reach it.
        new IblazrPeripheral("AA:BB:CC:DD:EE:02", 80, "1", "2").connectToSystem();
        manager.findDeviceFromConnectedDevices();
        idle();
        assertEquals(1, discovered.size());
        assertEquals(80, discovered.get(0).getBatteryLevel());
    }

    @Test
    public void brightnessZeroSendsStopAndTheLongLightHasItsOwnCommands() {
        IblazrPeripheral light = new IblazrPeripheral("AA:BB:CC:DD:EE:03", 50, "1", "2");
        light.advertise();
        manager.scanLeDevice(true);
        idle();
        BLEIblazrDevice device = discovered.get(0);

        // Brightness 0 must go out as the single stop byte; each idle lets the queued write reach
        // the light before its last command is checked.
        device.setBrightness(0, 0);
        idle();
        assertArrayEquals(new byte[]{BLEIblazrDevice.CMD_STOP}, light.lastCommand());
        device.startLongLight();
        idle();
        assertArrayEquals(new byte[]{BLEIblazrDevice.CMD_LONG_START}, light.lastCommand());
        device.stopLongLight();
        idle();
        assertArrayEquals(new byte[]{BLEIblazrDevice.CMD_LONG_STOP}, light.lastCommand());
    }

    @Test
    public void aDroppedLightLeavesTheListBeforeEachListenerHearsOnce() {
        IblazrPeripheral light = new IblazrPeripheral("AA:BB:CC:DD:EE:04", 50, "1", "2");
        light.advertise();
        manager.scanLeDevice(true);
        idle();
        final List<Boolean> stillListed = new ArrayList<>();
        IBlazrConnectionListener listener = new IBlazrConnectionListener() {
            @Override public void notifyIblazrConnected(BLEIblazrDevice device) { }
            @Override public void notifyIblazrRemoved(BLEIblazrDevice device) {
                stillListed.add(manager.getListWithDevices().contains(device));
            }
        };
        // The same listener is registered twice, so a single recorded call shows the duplicate
        // registration is ignored.
        manager.addOnIblazrConnectionListener(listener);
        manager.addOnIblazrConnectionListener(listener);

        // The link is ended from the light's side.
        light.dropLink();
        idle();
        // Exactly one callback, and at that moment the device has already left the list, so a
        // listener that redraws from getListWithDevices no longer sees it.
        assertEquals(1, stillListed.size());
        assertFalse(stillListed.get(0));
        assertTrue(manager.getListWithDevices().isEmpty());
    }
}
