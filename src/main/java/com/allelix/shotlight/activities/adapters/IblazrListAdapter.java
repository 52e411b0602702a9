/*
 * Keeps a flat list of lighting devices built from the activity's category map, tracks the
 * selected one by its index in that list, and draws one row per device plus an add row into a
 * layout of the activity. The selection index must stay aligned with the row order, so the add,
 * delete and redraw paths rebuild the list or shift the index, and a row click maps the tapped
 * child's position back to a list index. Brightness and temperature go only to the selected
 * device, while the light, long-light and stop calls loop over the whole list. The add row's touch
 * handler runs the location check, the Bluetooth scans and the headset check.
 */
package com.allelix.shotlight.activities.adapters;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.allelix.ibllazrbluetoothlib.AbstractIBlazrDevice;
import com.allelix.ibllazrbluetoothlib.BLEIblazrDevice;
import com.allelix.ibllazrbluetoothlib.BLEManager;
import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.DevicesActivities.MainDeviceActivity;
import com.allelix.shotlight.activities.ShotLightActivity;
import com.allelix.shotlight.controllers.iblazr.MJIblazrDevice;
import com.allelix.shotlight.controllers.iblazr.MJIblazrManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IblazrListAdapter {
    private Context context;
    private List<AbstractIBlazrDevice> availableIblazrs;
    Map<String, List<AbstractIBlazrDevice>> categoriesWithDevices;
    public BLEManager bluetoothController;
    /**
     * Index into availableIblazrs, or -1 when nothing is selected; it is written both inside the
     * UI-thread Runnable and by the public methods, so volatile makes each write visible to the
     * other thread.
     */
    private volatile int selectedIblazr = -1;
    /**
     * While true, every redraw in setupIblazrView clears the selection, so no row is highlighted.
     */
    private boolean removingBlazr = false;
    MainDeviceActivity mainDeviceActivity;
    public IblazrListAdapter(Context c, BLEManager controller) {
        context = c;
        bluetoothController = controller;
        mainDeviceActivity = MainDeviceActivity.getInstance();
        categoriesWithDevices = ShotLightActivity.getInstance().getCategoriesWithDevices();

        getAvailibleDevices();
    }

    /**
     * Replaces the list with a new one that joins each category's devices in the map's iteration
     * order; a null or empty map gives an empty list, so an index into the old list is only valid
     * if the map yields the same order.
     */
    private void getAvailibleDevices(){
        categoriesWithDevices = ShotLightActivity.getInstance().getCategoriesWithDevices();
        availableIblazrs = new ArrayList<>();
        if (categoriesWithDevices != null){
            if (!categoriesWithDevices.isEmpty()){
                for (Map.Entry<String, List<AbstractIBlazrDevice>> entry: categoriesWithDevices.entrySet()){
                    List<AbstractIBlazrDevice> devices = entry.getValue();
                    if (!devices.isEmpty()){
                        for (AbstractIBlazrDevice blazr: devices){
                            availableIblazrs.add(blazr);
                        }
                    }
                }
            }
        }
    }
    public void setSelectedIblazr(int selectedIblazr) {
        this.selectedIblazr = selectedIblazr;
    }

    public void setRemovingBlazr(boolean removingBlazr) {
        this.removingBlazr = removingBlazr;
    }

    /**
     * Method for checking if there are any iblazrs that are connected to camera
     */
    public void checkIblazrAvailability(){
        // Shows at most one hint: no devices at all, or devices present but none selected; with a
        // selection it shows nothing.
        if (availableIblazrs.size() == 0){
            Toast.makeText(context, "No iblazr connected", Toast.LENGTH_SHORT).show();
        }else if(availableIblazrs.size() != 0 & selectedIblazr == -1){
            Toast.makeText(context, "Please, select iblazr for settings", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * lightness of iblazrs can be set or off(set to 0)
     * @param value - value of lightness, 0 turns the iblazr off
     */
    public void setLightnessForSelectedIblazr(int value){
        if (availableIblazrs.size() == 0) return;
        if (selectedIblazr == -1) return;
        // A value of 0 stops the device instead of setting brightness; the second argument is 1
        // while the camera records video and 0 otherwise.
        if (value != 0){
            if (ShotLightActivity.getInstance().getCameraController().isRecordingVideo()){
                availableIblazrs.get(selectedIblazr).setBrightness(value,1);
            }else{
                availableIblazrs.get(selectedIblazr).setBrightness(value,0);
            }
        }else{
            availableIblazrs.get(selectedIblazr).stop();
        }
    }

    public void setTemperatureForSelectedIblazr(int value){
        if (availableIblazrs.size() == 0) return;
        if (selectedIblazr == -1) return;
        // Unlike brightness, a temperature of 0 is ignored rather than stopping the device.
        if (value != 0) {
            if (ShotLightActivity.getInstance().getCameraController().isRecordingVideo()){
                availableIblazrs.get(selectedIblazr).setTemperature(value,1);
            }else{
                availableIblazrs.get(selectedIblazr).setTemperature(value, 0);
            }
        }
    }

    public void notifyNewIblazr(AbstractIBlazrDevice newDevice){
        // contains and indexOf rely on the device's equals. A known device is replaced in place; a
        // new one becomes the selection at its index in the list rebuilt from the map, the order
        // setupIblazrView draws the rows in.
        if (!availableIblazrs.contains(newDevice)){
            // The list is rebuilt from the map, so the new device must already be in it; if not,
            // indexOf returns -1 and the selection is cleared.
            getAvailibleDevices();
            selectedIblazr = availableIblazrs.indexOf(newDevice);
            if (newDevice instanceof MJIblazrDevice){
                ShotLightActivity.getInstance().checkMJIblazr();
            }
            setupIblazrView();
        }else{
            // Swaps in the new instance at the equal element's position, so positions and the
            // selection stay as they are while later calls reach the newest object.
            availableIblazrs.set(availableIblazrs.indexOf(newDevice), newDevice);
        }
    }

    public void deleteIblazr(AbstractIBlazrDevice device){
        if (availableIblazrs.size() != 0) {
            if (availableIblazrs.contains(device)){
                // The selection must be checked before remove, because indexOf returns -1 once the
                // device is gone. A selection after the device moves up with its light.
                if (selectedIblazr == availableIblazrs.indexOf(device)) {
                    selectedIblazr = -1;
                    ShotLightActivity.getInstance().notifyIblazrDeselected();
                } else if (selectedIblazr > availableIblazrs.indexOf(device)) {
                    // Example: list [A, B, C] with C selected at 2; deleting A gives 1, which is
                    // C's index after the removal.
                    selectedIblazr--;
                }
                availableIblazrs.remove(device);
                // setupIblazrView rebuilds availableIblazrs from the category map, so the row
                // disappears only if the map no longer holds the device.
                setupIblazrView();
            }
        }
    }

    /**
     * Matches only BLE devices, by their GATT connection; other device types are skipped.
     */
    public void deleteIblazr(BluetoothGatt gatt) {
        if (availableIblazrs.size() != 0) {
            Iterator<AbstractIBlazrDevice> iter = availableIblazrs.listIterator();
            while (iter.hasNext()){
                AbstractIBlazrDevice device = iter.next();
                if (device instanceof BLEIblazrDevice){
                    BLEIblazrDevice deviceFromlist = (BLEIblazrDevice) device;
                    if (gatt.equals(deviceFromlist.getGatt())){
                        if (selectedIblazr == availableIblazrs.indexOf(deviceFromlist)) {
                            selectedIblazr = -1;
                            ShotLightActivity.getInstance().notifyIblazrDeselected();
                        } else if (selectedIblazr > availableIblazrs.indexOf(deviceFromlist)) {
                            selectedIblazr--;
                        }
                        // Removing through the iterator lets the loop go on past the removed
                        // element.
                        iter.remove();
                        // After this call the field refers to a freshly built list while the
                        // iterator keeps walking the previous one, so indexOf in later passes
                        // searches the new list.
                        setupIblazrView();
                    }
                }
            }
        }
    }

    /**
     * Sends light(1) to each device; a null or empty list does nothing.
     */
    public void lightIblazrs(){
        if (availableIblazrs != null){
            if (availableIblazrs.size() != 0){
                for (AbstractIBlazrDevice blazr: availableIblazrs){
                    blazr.light(1);
                }
            }
        }
    }
    public void longLightIblazrs(){
        if (availableIblazrs != null){
            if (availableIblazrs.size() != 0){
                for (AbstractIBlazrDevice blazr: availableIblazrs){
                    blazr.startLongLight();
                }
            }
        }
    }
    public void stopLongLightIblazrs(){
        if (availableIblazrs != null){
            if (availableIblazrs.size() != 0){
                for (AbstractIBlazrDevice blazr: availableIblazrs){
                    blazr.stopLongLight();
                }
            }
        }
    }
    public void turnOffIblazrs(){
        if (availableIblazrs != null){
            if (availableIblazrs.size() != 0){
                for (AbstractIBlazrDevice blazr: availableIblazrs){
                    blazr.stop();
                }
            }
        }
    }

    /**
     * Rebuilds and redraws; setupIblazrView rebuilds the list again itself.
     */
    public void notifyDataSetChanges(){
        getAvailibleDevices();
        setupIblazrView();
    }

    /**
     * Rebuilds the list on the calling thread, then on the UI thread empties the container and
     * adds one row per device followed by the add row, so a device row's child index equals its
     * list index. The context must be an Activity whose layout holds R.id.available_iblazr.
     */
    public void setupIblazrView(){
        getAvailibleDevices();
        ShotLightActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final LinearLayout mainLinearLayout = (LinearLayout) ((Activity)context).findViewById(R.id.available_iblazr);
                mainLinearLayout.removeAllViews();
                if (availableIblazrs.size() != 0) {
                    for (int i = 0; i < availableIblazrs.size(); i++) {
                        RelativeLayout inflatedLayout;
                        if (availableIblazrs.get(i) instanceof BLEIblazrDevice){
                            inflatedLayout = (RelativeLayout) View.inflate(context, R.layout.blazr2_layout, null);
                            ImageView iv = (ImageView) inflatedLayout.findViewById(R.id.blazr2_battery);
                            // Battery icon thresholds: under 30 red, 30 to 60 yellow, over 60
                            // white; for example 30 gives yellow and 61 gives white, and exactly
                            // one branch applies.
                            int batteryPercentage = ((BLEIblazrDevice)availableIblazrs.get(i)).getBatteryLevel();
                            if (batteryPercentage < 30){
                                iv.setImageResource(R.drawable.battery_red);
                            }
                            if ( batteryPercentage <= 60 && batteryPercentage >= 30){
                                iv.setImageResource(R.drawable.battery_yellow);
                            }
                            if (batteryPercentage > 60){
                                iv.setImageResource(R.drawable.battery_white);
                            }
                        }else{
                            inflatedLayout = (RelativeLayout) View.inflate(context, R.layout.blazr1_layout, null);
                        }
                        final RelativeLayout availableIblazrLayout = inflatedLayout;

                        availableIblazrLayout.setClickable(true);

                        if (removingBlazr){
                            selectedIblazr = -1;
                        }
                        // The selected row is highlighted and the activity's seek bars are bound
                        // to that device when the row is drawn.
                        if (i == selectedIblazr){
                            setIblazrItem(availableIblazrLayout, R.drawable.ic_iblazr_selected, R.color.yellow);
                            ShotLightActivity.getInstance().setupSeekBarsForIblazr(availableIblazrs.get(selectedIblazr), availableIblazrLayout);

                        }
                        availableIblazrLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Rows were added in list order before the add row, so this child
                                // index is the device's list index.
                                int chosenIblazr = mainLinearLayout.indexOfChild(view);
                                setIblazrItem(view, R.drawable.ic_iblazr_selected, R.color.seek_bar_10);
                                if (selectedIblazr != -1) {
                                    if (selectedIblazr != chosenIblazr) {
                                        // The previously selected row goes back to the plain icon;
                                        // passing white clears its tint in setIblazrItem.
                                        View viewOfCurrentlySelectedIblazr = mainLinearLayout.getChildAt(selectedIblazr);
                                        setIblazrItem(viewOfCurrentlySelectedIblazr, R.drawable.ic_iblazr, R.color.white);
                                    }
                                }
                                selectedIblazr = chosenIblazr;
                                // Binds the seek bars to the chosen device; a BLE device is also
                                // told to showFlash.
                                ShotLightActivity.getInstance().setupSeekBarsForIblazr(availableIblazrs.get(selectedIblazr), availableIblazrLayout);
                                if (availableIblazrs.get(selectedIblazr) instanceof BLEIblazrDevice){
                                    ((BLEIblazrDevice)availableIblazrs.get(selectedIblazr)).showFlash();
                                }
                            }
                        });
                        mainLinearLayout.addView(availableIblazrLayout);
                        mainLinearLayout.invalidate();
                    }
                }
                // The add row is appended last, also when there are no devices.
                mainLinearLayout.addView(addIblazrLayout());
            }

        });


    }

    private View addIblazrLayout() {
        RelativeLayout rl = (RelativeLayout)View.inflate(context, R.layout.add_iblazr, null);

        // The touch handler is set on the activity's static addIblazrTwo view, not on rl, and each
        // redraw replaces it. ACTION_DOWN tints the text orange; ACTION_UP runs the location
        // check, looks among already connected devices, starts a scan, checks for a headset device
        // and restores white. Returning true consumes the gesture so the UP event arrives.
        ShotLightActivity.addIblazrTwo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    ShotLightActivity.addIblazrTwo.setTextColor(context.getResources().getColor(R.color.orange));
                }else if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                    checkLocationServices();

                    bluetoothController.findDeviceFromConnectedDevices();
                    bluetoothController.scanLeDevice(true);

                    addMjiBlazr();

                    ShotLightActivity.addIblazrTwo.setTextColor(context.getResources().getColor(R.color.white));

                }
                return true;
            }
        });
        return rl;
    }

    private void setIblazrItem(View view,int imageId,int colorId ){
        ImageView iv = (ImageView) view.findViewById(R.id.blazr2_blazr);
        iv.setImageResource(imageId);
        iv.setColorFilter(null);
        iv.setColorFilter(context.getResources().getColor(colorId));
        // White means no tint, so the filter just set is removed again.
        if (colorId == R.color.white){
            iv.setColorFilter(null);
        }
    }

    private void startAnimateAddButton( ImageView iv){

        Animation an = AnimationUtils.loadAnimation(ShotLightActivity.getInstance(), R.anim.add_button_rotation);
        an.setRepeatCount(10);
        iv.startAnimation(an);

    }
    /**
     * Only while a wired headset is plugged in, the current plug state, which ACTION_HEADSET_PLUG
     * keeps as a sticky broadcast, is handed to MJIblazrManager at once. A null receiver only
     * reads it: the activity's own registration keeps listening, so none is added here.
     */
    public void addMjiBlazr(){
        Intent intent = new Intent();
        int mState = 1;
        intent.putExtra("state",mState);

        AudioManager am = (AudioManager) ShotLightActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // The headset check runs only while a wired headset is reported as plugged in; otherwise
        // nothing happens.
        if (am.isWiredHeadsetOn()){
            Log.d("callOnReceive","call on Receive");
           Intent plug = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
           if (plug != null) MJIblazrManager.getInstance().onReceive(context, plug);
        }
    }

    public void checkLocationServices(){
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // The location dialog appears only on API 23 and later when the GPS provider is disabled.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )){
            buildAlertMessageNoGps();
        }

    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be dismissed by tapping outside it: Yes opens the location settings
        // screen and No closes it.
        builder.setMessage("Your location services seems to be disabled and you can not use bluetooth without turning it on, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

}
