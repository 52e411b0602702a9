/*
 * Builds the rows of the devices list, one per device category, each holding a swipeable pager of
 * that category's devices with arrows, a counter and action rows. getView matches the row's
 * TableLayout against the two layouts MainDeviceActivity exposes and inflates the category layout.
 * prepareViewPager then captions it and remembers its pager in pager or pager2, and setupViewPager
 * attaches a DevicesPagerAdapter, the arrow handlers and a PagerScrollListener. That listener
 * tracks the selected index and wires the flash, remove and manual actions to the device at that
 * index. notifyDataSetChanged refreshes this list, both pagers' adapters and the activity's
 * no-devices check together.
 */
package com.allelix.shotlight.activities.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.allelix.ibllazrbluetoothlib.AbstractIBlazrDevice;
import com.allelix.ibllazrbluetoothlib.BLEIblazrDevice;
import com.allelix.ibllazrbluetoothlib.BLEManager;
import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.DevicesActivities.MainDeviceActivity;
import com.allelix.shotlight.activities.DevicesActivities.UserManual1DeviceActivity;
import com.allelix.shotlight.activities.DevicesActivities.UserManual2DeviceActivity;
import com.allelix.shotlight.controllers.iblazr.MJIblazrManager;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;

public class DevicesTypeAdapter extends ArrayAdapter {
    /**
     * Handed on to every PagerScrollListener built here.
     */
    BLEManager bleManager;
    private int layoutResourceId;
    /**
     * Pagers of the most recently built original and second-type rows; they are reassigned on each
     * getView, and the second-type remove action and notifyDataSetChanged act on whichever pagers
     * they hold at that moment.
     */
    ViewPager pager,pager2;
    public Context context;
    /**
     * The same list the ArrayAdapter holds; getView compares its entries to the activity's layouts
     * to pick a category.
     */
    List<TableLayout> layouts;
    /**
     * Device lists keyed by the category constants; a missing key gives a null list, which
     * setupViewPager treats as having no devices.
     */
    HashMap<String, List<AbstractIBlazrDevice>> categoriesWithDevices;
    // Kept here, not in the row's PagerScrollListener, so the remove guard outlives the redraws.
    private long mLastClickTime = 0;

    public DevicesTypeAdapter(Context context, int resource, List objects,HashMap<String, List<AbstractIBlazrDevice>> categoriesWithDevices,BLEManager manager) {
        super(context, resource, objects);
        this.context = context;
        layoutResourceId = resource;
        this.layouts = objects;
        this.categoriesWithDevices = categoriesWithDevices;
        bleManager = manager;
    }

    @Override
    public void notifyDataSetChanged() {
        // The pagers are refreshed after the list so their page counts follow the current device
        // lists; a pager is still null until a row of its category has been built.
        super.notifyDataSetChanged();
        if(pager!=null) {

            pager.getAdapter().notifyDataSetChanged();
        }
        if(pager2 != null)
            pager2.getAdapter().notifyDataSetChanged();
        // Runs on every refresh, so the activity can change its content when no devices remain.
        MainDeviceActivity.getInstance().changeContentViewIfNoDevices();
    }


    private void prepareViewPager(List<AbstractIBlazrDevice> devices,LinearLayout layoutWithDevices,String type) {
        // Both branches do the same work with a different view id and field: the original type
        // fills pager, and every other type fills pager2.
        if (type.equals(MainDeviceActivity.IBLAZR_ORIGINAL)) {
            TextView tvCaption = (TextView)layoutWithDevices.findViewById(R.id.device_type_name);
            tvCaption.setText("Original iBlazr");
            pager = (ViewPager)layoutWithDevices.findViewById(R.id.pager3333);
            pager.setId(R.id.pager3333);
            setupViewPager(devices, layoutWithDevices, type,pager);
        } else {
            TextView tvCaption = (TextView)layoutWithDevices.findViewById(R.id.device_type_name);
            tvCaption.setText("iblazr 2");
            pager2 = (ViewPager)layoutWithDevices.findViewById(R.id.pager3334);
            pager2.setId(R.id.pager3334);
            setupViewPager(devices, layoutWithDevices, type, pager2);
        }



    }

