/*
 * Replacement for the iblazr Bluetooth library (its maker's, not served here): written from this
 * app's callers only, on Android's Bluetooth LE API. Its wire format is this replacement's own
 * (see BLEIblazrDevice): a light is a peripheral advertising BLEIblazrDevice.LIGHT_SERVICE.
 *
 * Flow: scan (stops itself after SCAN_PERIOD_MS) or a GATT-connected device -> connectGatt ->
 * discoverServices -> battery/firmware/hardware reads -> OnIblazrDeviceDiscoverCallback.onDeviceDiscovered.
 * Every GATT answer is handled on the main thread, so callbacks and listeners are called there.
 */
package com.allelix.ibllazrbluetoothlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BLEManager {
    static final long SCAN_PERIOD_MS = 10000;

    private static BLEManager instance;
    private final BluetoothAdapter adapter;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AbstractIBlazrDevice> devices = new ArrayList<>();
    private final List<IBlazrConnectionListener> listeners = new CopyOnWriteArrayList<>();
    /** Lights connecting but not yet ready, by address. */
    private final Map<String, BLEIblazrDevice> pending = new HashMap<>();
    private OnIblazrDeviceDiscoverCallback discoverCallback;
    private boolean scanning;

    private BLEManager(BluetoothAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context.getApplicationContext();
    }

    public static synchronized BLEManager getInstance(BluetoothAdapter adapter, Context context) {
        if (instance == null) instance = new BLEManager(adapter, context);
        return instance;
    }

    public void setDeviceDiscoverCallback(OnIblazrDeviceDiscoverCallback callback) {
        discoverCallback = callback;
    }

    public void addOnIblazrConnectionListener(IBlazrConnectionListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeOnIblazrConnectionListener(IBlazrConnectionListener listener) {
        listeners.remove(listener);
    }

    public void addBleIblazrDevice(BLEIblazrDevice device) {
        if (devices.contains(device)) return;
        devices.add(device);
        for (IBlazrConnectionListener l : listeners) l.notifyIblazrConnected(device);
    }

    public List<AbstractIBlazrDevice> getListWithDevices() {
        return devices;
    }

    /** Starts a scan for lights; it stops itself after SCAN_PERIOD_MS. False stops it now. */
    public void scanLeDevice(boolean enable) {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) return; // no Bluetooth, or it is off
        if (!enable) {
            stopScan.run();
        } else if (!scanning) {
            scanning = true;
            main.postDelayed(stopScan, SCAN_PERIOD_MS);
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BLEIblazrDevice.LIGHT_SERVICE)).build();
            scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
        }
    }

    /** Connects the devices the system already holds a GATT connection to; those without the light service are let go. */
    public void findDeviceFromConnectedDevices() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) return;
        for (BluetoothDevice device : manager.getConnectedDevices(BluetoothProfile.GATT)) connect(device);
    }

    private final Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            main.removeCallbacks(this);
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanning && scanner != null) scanner.stopScan(scanCallback);
            scanning = false;
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            main.post(() -> connect(result.getDevice()));
        }
    };

    private void connect(BluetoothDevice device) {
        String address = device.getAddress();
        if (pending.containsKey(address)) return;
        for (AbstractIBlazrDevice known : devices) {
            if (address.equals(known.getAddress())) return;
        }
        pending.put(address, null);
        device.connectGatt(context, false, gattCallback);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            main.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    disconnected(gatt, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            main.post(() -> {
                String address = gatt.getDevice().getAddress();
                if (status != BluetoothGatt.GATT_SUCCESS || gatt.getService(BLEIblazrDevice.LIGHT_SERVICE) == null) {
                    pending.remove(address);
                    gatt.close();
                    if (status != BluetoothGatt.GATT_SUCCESS && discoverCallback != null) discoverCallback.onServicesDiscoverError(status);
                    return;
                }
                final BLEIblazrDevice device = new BLEIblazrDevice(gatt);
                pending.put(address, device);
                device.readInfo(() -> {
                    pending.remove(address);
                    if (discoverCallback != null) discoverCallback.onDeviceDiscovered(device);
                });
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = status == BluetoothGatt.GATT_SUCCESS ? characteristic.getValue() : null;
            main.post(() -> {
                BLEIblazrDevice device = find(gatt);
                if (device != null) device.onRead(characteristic.getUuid(), value);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            main.post(() -> {
                BLEIblazrDevice device = find(gatt);
                if (device != null) device.next();
            });
        }
    };

    private BLEIblazrDevice find(BluetoothGatt gatt) {
        BLEIblazrDevice device = pending.get(gatt.getDevice().getAddress());
        if (device != null) return device;
        for (AbstractIBlazrDevice d : devices) {
            if (((BLEIblazrDevice) d).getGatt() == gatt) return (BLEIblazrDevice) d;
        }
        return null;
    }

    /** The list loses the light before the listeners hear of it, so none of them finds it there again. */
    private void disconnected(BluetoothGatt gatt, int status) {
        BLEIblazrDevice device = find(gatt);
        pending.remove(gatt.getDevice().getAddress());
        gatt.close();
        if (device != null && devices.remove(device)) {
            for (IBlazrConnectionListener l : listeners) l.notifyIblazrRemoved(device);
        } else if (discoverCallback != null) {
            discoverCallback.onDeviceGATTConnectionError(status);
        }
    }
}
