package com.allelix.shotlight.controllers.iblazr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allelix.ibllazrbluetoothlib.AbstractIBlazrDevice;
import com.allelix.shotlight.activities.DevicesActivities.MainDeviceActivity;
import com.allelix.shotlight.activities.ShotLightActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the sticky ACTION_HEADSET_PLUG broadcast: state 1 brings the headset-jack iblazr, state 0
 * takes it away. The receiver is registered from several screens and each registration delivers
 * the current state again, so a state already known changes nothing.
 */
public class MJIblazrManager extends BroadcastReceiver {
    private static MJIblazrManager instance;
    public boolean isMJIblazrTurned;
    private MJIblazrDevice device;
    private final List<AbstractIBlazrDevice> devices = new ArrayList<>();

    public static synchronized MJIblazrManager getInstance() {
        if (instance == null) instance = new MJIblazrManager();
        return instance;
    }

    /** The plugged light, or null. */
    public MJIblazrDevice getDevice() {
        return device;
    }

    /** The live list: empty or the one plugged light. */
    public List<AbstractIBlazrDevice> getListWithDevices() {
        return devices;
    }

    /**
     * Stops and forgets the light, drops its category from the screens' map and redraws the camera
     * screen's light rows and the devices screen, which falls back to its hello screen when empty.
     */
    public void removeIblazr() {
        MJIblazrDevice removed = device;
        if (device != null) device.stop();
        device = null;
        devices.clear();
        isMJIblazrTurned = false;
        ShotLightActivity activity = ShotLightActivity.getInstance();
        if (activity != null) {
            activity.getCategoriesWithDevices().remove(ShotLightActivity.IBLAZR_ORIGINAL);
            if (activity.getIblazrController() != null) activity.getIblazrController().deleteIblazr(removed);
        }
        MainDeviceActivity devicesScreen = MainDeviceActivity.getInstance();
        if (devicesScreen != null && devicesScreen.getAdapter() != null) {
            devicesScreen.getListWithTableLayouts().remove(devicesScreen.getLayoutWithDevices());
            devicesScreen.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) return;
        int state = intent.getIntExtra("state", -1);
        ShotLightActivity activity = ShotLightActivity.getInstance();
        if (state == 1 && device == null) {
            device = new MJIblazrDevice();
            devices.add(device);
            isMJIblazrTurned = true;
            if (activity != null && activity.getIblazrController() != null) {
                activity.inizializeAllConnectedDevices();
                activity.getIblazrController().notifyNewIblazr(device);
            }
        } else if (state == 0 && device != null) {
            removeIblazr();
        }
    }
}
