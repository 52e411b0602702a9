/*
 * Chooses which camera controller to build by reading the hardware level of the camera with id
 * "0". A legacy level or a CameraAccessException gives the old-API controller, while any other
 * level or an unknown id gives the Camera2 controller. The Camera2 path also starts the
 * singleton's threads and registers the controller with it.
 */
package com.allelix.shotlight.controllers.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

// provides correct AbstractCameraController
// depending on hardware capabilities
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraControllerFactory {

  public static AbstractCameraController getController(Context context) {
    return checkCameraAvailability(context);
  }

  private static AbstractCameraController checkCameraAvailability(Context context) {

    AbstractCameraController cameraController = null;
    try {
      // Only camera "0" is checked, so its level decides the API used for every camera.
      CameraCharacteristics cameraCharacteristics = ((CameraManager)
          context.getSystemService(Context.CAMERA_SERVICE)).
          getCameraCharacteristics("0");

      // legacy hardware level falls back to the old camera API
      if (cameraCharacteristics
          .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
          .intValue() != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY){
        cameraController = initUsingCamera2Api(context);
      }else{
        cameraController = initUsingCamera1Api(context);
      }

    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      // getCameraCharacteristics throws this for an unknown id, and that case still goes to
      // Camera2.
      cameraController = initUsingCamera2Api(context);
    } catch (CameraAccessException e) {
      e.printStackTrace();
      cameraController = initUsingCamera1Api(context);

    }
    return cameraController;
  }

  private static AbstractCameraController initUsingCamera2Api(Context context) {
    AbstractCameraController cameraController = new CameraControllerAPI2(context);
    // Threads are started before the controller is attached, both on the same singleton the
    // controller later looks up.
    Camera2Instance.getInstance(context).initializeThreads();
    Camera2Instance.getInstance(context).setController(cameraController);
    return cameraController;
  }

  private static AbstractCameraController initUsingCamera1Api(Context context) {
    AbstractCameraController cameraController = new CameraControllerAPI1(context);
    return cameraController;
  }
}
