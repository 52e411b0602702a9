package com.allelix.shotlight.controllers.iblazr;

import com.allelix.ibllazrbluetoothlib.AbstractIBlazrDevice;

/** SKELETON: issue 3 fills it. */
public class MJIblazrDevice extends AbstractIBlazrDevice {
    public void setBrightnessNoLight(int value) { }
    @Override public void light(int times) { }
    @Override public void stop() { }
    @Override public void setBrightness(int value, int mode) { }
    @Override public void setTemperature(int value, int mode) { }
    @Override public void startLongLight() { }
    @Override public void stopLongLight() { }
}
