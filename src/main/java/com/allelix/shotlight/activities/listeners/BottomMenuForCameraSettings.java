/*
 * Drives the camera settings strip at the bottom of the screen. It finds the menu, the seek bar
 * and five setting buttons in the given activity, greys out and disables the buttons the current
 * camera controller can't handle, and swaps visibility between the button row and the seek-bar
 * panel. A chosen seek-bar position becomes a camera value in setParameterForCamera, which maps
 * the setting name to a branch and sends the result to the ShotLightActivity singleton; for
 * shutter and exposure it first rebuilds a 28-entry shutter table. The label list is trimmed by
 * controller type through setupSettingsPicker or setSettingsLabels, and cameraID selects which
 * stored seek-bar positions are read.
 */
package com.allelix.shotlight.activities.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.ShotLightActivity;
import com.allelix.shotlight.controllers.camera.CameraControllerAPI1;
import com.allelix.shotlight.controllers.camera.CameraControllerAPI2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BottomMenuForCameraSettings {

    public static final String TAG = BottomMenuForCameraSettings.class.getName();
	public int progressWB=14;
	public int progressShutter = 10;
	public int progressFocus = 0;
	public int progressZoom = 0;
	public int progressISO = 6;
	/**
	 * Setting names offered in the picker. setupSettingsPicker and setSettingsLabels remove the
	 * entries the camera can't support, and getCurrentSeekBarPosition builds its preference keys
	 * from these names.
	 */
	private List<String> settingsLabels = new ArrayList<>(Arrays.asList("WB", "Focus", "ISO", "Shutter", "Zoom"));

    /**
     * Name of the setting currently chosen, which is white balance to begin with.
     */
    public String currentSettings="WB";
	private LinearLayout bottomMenu;
	private RelativeLayout bottom_seekbar;
	public SeekBar seekbar;
	private Map<String, Integer> seekBarPositionCamera1 = new HashMap<>();
	private Activity context;
	private int cameraID;

    Button btn_wb;
    Button btn_shutter;
    Button btn_focus;
    Button btn_zoom;
    Button btn_iso;

    /**
     * Looks up every view once from the activity's current layout, so the object must be built
     * after that layout is set. An id that is not in the layout leaves its field null.
     */
    public BottomMenuForCameraSettings(Activity context, int cameraID) {
        this.context = context;
        this.cameraID = cameraID;
        seekbar = (SeekBar) context.findViewById(R.id.seekBar);
        bottomMenu = (LinearLayout) context.findViewById(R.id.bottom_menu);
        bottom_seekbar = (RelativeLayout) context.findViewById(R.id.bottom_seekbar);
        btn_wb = (Button) context.findViewById(R.id.btn_wb);
        btn_shutter =  (Button) context.findViewById(R.id.btn_shutter);
        btn_focus = (Button) context.findViewById(R.id.btn_focus);
        btn_zoom = (Button) context.findViewById(R.id.btn_zoom);
        btn_iso = (Button) context.findViewById(R.id.btn_iso);
    }

	/**
	 * Reads one saved position per label from the private "seekBarPositions" preferences, keyed by
	 * label plus camera id. For example, "ISO" on camera 1 reads key "ISO1", and a missing key
	 * gives 1.
	 */
	private HashMap<String, Integer> getCurrentSeekBarPosition(){
		HashMap<String, Integer> positionsOfSeekBars = new HashMap<>();
        SharedPreferences keyValues = context.getSharedPreferences("seekBarPositions", Context.MODE_PRIVATE);
        for(String setting: settingsLabels ){
            positionsOfSeekBars.put(setting + cameraID, keyValues.getInt(setting + cameraID, 1));
        }
		return positionsOfSeekBars;
	}
	
	
	/**
	 * Turns a seek-bar position into a camera value for the named setting. The name is first
	 * mapped to a branch index. An unknown name stays at -1 and falls to the default branch, which
	 * passes the raw position through. Any exception is printed and swallowed, so nothing is set;
	 * examples are a position of 28 or more indexing the shutter table, or a missing exposure
	 * range.
	 */
	public void setParameterForCamera(final int newValue, final String currentSettings) {
		try{
		    int index = -1;
            switch (currentSettings){
                case "WB":
                    index = 0;
                    break;
                case  "Shutter":
                    index = 1;
                    break;
                case "Expo.":
                    index = 2;
                    break;
                case "Focus":
                    index = 3;
                    break;
                case "Zoom":
                    index = 4;
                    break;
                case "ISO":
                    index = 5;
                    break;
            }
			long res = -1;
			switch (index) {
            case 0:
                ShotLightActivity.getInstance().setValue(currentSettings, String.valueOf(newValue));
                break;
            case 1:
                // The shutter table is rebuilt on every call, so it follows the current exposure
                // range and the current manual-exposure support.
                initShutterValues();
                res = shutterValues[newValue];
                ShotLightActivity.getInstance().setValue(currentSettings, String.valueOf(res));
                break;
            case 2:
                initShutterValues();
                res = shutterValues[newValue];
                // Entries in the non-manual table can start below zero, so the sign is dropped; an
                // entry of -12 is sent as "12".
                if(res < 0) res = Math.abs(res);
                ShotLightActivity.getInstance().setValue(currentSettings, String.valueOf(res));
                break;
            case 3:
                ShotLightActivity.getInstance().setValue(currentSettings, String.valueOf(newValue));
                break;
            case 4:
                // Zoom is one above the position, so position 0 requests zoom 1.
                ShotLightActivity.getInstance().getCameraController().setZoom(newValue + 1);
                break;
            case 5:
                // When ISO is unsupported nothing is set; otherwise the position indexes the
                // activity's ISO value strings directly.
                if(ShotLightActivity.getInstance().getCameraController().isIsoSupported) {
                    final String[] isoValues = ShotLightActivity.getInstance().getIsoValues();
                    ShotLightActivity.getInstance().setValue(currentSettings, isoValues[newValue]);
                }
                break;
            default:
                ShotLightActivity.getInstance().setValue(currentSettings, String.valueOf(newValue));
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes labels the active controller can't serve. For the first camera API it removes Focus
	 * when no focus modes exist and ISO when ISO is unsupported; for the second it removes Focus
	 * when manual focus is unsupported. Removing an absent label leaves the list unchanged, so
	 * repeated calls give the same result. A controller of neither type leaves the list alone.
	 */
	public void setupSettingsPicker(Activity context) {
		if (ShotLightActivity.getInstance().getCameraController() instanceof CameraControllerAPI1) {
			if (ShotLightActivity.getInstance().getCameraController().focusModes == null && settingsLabels.contains("Focus")) {
				settingsLabels.remove("Focus");
			}
			if (!ShotLightActivity.getInstance().getCameraController().isIsoSupported) {
				settingsLabels.remove("ISO");
			}
		} else if(ShotLightActivity.getInstance().getCameraController() instanceof  CameraControllerAPI2) {
			if(!ShotLightActivity.getInstance().getCameraController().isManualFocusSupported){
				settingsLabels.remove("Focus");
			}
		}
	}

    /**
     * Holds 28 evenly spaced values shared by the shutter and exposure branches of
     * setParameterForCamera; initShutterValues fills it before each use.
     */
    private long[] shutterValues;
    /**
     * Picks the builder by whether the activity reports manual exposure support.
     */
    private void initShutterValues() throws Exception {
            if(!ShotLightActivity.getInstance().isSupportedManualExpo()){
                initShuttersValueNotManualSupported();
            } else {
                initShuttersValuesManualSupported();
            }
    }

    /**
     * Spreads 28 values upward from the minimum exposure with step (max - min) / 28, raised to 1
     * when integer division gives zero or less. Example: min -12 and max 12 give 24 / 28 = 0, so
     * the step is 1 and the values run from -12 through 15. Throws when no minimum exposure is
     * available; setParameterForCamera catches this.
     */
    private void initShuttersValueNotManualSupported() throws Exception {
       if(ShotLightActivity.getInstance().minExposure() == null){
                throw new Exception("Manual exposure isn't supported");
        }
        shutterValues = new long[28];
        long stepSh = (ShotLightActivity.getInstance().maxExposure() - ShotLightActivity.getInstance().minExposure()) / 28;
        if(stepSh <=0 )
            stepSh=1;

        shutterValues[0] = ShotLightActivity.getInstance().minExposure();
        for(int i=1;i<28;i++){
            shutterValues[i] = shutterValues[i-1] + stepSh;
        }
    }

    /**
     * Starts 10000 above the minimum and adds (max - min) / 28 at each step. Example: min 100000
     * and max 2900000 give a step of 100000, so the values are 110000, 210000, and so on up to
     * 2810000.
     */
    private void initShuttersValuesManualSupported(){
        shutterValues = new long[28];
        final long stepSh = (ShotLightActivity.getInstance().maxExposure() - ShotLightActivity.getInstance().minExposure()) / 28;
        shutterValues[0] = ShotLightActivity.getInstance().minExposure() + 10000;

        for(int i=1;i<28;i++){
            shutterValues[i] = shutterValues[i-1] + stepSh;
        }
    }


	
	/**
	 * Makes each setting button white and clickable when the active controller supports that
	 * setting, or light grey and unclickable when it doesn't. A controller that is neither API
	 * type leaves the buttons as they are.
	 */
	public void setBottomMenuComponents() {
		if (ShotLightActivity.getInstance().getCameraController() instanceof CameraControllerAPI1) {

            if (ShotLightActivity.getInstance().availableWBModes() == null) {
                btn_wb.setTextColor(context.getResources().getColor(R.color.transparent_light_grey));
                btn_wb.setClickable(false);
            } else {
                btn_wb.setTextColor(context.getResources().getColor(R.color.white));
                btn_wb.setClickable(true);
            }

            // For the first camera API, shutter availability follows whether exposure steps exist;
            // the second API asks the activity about manual exposure instead.
            if (ShotLightActivity.getInstance().getCameraController().exposureSteps == null) {
                btn_shutter.setTextColor(context.getResources().getColor(R.color.transparent_light_grey));
                btn_shutter.setClickable(false);
            } else {
                btn_shutter.setTextColor(context.getResources().getColor(R.color.white));
                btn_shutter.setClickable(true);
            }

            // The test reduces to: no focus modes, or manual focus unsupported.
            if (ShotLightActivity.getInstance().getCameraController().focusModes == null ||
                (ShotLightActivity.getInstance().getCameraController().focusModes != null &&
                !ShotLightActivity.getInstance().getCameraController().isManualFocusSupported)) {
                btn_focus.setTextColor(context.getResources().getColor(R.color.transparent_light_grey));
                btn_focus.setClickable(false);
            } else {
                btn_focus.setTextColor(context.getResources().getColor(R.color.white));
                btn_focus.setClickable(true);
            }

            if (!ShotLightActivity.getInstance().getCameraController().isZoomSupported()) {
                btn_zoom.setTextColor(ShotLightActivity.getInstance().getResources().getColor(R.color.transparent_light_grey));
                btn_zoom.setClickable(false);
            } else {
                btn_zoom.setTextColor(context.getResources().getColor(R.color.white));
                btn_zoom.setClickable(true);
            }

            // The ISO button is disabled when there are no ISO labels or when ISO is unsupported.
            if (ShotLightActivity.getInstance().getCameraController().isoLabels == null ||
                    (ShotLightActivity.getInstance().getCameraController().isoLabels != null &&
                    !ShotLightActivity.getInstance().getCameraController().isIsoSupported)) {
                btn_iso.setTextColor(ShotLightActivity.getInstance().getResources().getColor(R.color.transparent_light_grey));
                btn_iso.setClickable(false);
            } else {
                btn_iso.setTextColor(context.getResources().getColor(R.color.white));
                btn_iso.setClickable(true);
            }
        } else if(ShotLightActivity.getInstance().getCameraController() instanceof  CameraControllerAPI2) {

		    if(ShotLightActivity.getInstance().availableWBModes()==null){
                btn_wb.setTextColor(context.getResources().getColor(R.color.transparent_light_grey));
                btn_wb.setClickable(false);
            }
            else{
                btn_wb.setTextColor(context.getResources().getColor(R.color.white));
                btn_wb.setClickable(true);
            }

          if (!ShotLightActivity.getInstance().isSupportedManualExpo()) {
                btn_shutter.setTextColor(context.getResources().getColor(R.color.transparent_light_grey));
                btn_shutter.setClickable(false);
            } else {
                btn_shutter.setTextColor(context.getResources().getColor(R.color.white));
                btn_shutter.setClickable(true);
            }

           if (!ShotLightActivity.getInstance().getCameraController().isManualFocusSupported) {
                btn_focus.setTextColor(context.getResources().getColor(R.color.transparent_light_grey));
                btn_focus.setClickable(false);
            } else {
                btn_focus.setTextColor(context.getResources().getColor(R.color.white));
                btn_focus.setClickable(true);
            }

            if(!ShotLightActivity.getInstance().getCameraController().isZoomSupported()){
                btn_zoom.setTextColor(ShotLightActivity.getInstance().getResources().getColor(R.color.transparent_light_grey));
                btn_zoom.setClickable(false);
            }else{
                btn_zoom.setTextColor(context.getResources().getColor(R.color.white));
                btn_zoom.setClickable(true);
            }

            if(ShotLightActivity.getInstance().getCameraController().isoLabels == null ||
                    ShotLightActivity.getInstance().getCameraController().isoLabels != null && !ShotLightActivity.getInstance().getCameraController().isIsoSupported){
                btn_iso.setTextColor(ShotLightActivity.getInstance().getResources().getColor(R.color.transparent_light_grey));
                btn_iso.setClickable(false);
            }else{
                btn_iso.setTextColor(context.getResources().getColor(R.color.white));
                btn_iso.setClickable(true);
            }
        }
	}
	
	/**
	 * Replaces the labels with a new list copied from the array, then removes unsupported entries
	 * by the same rules as setupSettingsPicker. Only the first occurrence of a duplicated label is
	 * removed.
	 */
	public void setSettingsLabels(String[] settingsLabels) {
		this.settingsLabels = new ArrayList<>(Arrays.asList(settingsLabels));
		if (ShotLightActivity.getInstance().getCameraController() instanceof CameraControllerAPI1) {
			if (ShotLightActivity.getInstance().getCameraController().focusModes == null && this.settingsLabels.contains("Focus")) {
				this.settingsLabels.remove("Focus");
			}
			if (!ShotLightActivity.getInstance().getCameraController().isIsoSupported) {
				this.settingsLabels.remove("ISO");
			}
		} else if(ShotLightActivity.getInstance().getCameraController() instanceof  CameraControllerAPI2) {
			if(!ShotLightActivity.getInstance().getCameraController().isManualFocusSupported){
				this.settingsLabels.remove("Focus");
			}
		}
	}
	
	/**
	 * Applies the tutorial button background, shows the menu in place of the seek bar, and enables
	 * the menu.
	 */
	public void setBottomMenuForTutorial() {
		bottomMenu.setBackgroundResource(R.drawable.tutorial_button_selector);
		showBottomMenu();
		bottomMenu.setEnabled(true);
	}
	
	/**
	 * Changes which camera's saved seek-bar positions getCurrentSeekBarPosition reads.
	 */
	public void setCameraID(int cameraID) {
		this.cameraID = cameraID;
	}
	
	/**
	 * INVISIBLE keeps each panel's layout space, so swapping between the menu and the seek bar
	 * does not move other views.
	 */
	public void showBottomMenu() {
		bottomMenu.setVisibility(View.VISIBLE);
		bottom_seekbar.setVisibility(View.INVISIBLE);
	}
	
	public void showBottomSeekBar() {
		bottomMenu.setVisibility(View.INVISIBLE);
		bottom_seekbar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the seek bar at once and shows the menu 35 ms later, so for that moment neither panel
	 * is visible. The Handler binds to the calling thread's looper, so this must be called from a
	 * thread that has one, such as the UI thread.
	 */
	public void hideBottomSeekBar() {
		bottom_seekbar.setVisibility(View.INVISIBLE);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomMenu.setVisibility(View.VISIBLE);
            }
        }, 35);
	}
}
