/*
 * Replacement for the iblazr Bluetooth library (its maker's, not served here): written from this
 * app's callers only. Its wire format is this replacement's own, not the maker's (see BLEIblazrDevice).
 */
package com.allelix.ibllazrbluetoothlib;

public abstract class AbstractIBlazrDevice {
    public AbstractIBlazrDevice() {
    }

    public abstract void light(int mode);

    public abstract void stop();

    public abstract void setBrightness(int value, int mode);

    public abstract void setTemperature(int value, int mode);

    public abstract void startLongLight();

    public abstract void stopLongLight();

    /** Names the physical light; null for a light that is the only one of its kind (the headset jack's). */
    protected String getAddress() {
        return null;
    }

    /** Two objects are equal when they stand for the same physical light, so lists find a light again. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        String address = getAddress();
        return address == null ? ((AbstractIBlazrDevice) o).getAddress() == null
                : address.equals(((AbstractIBlazrDevice) o).getAddress());
    }

    @Override
    public int hashCode() {
        String address = getAddress();
        return address == null ? getClass().hashCode() : address.hashCode();
    }
}
