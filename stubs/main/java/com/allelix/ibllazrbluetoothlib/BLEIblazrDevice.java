/*
 * Replacement for the iblazr Bluetooth library (its maker's, not served here). SKELETON: issue 3 fills it.
 */
package com.allelix.ibllazrbluetoothlib;

import android.bluetooth.BluetoothGatt;

public class BLEIblazrDevice extends AbstractIBlazrDevice {
    public int getBatteryLevel() { return 0; }
    public String getFirmwareVersion() { return null; }
    public String getHardwareVersion() { return null; }
    public BluetoothGatt getGatt() { return null; }
    public void showFlash() { }
    public int getBrightness() { return 0; }
    public int getTemperature() { return 0; }
    @Override public void light(int times) { }
    @Override public void stop() { }
    @Override public void setBrightness(int value, int mode) { }
    @Override public void setTemperature(int value, int mode) { }
    @Override public void startLongLight() { }
    @Override public void stopLongLight() { }
}
