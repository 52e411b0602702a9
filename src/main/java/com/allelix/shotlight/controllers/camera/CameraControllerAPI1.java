/*
 * Drives one device camera through the legacy android.hardware.Camera API. The camera is opened
 * when the preview TextureView's surface becomes available or the camera is switched; opening
 * reads supported modes, picture sizes and vendor ISO values, then sizes and scales the preview. A
 * photo goes from catchImage through takePicture and its autofocus callback to
 * takePictureWithDelay on a single-thread executor; the camera callbacks then pass the JPEG to
 * ImageSavier on a second executor, which rotates, compresses and writes it. Video uses a
 * MediaRecorder that holds the unlocked camera between startVideoRecording and stopRecordingVideo.
 * The current camera's mode indexes are written to the private "settings" file on shutdown and
 * read back on the next open.
 */
package com.allelix.shotlight.controllers.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.util.JsonWriter;
import android.util.Log;
import android.view.Display;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.ShotLightActivity;
import com.allelix.shotlight.activities.customviews.CameraTextureView;
import com.allelix.shotlight.activities.utils.ParseUtils;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the preview view's SurfaceTextureListener once setSurfaceTexture registers it, so the
 * texture callbacks at the end of the class open and release the camera. The inherited isBuzy flag
 * and flash_mode are shared by the capture, save and settings paths.
 */
