/*
 * Replacement for the iblazr Bluetooth library (its maker's, not served here). SKELETON: issue 3 fills it.
 */
package com.allelix.ibllazrbluetoothlib;

public abstract class AbstractIBlazrDevice {
    public AbstractIBlazrDevice() {
    }

    public abstract void light(int times);

    public abstract void stop();

    public abstract void setBrightness(int value, int mode);

    public abstract void setTemperature(int value, int mode);

    public abstract void startLongLight();

    public abstract void stopLongLight();
}
