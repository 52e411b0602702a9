/*
 * Replacement for the iblazr Bluetooth library (its maker's, not served here). SKELETON: issue 3 fills it.
 */
package com.allelix.ibllazrbluetoothlib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BLEManager {
    private static BLEManager instance;
    private final List<AbstractIBlazrDevice> devices = new ArrayList<>();

    public static synchronized BLEManager getInstance(BluetoothAdapter adapter, Context context) {
        if (instance == null) instance = new BLEManager();
        return instance;
    }

    public void setDeviceDiscoverCallback(OnIblazrDeviceDiscoverCallback callback) { }
    public void addOnIblazrConnectionListener(IBlazrConnectionListener listener) { }
    public void removeOnIblazrConnectionListener(IBlazrConnectionListener listener) { }
    public void addBleIblazrDevice(BLEIblazrDevice device) { }
    public List<AbstractIBlazrDevice> getListWithDevices() { return devices; }
    public void scanLeDevice(boolean enable) { }
    public void findDeviceFromConnectedDevices() { }
}
