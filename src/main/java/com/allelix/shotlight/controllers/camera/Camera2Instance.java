/*
 * Drives one Android camera2 device as a process-wide singleton: it opens a camera, picks preview,
 * still and video sizes from the stream configuration map, and hands its capabilities (ISO labels,
 * exposure range, white-balance and focus presets, zoom steps) to the controller. openCamera reads
 * the characteristics and builds the output surfaces. The device state callback then creates a
 * preview or record request in mRequestBuilder plus a capture session, and the session's
 * onConfigured applies auto or manual settings and starts the repeating preview. Setters edit
 * mRequestBuilder and resend it, with the shared isBuzy flag keeping many of them from
 * overlapping. Stills run catchImage, catchStill, an optional precapture state machine,
 * performCapturing, the ImageReader and finally CapturedImageSaver.
 */
package com.allelix.shotlight.controllers.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import com.allelix.shotlight.activities.ShotLightActivity;
import com.allelix.shotlight.activities.customviews.CameraTextureView;
import com.allelix.shotlight.activities.utils.ParseUtils;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Requires API level 21 for camera2. Methods mostly reach state through the static resource, and
 * getInstance returns that same object, so unqualified field access and resource-qualified access
 * read the same fields.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Instance {
    /**
     * File names are built as prefix, underscore, ParseUtils.getNameForFile() and extension:
     * videos as ShotlightVideo_<name>.mp4 in setUpMediaRecorder, stills as Shotlight_<name>.jpg in
     * CapturedImageSaver.
     */
    private static final String VIDEO_FILENAME_PREFIX = "ShotlightVideo";
    private static final String CAPTURE_FILENAME_PREFIX = "Shotlight";
    /**
     * The single instance, created lazily by getInstance. The static nested CapturedImageSaver
     * reaches the controller, characteristics and rotation angle through it.
     */
    private static Camera2Instance resource;
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Set by setController. openCamera writes the capability flags (isManualFocusSupported,
     * isSupportedManualExpo, isIsoSupported) and preset labels into it, and the rest of the class
     * reads those flags back.
     */
    private transient CameraControllerAPI2 controller;
    private Context context;
    /**
     * Assigned in the device callback's onOpened. shutDownCamera and stopRecordingVideo close it
     * and null it; onDisconnected and onError close it but leave the field set.
     */
    public CameraDevice currentCamera;
    /**
     * Assigned in onConfigured and nulled when the device is lost, fails or is shut down. While it
     * is null, setRepeatingRequest sends nothing and catchImage ignores the shutter.
     */
    public CameraCaptureSession session;
    public transient CameraTextureView cameraTexture;
    /**
     * Recording size chosen in openCamera by hardware level. It sets the aspect ratio of the video
     * preview and the MediaRecorder video size.
     */
    private Size videoSize;
    /**
     * Zoom levels as percentages, where 100 means 1x. A zoom step passed to setZoom is an index
     * into this list, and the list is null when the camera reports no digital zoom.
     */
    private List<Integer> zoomRatios;
    /**
     * Size of the JPEG ImageReader in Photo mode and the target aspect ratio for the photo
     * preview. It starts as the largest JPEG output and is replaced by a saved resolution when one
     * exists.
     */
    Size largestSize;
    public transient CameraManager cameraManager;
    public CameraCharacteristics currentCharacteristics;
    private Size mPreviewSize;
    /**
     * Sensor pixel rectangle from the characteristics. The zoom crop region and the touch metering
     * rectangle are both computed in this coordinate space.
     */
    public Rect activeArraySize;
    public float maxZoom;
    /**
     * Preview target wrapping the view's SurfaceTexture. openCamera, createPhotoRequest and
     * createVideoRequest each rebuild it, and startVideoRecording passes it to the recording
     * session.
     */
    private Surface previewSurface;
    private boolean isFrontCamera;
    public MediaRecorder mMediaRecorder;
    /**
     * An additional thread for running tasks that shouldn't block the UI.
     */
    private HandlerThread mBackgroundThread;
    /**
     * A {@link Handler} for running tasks in the background.
     */
    private Handler mBackgroundHandler;
    /**
     * Handler on the main looper. View transforms, thumbnail updates and the self-timer countdown
     * are posted here.
     */
    private Handler mForegroundHandler;
    /**
     * The one preview or record request that the setters edit. setRepeatingRequest builds and
     * resends it, and setUpPhotoCaptureRequest copies AF, AWB and compensation values from it into
     * each still request.
     */
    public CaptureRequest.Builder mRequestBuilder;
    /**
     * JPEG reader that holds at most two images at once. In Photo mode its surface is one of the
     * session outputs.
     */
    public ImageReader mCaptureBuffer;
    /**
     * Position of the precapture state machine in precaptureCallback. catchStill sets it to
     * STATE_WAITING_LOCK and process() moves it forward.
     */
    private transient int mState;
    /**
     * Last touch metering rectangle from setFocusArea. loadSettings and setUpPhotoCaptureRequest
     * reuse it for AF, AE and AWB regions where the device supports regions.
     */
    private MeteringRectangle[] autoArea;
    private CameraCaptureSession.StateCallback mSessionListener;
    private CameraDevice.StateCallback mStateCallback;
    /**
     * Attached to each still capture. When the still starts, it tells the controller and, in auto
     * focus mode, sets an AF start trigger on the preview builder, which reaches the camera only
     * when that builder is next built and sent.
     */
    CameraCaptureSession.CaptureCallback pictureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            controller.onCapturing();
            if (getFocusMode().equals("auto")){
                mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            }
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    };
    /**
     * Instances come only from getInstance, apart from the fallback inside loadSettings.
     */
    private Camera2Instance() {
    }
    /**
     * Last flash choice. setFlashMode recognizes "flash_off", "flash_on" and "flash_auto";
     * loadSettings and the JPEG callback reapply it to the preview.
     */
    private String flash_mode="flash_off";
    /**
     * The first call builds the instance and keeps that call's Context; later calls ignore their
     * argument. If listing camera ids fails, a toast is shown but the half-built instance is still
     * stored and returned, so later calls do not retry.
     */
    public static Camera2Instance getInstance(Context context){
        if (resource==null)
            try {
                resource=new Camera2Instance();
                resource.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                resource.availableCameraIds = resource.cameraManager.getCameraIdList();
                resource.context = context;
            } catch (CameraAccessException e) {
                Toast.makeText(context.getApplicationContext(), "Can't access camera", Toast.LENGTH_SHORT).show();
            }
        return resource;
    }
    /**
     * Filled once by getInstance from the camera manager.
     */
    public String[] availableCameraIds;
    /**
     * Null when the camera reports no sensitivity range. openCamera then sets isIsoSupported to
     * false and builds no ISO labels.
     */
    public Range<Integer> isoRange;
    /**
     * Current sensitivity. It follows the camera's own value in auto exposure, is set by setISO in
     * manual mode, and is reset to the range's lower bound when a different camera is opened.
     */
    private int iso=100;
    /**
     * Exposure time limits in nanoseconds. When present, they enable the manual shutter and become
     * the controller's minExposure and maxExposure.
     */
    public Range<Long> exposureRange;
    /**
     * Shortest frame duration in nanoseconds for the chosen preview size. createVideoRequest
     * writes it as SENSOR_FRAME_DURATION.
     */
    public long minFrameDuration;
    /**
     * A plain flag, not a lock. It is set and cleared on whatever thread runs the method, and
     * guarded calls simply return when they find it set.
     */
    public boolean isBuzy;
    /**
     * Exposure time in nanoseconds, kept in the same way as iso: copied from results in auto mode
     * and applied in manual mode.
     */
    private long exposureTime;
    /**
     * Camera state: Showing camera preview.
     */
    private static final int STATE_PREVIEW = 0;
    /**
     * Camera state: Waiting for the focus to be locked.
     */
    private static final int STATE_WAITING_LOCK = 100;
    /**
     * The state numbers only need to be distinct; only mState is compared against them.
     */
    private static final int STATE_WAITING_PRECAPTURE = 200;
    private static final int STATE_WAITING_NON_PRECAPTURE = 300;
    private static final int STATE_PICTURE_TAKEN = 400;
    /**
     * Preview result listener. While exposure or focus is automatic, it copies the camera's chosen
     * exposure time, ISO and focus distance, so that switching to manual (which re-applies these
     * stored values) starts from what the camera was using.
     */
    CameraCaptureSession.CaptureCallback repeatingCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            try {
                // A missing key makes get() return null, and unboxing that null into a primitive
                // field throws NullPointerException. The empty catch below swallows it, so that
                // frame's values are skipped.
                if (getExposureMode().equals("auto")){
                    if (controller.isSupportedManualExpo&&result!= null)
                        exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    if (controller.isIsoSupported&&result!= null)
                        iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                }
                if (getFocusMode().equals("auto")){
                    if (controller.isManualFocusSupported&&result!= null) {
                        focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                    }
                }
            }catch (NullPointerException e){
            }
        }
    };
    /**
     * Holds the original callback so openCamera can restore repeatingCallback after a LEGACY
     * camera has nulled it.
     */
    private final CameraCaptureSession.CaptureCallback autoValuesCallback = repeatingCallback;
    /**
     * Self-timer delay in milliseconds, where 0 means capture at once. catchImage reads it, and
     * shutDownCamera resets it.
     */
    private long timestamp=0;
    public Range<Integer> exposureCompensationRange;
    /**
     * Holds a subset of 30, 240 and 120 in the order the device ranges reveal them.
     */
    public List<Integer> availableFPS;
    /**
     * Preset white-balance constants. Index i matches the label in controller.wbModes[i].
     */
    public ArrayList<Integer> availableWBModes;
    /**
     * Preset AF constants, indexed like controller.focusModes and by setFocusModeValue. Null when
     * the lens supports manual focus or offers fewer than two presets.
     */
    public List<Integer> availableFocusModes;
    /**
     * Still request for the capture in progress. catchImage builds it and the JPEG callback clears
     * it.
     */
    private CaptureRequest.Builder photoCaptureRequest;
    /**
     * Id of the last opened camera. Opening a different id resets the white-balance, compensation
     * and focus choices, the ISO and the focus distance.
     */
    private String previousCamera;
    /**
     * Lens focus distance in diopters, as used by LENS_FOCUS_DISTANCE, where 0 is infinity.
     */
    private float focusDistance;
    /**
     * Counts precapture results that did not move the state machine forward. A value above 10
     * makes the next result capture regardless of state.
     */
    private int countOfRepeating=0;
    /**
     * State machine for auto-mode stills. It starts in STATE_WAITING_LOCK, waits for AF to stop
     * scanning and AE to settle, then calls performCapturing. A stuck sequence is cut short by the
     * countOfRepeating limit.
     */
    CameraCaptureSession.CaptureCallback precaptureCallback = new CameraCaptureSession.CaptureCallback() {

        // Each preview result either advances mState, bumps countOfRepeating, or takes the
        // picture. Example: AF reports ACTIVE_SCAN for eleven results, so the count reaches 11,
        // and the twelfth result triggers the forced capture at the top, whatever the state.
        private void process(CaptureResult result) {
            // Checked before the null check and the switch. After a forced capture, mState is
            // STATE_PREVIEW, which no case matches, so the same result does nothing more.
            if (countOfRepeating>10) {
                mState = STATE_PREVIEW;
                try {
                    performCapturing();
                } catch (CameraAccessException e) {
                    canCapture = true;
                    controller.onPictureCaptureException(e);
                }finally {
                    countOfRepeating =0;
                }
            }
            // The two callbacks below already filter out null results; this guard only protects
            // the switch when process is reached another way.
            if (result == null) return;
            switch (mState) {
                case STATE_WAITING_LOCK: {
                    try {
                        // If the AF state is missing, the comparison below unboxes null and throws
                        // NullPointerException. The catch then treats it like unsettled AE: it
                        // counts and sends another request.
                        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        if (CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN == afState) {
                            countOfRepeating++;
                            break;
                        }
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // A missing AE state is taken as ready. CONVERGED or LOCKED also moves
                        // straight to the final wait, skipping STATE_WAITING_PRECAPTURE.
                        if (aeState == null ||
                                aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                                aeState == CaptureResult.CONTROL_AE_STATE_LOCKED) {
                            mState = STATE_WAITING_NON_PRECAPTURE;
                        } else {
                            countOfRepeating++;
                            // Sends one more capture of the current builder, with the precapture
                            // trigger still START, so a fresh result comes back into this
                            // callback.
                            runPrecaptureSequence();
                        }
                    }catch (NullPointerException e){
                        countOfRepeating++;
                        runPrecaptureSequence();
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        mState = STATE_WAITING_NON_PRECAPTURE;
                    }else
                        countOfRepeating++;
                    break;
                }
                // Keeps waiting while AE still reports PRECAPTURE and the count is at most 10. Any
                // other state, or a count of 11 or more, takes the picture now.
                case STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE&&countOfRepeating<=10) {
                        countOfRepeating++;
                        break;
                    }
                    // Set before the capture, so results still in flight from the old repeating
                    // request match no case and are ignored.
                    mState = STATE_PICTURE_TAKEN;
                    try {
                        performCapturing();
                    } catch (CameraAccessException e) {
                        canCapture = true;
                        controller.onPictureCaptureException(e);
                    }finally {
                        countOfRepeating =0;
                    }
                    break;
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            if (partialResult != null)
                process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            if (result != null)
                process(result);
        }
    };
    /**
     * Sensor orientation in degrees, from SENSOR_ORIENTATION. CapturedImageSaver adds it into the
     * rotation of saved stills.
     */
    private int rotationAngle;
    /**
     * Ties the camera to the preview view's lifetime. When the surface appears, the controller
     * opens the current camera; when it is destroyed, the camera shuts down.
     */
    private TextureView.SurfaceTextureListener cameraTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // mPreviewSize is null until a camera has been opened once, so the first surface has
            // no transform to reapply.
            if (resource.mPreviewSize != null) {
                setSurfaceTexture(resource.mPreviewSize);
            }
            if (controller != null) {
                controller.onTextureAvailable();
                controller.openCurrentCamera();
                ShotLightActivity.getInstance().setAutoMode();
            }
            ShotLightActivity.getInstance().setTextureAvailable();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            if (resource.mPreviewSize != null) {
                setSurfaceTexture(resource.mPreviewSize);
            }
            if (controller != null) {
                controller.onTextureAvailable();
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            shutDownCamera();
            return  true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Returns the smallest-area choice that is at least as wide and as tall as the view. Example:
     * choices 1920x1080, 1280x720 and 640x480 with a 1000x700 view keep the first two, and
     * 1280x720 wins. If none fit, choices[0] is returned, so choices must not be empty.
     */
    static Size chooseBigEnoughSize(Size[] choices, int textureViewWidth, int textureViewHeight) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        for (Size option : choices) {
            if (option.getWidth() >= textureViewWidth && option.getHeight() >= textureViewHeight)
                bigEnough.add(option);
        }
        // Pick the smallest of those, assuming we found any
        if (bigEnough.size() > 0)
            return Collections.min(bigEnough, new CompareSizesByArea());
        else {
            Log.e("Surface changing", "Couldn't find any suitable preview size");
            return choices[0];
        }

    }

    /**
     * Takes the first size in map order whose width is exactly 16/9 of its height (integer math)
     * with height at most 1080. Example: 1920x1080 passes (1080*16/9 = 1920), and 3840x2160 fails
     * on height. The first match is not necessarily the largest one.
     */
    private static Size chooseVideoSize(Size[] choices) {
        for (Size size : choices) {
            if (size.getWidth() == size.getHeight() * 16 / 9 && size.getHeight() <= 1080)
                return size;
        }
        return chooseVideo_4_3(choices);
    }

    /**
     * Same test at 4:3. Example: 1440x1080 passes (1080*4/3 = 1440), and so does 640x480. With no
     * match it logs and returns the last choice, so choices must not be empty.
     */
    private static Size chooseVideo_4_3(Size[] choices) {
        for (Size size : choices) {
            if (size.getWidth() == size.getHeight() * 4 / 3 && size.getHeight() <= 1080)
                return size;
        }
        Log.e("Setting size for video", "Couldn't find any suitable video size");
        return choices[choices.length - 1];
    }

    /**
     * Keeps sizes with the aspect ratio of aspectRatio, checked with integer math, and a width at
     * least the given width, then returns the smallest by area. Example: aspectRatio 4000x3000 and
     * width 1080 accept 1440x1080 (1440*3000/4000 = 1080). With no match it returns choices[0].
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        // Collect the supported resolutions with the requested aspect ratio that are at least as wide as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            if (option.getHeight() == option.getWidth() * h / w &&
                    option.getWidth() >= width)
                bigEnough.add(option);
        }

        // Pick the smallest of those, assuming we found any
        if (bigEnough.size() > 0)
            return Collections.min(bigEnough, new CompareSizesByArea());
        else {
            Log.e("Preview size", "Couldn't find any suitable preview size");
            return choices[0];
        }
    }

    public void setController(AbstractCameraController controller){
        // The cast throws ClassCastException for any controller that is not a
        // CameraControllerAPI2.
        this.controller = (CameraControllerAPI2) controller;
    }

    /**
     * Opening is driven by the texture: once this listener is attached, the texture becoming
     * available opens the camera through the controller.
     */
    public void setSurfaceTexture(CameraTextureView textureView) {
        resource.cameraTexture = textureView;
        resource.cameraTexture.setSurfaceTextureListener(cameraTextureListener);
    }

    /**
     * Scales and crops the still to 55x55, then applies the same rotation matrix used for the
     * saved file. The result is posted to the main looper, where the controller updates the
     * preview thumbnail.
     */
    private static void createThumbnailFromLastPhoto(final Bitmap bmp, Matrix matrix) {
        final Bitmap tumbnail = ThumbnailUtils.extractThumbnail(bmp, 55, 55);
        Bitmap thumb = Bitmap.createBitmap(tumbnail, 0, 0, 55, 55, matrix, true);
        resource.mForegroundHandler.post(new Runnable() {
            @Override
            public void run() {
                resource.controller.updatePhotoPreview(thumb);
            }
        });
    }

    public void removeSurfaceTexture() {
        // Until setSurfaceTexture is called again, openCamera, createPhotoRequest and
        // createVideoRequest cannot build a preview surface.
        resource.cameraTexture = null;
    }

    /**
     * Needs setController, initializeThreads and an available texture first. It reads every
     * characteristic it needs, pushes capabilities to the controller, prepares the surfaces, and
     * then requests the device. The session is built asynchronously in the state callback on
     * mBackgroundHandler, and while isBuzy is set the whole call does nothing.
     */
    public void openCamera(String cameraID) {
        if (!resource.isBuzy) {
            if (controller != null) {
                // Stays set through opening and is cleared by the session's onConfigured, or when
                // the open fails. Until then other guarded calls, and later openCamera calls, are
                // ignored.
                resource.isBuzy =true;
                try {
                    resource.currentCharacteristics = resource.cameraManager.getCameraCharacteristics(cameraID);
                    // Only logs an analytics event for the facing direction; nothing else depends
                    // on it.
                    if (currentCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                        FlurryAgent.logEvent("Open front camera API2");
                    } else {
                        FlurryAgent.logEvent("Open back camera API2");
                    }

                    if (resource.currentCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)== CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY){
                        // Without this callback preview results are not read back, so exposure
                        // time, ISO and focus distance stop following the automatic values on a
                        // LEGACY camera. Any other camera gets it back.
                        resource.repeatingCallback=null;
                    } else {
                        resource.repeatingCallback = resource.autoValuesCallback;
                    }

                    resource.previewSurface = new Surface(resource.cameraTexture.getSurfaceTexture());

                    StreamConfigurationMap map = resource.currentCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    // Largest JPEG output by area. It becomes the still size unless a saved
                    // resolution replaces it just below.
                    resource.largestSize = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new CompareSizesByArea());

                    // Camera ids are parsed as integers, so a non-numeric id throws
                    // NumberFormatException, which the catch below does not handle.
                    initResolution(Integer.parseInt(cameraID));
                    // A stored "HxW" string overrides largestSize, which sizes the JPEG reader and
                    // the photo preview aspect.
                    if (resolution!=null)
                        setResolution(resolution);
                    // Used only to look up minFrameDuration; the preview actually shown is chosen
                    // later by chooseOptimalSize.
                    Size smallestPreview = chooseBigEnoughSize(map.getOutputSizes(SurfaceTexture.class), resource.cameraTexture.getMeasuredWidth(), resource.cameraTexture.getMeasuredHeight());

                    findAndSavePossibleResolutions();
                    // FULL-level cameras look for 16:9 first and fall back to 4:3. Every other
                    // level uses only the 4:3 search and its fallback.
                    if (resource.currentCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                        resource.videoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
                    }else{
                        resource.videoSize = chooseVideo_4_3(map.getOutputSizes(MediaRecorder.class));
                    }

                    resource.minFrameDuration = map.getOutputMinFrameDuration(SurfaceTexture.class, smallestPreview);

                    // Stays 0 when the key is absent. Under camera2, a zero minimum focus distance
                    // means the lens is fixed-focus, so both cases take the preset-focus branch
                    // below.
                    float minFocusDistance=0;
                    if (resource.currentCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)!=null) {
                       minFocusDistance = resource.currentCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                    }

                    resource.isoRange = resource.currentCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                    resource.exposureRange = resource.currentCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                    // Emptied here because setAvailableFPS appends without clearing.
                    resource.availableFPS = new ArrayList<>();
                    setAvailableFPS(resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES));
                    resource.exposureCompensationRange = resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                    Rational rational = resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                    resource.activeArraySize = resource.currentCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    resource.maxZoom = resource.currentCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                    // With no positive maximum, zoomRatios is null and setZoom only shows a toast.
                    if (resource.maxZoom > 0.0f) {
                        setZoomRatios();
                    } else {
                        resource.zoomRatios = null;
                    }
                    // Cleared before setWBModes refills it, so a camera with fewer than two
                    // presets leaves it null.
                    controller.wbModes = null;
                    int[] wb = resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
                    // Index -1 means no choice. loadSettings checks these values, so a different
                    // camera does not inherit another lens's preset indexes.
                    if (resource.previousCamera != null && !resource.previousCamera.equals(cameraID)) {
                        controller.wbMode = -1;
                        controller.expoStep = -1;
                        controller.focusMode =-1;
                    }
                    setWBModes(wb);
                    resource.rotationAngle = resource.currentCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    // Manual focus is offered for distances from 0 (infinity) up to
                    // minFocusDistance diopters.
                    if (minFocusDistance>0.0f) {
                        controller.isManualFocusSupported = true;
                        if (resource.previousCamera != null && !resource.previousCamera.equals(cameraID)) {
                            resource.focusDistance = 0.0f;
                        }
                        controller.minFocusDistance = minFocusDistance;
                    }else{
                        // A fixed-focus lens gets no distance control; its AF presets are listed
                        // instead, and focusDistance stays 0.
                        controller.isManualFocusSupported = false;
                        resource.availableFocusModes=null;
                        resource.focusDistance=0.0f;
                        int[] modes;
                        modes = resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                        setFocusModes(modes);
                    }
                    // A reported exposure time range enables the shutter control. Without it,
                    // exposure is steered by compensation steps instead.
                    if (resource.exposureRange != null) {
                        controller.isSupportedManualExpo = true;
                        controller.minExposure = resource.exposureRange.getLower();
                        controller.maxExposure = resource.exposureRange.getUpper();
                        controller.supportShutter();
                    }else{
                        controller.isSupportedManualExpo = false;
                        resource.exposureCompensationRange = resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) != null?resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE):null;
                        if (resource.exposureCompensationRange!= null){
                            Rational step  = resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                            // Example: a range of -12..12 with a step of 1/6 gives the controller
                            // ±2 EV in 25 steps.
                            controller.setExposureSteps(resource.exposureCompensationRange.getLower(), resource.exposureCompensationRange.getUpper(), step.floatValue());
                        }


                    }
                    if (resource.isoRange != null) {
                        controller.isIsoSupported = true;
                        if (resource.previousCamera != null && !resource.previousCamera.equals(cameraID)) {
                            resource.iso = resource.isoRange.getLower();
                        }
                        if (controller != null) {
                            // Labels double from 100 while they stay within range, then the upper
                            // bound is appended unless the loop ended exactly on it. Example:
                            // range 100..2400 gives 100, 200, 400, 800, 1600, then counter 3200 is
                            // not 4800, so "2400" is added. For range 50..3200 the loop ends at
                            // 6400 = 3200*2, so nothing extra is added.
                            int counter = 100;
                            List<String> iso_options = new ArrayList<>();
                            while (counter <= resource.isoRange.getUpper()) {
                                if (resource.isoRange.contains(counter)) {
                                    iso_options.add(String.valueOf(counter));
                                }
                                counter *= 2;
                            }
                            if (iso_options != null && counter != resource.isoRange.getUpper() * 2) {
                                iso_options.add(String.valueOf(resource.isoRange.getUpper()));
                            }
                            String[] intrestingIso = new String[iso_options.size()];
                            iso_options.toArray(intrestingIso);
                            controller.setIsoLabels(intrestingIso);
                        }
                    } else {
                        controller.isIsoSupported = false;
                    }
                    // Recorded only after all the "different camera" comparisons above have used
                    // the old value.
                    resource.previousCamera= cameraID;

                    List<Surface> surface_list = new ArrayList<>();

                    // In Photo mode the preview matches the JPEG aspect ratio and the reader
                    // surface joins the session. In Video mode the preview matches videoSize, and
                    // the recorder surface is only added later by startVideoRecording.
                    if (controller.getMode().equals("Photo")) {
                        mPreviewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), resource.cameraTexture.getMeasuredWidth(), resource.cameraTexture.getMeasuredHeight(), resource.largestSize);
                        // Sets the texture's buffer size to the chosen preview size;
                        // setSurfaceTexture(Size) then scales the view to fill without distortion.
                        resource.cameraTexture.getSurfaceTexture().setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                        setSurfaceTexture(mPreviewSize);
                        resource.initCaptureBuffer(controller.getContext(), resource.largestSize.getWidth(), resource.largestSize.getHeight());
                        surface_list.add(resource.mCaptureBuffer.getSurface());
                    } else if (controller.getMode().equals("Video")){
                        mPreviewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), resource.cameraTexture.getMeasuredWidth(), resource.cameraTexture.getMeasuredHeight(), resource.videoSize);
                        resource.cameraTexture.getSurfaceTexture().setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                        setSurfaceTexture(mPreviewSize);
                        controller.setFPS(resource.availableFPS);
                    }
                    // Rebuilt after the buffer resize so that the session output reflects the new
                    // default size.
                    previewSurface = new Surface(resource.cameraTexture.getSurfaceTexture());
                    surface_list.add(previewSurface);
                    // The device callback keeps surface_list and creates the session from it once
                    // the camera opens.
                    resource.createStateCallback(surface_list);
                    // Without the camera permission the device is not opened,
                    // onCameraCharacteristicsAvailable is not called and the busy flag is cleared.
                    if (ActivityCompat.checkSelfPermission(ShotLightActivity.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        resource.cameraManager.openCamera(cameraID, resource.mStateCallback, resource.mBackgroundHandler);
                        // openCamera returns before the device is open, so the controller is told
                        // about the characteristics before onOpened runs.
                        controller.onCameraCharacteristicsAvailable();
                    } else {
                        resource.isBuzy = false;
                    }
                } catch (CameraAccessException e) {
                    Log.e("Creating session", "Failed creation capture session");
                    resource.isBuzy = false;
                }
            }
        }
    }

    /**
     * Splits 1x..maxZoom into geometric steps, about 20 per doubling. Example: maxZoom 4 gives
     * steps = 20*2 = 40 and a ratio of 4^(1/40) ≈ 1.035, so the list is 100, 103, ... plus 39
     * computed values and then 400, for 41 entries. With maxZoom 1, steps is 0, the loop does not
     * run, and the list is [100, 100].
     */
    private void setZoomRatios() {
        int steps = (int) ((20 * Math.log(maxZoom + 1.0e-11) / Math.log(2)));
        double zoom_ratio_inc = Math.pow(maxZoom, 1.0 / ((double) steps));
        resource.zoomRatios = new ArrayList<>();
        resource.zoomRatios.add(100);
        double zoom_ratio = 1.0;
        for (int i = 0; i < steps - 1; i++) {
            zoom_ratio *= zoom_ratio_inc;
            resource.zoomRatios.add((int) (100 * zoom_ratio));
        }
        resource.zoomRatios.add((int) (100 * maxZoom));
    }
    /**
     * Number of zoom steps, or null when zoom is unsupported.
     */
    public Integer getCountsOfZoom(){
        if(zoomRatios!=null){
            return zoomRatios.size();
        }
        return null;
    }

    /**
     * Each range adds at most one rate, tested in the order 30, 240, 120. Example: ranges [15,30],
     * [30,30] and [120,120] give [30, 120]; the second range adds nothing because 30 is already
     * present and it holds neither 240 nor 120.
     */
    private void setAvailableFPS(Range<Integer>[] fpsRanges) {

        for (Range<Integer> range :fpsRanges) {
            if (!resource.availableFPS.contains(30)&range.contains(30)){
                resource.availableFPS.add(30);
                continue;
            }
            if (!resource.availableFPS.contains(240)&range.contains(240)){
                resource.availableFPS.add(240);
                continue;
            }
            if (!resource.availableFPS.contains(120)&range.contains(120)){
                resource.availableFPS.add(120);
                continue;
            }
        }
    }
    /**
     * Applies only while AE is in plain auto, not locked or manual. The value is in compensation
     * steps, not EV.
     */
    public void setExposureCompensation(int value) throws CameraAccessException {
        if (resource.exposureCompensationRange!= null&&getExposureMode().equals("auto")) {
            resource.mRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            setRepeatingRequest();
        }
    }

    /**
     * Applies the controller's global mode to mRequestBuilder. isBuzy is held throughout, so the
     * guarded setters reached through setAllModesManual (setExposureTime, setISO,
     * setFocusDistance) return at once, and the manual values are written directly in the branch
     * below. The flag is cleared at the end so that setFlashMode can apply the flash and resend
     * the request.
     */
    public void loadSettings() throws CameraAccessException {
        resource.isBuzy = true;
        if (controller.globalMode.equals("auto")) {
            resource.setAllModesAuto();
            // A fixed-focus camera with no preset chosen gets the first preset, and index 0 is
            // recorded as the choice.
            if (!controller.isManualFocusSupported && controller.focusMode == -1 && resource.availableFocusModes != null && resource.availableFocusModes.size() > 0) {
                resource.mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, resource.availableFocusModes.get(0));
                controller.focusMode = 0;
            }
            try {
                // Reapplies the last tap area to each metering kind the device supports at least
                // one region for.
                if (resource.autoArea != null && resource.currentCharacteristics != null) {
                    if (resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) != null && resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0) {
                        resource.mRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, resource.autoArea);
                    }
                    if (resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) != null && resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0) {
                        resource.mRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, resource.autoArea);
                    }
                    if (resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) != null && resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) > 0) {
                        resource.mRequestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, resource.autoArea);
                    }
                }
            } catch (NullPointerException e) {
                Log.d("Camera2Instance", "Expected NPE");
            }
        } else if (controller.globalMode.equals("manual")) {
            if (resource==null){
                resource = new Camera2Instance();
            }
            resource.setAllModesManual();
            // With manual shutter support, only the exposure time is written here.
            if (controller.isSupportedManualExpo) {
                resource.mRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, resource.exposureTime);
            }else  if (controller.expoStep != -1){
                int expo = controller.expoStep;
                setExposureCompensation(resource.exposureCompensationRange.getLower() + expo);
                if (controller.isIsoSupported) {
                    resource.mRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, resource.iso);
                }
                if (controller.isManualFocusSupported) {
                    resource.mRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, resource.focusDistance);
                } else if (controller.focusMode != -1) {
                    setFocusModeValue(controller.focusMode);
                }
            }
            // -1 means no preset was chosen; otherwise the stored value is written as the AWB
            // mode.
            if (controller.wbMode!=-1){
                resource.mRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,controller.wbMode);
            }
        }
        resource.isBuzy = false;
        // Runs after the flag is cleared because setFlashMode skips its work while isBuzy is set;
        // it also resends the preview.
        resource.setFlashMode(resource.flash_mode);
    }

    /**
     * Stretches the view so the preview keeps its aspect ratio. Example: a 1080x1920 view gives
     * ratioSurface 1.778, and a 1440x1080 preview gives 1.333, which is smaller, so temp =
     * 1920/1.333 = 1440, scaleX = 1440/1080 ≈ 1.33 and scaleY = 1.
     */
    private void setSurfaceTexture(Size mPreviewSize) {
        final Matrix matrix = new Matrix();
        int w = resource.cameraTexture.getWidth();
        int h = resource.cameraTexture.getHeight();
        float ratioSurface;
        if (w>h){
            ratioSurface= (float)w/(float)h;
        }else {
            ratioSurface= (float)h/(float)w;
        }
        float ratioPreview = (float) mPreviewSize.getWidth() / (float) mPreviewSize.getHeight();
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        if (ratioPreview > ratioSurface){
            int temp=(int) (((float) mPreviewSize.getWidth() / (float) mPreviewSize.getHeight()) * (float) w);
            scaleX=1.0f;
            scaleY=(float)temp/(float)h;
        }else if (ratioPreview < ratioSurface){
            int temp= (int) ((float)h/((float) mPreviewSize.getWidth() / (float) mPreviewSize.getHeight()));
            scaleX=(float) temp/(float)w;
            scaleY=1.0f;
        }
        matrix.setScale(scaleX,scaleY);
        int rotation = controller.getRotation();
        // Display rotations 1 and 3 rotate the matrix about the view centre by (1-2)*90 = -90 or
        // (3-2)*90 = +90 degrees.
        if (1 == rotation || 3 == rotation) {
            matrix.postRotate((rotation - 2) * 90, w / 2, h / 2);
        }
        // The transform is posted to the main looper because the view is changed there.
        resource.mForegroundHandler.post(new Runnable() {
            @Override
            public void run() {
                resource.cameraTexture.setTransform(matrix);
            }
        });
    }

    /**
     * The flag only brackets the builder edit; the resend happens after it is cleared.
     */
    public void setFPS(Range<Integer> fps) throws CameraAccessException {
        if (!resource.isBuzy) {
            resource.isBuzy = true;
            resource.mRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps);
            resource.isBuzy = false;
            setRepeatingRequest();
        }
    }

    /**
     * Keeps every mode except OFF and AUTO, and exposes them only if more than one remains.
     * Example: OFF, AUTO, INCANDESCENT and DAYLIGHT give the labels ["incan.", "daylight"]; a
     * single preset leaves both lists null.
     */
    public void setWBModes(int[] wbModes) {
        resource.availableWBModes = new ArrayList<>();
        for (Integer mode : wbModes) {
            boolean isPreset = (((mode != CameraMetadata.CONTROL_AWB_MODE_OFF) & (mode != CameraMetadata.CONTROL_AWB_MODE_AUTO)));
            if (isPreset) {
                resource.availableWBModes.add(mode);
            }
        }
        if (resource.availableWBModes.size() > 1) {
            controller.wbModes = new String[resource.availableWBModes.size()];
            for (int i = 0; i < controller.wbModes.length; i++) {
                switch (resource.availableWBModes.get(i)) {
                    case CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT:
                        controller.wbModes[i] = "incan.";
                        break;
                    case CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT:
                        controller.wbModes[i] = "fluor.";
                        break;
                    case CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT:
                        controller.wbModes[i] = "warm fluor.";
                        break;
                    case CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT:
                        controller.wbModes[i] = "daylight";
                        break;
                    case CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
                        controller.wbModes[i] = "cloudy";
                        break;
                    case CameraMetadata.CONTROL_AWB_MODE_TWILIGHT:
                        controller.wbModes[i] = "twiling";
                        break;
                    case CameraMetadata.CONTROL_AWB_MODE_SHADE:
                        controller.wbModes[i] = "shade";
                        break;
                }
            }
        } else {
            resource.availableWBModes = null;
            controller.wbModes = null;
        }
    }

    /**
     * Same filtering for AF, dropping OFF and AUTO. Example: AUTO, MACRO and CONTINUOUS_PICTURE
     * give ["macro", "cont. picture"]. A lone preset leaves both lists null, and loadSettings then
     * picks no default.
     */
    private void setFocusModes(int[] avModes) {
        resource.availableFocusModes = new ArrayList<>();
        for (Integer mode : avModes) {
            boolean isPreset = ((mode != CameraMetadata.CONTROL_AF_MODE_OFF) & (mode != CameraMetadata.CONTROL_AF_MODE_AUTO));
            if (isPreset) {
                resource.availableFocusModes.add(mode);
            }
        }
        if (resource.availableFocusModes.size() > 1) {
            controller.focusModes = new String[resource.availableFocusModes.size()];
            for (int i = 0; i < controller.focusModes.length; i++) {
                switch (resource.availableFocusModes.get(i)) {
                    case CameraMetadata.CONTROL_AF_MODE_MACRO:
                        controller.focusModes[i] = "macro";
                        break;
                    case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                        controller.focusModes[i] = "cont. video";
                        break;
                    case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                        controller.focusModes[i] = "cont. picture";
                        break;
                    case CameraMetadata.CONTROL_AF_MODE_EDOF:
                        controller.focusModes[i] = "edof";
                        break;
                }
            }
        } else {
            resource.availableFocusModes = null;
            controller.focusModes = null;
        }
    }

    /**
     * Stores the choice so later stills, JPEG callbacks and loadSettings reuse it, applies it to
     * the preview builder, and resends the preview.
     */
    public void setFlashMode(String flashMode) throws CameraAccessException {
        resource.flash_mode= flashMode;
        setFlashMode(flashMode,false,resource.mRequestBuilder);
        setRepeatingRequest();
    }
    /**
     * Does nothing while isBuzy is set, and changes nothing on a camera without a flash unit. With
     * AE not in plain auto, it drives FLASH_MODE directly: SINGLE for a still, TORCH while
     * recording, otherwise OFF. With AE auto, it sets the AE mode as well.
     */
    public void setFlashMode(String flashMode, boolean isStill, CaptureRequest.Builder builder) throws CameraAccessException {
        if (!resource.isBuzy) {
            resource.isBuzy = true;
            boolean flash_support = resource.currentCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (flash_support) {
                if (!getExposureMode().equals("auto")){
                    if (flashMode.equals("flash_off")) {
                        builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_OFF);
                    }else   if (flashMode.equals("flash_on")||flashMode.equals("flash_auto")){
                        if (isStill) {
                            builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_SINGLE);
                        }else {
                            if (controller.isRecordingVideo()){
                                builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_TORCH);
                            }else if (!controller.isRecordingVideo()) {
                                builder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_OFF);
                            }
                        }
                    }
                }else {
                    if (flashMode.equals("flash_off")) {
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON);
                        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    }
                    // While recording, only the torch is switched on; the AE mode is left as it
                    // is.
                    if (!controller.isRecordingVideo()) {
                        if (flashMode.equals("flash_on")) {
                            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON);
                            // A still request gets the torch for its frame, while the preview
                            // builder keeps the flash off.
                            if (isStill) {
                                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            }else{
                                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                            }

                        } else if (flashMode.equals("flash_auto")) {
                            // Auto exposure decides whether the flash fires, overriding FLASH_MODE.
                            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH);
                            if (isStill) {
                                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            }else{
                                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                            }

                        }
                    } else {
                        if (flashMode.equals("flash_auto")||flashMode.equals("flash_on")) {
                            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                        }
                    }
                }
            }
            builder.build();
            resource.isBuzy = false;
        }
    }

        /**
         * Sends the current request once more so the precapture callback can re-check the metering state.
         */
        private void runPrecaptureSequence() {
            try {
                // Results go to precaptureCallback, so each one counts against its repeat limit. A
                // null session surfaces as the NullPointerException caught below.
                resource.session.capture(resource.mRequestBuilder.build(), precaptureCallback, mBackgroundHandler);
            } catch (CameraAccessException | NullPointerException e) {
                e.printStackTrace();
            }
        }

    /**
     * Index into zoomRatios, kept within range by setZoom.
     */
    private int currentZoom;
    /**
     * An index out of range is clamped by one recursive call. The crop is centred on the array's
     * width and height measured from zero. Example: a 4000x3000 array at ratio 200 gives half
     * sizes 1000 and 750, so the crop is Rect(1000, 750, 3000, 2250), the middle half.
     */
    public void setZoom(int zoom) throws CameraAccessException {
        if (resource.zoomRatios == null) {
            Toast.makeText(resource.context, "Zoom is not supported", Toast.LENGTH_SHORT).show();
            return;
        } else if (zoom<0){
            resource.currentZoom =0;
            setZoom(0);
            return;
        }else if (zoom>resource.zoomRatios.size()-1) {
            resource.currentZoom = resource.zoomRatios.size()-1;
            setZoom(resource.zoomRatios.size()-1);
            return;
        }else{
            resource.currentZoom =zoom;
            Rect sensor_rect = resource.activeArraySize;
            float zoom_ratio = resource.zoomRatios.get(zoom) / 100.0f;
            // set crop region for zoom
            int left = sensor_rect.width() / 2;
            int right = left;
            int top = sensor_rect.height() / 2;
            int bottom = top;
            int hwidth = (int) (sensor_rect.width() / (2.0 * zoom_ratio));
            int hheight = (int) (sensor_rect.height() / (2.0 * zoom_ratio));
            left -= hwidth;
            right += hwidth;
            top -= hheight;
            bottom += hheight;
            Rect new_scalar_crop_region = new Rect(left, top, right, bottom);
            if (new_scalar_crop_region != null) {
                mRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new_scalar_crop_region);
            }
            resource.currentZoom =zoom;
            setRepeatingRequest();
        }
    }
    /**
     * Stepping past either end is clamped by setZoom.
     */
    public void increaseZoom() throws CameraAccessException {
        resource.setZoom(resource.currentZoom+1);
    }
    public void decreaseZoom() throws CameraAccessException {
        resource.setZoom(resource.currentZoom-1);
    }

    /**
     * Maps a touch in view pixels to a sensor metering rectangle of side 2*size view pixels.
     * Example: a 1080x1920 view, array corner (4000, 3000), touch (540, 960) and size 100 give
     * left 1629, top 1343, width 740 and height 312, at the maximum weight 1000.
     */
    public void setFocusArea(int pixelX, int pixelY, int width, int height, int size) throws CameraAccessException {
        if (!resource.isBuzy & resource.activeArraySize != null & resource.mRequestBuilder != null & resource.session != null) {
            resource.currentCharacteristics = resource.cameraManager.getCameraCharacteristics(resource.currentCamera.getId());
            resource.isBuzy = true;
            Log.d("onx", "x=" + pixelX + "; y=" + pixelY + ";width=" + width + ";height=" + height + ";areaSize=" + size);
            int rightBorder = resource.activeArraySize.right;
            int bottomBorder = resource.activeArraySize.bottom;
            int reqWidth = rightBorder;
            int reqHeight = bottomBorder;

            int leftTemp = (pixelX - size) * reqWidth / width;
            int topTemp = (pixelY - size) * reqHeight / height;
            int left, top, areaWidth, areaHeight;
            left = clamp(leftTemp, 0, rightBorder);
            top = clamp(topTemp, 0, bottomBorder);
            areaWidth = (2 * size * reqWidth / width);
            areaHeight = (2 * size * reqHeight / height);
            // set focus area
            MeteringRectangle mFocusAreaTouch = new MeteringRectangle(left, top, areaWidth, areaHeight, 1000);
            MeteringRectangle[] mFocusAreaTouchs = new MeteringRectangle[]{mFocusAreaTouch};
            resource.autoArea = mFocusAreaTouchs;
            // Both trigger sets write the same key, so the request sent below carries only START;
            // the CANCEL value is overwritten.
            resource.mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            resource.mRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, mFocusAreaTouchs);
            resource.mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            resource.isBuzy = false;
            setRepeatingRequest();
        }
    }

    /**
     * Returns min or max when x falls outside [min, max], otherwise x.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * Creates the JPEG reader and handles each image on the background handler. Handling reapplies
     * the preview flash, re-arms AF, and drops the still request. Because the catch's return still
     * runs the finally block, the shutter is freed and the image is handed to CapturedImageSaver
     * even when that step fails.
     */
    public void initCaptureBuffer(final Context con, int width, int height) {
        resource.mCaptureBuffer = ImageReader.newInstance(width, height, ImageFormat.JPEG, 2);

        resource.mCaptureBuffer.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                try {
                    isBuzy =false;
                    setFlashMode(flash_mode);
                    if (resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0) {
                        mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    }
                    resource.photoCaptureRequest = null;
                } catch (CameraAccessException e) {
                    controller.onPictureCaptureException(e);
                    return;
                }finally {
                    canCapture=true;
                    resource.mBackgroundHandler.post(new CapturedImageSaver(con, controller, imageReader.acquireNextImage()));
                }
            }
        }, resource.mBackgroundHandler);
    }

    /**
     * Each setter resends the preview when a session exists.
     */
    public void setAllModesAuto() throws CameraAccessException {
        setFocusMode("auto");
        setExposureMode("auto");
        setWBMode("auto");
    }

    public void setAllModesManual() throws CameraAccessException {
        setWBMode("manual");
        setExposureMode("manual");
        setFocusMode("manual");
    }

    /**
     * Copies the preview's AF mode, AWB mode, compensation and tap regions into the still request.
     * Manual exposure turns AE off and adds the stored time and ISO. The flag is cleared before
     * setFlashMode because that call is guarded; otherwise the still would get no flash setting.
     */
    private void setUpPhotoCaptureRequest(CaptureRequest.Builder builder) throws CameraAccessException {
        isBuzy = true;
        if (getExposureMode().equals("manual")) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            if (controller.isSupportedManualExpo)
                builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, resource.exposureTime);
            if (controller.isIsoSupported)
                builder.set(CaptureRequest.SENSOR_SENSITIVITY, resource.iso);
        }else{
            if (resource.exposureCompensationRange!= null) {
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, resource.mRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
            }
        }
        builder.set(CaptureRequest.CONTROL_AF_MODE, resource.mRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        if (controller.isManualFocusSupported) {
            if (getFocusMode().equals("manual")) {
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, resource.focusDistance);
            }
        }
        if (resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)>0)
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, resource.autoArea);
        if (resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB)>0)
            builder.set(CaptureRequest.CONTROL_AWB_REGIONS, resource.autoArea);
        if (resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE)>0)
                builder.set(CaptureRequest.CONTROL_AE_REGIONS, resource.autoArea);

        builder.set(CaptureRequest.CONTROL_AWB_MODE, resource.mRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE));
        isBuzy = false;
        setFlashMode(flash_mode, true, builder);
    }

    /**
     * Manual mode captures at once. Auto mode arms the AF and AE precapture triggers on the
     * preview builder and repeats it with precaptureCallback, so every preview result feeds
     * process() until it calls performCapturing. Any other globalMode goes straight to
     * performCapturing without startCapturingPhoto.
     */
    private void catchStill() throws CameraAccessException {
        if (controller.globalMode.equals("manual")) {
            controller.startCapturingPhoto();
        }
        if (controller.globalMode.equals("auto")) {
            controller.startCapturingPhoto();
            mState =STATE_WAITING_LOCK;
            // Cleared first: catchImage holds the flag here, and setFlashMode skips its work while
            // isBuzy is set, so metering would run without the still's flash.
            isBuzy = false;
            setFlashMode(flash_mode, true, mRequestBuilder);
            if (resource.currentCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)>0){
                mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            }
            mRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            resource.session.setRepeatingRequest(resource.mRequestBuilder.build(), precaptureCallback, mBackgroundHandler);
        }else{
            performCapturing();
        }
    }

    /**
     * With a null handler, pictureCallback runs on the calling thread's looper. Replacing the
     * repeating request with repeatingCallback stops further results from reaching
     * precaptureCallback.
     */
    private void performCapturing() throws CameraAccessException {
        resource.session.capture(resource.photoCaptureRequest.build(), pictureCallback, null);
        // Puts the preview flash back to its non-still setting, and ends the precapture trigger,
        // before the preview request resumes.
        setFlashMode(flash_mode, false, mRequestBuilder);
        mRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        resource.session.setRepeatingRequest(resource.mRequestBuilder.build(), repeatingCallback, mBackgroundHandler);
    }

    /**
     * Set false by catchImage and back to true once the JPEG arrives, a capture fails, or
     * shutDownCamera runs.
     */
    private boolean canCapture=true;
    public void catchImage() throws CameraAccessException{
        // canCapture stays false until the JPEG arrives in onImageAvailable or the capture fails,
        // so a second press during a capture is ignored.
        if (session!=null&&!resource.isBuzy&&canCapture) {
            FlurryAgent.logEvent("Still capture using API2, timestamp="+timestamp);
            // Each shot gets a fresh still-capture request aimed only at the JPEG reader.
            resource.photoCaptureRequest = resource.currentCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            resource.photoCaptureRequest.addTarget(mCaptureBuffer.getSurface());
            setUpPhotoCaptureRequest(photoCaptureRequest);
            canCapture=false;
            // Busy only during the setup below (auto-mode catchStill clears it before its flash
            // setting). The finally clears the flag as soon as the capture is sent or scheduled,
            // not when the delay ends.
            isBuzy = true;
            try {
                // Example: timestamp 3000 shows 3, 2 and 1 at 0, 1000 and 2000 ms. The loop is
                // removed at 2100 ms, so 0 is never shown, and the still starts at 3000 ms on the
                // background thread.
                if (timestamp > 0) {
                    mForegroundHandler.getLooper().getThread().setPriority(Thread.MAX_PRIORITY);
                    final Runnable captureWithDelay = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                catchStill();
                            } catch (CameraAccessException e) {
                                canCapture = true;
                                controller.onPictureCaptureException(e);
                            }
                        }
                    };

                    // Counts down the remaining seconds once per second until the capture starts
                    final Runnable timeLoop = new Runnable() {
                        private int timeToStart = (int) (timestamp / 1000L);

                        @Override
                        public void run() {
                            CameraControllerAPI2.updateTimestamp(timeToStart--);
                            mForegroundHandler.postDelayed(this, 1000);
                        }
                    };

                    mForegroundHandler.post(timeLoop);
                    mForegroundHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mForegroundHandler.removeCallbacks(timeLoop);
                        }
                    }, timestamp - 900);

                    // Runs on the background handler. shutDownCamera drops it if it is still pending.
                    resource.mBackgroundHandler.postAtTime(captureWithDelay, resource, SystemClock.uptimeMillis() + timestamp);
                }else{
                    try {
                        catchStill();
                    } catch (CameraAccessException e) {
                        canCapture = true;
                        controller.onPictureCaptureException(e);
                    }
                }
            } finally {
                resource.isBuzy = false;
            }
        }
    }
    /**
     * Must run before openCamera and initCaptureBuffer, which post to mBackgroundHandler. Each
     * call starts a new daemon thread and replaces both handlers.
     */
    public void initializeThreads() {
        resource.mBackgroundThread = new HandlerThread("background");
        resource.mBackgroundThread.setDaemon(true);
        resource.mBackgroundThread.start();
        resource.mBackgroundHandler = new Handler(resource.mBackgroundThread.getLooper());
        resource.mForegroundHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Rebuilt on every open so the callback captures that open's surface list. onOpened first
     * creates a photo or record request to match the mode, then the session, whose listener
     * finishes setup.
     */
    private void createStateCallback(final List<Surface> surface_list) {
        resource.createSessionListener();
        resource.mStateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                resource.currentCamera = camera;
                try {
                    if (controller.getMode().equals("Photo")){
                        createPhotoRequest();
                    }else if (controller.getMode().equals("Video")){
                        createVideoRequest();
                    }
                    resource.currentCamera.createCaptureSession(surface_list, resource.mSessionListener, resource.mBackgroundHandler);
                } catch (CameraAccessException e) {
                    // Clearing the flag lets a later openCamera try again; the device itself stays
                    // open.
                    Log.d("Session initializing", "can't create session");
                    resource.isBuzy = false;
                }
            }

            @Override
            public void onClosed(CameraDevice camera) {
                super.onClosed(camera);
            }

            // A lost or failed device is closed and its session dropped, so the shutter ignores it
            // and the next openCamera can run.
            @Override
            public void onDisconnected(CameraDevice camera) {
                Log.d("Camera state callback", "camera " + camera.getId() + " disconnected");
                camera.close();
                resource.session = null;
                resource.isBuzy = false;
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                Log.e("Camera state callback", "error opening camera " + camera.getId() + error);
                camera.close();
                resource.session = null;
                resource.isBuzy = false;
            }
        };
    }

    /**
     * onConfigured stores the session and, if recording was flagged by startVideoRecording, starts
     * the recorder first. It then applies the mode and settings and sends the first repeating
     * request. The finally block is what releases the busy flag set by openCamera.
     */
    private void createSessionListener() {
        resource.mSessionListener = new CameraCaptureSession.StateCallback() {

            @Override
            public void onConfigured(CameraCaptureSession session) {
                resource.session = session;
                try {
                    isBuzy = true;
                    if (controller.isRecordingVideo()) {
                        if (controller.globalMode.equals("auto")){
                            mRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                        }
                        resource.mMediaRecorder.start();
                        controller.startCapturingPhoto();
                    }
                    // Cleared before the mode setters so that the guarded manual setters they call
                    // can act.
                    isBuzy =false;
                    if (controller.globalMode.equals("auto")) {
                        setAllModesAuto();
                    } else {
                        setAllModesManual();
                    }
                    loadSettings();
                    setRepeatingRequest();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    Log.d("Camera initializing", "Can't build preview");
                }finally {
                    isBuzy =false;
                }
            }

            @Override
            public void onClosed(CameraCaptureSession session) {

            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                Log.d("Session initializing", "Can't configure session");
                isBuzy = false;
            }
        };
    }

    /**
     * Switches to the given AWB constant and unlocks AWB, then resends the preview.
     */
    public void setWhiteBalanceMode(int control) throws CameraAccessException {
        if (!resource.isBuzy) {
            resource.isBuzy = true;
            resource.mRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, control);
            resource.mRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
            resource.isBuzy = false;
            setRepeatingRequest();
        }
    }
    /**
     * Sends nothing while there is no session. An IllegalStateException from a closed session is
     * logged, not thrown. repeatingCallback may be null on LEGACY cameras, in which case results
     * are not read back.
     */
    private void setRepeatingRequest() throws CameraAccessException {
        try {
            if (resource != null)
                if (resource.session != null)
                    resource.session.setRepeatingRequest(resource.mRequestBuilder.build(), repeatingCallback, resource.mBackgroundHandler);
        }catch (IllegalStateException e){
            Log.d("setRepeatingRequest", e.toString());
        }
    }
    /**
     * Applies only with manual focus support and AF in manual mode; otherwise the distance is not
     * stored.
     */
    public void setFocusDistance(float focus) throws CameraAccessException {
        if (!resource.isBuzy&&controller.isManualFocusSupported&getFocusMode().equals("manual")) {
            resource.isBuzy = true;
            resource.focusDistance = focus;
            resource.mRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focus);
            resource.isBuzy = false;
            setRepeatingRequest();
        }
    }

    /**
     * With AE off, the request must carry both exposure time and sensitivity, so the stored ISO is
     * sent as well.
     */
    public void setExposureTime(long exposure) throws CameraAccessException {
        if (!resource.isBuzy&&controller.isSupportedManualExpo&getExposureMode().equals("manual")) {
            resource.isBuzy = true;
            resource.exposureTime = exposure;
            resource.mRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, resource.exposureTime);
            resource.mRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY,resource.iso);

            resource.isBuzy = false;
            setRepeatingRequest();
        }
    }
    /**
     * Delay in milliseconds before the next catchImage capture.
     */
    public void setTimestamp(long timestamp){
       resource.timestamp =timestamp;
    }

    /**
     * Each getter returns -1 when the matching manual control is unsupported.
     */
    public double getFocus() {
        if (controller.isManualFocusSupported){
            return resource.focusDistance;
        }else{
            return -1;
        }

    }

    public long getExposure() {
        if (controller.isSupportedManualExpo){
            return resource.exposureTime;
        }else{
            return -1;
        }

    }

    public int getISO() {
        if (controller.isIsoSupported){
            return resource.iso;
        }else{
            return -1;
        }
    }


    public void setISO(int iso) throws CameraAccessException {
        if (!resource.isBuzy&&controller.isIsoSupported&getExposureMode().equals("manual")) {
            resource.isBuzy = true;
            resource.iso = iso;
            resource.mRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, resource.iso);
            resource.mRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, resource.exposureTime);
            resource.isBuzy = false;
            setRepeatingRequest();
        }
    }

    /**
     * Maps the builder's AE state to "auto", "lock" or "manual". Any AE mode other than ON,
     * ON_AUTO_FLASH or ON_ALWAYS_FLASH counts as manual, including red-eye auto flash. Without a
     * builder it reports "auto".
     */
    public String getExposureMode() {
        if (resource.mRequestBuilder != null) {
            if ((resource.mRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_ON) |
                    (resource.mRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH) |
                    (resource.mRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)) {
                if (resource.mRequestBuilder.get(CaptureRequest.CONTROL_AE_LOCK)) {
                    return "lock";
                } else {
                    return "auto";
                }
            } else {
                return "manual";
            }
        } else {
            return "auto";
        }
    }


    /**
     * "manual" turns AE off only when manual exposure is supported, so otherwise AE stays on.
     * "lock" applies only from plain AE_MODE_ON. The preview is resent in every case where a
     * builder exists.
     */
    public void setExposureMode(String mode) throws CameraAccessException {
        if (resource.mRequestBuilder != null) {
            if (mode.equals("auto")) {
                resource.mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                resource.mRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            } else if (mode.equals("manual")) {
                if (controller.isSupportedManualExpo) {
                    resource.mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                    setExposureTime(resource.exposureTime);
                    setISO(resource.iso);
                }
            } else if (mode.equals("lock")) {
                if (resource.mRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_ON) {
                    resource.mRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                }
            }
            setRepeatingRequest();
        }
    }

    /**
     * Unlike the exposure and focus getters, it reports "manual" when there is no builder yet.
     */
    public String getWBMode() {
        if (resource.mRequestBuilder != null) {
            if (resource.mRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE) == CaptureRequest.CONTROL_AWB_MODE_AUTO) {
                if (resource.mRequestBuilder.get(CaptureRequest.CONTROL_AWB_LOCK)) {
                    return "lock";
                } else {
                    return "auto";
                }
            } else {
                return "manual";
            }
        } else {
            return "manual";
        }
    }

    public void setWBMode(String mode) throws CameraAccessException {
        if (resource.mRequestBuilder != null) {
            if (mode.equals("auto")) {
                resource.mRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                resource.mRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
            } else if (mode.equals("manual")) {
                resource.mRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
            } else if (mode.equals("lock")) {
                if (resource.mRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE) == CaptureRequest.CONTROL_AWB_MODE_AUTO) {
                    resource.mRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
                }
            }
            setRepeatingRequest();
        }
    }

    /**
     * Focus lock is stored as AF_MODE_AUTO with a CANCEL trigger. Every other AF mode, including
     * the continuous presets, reads as "manual".
     */
    public String getFocusMode() {
        if (resource.mRequestBuilder != null) {
            if (resource.mRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                if (resource.mRequestBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER) == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
                    return "lock";
                } else {
                    return "auto";
                }
            } else {
                return "manual";
            }
        } else {
            return "auto";
        }
    }

    /**
     * "auto" changes the AF mode only for lenses with manual focus, so fixed-focus presets are
     * left alone. "manual" turns AF off and reapplies the stored distance through the guarded
     * setFocusDistance.
     */
    public void setFocusMode(String mode) throws CameraAccessException {
        if (resource.mRequestBuilder != null) {
            if (mode.equals("auto")) {
                if (controller.isManualFocusSupported) {
                    resource.mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                    resource.mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                }
            } else if (mode.equals("manual")) {
                resource.mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                setFocusDistance(resource.focusDistance);
            } else if (mode.equals("lock")) {
                if (resource.mRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                    resource.mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                }
            }
            setRepeatingRequest();
        }
    }

    /**
     * position must be a valid index into availableFocusModes, in the same order as
     * controller.focusModes.
     */
    public void setFocusModeValue(int position) throws CameraAccessException {
        if (resource.mRequestBuilder != null) {
            if ((resource.availableFocusModes!=null)) {
                resource.mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, resource.availableFocusModes.get(position));
                setRepeatingRequest();
            }
        }
    }

    /**
     * Prepares a recorder and rebuilds mRequestBuilder as a record request aimed at the preview
     * and the recorder, then closes the preview session. It marks recording before opening the new
     * session, so that session's onConfigured starts the recorder. A failure in either step clears
     * the recording flag and is rethrown as a checked exception.
     */
    public void startVideoRecording() throws IOException, CameraAccessException {
        if (!resource.isBuzy) {
            resource.isBuzy = true;
            try {
                resource.mMediaRecorder = new MediaRecorder();
                setUpMediaRecorder();
                createVideoRequest();
                resource.mRequestBuilder.addTarget(resource.mMediaRecorder.getSurface());
                // The old session is closed here. A new one with the recorder surface is created
                // below once the recorder is prepared, and its onConfigured starts the recorder.
                if (resource.session!=null) {
                    resource.session.close();
                    resource.session = null;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                controller.setRecordingVideo(false);
                throw new IOException();
            }finally {
                resource.isBuzy = false;
            }
            try {
                controller.setRecordingVideo(true);
                resource.currentCamera.createCaptureSession(Arrays.asList(previewSurface, resource.mMediaRecorder.getSurface()), resource.mSessionListener, resource.mBackgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                controller.setRecordingVideo(false);
                throw new CameraAccessException(CameraAccessException.CAMERA_IN_USE);
            }
        }
    }

    /**
     * Replaces the builder, so earlier manual settings survive only in the stored fields that
     * onConfigured and loadSettings reapply. It uses the shortest frame duration and turns
     * stabilization on.
     */
    public void createVideoRequest() throws CameraAccessException {
        resource.mRequestBuilder =resource.currentCamera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        previewSurface = new Surface(resource.cameraTexture.getSurfaceTexture());
        resource.mRequestBuilder.addTarget(resource.previewSurface);
        resource.mRequestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, resource.minFrameDuration);
        resource.mRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON);
    }
    /**
     * Replaces the builder with a fresh preview template aimed at a new preview surface; settings
     * come back through onConfigured.
     */
    public void createPhotoRequest() throws CameraAccessException {
        resource.mRequestBuilder =resource.currentCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        resource.previewSurface = new Surface(resource.cameraTexture.getSurfaceTexture());
        resource.mRequestBuilder.addTarget(resource.previewSurface);
    }

    /**
     * Picks the folder from the "storage" preference ("device" means DCIM/ShotLight, "sdcard"
     * means ShotLight at the storage root) and configures the recorder. The calls keep
     * MediaRecorder's required order: sources, then output format, then file, encoders and size,
     * with prepare last.
     */
    private void setUpMediaRecorder() throws IOException {
        int videoNumber;
        SharedPreferences prefs = ((Activity)controller.getContext()).getPreferences(Context.MODE_PRIVATE);
        File dir=null;
        SharedPreferences resolutionsPreferences= context.getSharedPreferences("res", Context.MODE_PRIVATE);
        String place = resolutionsPreferences.getString("storage", "device");
        if (place.equals("device")){
                dir=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/ShotLight");
            }else if (place.equals("sdcard")){
                dir= new File(Environment.getExternalStorageDirectory(), "ShotLight");
            }
        if (!dir.exists()){
            dir.mkdirs();
        }
        videoNumber=ParseUtils.getLastVideoNumber(dir)+1;
        if (videoNumber==0){
            videoNumber =  prefs.getInt("videoNumber", 0);
        }
        File resultFile = new File(dir.getAbsolutePath(), VIDEO_FILENAME_PREFIX+"_"+ParseUtils.getNameForFile()+".mp4");
        resultFile.createNewFile();
        resource.mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        resource.mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

        resource.mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        resource.mMediaRecorder.setOutputFile(resultFile.getAbsolutePath());
        mMediaRecorder.setVideoEncodingBitRate(10000000);
        resource.mMediaRecorder.setVideoFrameRate(30);
        resource.mMediaRecorder.setVideoSize(resource.videoSize.getWidth(), resource.videoSize.getHeight());
        resource.mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        resource.mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        isFrontCamera= (resource.currentCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT);
        // Example: a back camera at orientation 90 gives (90 + 90) % 360 = 180, and a front camera
        // at 0 gives 270. With the isNexus6 flag, a front camera at 270 gives (270 + 270) % 360 =
        // 180.
        int rotation;
        if(CameraControllerAPI2.isNexus6 && isFrontCamera) {
            if(ShotLightActivity.currentOrientation == 90 || ShotLightActivity.currentOrientation == 270) {
                rotation = (ShotLightActivity.currentOrientation + 270) % 360;
            } else {
                rotation = (ShotLightActivity.currentOrientation + 90) % 360;
            }
        }
        else if(isFrontCamera){
            rotation = (270 - ShotLightActivity.currentOrientation) % 360;
        }
        else {
            rotation = (ShotLightActivity.currentOrientation + 90) % 360;
        }
        if(rotation < 0) {
            rotation = -rotation;
        }
        resource.mMediaRecorder.setOrientationHint(rotation);
        resource.mMediaRecorder.prepare();
    }

    public void stopRecordingVideo() throws CameraAccessException, RuntimeException {
        // Stops and releases the recorder, closes the device and increments the saved videoNumber.
        // If stopping throws, the recorder is released and the camera is shut down instead of
        // counting the video. finally always reopens the camera through the controller.
        if (!resource.isBuzy &controller.isRecordingVideo()) {
            try {
                resource.isBuzy = true;

                if (mMediaRecorder != null) {
                    resource.mMediaRecorder.stop();
                    resource.mMediaRecorder.release();
                    resource.mMediaRecorder = null;
                }
                controller.setRecordingVideo(false);
                controller.stopCapturingPhoto();
                if (currentCamera != null) {
                    resource.currentCamera.close();
                    resource.currentCamera = null;
                }
                SharedPreferences prefs = ((Activity)controller.getContext()).getPreferences(Context.MODE_PRIVATE);
                int videoNumber = prefs.getInt("videoNumber", 0);
                SharedPreferences.Editor ed= prefs.edit();
                ed.putInt("videoNumber", videoNumber+1);
                ed.commit();
            } catch (RuntimeException e) {
                e.printStackTrace();
                if (mMediaRecorder != null) {
                    resource.mMediaRecorder.release();
                }
                controller.setRecordingVideo(false);
                isBuzy =false;
                // Cleared first because shutDownCamera does nothing while isBuzy is set.
                shutDownCamera();
            }finally {
                mMediaRecorder = null;
                resource.isBuzy = false;
                controller.openCurrentCamera();
                ShotLightActivity.getInstance().stopVideoLight();
            }
        }
    }

    /**
     * quitSafely lets messages already due run and drops delayed ones, such as a pending timed
     * capture; join then waits for the thread to end.
     */
    public void qiutThreads() {

        resource.mBackgroundThread.quitSafely();
        try {
            resource.mBackgroundThread.join();
        } catch (InterruptedException e) {
            Log.e("Quiting thread", "Background worker thread was interrupted while joined", e);
        }
    }

    /**
     * Does nothing while isBuzy is set. It stops and releases a running recorder before closing
     * the session. The finally block still closes the device if stopping throws, and the error
     * then propagates.
     */
    public void shutDownCamera() {
        if (!resource.isBuzy) {
            resource.isBuzy = true;
            // Clearing the delay makes the next capture after reopening start at once. A capture
            // already posted with a delay is dropped, and the shutter freed for the reopened camera.
            timestamp =0;
            resource.mBackgroundHandler.removeCallbacksAndMessages(resource);
            canCapture = true;
            try {
                if (mMediaRecorder != null) {
                    if(controller.isRecordingVideo()) {
                        resource.mMediaRecorder.stop();
                        resource.mMediaRecorder.release();
                        controller.setRecordingVideo(false);
                    }
                    resource.mMediaRecorder = null;
                }
                if (session != null) {
                    resource.session.close();
                    resource.session = null;
                }
            } finally {
                if (resource.currentCamera != null) {
                    resource.currentCamera.close();
                    resource.currentCamera = null;
                }
                resource.isBuzy =false;
            }
        }
    }

    /**
     * Returns the open CameraDevice, or null when none is open.
     */
    public Object getCamera() {
        return resource.currentCamera;
    }

    /**
     * JPEG sizes written as "HxW" strings, the same format setResolution reads back.
     */
    List<String> possibleResolutions;

    /**
     * Runs on the background handler for each JPEG. It ends the capture state in the controller,
     * copies the bytes, decodes and rotates them, writes the file and posts a thumbnail. UI
     * messages and capture state go through resource.controller; the saved-file callbacks go
     * through the controller passed in.
     */
    static class CapturedImageSaver implements Runnable{
        private Image mCapture;
        private transient CameraControllerAPI2 controller;
        private Context context;
        public CapturedImageSaver(Context con, CameraControllerAPI2 controller, Image capture) {
            mCapture = capture;
            context = con;
            this.controller = controller;
        }
        @Override
        public void run() {
        // Manual mode waits 100 ms before ending the capture state; auto mode ends it at once.
        if (resource.controller.globalMode.equals("manual")) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            resource.controller.stopCapturingPhoto();
        }else {
            resource.controller.stopCapturingPhoto();
        }
            try {
                String MEDIA_TAG = "Image saver";
                // If storage is not mounted, it returns here; the outer finally still closes the
                // image.
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    Toast.makeText(resource.controller.getContext(), "SD card not mounted", Toast.LENGTH_SHORT).show();
                    return;
                }
                File dir=null;
                SharedPreferences resolutionsPreferences= context.getSharedPreferences("res", Context.MODE_PRIVATE);
                String place = resolutionsPreferences.getString("storage", "device");
                if (place.equals("device")){
                    dir=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/ShotLight");
                }else if (place.equals("sdcard")){
                    dir = new File(Environment.getExternalStorageDirectory(), "ShotLight");
                }
                if (!dir.exists()||!dir.isDirectory()){
                    dir.mkdir();
                }
                File imageFile= new File(dir.getAbsolutePath(), CAPTURE_FILENAME_PREFIX+"_"+ParseUtils.getNameForFile()+".jpg");
                imageFile.createNewFile();
                try (FileOutputStream ostream = new FileOutputStream(imageFile);) {
                    Log.i(MEDIA_TAG, "Retrieved image is" + (mCapture.getFormat() == ImageFormat.JPEG ? "" : "n't") + " a JPEG");
                    // A JPEG Image keeps its whole compressed file in plane 0; its bytes are
                    // copied into dst.
                    ByteBuffer buffer = mCapture.getPlanes()[0].getBuffer();
                    Log.i(MEDIA_TAG, "Captured image size: " + mCapture.getWidth() + "x" + mCapture.getHeight());
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    byte[] dst = new byte[buffer.remaining()];
                    buffer.get(dst);
                    try {
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(dst, 0, dst.length);
                        Matrix m = new Matrix();
                        // Back cameras add the device orientation to the sensor angle and front
                        // cameras subtract it. Example: sensor 90 on a back camera at orientation
                        // 90 rotates by 180.
                        if (resource.currentCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                            m.postRotate(resource.rotationAngle);
                            m.postRotate(ShotLightActivity.currentOrientation);
                        }
                        else {
                            m.postRotate(resource.rotationAngle);
                            m.postRotate(-ShotLightActivity.currentOrientation);
                        }
                        createThumbnailFromLastPhoto(bitmap, m);
                        int width = Math.abs(mCapture.getWidth());
                        int height = Math.abs(mCapture.getHeight());
                        // rotate
                        Bitmap transform = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);

                        // The rotated bitmap is re-encoded at quality 100; the unrotated original
                        // bytes in dst are handed on below.
                        transform.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        FlurryAgent.logEvent("Image saved using API2");
                        controller.onImageSaved(imageFile, context);
                        controller.onImageProcess(ShotLightActivity.getInstance().getCurrentLocation());
                    } catch (OutOfMemoryError e) {
                        Matrix m = new Matrix();
                        if (resource.currentCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                            m.postRotate(resource.rotationAngle);
                            m.postRotate(ShotLightActivity.currentOrientation);
                        }
                        else {
                            m.postRotate(resource.rotationAngle);
                            m.postRotate(-ShotLightActivity.currentOrientation);
                        }
                        // The bounds come first, so the loop sees the JPEG's size, and halves it.
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(dst, 0, dst.length, opt);
                        opt.inJustDecodeBounds = false;
                        // Example: a 4000x3000 JPEG targets 2000x1500. At scale 1, 4000/1/2 = 2000
                        // and 3000/1/2 = 1500 both meet the targets, so scale becomes 2; at scale
                        // 2, 4000/2/2 = 1000 is too small, so the loop stops and the decode is
                        // halved.
                        final int REQUIRED_WIDTH = mCapture.getWidth() / 2, REQUIRED_HIGHT = mCapture.getHeight() / 2;
                        int scale = 1;
                        while (opt.outWidth / scale / 2 >= REQUIRED_WIDTH &&
                                opt.outHeight / scale / 2 >= REQUIRED_HIGHT) {
                            scale *= 2;
                        }
                        opt.inSampleSize = scale;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(dst, 0, dst.length, opt);
                        createThumbnailFromLastPhoto(bitmap, m);

                        // rotate, at the decoded bitmap's own size
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        Bitmap transform = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);

                        transform.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        FlurryAgent.logEvent("Image saved with oom API2");
                        controller.onImageSaved(imageFile, context);
                        controller.onImageProcess(ShotLightActivity.getInstance().getCurrentLocation());
                    }
                    ostream.flush();
                    ostream.close();
                    // Passes on the camera's own JPEG bytes, not the rotated copy written to the
                    // file.
                    ShotLightActivity.getInstance().setResultForAnotherApp(dst);
                } catch (OutOfMemoryError e) {
                    Toast.makeText(resource.controller.getContext(), "Not enough memory to save image", Toast.LENGTH_SHORT).show();
                    FlurryAgent.logEvent("Image saving fails with oom API2");
                } catch (FileNotFoundException e) {
                    Toast.makeText(resource.controller.getContext(), "Unable to open output file for writing", Toast.LENGTH_SHORT).show();
                    FlurryAgent.logEvent("Image saving fails with fnf API2");
                } catch (IOException e) {
                    Toast.makeText(resource.controller.getContext(), "Failed to write the image to the output file", Toast.LENGTH_SHORT).show();
                    FlurryAgent.logEvent("Image saving fails with io API2");
                }
            } catch (IOException e) {
                Toast.makeText(resource.controller.getContext(), "Unable to create a new output file", Toast.LENGTH_SHORT).show();
                FlurryAgent.logEvent("Image saving fails with io API2");
            }finally {
                // Closing the Image returns its slot to the two-image reader; without it, later
                // captures would find the reader full.
                mCapture.close();
            }
        }
    }
    /**
     * Stores every JPEG size as JSON via Gson under "posibleresolutions", along with the
     * controller's cameraPosition. Each size is written height first; for example, 4000x3000
     * becomes "3000x4000".
     */
    private void findAndSavePossibleResolutions()  {
        try {

            possibleResolutions=new ArrayList<>();
            List<android.util.Size> possibleSizesResolutions = Arrays.asList(resource.currentCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG));

            for (android.util.Size size:possibleSizesResolutions
                 ) {
                possibleResolutions.add(size.getHeight() + "x" + size.getWidth());
            }
        }catch(Exception cae){
            cae.printStackTrace();
        }
        if (possibleResolutions!=null) {

            SharedPreferences prefs= context.getSharedPreferences("res", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor=prefs.edit();
            Gson gson=new Gson();
            String json=gson.toJson(possibleResolutions);
            prefsEditor.putString("posibleresolutions", json);
            prefsEditor.putInt("cameraID", controller.cameraPosition);
            prefsEditor.commit();
        }
    }
    String resolution;
    /**
     * Reads "resolution0" or "resolution1". For any other id the field keeps whatever value it
     * held before.
     */
    private void initResolution(int cameraID){
        SharedPreferences prefs = ShotLightActivity.getInstance().getSharedPreferences("res", Context.MODE_PRIVATE);
        if (cameraID==0) {
            resolution = prefs.getString("resolution"+cameraID, null);
        }
        else if (cameraID==1) {
            resolution = prefs.getString("resolution"+cameraID, null);
        }
    }
    /**
     * Parses the "HxW" form written by findAndSavePossibleResolutions. Example: "3000x4000" gives
     * a still size of 4000 wide by 3000 high. A string without an "x" throws.
     */
    private void setResolution(String res){
        String parts[]=res.split("x");
        int h=Integer.parseInt(parts[0]);
        int w=Integer.parseInt(parts[1]);
        setPictureSize(w, h);
    }
    /**
     * Replaces the still size in place of the largest JPEG output; openCamera uses it for the
     * reader and the preview aspect.
     */
    private void setPictureSize(int width, int height)
    {
        android.util.Size cameraResolution = new android.util.Size(width, height);
        resource.largestSize=cameraResolution;
    }
}
