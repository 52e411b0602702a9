package com.allelix.shotlight.controllers.iblazr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allelix.ibllazrbluetoothlib.AbstractIBlazrDevice;

import java.util.ArrayList;
import java.util.List;

/** SKELETON: issue 3 fills it. */
public class MJIblazrManager extends BroadcastReceiver {
    private static MJIblazrManager instance;
    public boolean isMJIblazrTurned;
    private final List<AbstractIBlazrDevice> devices = new ArrayList<>();

    public static synchronized MJIblazrManager getInstance() {
        if (instance == null) instance = new MJIblazrManager();
        return instance;
    }

    public MJIblazrDevice getDevice() { return null; }
    public List<AbstractIBlazrDevice> getListWithDevices() { return devices; }
    public void removeIblazr() { }

    @Override
    public void onReceive(Context context, Intent intent) { }
}