public class CameraControllerAPI1 extends AbstractCameraController implements
        TextureView.SurfaceTextureListener, Serializable {

    /**
     * Whitelist used by setFocusModes: any supported focus mode not listed here is dropped from
     * the picker, so modes such as fixed are never offered.
     */
    private static final List<String> possibleFocusModes = Arrays.asList(
            Camera.Parameters.FOCUS_MODE_AUTO,
            Camera.Parameters.FOCUS_MODE_EDOF,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
            Camera.Parameters.FOCUS_MODE_INFINITY,
            Camera.Parameters.FOCUS_MODE_MACRO);

    /**
     * Whitelist used by setWBModes. Its order also matters to setWBModeAuto, which applies index
     * 0, the auto white balance.
     */
    private static final List<String> possibleWBModes = Arrays.asList(
            Camera.Parameters.WHITE_BALANCE_AUTO,
            Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT,
            Camera.Parameters.WHITE_BALANCE_DAYLIGHT,
            Camera.Parameters.WHITE_BALANCE_FLUORESCENT,
            Camera.Parameters.WHITE_BALANCE_INCANDESCENT,
            Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT,
            Camera.Parameters.WHITE_BALANCE_SHADE,
            Camera.Parameters.WHITE_BALANCE_TWILIGHT);


    private static final String CAPTURE_FILENAME_PREFIX = "Shotlight";
    private static final String VIDEO_FILENAME_PREFIX = "ShotlightVideo";
    /**
     * Keys in the "res" preferences that hold, per camera, the first entry of the sorted
     * resolution list; initResolution falls back to them when no resolution0 or resolution1 choice
     * is stored.
     */
    public final static String HIGHEST_PHOTO_RESOLUTION_BACK_CAMERA = "highPhotoResolutionBackCamera";
    public final static String HIGHEST_PHOTO_RESOLUTION_FRONT_CAMERA = "highPhotoResolutionFrontCamera";
    private Camera.Size photoSize;
    private Camera mCamera;
    /**
     * Picture sizes as "heightxwidth" strings, e.g. a 4000x3000 picture size becomes "3000x4000";
     * setResolution parses them back in that order.
     */
    List<String> possibleResolutions;
    /**
     * Display size in pixels, filled by initScreenSizes; takePicture calls it when either value is
     * still zero.
     */
    int deviceWith;
    int deviceHeith;
    /**
     * Resolution string picked by initResolution, in the same "heightxwidth" form, and applied on
     * every open when not null.
     */
    String resolution;
    private MediaRecorder mMediaRecorder;
    private CameraTextureView cameraPreview;
    private List<String> availableWBModes;
    private List<String> availableFocusModes;
    /**
     * Recording size chosen by setCorrectSizes in Video mode; setUpMediaRecorder hands it to the
     * recorder, so it has to be set before recording starts.
     */
    private Size videoSize;

    /**
     * Zoom index kept locally by setZoom, increaseZoom and decreaseZoom; openCurrentCamera does
     * not reset it.
     */
    private int currentZoom;
    /**
     * Self-timer delay in milliseconds; zero makes catchImage start the capture at once.
     */
    private long timestamp;
    /**
     * Parameter key that ISO values are written under, chosen by getIsoValues from the vendor key
     * found in the flattened parameters; null when none is found.
     */
    private String iso_keyword;
    /**
     * Camera id of the last complete open; initCameraFeatures reloads features only when the id
     * differs, so reopening the same camera keeps the lists built earlier.
     */
    private Integer previousCamera = null;
    /**
     * Index into isoLabels; -1 means no saved or chosen ISO.
     */
    private int isoMode = -1;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * controller; catchImage's countdown and delayed capture run there.
     */
    private Handler mForegroundHandler = new Handler();
    /**
     * The user's flash choice as "flash_off", "flash_auto" or "flash_on"; setFlash turns it into a
     * camera flash mode depending on still capture and recording.
     */
    private String flash_mode = "flash_off";
    private boolean isCapturing = false;
    /**
     * Single-thread pool running ImageSavier, so saves run one at a time in the order pictures
     * arrive.
     */
    private ExecutorService executor;
    /**
     * Single-thread pool for takePictureWithDelay, which keeps its 500 ms sleep out of the
     * autofocus callback.
     */
    private ExecutorService executorServiceTakePicture;

    // Constructors

    public CameraControllerAPI1(Context context) {
        super(context);
        // Manual focus and manual exposure are reported as unsupported for this controller.
        isManualFocusSupported = false;
        isSupportedManualExpo = false;
        executor = Executors.newFixedThreadPool(1);
        executorServiceTakePicture = Executors.newFixedThreadPool(1);
        FlurryAgent.logEvent("Use API1");
    }

    /**
     * Orders sizes by pixel area; both products are taken in long, so large sizes cannot overflow
     * int before the sign is taken.
     */
    static class CompareSizesByArea implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            return Long.signum((long) lhs.width * lhs.height - (long) rhs.width
                    * rhs.height);
        }
    }

    /**
     * Keeps the choices whose height matches the target's aspect by integer math (height == width
     * * h / w) and returns the largest of them by area. Example: target 4000x3000 keeps 1440x1080
     * (1440*3000/4000 = 1080) and 640x480, and returns 1440x1080. With no match it logs and
     * returns the first choice, so choices must not be empty.
     */
    static Camera.Size chooseBigEnoughSize(List<Camera.Size> choices,
            Camera.Size aspectRatio) {

        List<Camera.Size> bigEnough = new ArrayList<Camera.Size>();
        int w = aspectRatio.width;
        int h = aspectRatio.height;
        for (Camera.Size option : choices) {
            if (option.height == option.width * h / w) {
                bigEnough.add(option);
            }
        }

        Camera.Size size;

        if (bigEnough.size() > 0) {
            size = Collections.max(bigEnough, new CompareSizesByArea());
        } else {
            Log.e("Preview size", "Couldn't find any suitable preview size");
            size = choices.get(0);
        }
        return size;
    }

    /**
     * Returns the first 16:9 size no taller than 1080 in list order, not the largest one; e.g.
     * 1920x1080 passes since 1080*16/9 = 1920. With no 16:9 size it falls back to the 4:3 scan.
     */
    private static Size chooseVideoSize(List<Camera.Size> choices) {
        for (Size size : choices) {
            if (size.width == size.height * 16 / 9 && size.height <= 1080) {
                return size;
            }
        }

        return chooseVideo_4_3(choices);
    }

    /**
     * Same scan for 4:3, e.g. 1440x1080 passes since 1080*4/3 = 1440. Failing that it returns the
     * last entry, so choices must not be empty.
     */
    private static Size chooseVideo_4_3(List<Camera.Size> choices) {

        for (Size size : choices) {
            if (size.width == size.height * 4 / 3 && size.height <= 1080) {
                return size;
            }
        }

        Log.e("Setting size for video", "Couldn't find any suitable video size");
        return choices.get(choices.size() - 1);
    }

    // Camera
    @Override
    public Object getCamera() {
        return mCamera;
    }

    /**
     * Runs on every open: stores the supported picture sizes under "posibleresolutions" in the
     * "res" preferences, plus the first entry after ParseUtils sorts them as the camera's highest
     * resolution. The JSON is taken before the sort, so the stored list keeps the camera's own
     * order. Only camera ids 0 and 1 get a highest-resolution key.
     */
    private void findAndSavePossibleResolutions() {
        possibleResolutions = new ArrayList<>();
        List<Camera.Size> supportedPreviewResolutions = mCamera.getParameters().getSupportedPreviewSizes();
        List<Camera.Size> supportedPictureResolutions = mCamera
                .getParameters().getSupportedPictureSizes();
        for (Camera.Size c : supportedPictureResolutions) {
            possibleResolutions.add(c.height + "x" + c.width);
        }
        SharedPreferences sp = getContext().getSharedPreferences("res",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        String json = gson.toJson(possibleResolutions);
        ParseUtils.sortResolutionsList(possibleResolutions);
        if (cameraPosition == 0) {
            editor.putString(HIGHEST_PHOTO_RESOLUTION_BACK_CAMERA, possibleResolutions.get(0));
        }
        else if (cameraPosition == 1) {
            editor.putString(HIGHEST_PHOTO_RESOLUTION_FRONT_CAMERA, possibleResolutions.get(0));
        }
        editor.putString("posibleresolutions", json);
        editor.putInt("cameraID", cameraPosition);
        // commit writes synchronously, before initResolution, called next in openCurrentCamera,
        // reads the same "res" preferences.
        editor.commit();
    }

    @Override
    public boolean isZoomSupported() {
        // Returns false while no camera is open instead of throwing.
        return mCamera != null && mCamera.getParameters().isZoomSupported();
    }

    @Override
    public void setSurfaceTexture(CameraTextureView surface) {
        cameraPreview = surface;
        // With this controller as the view's listener, the camera opens once this view's texture
        // is available.
        surface.setSurfaceTextureListener(this);
    }

    /**
     * Focuses on a tapped square: defineFocusArea sets the focus and metering areas, then an
     * autofocus run with an empty callback uses them. Any failure, including no open camera, is
     * only printed.
     */
    @Override
    public void setArea(int x, int y, int w, int h, int size) {
    	try {
            defineFocusArea(x, y, w, h, size);
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera mCamera) {
                
            }});
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}
    }

    // Converts the touched screen point into the camera's -1000..1000 area coordinates
    private void defineFocusArea(int x, int y, int w, int h, int size) {
        Rect touchRect;
        touchRect = new Rect();
        Log.d("onx11111", "x=" + x + "; y=" + y + ";width=" + w + ";height=" + h
                + ";areaSize=" + size);
        // x is mirrored into the area range while y maps straight across, because the sensor axes
        // are a quarter turn from the screen. Example, 1080x1920 view, tap at 540,960, size 100:
        // left = -880000/1080+1000 = 186, right = -1280000/1080+1000 = -185, top =
        // 1720000/1920-1000 = -105, bottom = 2120000/1920-1000 = 104 (integer division).
        int left = -(x - size) * 2000 / w + 1000;
        int top = (y - size) * 2000 / h - 1000;
        int right = -(x + size) * 2000 / w + 1000;
        int bottom = (y + size) * 2000 / h - 1000;
        // The axes are swapped here: the rect's left/right come from top/bottom and its top/bottom
        // from left/right, each held to -400..400, the middle of the frame. The example gives
        // left_new -105, top_new 186, right_new 104, bottom_new -185.
        int left_new = clamp(top, -400, 400);
        int top_new = clamp(left, -400, 400);
        int right_new = clamp(bottom, -400, 400);
        int bottom_new = clamp(right, -400, 400);
        // Rect.set takes left, top, right, bottom, so the example becomes (-105, -185, 104, 186),
        // with top above bottom as a valid rect needs.
        touchRect.set(left_new, bottom_new, right_new, top_new);
        Camera.Parameters parameters = mCamera.getParameters();
        String focus_mode = parameters.getFocusMode();
        List<Camera.Area> area = new ArrayList<>();
        // One area with the maximum weight of 1000 serves for both focus and metering.
        area.add(new Camera.Area(touchRect, 1000));

        // Devices reporting no focus areas or no focus mode skip the focus area; cancelAutoFocus
        // stops any running focus before the area changes.
        if (parameters.getMaxNumFocusAreas() != 0 && focus_mode != null) {
            if (!focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    || focus_mode.equals(Camera.Parameters.FOCUS_MODE_MACRO)
                    || focus_mode
                    .equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    || focus_mode
                    .equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                mCamera.cancelAutoFocus();
                parameters.setFocusAreas(area);
            }
        }

        // Metering is set on its own test, so exposure can follow the tap even where focus areas
        // are unsupported.
        if (parameters.getMaxNumMeteringAreas() != 0) {
            parameters.setMeteringAreas(area);
        }
        // Nothing reaches the camera until this setParameters; setArea and takePicture start
        // autofocus afterwards.
        mCamera.setParameters(parameters);
    }

    private int clamp(int x, int min, int max) {
        if (x > max)
            return max;
        if (x < min)
            return min;
        return x;
    }

    /**
     * Fills isoLabels and isIsoSupported for the ISO picker and sets iso_keyword for set() and
     * setIsoModeAuto; does nothing while no camera is open.
     */
    private void getIsoValues() {
        if (mCamera != null) {
            Camera.Parameters param = mCamera.getParameters();
            iso_keyword = null;
            String iso = null;
            // ISO is not part of the Camera.Parameters API. It is read from the flattened
            // "key=value;key=value" string, using the first vendor key found. The order of these
            // checks decides which key is used. "iso-values" is also the end of
            // "nv-picture-iso-values", so the first check skips a string holding that vendor key.
            String flat = param.flatten();
            String values_keyword = null;
            if (flat.contains("iso-values") && !flat.contains("nv-picture-iso-values")) {
                values_keyword = "iso-values";
                iso_keyword = "iso";
            } else if (flat.contains("iso-mode-values")) {
                values_keyword = "iso-mode-values";
                iso_keyword = "iso";
            } else if (flat.contains("iso-speed-values")) {
                values_keyword = "iso-speed-values";
                iso_keyword = "iso-speed";
            } else if (flat.contains("nv-picture-iso-values")) {
                values_keyword = "nv-picture-iso-values";
                iso_keyword = "nv-picture-iso";
            }
            if (iso_keyword != null) {
                // Example: "...;iso-values=auto,100,200;..." is cut after the first "=" following
                // the key and before the next ";", leaving "auto,100,200", which splits into three
                // labels.
                iso = flat.substring(flat.indexOf(values_keyword));
                iso = iso.substring(iso.indexOf("=") + 1);
                if (iso.contains(";"))
                    iso = iso.substring(0, iso.indexOf(";"));
                String[] isos = iso.split(",");
                // Three or more values are needed to offer ISO; with a key but fewer values,
                // isIsoSupported and isoLabels keep what they held before.
                if (isos.length > 2) {
                    isIsoSupported = true;
                    isoLabels = isos;
                }
            } else {
                isIsoSupported = false;
                isoLabels = null;
            }
        }
    }

    @Override
    public Integer getCountOfZoom() {
        Integer result = null;
        if (mCamera != null) {
            try {
                result = mCamera.getParameters().getMaxZoom();
            } catch (Exception e) {

            }
        }
        return result;
    }

    @Override
    public void removeSurfaceTexture() {
        cameraPreview = null;
    }

    @Override
    public void stopRecordingVideo() {
        ShotLightActivity.getInstance().stopVideoLight();
        // The user's choice is kept aside because setFlash overwrites flash_mode; forcing
        // "flash_off" turns off the torch used while recording, and the choice is put back once
        // recording is flagged off.
        String userFlashMode = flash_mode;
        setFlash("flash_off", false);
        try {
            if (mMediaRecorder != null) {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded.
                // That case is reported as "No data recorded" by the catch below, which still
                // frees the recorder and takes the camera back.
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            // lock takes the camera back from the recorder, which startVideoRecording unlocked it
            // for.
            mCamera.lock();
            setRecordingVideo(false);
            FlurryAgent.logEvent("Stop recording video");
            setFlash(userFlashMode, false);
            SharedPreferences sp = ((Activity) getContext()).getPreferences(Activity.MODE_PRIVATE);
            // Running count of finished recordings in the activity's preferences;
            // setUpMediaRecorder reads it when the folder scan gives no number.
            int videoNumber = sp.getInt("videoNumber", 0);
            SharedPreferences.Editor editor = sp.edit();
            videoNumber++;
            editor.putInt("videoNumber", videoNumber);
            editor.commit();
        } catch (RuntimeException e) {
        	e.printStackTrace();
            // On this path the camera is relocked only when the recorder was still set, and the
            // user's flash choice is restored after recording is flagged off.
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
                mCamera.lock();
            }
            setRecordingVideo(false);
            setFlash(userFlashMode, false);
            Toast.makeText(getContext(), "No data recorded", Toast.LENGTH_SHORT).show();
            ShotLightActivity.getInstance().stopVideoLight();
        }
    }

    //Photo mode
    TextView photoMode = (TextView) ShotLightActivity.getInstance().findViewById(R.id.photo_label);
    /**
     * These view lookups run as field initializers, before the constructor body, so
     * ShotLightActivity's instance and its layout must exist when this controller is built.
     */
    TextView videoMode = (TextView) ShotLightActivity.getInstance().findViewById(R.id.video_label);
    ImageView photoPreview = (ImageView) ShotLightActivity.getInstance().findViewById(R.id.photo_preview);
    ImageView changeCameraButton = (ImageView) ShotLightActivity.getInstance()
            .findViewById(R.id.change_camera);

    /**
     * Disables the mode labels, gallery preview and camera switch while a capture runs;
     * setButtonsClickable turns them back on.
     */
    public void setButtonsNotClickable(){
        photoMode.setClickable(false);
        videoMode.setClickable(false);
        photoPreview.setClickable(false);
        changeCameraButton.setClickable(false);
    }
    public void setButtonsClickable(){
        photoMode.setClickable(true);
        videoMode.setClickable(true);
        photoPreview.setClickable(true);
        changeCameraButton.setClickable(true);
    }

    /**
     * Starts a photo when a camera is open: flash is set for still capture, then an autofocus
     * run's callback hands takePictureWithDelay to the capture executor. "auto" keeps the current
     * focus areas; "manual" first resets them to a 100-pixel square at the screen centre.
     */
    private void takePicture() {
    	if(mCamera != null){
    	    ShotLightActivity.getInstance().performPrecapture();
    	    setButtonsNotClickable();
    		// Any running focus is cancelled before the capture's own autofocus starts.
    		mCamera.cancelAutoFocus();
            // isStill true turns "flash_on" and "flash_auto" into the real flash modes;
            // onPictureTaken sets them back with isStill false.
            setFlash(flash_mode, true);
    		if (globalMode.equals("auto")) {
    			mCamera.autoFocus(new  Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success,
                            Camera camera) {
                        try{
                            // The capture is scheduled whether or not focus succeeded, since
                            // success is not checked.
                            executorServiceTakePicture.execute(new Runnable() {
                               @Override
                               public void run() {
                                   takePictureWithDelay();
                               }
                            });
                         }
                         catch(Exception e){
                             // If the executor refuses the task, the capture is reported stopped
                             // to the activity.
                             ShotLightActivity.getInstance().stopCapture();
                             CameraControllerAPI1.this.isCapturing=false;
                         }
    				}
    			});
    		} else if (globalMode.equals("manual")) {
                // Screen size is read on first use here.
                if(deviceHeith == 0 || deviceWith == 0) {
                    initScreenSizes();
                }
                // On a 1080x1920 screen this is the tap at 540,960 with size 100 traced in
                // defineFocusArea.
                defineFocusArea(deviceWith/2, deviceHeith/2, deviceWith, deviceHeith, 100);
                try{
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        try{
                            executorServiceTakePicture.execute(new Runnable() {
                                @Override
                                public void run() {
                                    takePictureWithDelay();
                                }
                            });
                        }
                        catch(Exception e){
                            ShotLightActivity.getInstance().stopCapture();
                            CameraControllerAPI1.this.isCapturing=false;
                        }
                    }
                });
                }
                catch(NullPointerException e){
                    e.printStackTrace();
                }
    		}
    	}
    }
    /**
     * Synchronized, and it sets isBuzy before takePicture; ImageSavier.run clears the flag once
     * the JPEG arrives. It waits 500 ms after the focus callback before shooting, and failures
     * from takePicture are only printed.
     */
    private synchronized void takePictureWithDelay() {
        try{
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!isBuzy()) {
            isBuzy = true;
            try {
                // mShutterCallback fires at exposure and mPicture receives the JPEG; the raw
                // callback is null, so no raw data is requested.
                mCamera.takePicture(mShutterCallback, null, mPicture);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no timer the capture starts at once; otherwise a countdown ticks once a second on
     * mForegroundHandler and the capture is posted for timestamp ms later. Example, 3000 ms:
     * updateTimestamp gets 3, 2 and 1 at 0, 1000 and 2000 ms, the loop is removed at 2100 ms, and
     * takePicture runs at 3000 ms.
     */
    @Override
    public void catchImage() {
          try{
                if (timestamp == 0) {
                   try{
                    if (!isBuzy) {
                        takePicture();
                       }

                   } catch (Exception e) {e.printStackTrace();}
                } else {
                    Runnable captureWithDelay = new Runnable() {
                        @Override
                        public void run() {
                            if (!isBuzy) {
                                takePicture();
                            }
                        }
                    };

                    Runnable timeLoop = new Runnable() {

                        // Whole seconds of the delay; e.g. 2500 ms starts the count at 2.
                        private int timeToStart = (int) (timestamp / 1000);

                        public void run() {
                            AbstractCameraController.updateTimestamp(timeToStart--);
                            mForegroundHandler.postDelayed(this, 1000);
                        }
                    };

                    mForegroundHandler.post(timeLoop);
                    // Removing the loop 900 ms before the shot stops the tick due at the capture
                    // time from running.
                    mForegroundHandler.postDelayed(new Runnable() {
                        public void run() {
                            mForegroundHandler.removeCallbacks(timeLoop);
                        }
                    }, timestamp - 900);

                    // isBuzy is read again when the delay ends, so a capture already running by
                    // then is not doubled.
                    mForegroundHandler.postDelayed(captureWithDelay, timestamp);
                }
            }
            catch(Exception e){
                ShotLightActivity.getInstance().stopCapture();
                e.printStackTrace();
            }

    }

    @Override
    public int getMaxZoom() {
        Camera.Parameters parameters = mCamera.getParameters();
        int maxZoom = 0;
        if (isZoomSupported()) {
            maxZoom = parameters.getMaxZoom();
        }
        return maxZoom;
    }

    @Override
    public void setZoom(int zoom) {
    	try {
    		Camera.Parameters parameters = mCamera.getParameters();
			if (parameters.isZoomSupported()) {
				if (zoom < parameters.getMaxZoom()) {
				    currentZoom = zoom;
					parameters.setZoom(currentZoom);
					mCamera.setParameters(parameters);
				}
			}
    	} catch (Exception e) {
        	e.printStackTrace();
    	}
    }

    /**
     * Applies index 0 of the filtered focus list, so the first supported mode counts as auto.
     */
    private void setFocusModeAuto() {
    	 Camera.Parameters parameters = mCamera.getParameters();
         focusMode = 0;
         parameters.setFocusMode(availableFocusModes.get(focusMode));
         mCamera.setParameters(parameters);
    }
    /**
     * Applies the whitelist's first entry, auto, and resets wbMode to 0 to match it.
     */
    private void setWBModeAuto() {
    	 Camera.Parameters parameters = mCamera.getParameters();
         wbMode = 0;
         parameters.setWhiteBalance(possibleWBModes.get(wbMode));
         mCamera.setParameters(parameters);
    }
    /**
     * Applies the first vendor ISO label under iso_keyword; both come from getIsoValues.
     */
    private void setIsoModeAuto() {
    	 Camera.Parameters parameters = mCamera.getParameters();
         isoMode = 0;
         parameters.set(iso_keyword, isoLabels[isoMode]);
         mCamera.setParameters(parameters);
    }
    /**
     * Applies one manual setting by name. WB and Focus take indexes into the available lists, WB
     * parsed as a double so "2.0" becomes 2. Expo. counts steps up from the minimum: with minimum
     * -12, "12" gives compensation 0. ISO takes the label text; isoMode follows only when the
     * label is found. isBuzy is held during the change and cleared on failure too.
     */
    @Override
    public void set(String name, String value) {
    	try {
	        isBuzy = true;
	        Camera.Parameters parameters = mCamera.getParameters();
	        if (name.equals("WB")) {
	            wbMode = (int) Double.valueOf(value).doubleValue();
	            parameters.setWhiteBalance(availableWBModes.get(wbMode));
	        }
	        if (name.equals("Focus")) {
	            focusMode = Integer.valueOf(value);
	            parameters.setFocusMode(availableFocusModes.get(focusMode));
	        }
	        if (name.equals("Expo.") && minExposure!=null) {
	            expoStep = Integer.valueOf(value);
	            parameters
	                    .setExposureCompensation(expoStep
	                            + (int) minExposure.longValue());
	        }
	        if (name.equals("ISO") && isIsoSupported) {
	        	for (int i = 0; i<isoLabels.length; i++) {
	        		if (value.equals(isoLabels[i]))
	        			isoMode = i;
	        	}
	            parameters.set(iso_keyword, value);
	        }
	        mCamera.setParameters(parameters);
	        // A new autofocus run starts after each change; its result is ignored.
	        mCamera.autoFocus(new  Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success,
                        Camera camera) {
			
			}
		});
	        isBuzy = false;
    	} catch (Exception e) {
    		isBuzy = false;
    		e.printStackTrace();
    	}
    }
    /**
     * Returns the stored index or step rather than reading the camera; -1 for unknown names and
     * for Expo. when exposure compensation is unsupported.
     */
    @Override
    public double get(String name) {
        if (name.equals("WB")) {
            return wbMode;
        }
        if (name.equals("Focus")) {
        	return focusMode;
        }
        if (name.equals("Expo.") && minExposure!=null) {
            return expoStep;
        }
        if (name.equals("ISO") ) {
        	return isoMode;
        }
        return -1;
    }

    /**
     * Each reset is tried on its own, so one failing (such as a missing focus list) does not stop
     * the rest; ISO is reset only when supported, and the exposure step is left as it is.
     */
    @Override
    public void setAllModesAuto() {
        globalMode = "auto";
        isBuzy = true;
        try{
            setFocusModeAuto();
        }
        catch(Exception e){e.printStackTrace();}

        try{
        setWBModeAuto();
        }
        catch(Exception e){e.printStackTrace();}
        try{
        if (isIsoSupported) {
        	setIsoModeAuto();
        }
        }
        catch(Exception e){e.printStackTrace();}
        isBuzy = false;

    }
    /**
     * Only switches globalMode and releases the auto exposure and white balance locks where
     * supported; the stored mode indexes are not applied here.
     */
    @Override
    public void setAllModesManual() {
        isBuzy = true;
        globalMode = "manual";
    	try {
    		Camera.Parameters parameters = mCamera.getParameters();
    		if (parameters.isAutoExposureLockSupported()) {
    			parameters.setAutoExposureLock(false);
    		}
    		if (parameters.isAutoWhiteBalanceLockSupported()) {
    			parameters.setAutoWhiteBalanceLock(false);
    		}
    		mCamera.setParameters(parameters);
    		mCamera.autoFocus(new  Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success,
                        Camera camera) {}
		});
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        isBuzy = false;
    }

    @Override
    public void setTimestamp(long millis) {
        timestamp = millis;
    }

    /**
     * Treats the change as preview flash, with isStill false.
     */
    @Override
    public void setFlash(String mode, Context context) {
    	setFlash(mode, false);
    }

    /**
     * Maps the app's flash choice to a camera mode: while recording, auto and on both become
     * torch; for a still they become auto and on; otherwise they leave the flash off. flash_mode
     * is stored first, so the choice is kept even with no open camera or no flash.
     */
    public void setFlash(String mode, Boolean isStill) {
        flash_mode = mode;
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            // A null flash list means the camera has no flash, so nothing is changed.
            if (parameters.getSupportedFlashModes() == null) {
                return;
            }
            if (mode.equals("flash_auto")) {
                if (!isRecordingVideo()) {
	                parameters.setFlashMode(isStill ? 
	                        Camera.Parameters.FLASH_MODE_AUTO :
                            Camera.Parameters.FLASH_MODE_OFF);

                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }
            }
            if (mode.equals("flash_on")) {
                if (!isRecordingVideo()) {
                    parameters.setFlashMode(
                            isStill ? Camera.Parameters.FLASH_MODE_ON
                                    : Camera.Parameters.FLASH_MODE_OFF);

                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }
            }
            if (mode.equals("flash_off")) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            mCamera.setParameters(parameters);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Runs when the JPEG arrives: the preview is restarted, as Camera.takePicture stops it,
     * preview flash is restored, and the bytes are queued to ImageSavier on the save executor.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            mCamera.startPreview();
            setFlash(flash_mode, false);
            ShotLightActivity.getInstance().stopCapture();
            ImageSavier savier = new ImageSavier(data);
            executor.execute(savier);
        }
    };
    /**
     * Fires at the moment of exposure; the activity is told through onCapture.
     */
    Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            FlurryAgent.logEvent("Taking photo using camera " + cameraPosition);
            ShotLightActivity.getInstance().onCapture();
        }
    };

    @Override
    public void startVideoRecording() {
        try {
            mMediaRecorder = new MediaRecorder();
            setUpMediaRecorder();
            Log.d("video" , "after setup");
            mCamera.unlock();
            Log.d("video" , "after unlock");
            mMediaRecorder.prepare();
            Log.d("video" , "after prepare");
            mMediaRecorder.start();
            Log.d("video" , "after start");
            ShotLightActivity.getInstance().startVideoLight();
            setRecordingVideo(true);
            Log.d("video" , "after true");
            ShotLightActivity.getInstance().onCapture();
            Log.d("video" , "after onCapture");
            FlurryAgent.logEvent("Start recording video");
        } catch (Exception e) {
        	e.printStackTrace();
            Log.d("video rec" , e.toString());
        		if (mCamera != null) mCamera.lock();
            mMediaRecorder.reset();
            if (mMediaRecorder != null) mMediaRecorder.release();
            mMediaRecorder = null;
            Toast.makeText(getContext(), "Can't start recording", Toast.LENGTH_SHORT).show();
            ShotLightActivity.getInstance().stopCapture();
            ShotLightActivity.getInstance().stopVideoRecording();
            ShotLightActivity.getInstance().stopVideoLight();
            setRecordingVideo(false);
            FlurryAgent.logEvent("Start video recording fails");
        } finally {
            setFlash(flash_mode, false);
        }
        setButtonsNotClickable();
    }

    /**
     * Removes non-whitelisted modes from the list it is given, in place, and keeps the rest only
     * when at least two remain, so a single choice disables the picker. focusModes holds display
     * labels at the same indexes as availableFocusModes, which set() and setFocusModeAuto index
     * into.
     */
    private void setFocusModes(List<String> list) {
    	Iterator<String> iter = list.iterator();
    	while (iter.hasNext()) {
    		String str = iter.next();
    		if (!possibleFocusModes.contains(str)) {
    			iter.remove();
    		}
    	}
    	 if ((list.size()) > 1) {
             availableFocusModes = list;
             focusModes = new String[list.size()];
             for (int i = 0; i < focusModes.length; i++) {
                 switch (list.get(i)) {
                      case Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO:
                          focusModes[i] = "cont. video";
                          break;
                      case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
                          focusModes[i] = "cont. picture";
                          break;
                      default:
                          focusModes[i] = list.get(i);
                          break;
                 }
             }
         } else {
             availableFocusModes = null;
             focusModes = null;
         }
    }

    /**
     * Same filtering and index pairing for white balance, with shorter labels for the longer mode
     * names.
     */
    private void setWBModes(List<String> list) {
    	Iterator<String> iter = list.iterator();
    	while (iter.hasNext()) {
    		String str = iter.next();
    		if (!possibleWBModes.contains(str)) {
    			iter.remove();
    		}
    	}
    	 if ((list.size()) > 1) {
             availableWBModes = list;
             wbModes = new String[list.size()];
             for (int i = 0; i < wbModes.length; i++) {
                 switch (list.get(i)) {
                      case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
                          wbModes[i] = "cloudy";
                          break;
                      case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
                          wbModes[i] = "fluor.";
                          break;
                      case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
                          wbModes[i] = "incan.";
                          break;
                      case Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:
                          wbModes[i] = "warm fluor.";
                          break;
                      default:
                          wbModes[i] = list.get(i);
                          break;
                 }
             }
         } else {
             availableWBModes = null;
             wbModes = null;
         }
    }

    /**
     * Releases the camera without stopping the preview or saving settings; shutDownAndSave does
     * both.
     */
    @Override
    public void shutDownCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    public void stopCameraControllerAPI1(){}

    @Override
    public void shutDownAndSave() {
        if (mCamera != null) {
        	mCamera.stopPreview();
        	mCamera.release();
            mCamera = null;
        }
        try {
            notifyLastOpenedCamera();
            // openFileOutput in private mode replaces the file, so only the camera open at
            // shutdown has its settings kept.
            FileOutputStream fos = getContext().openFileOutput("settings", Activity.MODE_PRIVATE);
            saveSettingsToFile(fos);
        	fos.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }

    }

    /**
     * Reads the whole file one byte per char and returns true only when the object for the current
     * camera id holds all four keys; a different camera, a missing key or bad JSON returns false.
     * Fields read before a failure keep their new values.
     */
    private boolean readSettingsFromJSON(FileInputStream fis) {
        boolean result = false;
    	try {
    		StringBuilder sb = new StringBuilder();
    		int c;
		    while ((c = fis.read()) != -1) {
    	         sb.append((char) c);
		    }
		    String jsonString = new String(sb);
		    JSONObject json = new JSONObject(jsonString);
		    JSONObject cam = json.getJSONObject(String.valueOf(cameraPosition));
		    if (cam!=null) {
		    	isoMode = cam.getInt("iso");
		    	expoStep = cam.getInt("expo");
		    	wbMode = cam.getInt("wb");
		    	focusMode = cam.getInt("focus");
                result = true;
		    }
    	} catch (IOException e) {}
    	 catch (JSONException je) {}
    	return result;
    }

    /**
     * Opens camera cameraPosition and prepares it in this order: features and saved indexes, the
     * resolution list, the saved or highest picture size, then preview and texture sizes before
     * startPreview. Camera.open throws RuntimeException when it cannot connect, shown as "Camera
     * is in use" and followed by a release; IOException comes from attaching the preview texture.
     */
    @Override
    public void openCurrentCamera() {

        try {
            mCamera = Camera.open(cameraPosition);
            isCapturing = false;
            mCamera.enableShutterSound(false);
            FlurryAgent.logEvent("opening camera: " + cameraPosition);
            initCameraFeatures();
            findAndSavePossibleResolutions();
            initResolution();
            if (resolution != null) {
                setResolution(resolution);
            }
            setCorrectSizes();
            mCamera.startPreview();
            // Set only after a full open, so a failed open makes the next one reload the features.
            previousCamera = cameraPosition;
        } catch (IOException e) {
            Toast.makeText(super.getContext(), "Can't start preview", Toast.LENGTH_SHORT).show();
        	e.printStackTrace();
        } catch (RuntimeException e) {
            Toast.makeText(super.getContext(), "Camera is in use", Toast.LENGTH_SHORT).show();
        		shutDownCamera();
        		e.printStackTrace();
        }
    }

    /**
     * In Video mode the recording size is picked first and the preview follows its aspect; with no
     * separate video size list, preview and video share ParseUtils' best preview size. In photo
     * mode the preview follows the current picture size set by setResolution. The view is rescaled
     * and its texture attached last, so cameraPreview must be set.
     */
    private void setCorrectSizes() throws IOException {
        Camera.Parameters params = mCamera.getParameters();
        Size previewSize;
        if (getMode().equals("Video")) {
            List<Size> sizes = null;
            sizes = params.getSupportedVideoSizes();
            if (sizes != null) {
                videoSize = chooseVideoSize(sizes);
               previewSize = chooseBigEnoughSize(params.getSupportedPreviewSizes(), videoSize);
                params.setPreviewSize(previewSize.width, previewSize.height);
            } else {
                Size size = ParseUtils.getBestPreviewSize(params.getSupportedPreviewSizes());
                params.setPreviewSize(size.width, size.height);
                videoSize = params.getPreviewSize();
                previewSize = params.getPreviewSize();
            }
        } else {
            photoSize = params.getPictureSize();
            previewSize = chooseBigEnoughSize(params.getSupportedPreviewSizes(),photoSize);
            params.setPreviewSize(previewSize.width, previewSize.height);
        }
        mCamera.setParameters(params);
        setTexture(previewSize);
        mCamera.setPreviewTexture(cameraPreview.getSurfaceTexture());
    }

    /**
     * Full display size in pixels, used as the frame for the manual-capture focus point.
     */
    public void initScreenSizes(){
        Display display = ShotLightActivity.getInstance().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        deviceWith = size.x;
        deviceHeith = size.y;
    }

    /**
     * Picks the size whose height is nearest targetHeight among those within 0.2 of the target
     * aspect ratio, falling back to the nearest height overall. Example: target 1920x1080 (1.78)
     * with 1280x720 and 1440x1080 drops 1440x1080 (1.33) and returns 1280x720. Null sizes give
     * null.
     */
    private Size getOptimalSize(List<Size> sizes, int targetWidth,
            int targetHeight) {
        final double ASPECT_TOLERANCE = 0.2;
        double targetRatio = (double) targetWidth / targetHeight;
        if (sizes == null) {
            return null;
        }
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeightTmp = targetHeight;
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - targetHeightTmp) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeightTmp);
            }
        }
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeightTmp) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeightTmp);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Does its work only when the camera id changed since the last open. Saved indexes are loaded
     * or reset to -1, then the ISO, white balance and focus lists are rebuilt and exposure steps
     * are derived from the compensation range.
     */
    private void initCameraFeatures() throws IOException {
        Camera.Parameters params = mCamera.getParameters();
        if (previousCamera == null || previousCamera != cameraPosition) {
            minExposure = (long) params.getMinExposureCompensation();
            maxExposure = (long) params.getMaxExposureCompensation();
        
	        try {
	        	FileInputStream fis = getContext().openFileInput("settings");
                if (!readSettingsFromJSON(fis)) {
                    isoMode = -1;
                    wbMode = -1;
                    focusMode = -1;
                    this.expoStep = -1;
                }
                fis.close();
	        } catch (FileNotFoundException ex) {
                isoMode = -1;
                wbMode = -1;
                focusMode = -1;
                this.expoStep = -1;
            }
            
            getIsoValues();
            List<String> wbModes = params.getSupportedWhiteBalance();
            if (wbModes != null) {
                setWBModes(wbModes);
            } else {
                this.wbModes = null;
                availableWBModes = null;
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null) {
                setFocusModes(focusModes);
            } else {
                this.focusModes = null;
                availableFocusModes = null;
            }
            if (minExposure != maxExposure) {
                float expoStepf = params.getExposureCompensationStep();

                // A reported step of 0 is replaced by 1/3 EV, so setExposureSteps never gets a
                // zero step.
                if (expoStepf == 0) {
                    expoStepf = (float) 1 / 3;
                }
                setExposureSteps((int) minExposure.longValue(),
                        (int) maxExposure.longValue(), expoStepf);
            } else {
                // When both bounds are 0 there is no compensation; a null minExposure is what
                // set() and get() read as Expo. unsupported.
                minExposure = null;
            }
        }
    }

    /**
     * Prefers the user's choice under resolution0 or resolution1 and falls back to the highest
     * resolution saved by findAndSavePossibleResolutions; other camera ids leave resolution
     * unchanged.
     */
    private void initResolution() {
        SharedPreferences sp = ShotLightActivity.getInstance().getSharedPreferences("res", Activity.MODE_PRIVATE);
        if (cameraPosition == 0) {
            String s = sp.getString("resolution0", null);
            if (s != null) {
                resolution = s;
            }
            else {
                resolution = sp.getString(HIGHEST_PHOTO_RESOLUTION_BACK_CAMERA, null);
            }
        }

        else if (cameraPosition == 1) {
            String s = sp.getString("resolution1", null);
            if (s != null) {
                resolution = s;
            }
            else {
                resolution = sp.getString(HIGHEST_PHOTO_RESOLUTION_FRONT_CAMERA, null);
            }
        }
    }

    /**
     * Parses "heightxwidth" and passes width then height, e.g. "3000x4000" sets a 4000x3000
     * picture. A malformed string throws NumberFormatException, which openCurrentCamera handles as
     * its RuntimeException case.
     */
    private void setResolution(String s) {
        String[] ress = s.split("x");
        int h = Integer.parseInt(ress[0]);
        int w = Integer.parseInt(ress[1]);
        setPictureSize(w, h);
    }

    /**
     * The size goes to the camera as given; Camera.setParameters throws RuntimeException when the
     * camera rejects it.
     */
    private void setPictureSize(int ww, int hh) {
        Camera.Parameters cp = mCamera.getParameters();
        List<Camera.Size> supportedPictureResolutions = cp
                .getSupportedPictureSizes();
        cp.setPictureSize(ww, hh);
        mCamera.setParameters(cp);
    }

    // Camera change
    @Override
    public void changeCamera(int cameraID) {
    	if (isRecordingVideo()) {
    		ShotLightActivity.getInstance().stopVideoRecording();
    	}
		if (cameraID > Camera.getNumberOfCameras()-1) {
			cameraPosition = 0;
		}
		if (mCamera != null) {
	        mCamera.release();
		}
		openCurrentCamera();
    }

    /**
     * Steps currentZoom up by one and stops at the maximum; failures are printed.
     */
    @Override
    public void increaseZoom() {
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.isZoomSupported()) {
                if (currentZoom < parameters.getMaxZoom()) {
                    currentZoom ++;
                    parameters.setZoom(currentZoom);
                    mCamera.setParameters(parameters);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps currentZoom down by one and stops at 0; failures are printed.
     */
    @Override
    public void decreaseZoom() {
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.isZoomSupported()) {
                if (currentZoom > 0) {
                    currentZoom --;
                    parameters.setZoom(currentZoom);
                    mCamera.setParameters(parameters);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The camera opens only once the preview surface exists; the activity then applies its grid,
     * sound and resolution settings and auto mode.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
            int height) {
    	openCurrentCamera();
        ShotLightActivity.getInstance().setGridAndSoundAndResolution(cameraPreview);
        ShotLightActivity.getInstance().setAutoMode();
    }

    /**
     * Reattaches the current texture and re-registers this listener; preview sizes and scaling are
     * not recomputed.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
            int height) {
    	try {
	    	if (mCamera!=null) {
	    		if (cameraPreview !=null) {
	    			mCamera.setPreviewTexture(cameraPreview.getSurfaceTexture());
	    			setSurfaceTexture(cameraPreview);
	    		}
	    	}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Releases the camera and saves settings; returning false tells TextureView not to release the
     * SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    	shutDownAndSave();
    	return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Scales the view so the preview keeps its aspect. aRatio is the view's long side over its
     * short side, and previewSize is landscape. Example: a 1080x1440 view (1.33) with a 1920x1080
     * preview (1.78) gives deltaY = (int)(1.78*1080)/1440 = 1920/1440 = 1.33, stretching the
     * height about the centre; equal ratios leave the scale at 1.
     */
    private void setTexture(Size previewSize) {
        try {
            Matrix matrix = new Matrix();
            int viewWidt = cameraPreview.getWidth();
            int viewHeight = cameraPreview.getHeight();

            float aRatio = viewWidt > viewHeight ? (float) viewWidt / viewHeight
                    : (float) viewHeight / viewWidt;
            float pRatio = (float) previewSize.width / previewSize.height;
            float deltaX = 1f, deltaY = 1f;
            if (pRatio > aRatio) {
                deltaY = (float) ((int) (((float) previewSize.width / previewSize.height)
                        * viewWidt)) / viewHeight;

            } else if (pRatio < aRatio) {
                deltaX = (float) ((int) (viewHeight / ((float) previewSize.width / previewSize.height)))
                        / viewWidt;
            }

            matrix.setScale(deltaX, deltaY, viewWidt / 2, viewHeight / 2);
            // Display orientation is fixed at 90 degrees whatever the camera or device rotation.
            mCamera.setDisplayOrientation(90);
            cameraPreview.setTransform(matrix);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Writes {"<cameraPosition>": {"iso", "expo", "wb", "focus", "flash"}}, the shape
     * readSettingsFromJSON reads; closing the writer also closes the FileOutputStream beneath it.
     */
    private void saveSettingsToFile(FileOutputStream fos) throws IOException {
        JsonWriter writer = new JsonWriter(
                new OutputStreamWriter(fos));
        writer.beginObject();
        writer.name(String.valueOf(cameraPosition));
        writer.beginObject();
        writer.name("iso");
        writer.value(isoMode);
        writer.name("expo");
        writer.value(expoStep);
        writer.name("wb");
        writer.value(wbMode);
        writer.name("focus");
        writer.value(focusMode);
        writer.name("flash");
        writer.value(flash_mode);
        writer.endObject();

        writer.endObject();
        writer.flush();
        writer.close();
    }

    /**
     * Configures the recorder in the order MediaRecorder needs: camera and sources, then output
     * format, then file, a 10 Mbit/s bit rate at 30 fps and size, then H.264 and AAC encoders, and
     * last the orientation hint. The file goes in DCIM/ShotLight, named by
     * ParseUtils.getNameForFile.
     */
    private void setUpMediaRecorder() throws IOException {

        SharedPreferences sp = ((Activity) getContext()).getPreferences(Activity.MODE_PRIVATE);
        File direct = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).getAbsolutePath()
                        + "/ShotLight");
        if (!direct.exists()) {
            direct.mkdirs();
        }
        int videoNumber = ParseUtils.getLastVideoNumber(direct) + 1;
        if (videoNumber == 0) {
            videoNumber = sp.getInt("videoNumber", 0);
        }
        File videoFile = new File(direct.getAbsolutePath(),
                VIDEO_FILENAME_PREFIX + "_" + ParseUtils.getNameForFile()
                        + ".mp4");
        videoFile.createNewFile();
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(videoFile.getAbsolutePath());
        mMediaRecorder.setVideoEncodingBitRate(10000000);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(videoSize.width, videoSize.height);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setOutputFile(videoFile.getAbsolutePath());
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraPosition, cameraInfo);
        int rotationDegree;
        // Rotation = sensor orientation plus the device orientation for the back camera, and minus
        // it for the front camera. Example: back sensor 90 with orientation 270 gives 360, which
        // is folded to 0; back sensor 270 turned 180 gives 450, folded to 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            rotationDegree = cameraInfo.orientation + ShotLightActivity.currentOrientation;
        }
        else {
            rotationDegree = cameraInfo.orientation - ShotLightActivity.currentOrientation;
        }
        // The sum can leave 0..359 (e.g. -90 or 450) and is folded back into it, as
        // setOrientationHint accepts only 0, 90, 180 or 270.
        rotationDegree = (rotationDegree + 360) % 360;
        mMediaRecorder.setOrientationHint(rotationDegree);
    }

    /**
     * Saves one JPEG on the save executor: clears isBuzy so the next capture may start, decodes
     * and rotates the bytes, makes a 55x55 thumbnail, writes the full image and informs the
     * activity. On OutOfMemoryError it retries from a downsampled decode. isSavingPhoto is true
     * while this runs.
     */
    private class ImageSavier implements Runnable {
        byte[] data;

        ImageSavier(byte[] data){
            this.data = data;
        }

        @Override
        public void run() {
            stopCapturingPhoto();
            isBuzy = false;
            isSavingPhoto = true;
        {
            FileOutputStream ostream = null;
            try {
                File direct = null;
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("res", Activity.MODE_PRIVATE);
                // Storage choice from the "res" preferences: "device" (DCIM/ShotLight, the
                // default) or "sdcard" (ShotLight at the external storage root).
                String storageLocation = sharedPreferences.getString("storage", "device");
                if(storageLocation.equals("device")) {
                    direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/ShotLight");
                }
                else if(storageLocation.equals("sdcard")){
                    direct = new File(Environment.getExternalStorageDirectory(),"ShotLight");
                }

                if (!direct.exists() && !direct.isDirectory()) {
                    direct.mkdir();
                }

                SharedPreferences sp = ShotLightActivity.getInstance().getPreferences(Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                File imageFile = new File(direct.getAbsolutePath(),CAPTURE_FILENAME_PREFIX + "_"+ParseUtils.getNameForFile()+".jpg");
                imageFile.createNewFile();

                try {
                    ostream = new FileOutputStream(imageFile);
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                        // The camera may be released by now (the screen stopped): the saver goes
                        // by the JPEG's own size.
                        try {
                            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            Matrix matrix = new Matrix();
                            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                            Camera.getCameraInfo(cameraPosition, cameraInfo);
                            int rotationDegree;
                            // Same rotation rule as setUpMediaRecorder, but the sum is not folded
                            // into 0..359; Matrix.postRotate accepts any angle, so 450 turns the
                            // same as 90.
                            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                rotationDegree = cameraInfo.orientation + ShotLightActivity.currentOrientation;
                            }
                            else {
                                rotationDegree = cameraInfo.orientation - ShotLightActivity.currentOrientation;
                            }
                            matrix.postRotate(rotationDegree);
                            // The thumbnail comes from the unrotated bitmap and is rotated with
                            // the same matrix.
                            createThumbnailForLastPhoto(bmp, matrix);
                            // createBitmap with the matrix builds the rotated copy, with filtering
                            // on.
                            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                            // Quality 100 re-encodes the rotated pixels, so the file holds the new
                            // bitmap rather than the camera's original bytes.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                            onImageSaved(imageFile, ShotLightActivity.getInstance());
                            onImageProcess(ShotLightActivity.getInstance().getCurrentLocation());
                            if (ostream != null) {
                                ostream.flush();
                            }
                            FlurryAgent.logEvent("Photo saved with API1");
                            // The saved file's bytes are also passed to the activity through
                            // setResultForAnotherApp.
                            ShotLightActivity.getInstance().setResultForAnotherApp(
                                    ParseUtils.readFile(imageFile));
                        } catch (OutOfMemoryError t) {
                            // Retry with a downsampled decode
                            Matrix matrix = new Matrix();
                            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                            Camera.getCameraInfo(cameraPosition, cameraInfo);
                            int rotationDegree;
                            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                rotationDegree = cameraInfo.orientation + ShotLightActivity.currentOrientation;
                            }
                            else {
                                rotationDegree = cameraInfo.orientation - ShotLightActivity.currentOrientation;
                            }
                            matrix.postRotate(rotationDegree);
                            Bitmap bmp;
                            // The bounds come first, so the loop sees the JPEG's size.
                            opt.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                            opt.inJustDecodeBounds = false;
                            // Example: a 4000x3000 JPEG targets 2000x1500. At scale 1, 4000/1/2 =
                            // 2000 and 3000/1/2 = 1500 both pass, so scale becomes 2; then
                            // 4000/2/2 = 1000 fails, so inSampleSize is 2 and the decode is
                            // 2000x1500.
                            final int REQUIRED_WIDTH = opt.outWidth / 2;
                            final int REQUIRED_HEIGHT = opt.outHeight / 2;
                            int scale = 1;

                            while (opt.outWidth / scale / 2 >= REQUIRED_WIDTH
                                    && opt.outHeight / scale / 2 >= REQUIRED_HEIGHT) {
                                scale *= 2;
                            }
                            opt.inSampleSize = scale;

                            bmp = BitmapFactory.decodeByteArray(data, 0, data.length,
                                    opt);
                            createThumbnailForLastPhoto(bmp, matrix);
                            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                            onImageSaved(imageFile, ShotLightActivity.getInstance());
                            onImageProcess(ShotLightActivity.getInstance().getCurrentLocation());
                            if (ostream != null) {
                                ostream.flush();
                            }
                            FlurryAgent.logEvent("Photo saved with oom exception, size cropped");
                        }
                } catch (OutOfMemoryError ex) {
                    FlurryAgent.logEvent("OOM error during saving photo");
                }
                finally {
                    // The stream is closed on every path that opened it, both out-of-memory cases
                    // included.
                    if (ostream != null) {
                        ostream.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                FlurryAgent.logEvent("IO error during saving photo");
            }
        }
        // Cleared once the save block ends, whether or not the image was written.
        isSavingPhoto=false;
        }


    }
    /**
     * Crops the centre to 55x55 with ThumbnailUtils.extractThumbnail, applies the photo's rotation
     * and hands the result to updatePhotoPreview; failures are printed and the save goes on.
     */
    private void createThumbnailForLastPhoto(Bitmap bmp, Matrix matrix){
        try {
            Bitmap thumb = ThumbnailUtils.extractThumbnail(bmp, 55, 55);
            thumb = Bitmap.createBitmap(thumb, 0, 0, 55, 55, matrix, true);
            updatePhotoPreview(thumb);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
