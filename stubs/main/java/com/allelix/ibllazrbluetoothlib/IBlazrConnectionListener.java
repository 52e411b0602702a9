/*
 * Replacement for the iblazr Bluetooth library (its maker's, not served here).
 */
package com.allelix.ibllazrbluetoothlib;

public interface IBlazrConnectionListener {
    void notifyIblazrConnected(BLEIblazrDevice device);

    void notifyIblazrRemoved(BLEIblazrDevice device);
}