    private void setupViewPager(List<AbstractIBlazrDevice> devices,LinearLayout layoutWithDevices,String type, final ViewPager pager) {
        // The arrows and the counter are looked up inside this row's layout, so each row controls
        // only its own pager.
        final ImageView leftArrow = (ImageView)layoutWithDevices.findViewById(R.id.leftArrow);
        final ImageView rightArrow = (ImageView)layoutWithDevices.findViewById(R.id.rightArrow);
        // The adapter is attached before the null check, so even a null list gets a two-page
        // pager.
        pager.setAdapter(new DevicesPagerAdapter(
                MainDeviceActivity.getInstance().getSupportFragmentManager(),devices,type));
        TextView tvCount = (TextView)layoutWithDevices.findViewById(R.id.devices_count);
        // With a null list the counter text, the arrow handlers and the page listener are all left
        // unset.
        if(devices != null) {
            // The counter starts on the first page: 4 devices show 1/4.
            tvCount.setText("1/" + devices.size());
            // A new listener is made on every row build, and it holds the selected index that the
            // action rows use.
            pager.setOnPageChangeListener(new PagerScrollListener(devices,layoutWithDevices,type,leftArrow,rightArrow,tvCount,bleManager));


            // A press moves the pager back one page. From page 0 the target is -1, which ViewPager
            // clamps to 0. Returning true consumes every event of the gesture.
            leftArrow.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    pager.setCurrentItem(pager.getCurrentItem() - 1);

                                    break;

                            }
                            return true;
                        }
                    });

            // Works like the left arrow but moves one page forward; a target past the last page is
            // clamped by ViewPager to the last index.
            rightArrow.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                                    break;

                            }
                            return true;
                        }
                    });
            // With one device the pager still has two pages, so swiping is blocked and both arrows
            // are grayed and disabled; a disabled view no longer passes touches to its touch
            // listener.
            if(devices.size() == 1) {
                disableScrollingOnPager(pager);
                leftArrow.setColorFilter(Color.GRAY);
                rightArrow.setColorFilter(Color.GRAY);
                leftArrow.setEnabled(false);
                rightArrow.setEnabled(false);
            }
            // The first page is selected at the start, so the left arrow begins grayed;
            // onPageSelected clears it once a later page is chosen.
            leftArrow.setColorFilter(Color.GRAY);

        }
    }

    /**
     * Blocks swiping with a touch listener that consumes every event before the pager can handle
     * it.
     */
    private void disableScrollingOnPager(final ViewPager pager) {
        pager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row and ignores any recycled view, so the pagers, listeners
        // and action handlers are rebuilt on every redraw.
        LayoutInflater inflater = MainDeviceActivity.getInstance().getLayoutInflater();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The row's TableLayout is compared by equals with the activity's first layout for
        // original devices, then with the second layout for the other type. A row that matches
        // neither returns convertView exactly as it was passed in.
        if(layouts.get(position).equals(MainDeviceActivity.getInstance().getLayoutWithDevices())) {
            // The category layout is built first and then added into a new row view inflated from
            // the adapter's resource.
            TableLayout childLayout = (TableLayout)inflater.inflate(R.layout.devices_lineaderlayout_with_vp,null,false);
            prepareViewPager(categoriesWithDevices.get(MainDeviceActivity.IBLAZR_ORIGINAL),childLayout,MainDeviceActivity.IBLAZR_ORIGINAL);
            childLayout.setLayoutParams(layoutParams);
            convertView = inflater.inflate(layoutResourceId,parent,false);
            LinearLayout ll = (LinearLayout)convertView;
            ll.addView(childLayout);
        } else if(layouts.get(position).equals(MainDeviceActivity.getInstance().getLayoutWithDevices2())) {
            TableLayout childLayout = (TableLayout)inflater.inflate(R.layout.devices_linearlayout_with_wp2,null,false);
            prepareViewPager(categoriesWithDevices.get(MainDeviceActivity.IBLAZR_BLE),childLayout,MainDeviceActivity.IBLAZR_BLE);
            childLayout.setLayoutParams(layoutParams);
            convertView = inflater.inflate(layoutResourceId,parent,false);
            LinearLayout ll = (LinearLayout)convertView;
            ll.addView(childLayout);
        }
        return convertView;
    }

    /**
     * Page listener for one row. It keeps position as the zero-based selected page and updates the
     * arrows and counter, plus the battery, firmware and hardware texts where these exist, and it
     * owns the row's action handlers.
     */
    public class PagerScrollListener implements ViewPager.OnPageChangeListener {
        TableRow showFlashClick,removeDeviceClick,showManualClick;
        List<AbstractIBlazrDevice> devices;
        LinearLayout layoutWithDevices;
        String type;
        ImageView leftArrow,rightArrow;
        TextView tvCount,batteryValue,firmwareValue, hardwareValue;
        /**
         * Zero-based index of the selected page; the action rows read the device at this index, so
         * it has to stay within the range of devices.
         */
        int position;
        BLEManager bleManager;
        /**
         * Set while a second-type remove is running; the flash and manual actions do nothing while
         * it is true.
         */
        boolean removing = false;
        Handler h;



        public PagerScrollListener(List<AbstractIBlazrDevice> devices,final LinearLayout layoutWithDevices, String type, ImageView leftArrow, ImageView rightArrow, TextView tvCount, final BLEManager manager){
            this.devices = devices;
            this.layoutWithDevices = layoutWithDevices;
            this.type = type;
            this.leftArrow = leftArrow;
            this.rightArrow = rightArrow;
            this.tvCount = tvCount;
            bleManager = manager;
            // Starts at 0 to match the first page, which the pager shows when it is first set up.
            position = 0;

            // Only the two category constants get handlers; for any other type the action rows are
            // left unwired.
            switch (type) {
                case MainDeviceActivity.IBLAZR_ORIGINAL: {
                    showFlashClick = (TableRow)layoutWithDevices.findViewById(R.id.show_flash_click);
                    showFlashClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(devices != null && !devices.isEmpty()) {
                                // The light is lit for 2 seconds on its own thread, so the click
                                // returns at once; the device is taken now, since an unplug or a
                                // remove may empty the list before the 2 seconds are over.
                                final AbstractIBlazrDevice device = devices.get(position);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        device.light(0);
                                        try {
                                            Thread.sleep(2000);
                                        } catch(InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        device.stop();
                                    }
                                }).start();
                            }
                        }
                    });
                    removeDeviceClick = (TableRow)layoutWithDevices.findViewById(R.id.remove_device_click);
                    removeDeviceClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // MJIblazrManager.removeIblazr also takes the light off both screens.
                            if(MJIblazrManager.getInstance().getListWithDevices()!= null)
                                MJIblazrManager.getInstance().removeIblazr();
                        }
                    });


                    // Opens the first user-manual screen through the adapter's context.
                    showManualClick = (TableRow)layoutWithDevices.findViewById(R.id.show_manual_click);
                    showManualClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("show", "start activity");
                            context.startActivity(new Intent(context, UserManual1DeviceActivity.class));
                        }
                    });

                    break;
                }
                case MainDeviceActivity.IBLAZR_BLE: {
                    showFlashClick = (TableRow) layoutWithDevices.findViewById(R.id.show_flash_click);
                    showFlashClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The second-type flash goes through the BLE device class, so each
                            // entry in this list has to be a BLEIblazrDevice.
                            if (devices != null && !devices.isEmpty() && !removing) {
                                ((BLEIblazrDevice) (devices.get(position))).showFlash();

                            }
                        }
                    });
                    removeDeviceClick = (TableRow) layoutWithDevices.findViewById(R.id.remove_device_click);
                    removeDeviceClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicks within 3 seconds of the last accepted one are dropped: after
                            // a click at 10.0 s, one at 12.5 s returns at once and one at 13.1 s
                            // goes through.
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 3000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            if (!removing) {
                                removing = true;
                                // selecting the previous page updates position, so keep the index of the removed device
                                int removedPosition = position;
                                if(position != 0) {
                                    // Moving to the previous page fires onPageSelected, which
                                    // lowers position: removing device 2 of 3 (index 1) selects
                                    // index 0.
                                    pager2.setCurrentItem(position - 1);
                                }
                                // Touches on the pager are swallowed while the device disconnects.
                                pager2.setOnTouchListener(new View.OnTouchListener() {

                                    @Override
                                    public boolean onTouch(View arg0, MotionEvent arg1) {
                                        return true;
                                    }
                                });


                                ((BLEIblazrDevice) devices.get(removedPosition)).getGatt().disconnect();

                                // The removed device's GATT link has just been told to disconnect.
                                // Touch is handed back when the list still holds more than one
                                // device; otherwise the pager stays blocked, as it does with a
                                // single device.
                                if (devices.size() > 1)
                                    pager2.setOnTouchListener(null);


                            }


                            // Runs for every click that passes the 3-second guard, so the list and
                            // both pagers are refreshed and the rows are rebuilt from the current
                            // device lists.
                            DevicesTypeAdapter.this.notifyDataSetChanged();
                            removing = false;

                        }
                    });

                    // The second manual screen opens only when no remove is running.
                    showManualClick = (TableRow) layoutWithDevices.findViewById(R.id.show_manual_click);
                    showManualClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!removing) {
                                Log.d("show", "start activity");
                                context.startActivity(new Intent(context, UserManual2DeviceActivity.class));
                            }
                        }
                    });



                    // The battery, firmware and hardware texts are found in this second-type
                    // layout and are filled here for the device at index 0.
                    batteryValue = (TextView)layoutWithDevices.findViewById(R.id.battery_value);
                    firmwareValue = (TextView)layoutWithDevices.findViewById(R.id.softwareDevice_value);
                    hardwareValue = (TextView)layoutWithDevices.findViewById(R.id.hardware_version_value);
                    setupTextViews(devices);


                    break;
                }
            }
        }

        /**
         * Reads the device at position as a BLE device and appends a percent sign to the battery
         * level, so 85 becomes 85%. A null or empty list leaves the texts as they are.
         */
        private void setupTextViews(List<AbstractIBlazrDevice> devices) {
            if(devices != null && devices.size() > 0){
                batteryValue.setText(((BLEIblazrDevice)devices.get(position)).getBatteryLevel() + "%");
                firmwareValue.setText(((BLEIblazrDevice)devices.get(position)).getFirmwareVersion());
                hardwareValue.setText(((BLEIblazrDevice)devices.get(position)).getHardwareVersion());
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The arrows are grayed at the ends: with 3 devices, page 0 grays the left one and
            // page 2 the right one, and the pages between clear both filters.
            if(position == 0) {
                leftArrow.setColorFilter(Color.GRAY);

            } else {
                leftArrow.setColorFilter(null);
            }
            if(position == devices.size() - 1) {
                rightArrow.setColorFilter(Color.GRAY);

            } else {
                rightArrow.setColorFilter(null);
            }
            // The counter shows the one-based page, so selecting index 2 of 3 shows 3/3; the field
            // is then set back to the zero-based 2.
            tvCount.setText((++position) + "/"+devices.size());
            this.position = --position;
            // Refreshes the device texts for the newly selected device.
            setupTextViews(devices);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
