/*
 * Implements the camera controller on top of the Camera2Instance singleton, which each method
 * looks up by context and delegates to. Settings use the same names as the label arrays, "WB",
 * "Focus", "Expo.", "Shutter" and "ISO", plus "FPS". set parses the string value and applies it
 * only when the matching mode allows it, while get reads back cached fields or live values from
 * the instance. Camera switching keeps cameraPosition as an index into the instance's
 * availableCameraIds, saves it before shutdown and reopens the chosen id. A caught
 * CameraAccessException ends in a Toast or a printed stack trace rather than a thrown error.
 */
package com.allelix.shotlight.controllers.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.widget.Toast;

import com.allelix.shotlight.activities.ShotLightActivity;
import com.allelix.shotlight.activities.customviews.CameraTextureView;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.Locale;

// shared code for camera2 API
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraControllerAPI2 extends AbstractCameraController {

  public CameraControllerAPI2(Context context) {
    super(context);

    // Logs an analytics event each time a controller of this kind is built.
    FlurryAgent.logEvent("Use API2");
  }

    /**
     * The model name is lowercased with spaces removed, so "Nexus 6" and "NEXUS6" both match.
     */
    public static boolean isNexus6 = Build.MODEL.toLowerCase(Locale.US).replace(" ", "").equals("nexus6");

    /**
     * Maps a setting label to the instance's mode. "Expo.", "Shutter" and "ISO" all share the
     * exposure mode, and an unknown label returns null.
     */
    public static String getMode(String mode, Context context) {
        Camera2Instance instance = Camera2Instance.getInstance(context);
        String result = null;
        if (mode.equals("WB")) {
            result = instance.getWBMode();
        }
        if (mode.equals("Focus")) {
            result = instance.getFocusMode();
        }
        if (mode.equals("Expo.") || mode.equals("Shutter") || mode.equals("ISO")) {
            result = instance.getExposureMode();
        }
        return result;
    }

    /**
     * Uses the same label mapping as getMode, so changing the mode for "ISO" also changes it for
     * "Expo." and "Shutter". An access failure shows a Toast instead of throwing.
     */
    public static void setMode(String controllerName, String newMode, Context context) {
        try {
            Camera2Instance instance = Camera2Instance.getInstance(context);
            if (controllerName.equals("WB")) {
                instance.setWBMode(newMode);
            }
            if (controllerName.equals("Focus")) {
                instance.setFocusMode(newMode);
            }
            if (controllerName.equals("Expo.") || controllerName.equals("Shutter") || controllerName.equals("ISO")) {
                instance.setExposureMode(newMode);
            }
        } catch (CameraAccessException e) {
            Toast.makeText(context, "Can't perform operation", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Left empty, so the base class's switch to the "Shutter" label set never happens for this
     * controller.
     */
    @Override
    public void supportShutter() {

    }

    @Override
    public boolean isZoomSupported() {
        // Zoom counts as supported whenever the instance reports a non-null zoom count.
        return Camera2Instance.getInstance(getContext()).getCountsOfZoom() != null;
    }

    @Override
    public void setSurfaceTexture(CameraTextureView cameraSurface) {
        Camera2Instance.getInstance(super.getContext()).setSurfaceTexture(cameraSurface);
    }

    @Override
    public void removeSurfaceTexture() {
        Camera2Instance.getInstance(super.getContext()).removeSurfaceTexture();
    }


    @Override
    public void startVideoRecording() {
        try {
            ShotLightActivity.getInstance().startVideoLight();
            Camera2Instance.getInstance(super.getContext()).startVideoRecording();
            FlurryAgent.logEvent("Start recording video API2");
        } catch (IOException | CameraAccessException e) {
            ShotLightActivity.getInstance().stopVideoRecording();
            Toast.makeText(super.getContext(), "Can't start video recording", Toast.LENGTH_LONG).show();
            FlurryAgent.logEvent("Record video using API2 fails");
        }
    }

    @Override
    public Object getCamera() {
        return Camera2Instance.getInstance(super.getContext()).getCamera();
    }

    @Override
    public void stopRecordingVideo() {

        // The light is switched off first, whether or not stopping the recording then succeeds.
        ShotLightActivity.getInstance().stopVideoLight();
        try {
            Camera2Instance.getInstance(super.getContext()).stopRecordingVideo();
            FlurryAgent.logEvent("Stop recording video API2");
        } catch (CameraAccessException e) {
            Toast.makeText(ShotLightActivity.getInstance(), "No data recorded", Toast.LENGTH_SHORT).show();
            FlurryAgent.logEvent("Stop recording video API2 fails");
        }
    }


    @Override
    public void shutDownAndSave() {

        // Going through shutDownCamera also persists cameraPosition.
        shutDownCamera();

    }

    @Override
    public Integer getCountOfZoom() {
        return Camera2Instance.getInstance(super.getContext()).getCountsOfZoom();
    }

    @Override
    public void catchImage() {
        try {
            Camera2Instance.getInstance(super.getContext()).catchImage();
        } catch (CameraAccessException e) {
            FlurryAgent.logEvent("Still using API2 fails");
            Toast.makeText(super.getContext(), "Can't catch still picture", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getMaxZoom() {
        // The cast truncates any fractional part of the instance's maxZoom.
        return (int) Camera2Instance.getInstance(getContext()).maxZoom;
    }

    @Override
    public void setZoom(int newZoom) {
        try {
            Camera2Instance.getInstance(getContext()).setZoom(newZoom);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getRotation() {
        // Returns the activity's tracked orientation rather than the display rotation the base
        // class uses.
        return  ShotLightActivity.currentOrientation;
    }

    @Override
  public void setArea(final int newX, final int newY, int viewWidth, int viewHeight, final int areaSize) {
    try {
      // Tap position, view size and area size are passed through unchanged, and an access failure
      // is only printed.
      Camera2Instance.getInstance(getContext()).setFocusArea(newX, newY, viewWidth, viewHeight, areaSize);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void set(String controller, String newValue) {

      Camera2Instance instance = Camera2Instance.getInstance(super.getContext());

    try {


      // For WB the value is an index into availableWBModes. For example, "2" applies and stores
      // the third entry, so wbMode keeps the mode value, not the index.
      if (controller.equals("WB")) {
        if (instance.getWBMode().equals("manual")) {
          int newWB = Integer.valueOf(newValue);

            instance.setWhiteBalanceMode(Camera2Instance.getInstance(super.getContext()).availableWBModes.get(newWB));
            wbMode = Camera2Instance.getInstance(super.getContext()).availableWBModes.get(newWB);
        }
      }

      if (controller.equals("Focus")) {
        if (instance.getFocusMode().equals("manual")) {

          // With manual focus the value is a float distance handed on directly. Otherwise it is an
          // integer focus mode that is also cached in focusMode for get.
          if (isManualFocusSupported){

              instance.setFocusDistance(Float.valueOf(newValue));

          }else{

              instance.setFocusModeValue(Integer.valueOf(newValue));
              focusMode = Integer.valueOf(newValue);

          }
        }
      }

      if (controller.equals("Shutter")) {
        if (instance.getExposureMode().equals("manual")) {

          // Shutter values are exposure times parsed as longs. They apply only when manual
          // exposure is supported.
          if (isSupportedManualExpo){

              instance.setExposureTime(Long.valueOf(newValue));
              Log.d("setExpo", "setExpo = " + Long.valueOf(newValue));

          }
        }
      }

      if (controller.equals("Expo.")) {

          // Compensation is used only when manual exposure is not supported and exposure stays
          // auto. The value is an offset from the range's lower end, so lower -12 and value "12"
          // give compensation 0, while expoStep keeps the offset.
          if (!isSupportedManualExpo && instance.getExposureMode().equals("auto")) {
              if (instance.exposureCompensationRange != null){

                  int newExposure = Integer.valueOf(newValue);
                  int expoToSet = instance.exposureCompensationRange.getLower() + newExposure;
                  instance.setExposureCompensation(expoToSet);
                  expoStep = Integer.valueOf(newValue);

              }

          }
      }

      if (controller.equals("ISO")) {
          if (instance.getExposureMode().equals("manual")) {

              instance.setISO(Integer.valueOf(newValue));

          }
      }

      if (controller.equals("FPS")){

          // FPS is fixed by giving the same number as both ends of the range, so "30" becomes [30,
          // 30].
          instance.setFPS(new Range<>(Integer.valueOf(newValue), Integer.valueOf(newValue)));

      }

    } catch (CameraAccessException e) {

        e.printStackTrace();

    }
  }

    public void onCameraCharacteristicsAvailable() {
    }

    @Override
  public double get(String controller) {
      Camera2Instance instance = Camera2Instance.getInstance(super.getContext());
    double result = -1;

    if (controller.equals("WB")) {

        result = wbMode;

    }
    if (controller.equals("Focus")) {

      if (isManualFocusSupported){
          result = instance.getFocus();
      }else{
          result = focusMode;
      }

    }
    if (controller.equals("Expo.")) {
        result = expoStep;


    }
    if (controller.equals("Shutter")) {

      if (isSupportedManualExpo){

          result = instance.getExposure();

      }

    }
      if (controller.equals("ISO")) {

          result = instance.getISO();

      }
    return result;
  }

  @Override
  public void setAllModesAuto() {
    // Within this method globalMode changes only if the instance call succeeds. The base class's
    // setGlobalMode writes it again afterwards either way.
    try {
        Camera2Instance.getInstance(super.getContext()).setAllModesAuto();
        globalMode = "auto";
    } catch (CameraAccessException e) {
      Toast.makeText(super.getContext(), "Can't perform operation", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void setAllModesManual() {
    try {
        Camera2Instance.getInstance(super.getContext()).setAllModesManual();
        globalMode = "manual";

        // Settings are loaded only after the switch to manual has succeeded, since an exception
        // skips this call.
        Camera2Instance.getInstance(super.getContext()).loadSettings();

    } catch (CameraAccessException e) {
      Toast.makeText(super.getContext(), "Can't perform operation", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void setTimestamp(long millis) {
      Camera2Instance.getInstance(super.getContext()).setTimestamp(millis);
  }

  @Override
  public void setFlash(String flashOption, Context activity){
      // Uses the passed context, not the stored one, both to look up the instance and to show the
      // Toast.
      try {
        Camera2Instance.getInstance(activity).setFlashMode(flashOption);
      } catch (CameraAccessException e) {
          Toast.makeText(activity, "Can't perform operation", Toast.LENGTH_SHORT).show();
      }
  }

    @Override
    public void shutDownCamera() {
        // The current cameraPosition is persisted before the instance shuts down, so every
        // shutdown records the last used camera.
        notifyLastOpenedCamera();
        Camera2Instance.getInstance(super.getContext()).shutDownCamera();
    }

    @Override
    public void openCurrentCamera() {
        // Any position above 1 is reset to 0 before indexing availableCameraIds, so only the first
        // two ids can be opened here.
        if (cameraPosition > 1) {
            cameraPosition = 0;
        }
        Camera2Instance.getInstance(super.getContext()).openCamera(Camera2Instance.getInstance(super.getContext()).availableCameraIds[cameraPosition]);
        ShotLightActivity.getInstance().checkMJIblazr();
    }

    @Override
    public void changeCamera(int cameraId) {
        // Refuses with a Toast when no ids are known, when there is only one, or when the instance
        // is busy. Otherwise an out-of-range id wraps to 0: with two cameras at position 1,
        // openNextCamera passes 2 and the position becomes 0. The current camera is shut down
        // before the new id is opened.
        if (Camera2Instance.getInstance(super.getContext()).availableCameraIds == null){
            Toast.makeText(super.getContext(), "Can't open camera", Toast.LENGTH_LONG).show();
        }else if (Camera2Instance.getInstance(super.getContext()).availableCameraIds.length == 1){
            Toast.makeText(super.getContext(), "This device supports only one camera", Toast.LENGTH_LONG).show();
        }else{
            if (!Camera2Instance.getInstance(super.getContext()).isBuzy) {
                if (cameraId >= Camera2Instance.getInstance(super.getContext()).availableCameraIds.length) {
                    cameraPosition = 0;
                } else {
                    cameraPosition = cameraId;
                }
                Camera2Instance.getInstance(super.getContext()).shutDownCamera();
                Camera2Instance.getInstance(super.getContext()).
                        openCamera(Camera2Instance.getInstance(super.getContext()).
                                availableCameraIds[cameraPosition]);
            } else {
                Toast.makeText(super.getContext(), "Camera is buzy now. Try later", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
  public void increaseZoom() {
    try {
        // Step size and limits are left to the instance, and an access failure only shows a Toast.
        Camera2Instance.getInstance(super.getContext()).increaseZoom();
    } catch (CameraAccessException e) {
      Toast.makeText(super.getContext(), "Can't perform operation", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void decreaseZoom() {
    try {
        Camera2Instance.getInstance(super.getContext()).decreaseZoom();
    } catch (CameraAccessException e) {
      Toast.makeText(super.getContext(), "Can't perform operation", Toast.LENGTH_SHORT).show();
    }
  }

}
