/*
 * Replacement for the iblazr Bluetooth library (its maker's, not served here).
 */
package com.allelix.ibllazrbluetoothlib;

public interface OnIblazrDeviceDiscoverCallback {
    void onServicesDiscoverError(int status);

    void onDeviceGATTConnectionError(int status);

    void onDeviceDiscovered(BLEIblazrDevice device);
}
