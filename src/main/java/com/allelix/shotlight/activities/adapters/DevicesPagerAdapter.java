/*
 * Supplies the pages of one device-type pager: each page is a fragment built only from its index
 * and the type string, and the page count follows the device list.
 */
package com.allelix.shotlight.activities.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.allelix.ibllazrbluetoothlib.AbstractIBlazrDevice;
import com.allelix.shotlight.activities.DevicesActivities.MainDeviceActivity;
import com.allelix.shotlight.activities.DevicesActivities.PageFragment;
import com.allelix.shotlight.activities.DevicesActivities.PagerFragment2;

import java.util.List;

public class DevicesPagerAdapter extends FragmentStatePagerAdapter {

    List<AbstractIBlazrDevice> devices;
    String type;

    public DevicesPagerAdapter(FragmentManager fm, List<AbstractIBlazrDevice> devicesInPager, String type) {
        super(fm);
        this.devices = devicesInPager;
        this.type = type;
    }

    @Override
    public Fragment getItem(int position) {
        // The original type gets PageFragment pages and every other type gets PagerFragment2.
        // Neither receives a device, only the position and the type.
        return type.equals(MainDeviceActivity.IBLAZR_ORIGINAL)?PageFragment.newInstance(position, type):PagerFragment2.newInstance(position, type);
    }

    @Override
    public int getCount() {
        // There are never fewer than two pages: 3 devices give 3, while 1 device, none or a null
        // list give 2.
        return (devices != null && devices.size() > 1)?devices.size():2;
    }
}
