/*
 * Stand-in for the phone's camera (test source; this machine has no camera). It is not the
 * device: it puts a back and a front camera on Robolectric's camera shadows, for both APIs.
 * - android.hardware.Camera: CameraInfo for ids 0 (back, sensor 90) and 1 (front, sensor 270).
 *   Shadow Api1 answers autoFocus (success, on the main looper, as the device answers on the
 *   thread that opened it) and hands takePicture's callbacks, on the main looper, a real JPEG of
 *   the current picture size, made from the run's image (see picture()).
 * - camera2: characteristics "0" (back) and "1" (front) with the keys Camera2Instance reads, at
 *   the hardware level the run chooses (LEGACY makes the app use android.hardware.Camera).
 *   Shadow Session records the requests the app sends (lastRepeating(), captures()) and answers
 *   them as the camera would: a repeating request gets a result (AF locked, AE converged) every
 *   frame until another replaces it; a capture gets its started and completed hooks, and a JPEG
 *   reader among its targets is handed an image (Reader), whose one plane holds a real JPEG of
 *   the reader's size (Still). While capturesFail is set, a capture throws as a device in error
 *   does. Manager, while inUse is set, answers an open as for a camera another app holds:
 *   onError(ERROR_CAMERA_IN_USE) instead of onOpened. Recorder is MediaRecorder as a device has
 *   it: prepare() fails while failPrepare is set, and stop() of a take under two seconds, too
 *   short to hold data, throws.
 * The run chooses the image with -Dshotlight.picture=<image file> and the level with
 * -Dshotlight.cameraLevel=legacy|limited|full (default full), or with the setters here.
 * Use with @Config(shadows = {PhoneCamera.Api1.class, PhoneCamera.Session.class,
 * PhoneCamera.Reader.class, PhoneCamera.Still.class}) and
 * @GraphicsMode(NATIVE) (Robolectric's legacy graphics does not encode real JPEGs).
 */
package com.allelix.shotlight.standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public final class PhoneCamera {

    private static final int HAL_BLOB = 0x21;           // JPEG output
    private static final int HAL_IMPL_DEFINED = 0x22;   // SurfaceTexture and MediaRecorder outputs

    private static Bitmap picture;
    private static volatile CaptureRequest lastRepeating;
    private static volatile CameraCaptureSession repeatingSession; // the session that sent lastRepeating
    private static final List<CaptureRequest> repeatings = Collections.synchronizedList(new ArrayList<>());
    private static final List<CaptureRequest> captures = Collections.synchronizedList(new ArrayList<>());
    public static volatile boolean capturesFail;
    private static final Set<Surface> readerSurfaces = ConcurrentHashMap.newKeySet();
    private static final long FRAME_MS = 33;

    private PhoneCamera() {
    }

    /** Registers both cameras at the level -Dshotlight.cameraLevel names (default FULL). */
    public static void install() {
        String level = System.getProperty("shotlight.cameraLevel", "full");
        install(level.equals("legacy") ? CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                : level.equals("limited") ? CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
                : CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    }

    public static void install(int hardwareLevel) {
        lastRepeating = null;
        repeatings.clear();
        captures.clear();
        readerSurfaces.clear();
        capturesFail = false;
        Manager.inUse = false;
        Recorder.failPrepare = false;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        back.canDisableShutterSound = true;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        front.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);

        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager shadowManager = Shadow.extract(manager);
        try {
            for (String id : manager.getCameraIdList()) shadowManager.removeCamera(id);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        shadowManager.addCamera("0", characteristics(hardwareLevel, CameraCharacteristics.LENS_FACING_BACK, 90, 10f, true));
        shadowManager.addCamera("1", characteristics(hardwareLevel, CameraCharacteristics.LENS_FACING_FRONT, 270, 0f, false));
    }

    private static CameraCharacteristics characteristics(int level, int facing, int orientation,
                                                         float minFocus, boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_BLOB, new Size(1280, 960))
                .addOutputSize(HAL_BLOB, new Size(640, 480))
                .addOutputSize(HAL_IMPL_DEFINED, new Size(1920, 1080))
                .addOutputSize(HAL_IMPL_DEFINED, new Size(1280, 960))
                .addOutputSize(HAL_IMPL_DEFINED, new Size(640, 480))
                .build());
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocus);
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, minFocus > 0 ? new int[]{0, 1, 2, 3, 4} : new int[]{0});
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 1600));
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 100_000_000L));
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 2));
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{0, 1, 2, 3, 5, 6});
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        return c;
    }

    /** The image the camera sees; null goes back to -Dshotlight.picture or the test card. */
    public static void setPicture(Bitmap image) {
        picture = image;
    }

    /**
     * The run's image: -Dshotlight.picture, else a test card with four coloured quarters (red top
     * left, green top right, blue bottom left, yellow bottom right), so turns can be seen.
     */
    public static Bitmap picture() {
        if (picture == null) {
            String file = System.getProperty("shotlight.picture");
            if (file != null) {
                picture = BitmapFactory.decodeFile(file);
            } else {
                picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(picture);
                Paint paint = new Paint();
                int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
                for (int i = 0; i < 4; i++) {
                    paint.setColor(colours[i]);
                    canvas.drawRect(i % 2 * 200, i / 2 * 150, i % 2 * 200 + 200, i / 2 * 150 + 150, paint);
                }
            }
        }
        return picture;
    }

    /** The run's image as a JPEG of width x height. */
    public static byte[] jpeg(int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(picture(), width, height, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The last repeating (preview) request the app sent on camera2. */
    public static CaptureRequest lastRepeating() {
        return lastRepeating;
    }

    /** Every repeating request the app sent on camera2, in order. */
    public static List<CaptureRequest> repeatings() {
        return repeatings;
    }

    /** The single captures the app sent on camera2. */
    public static List<CaptureRequest> captures() {
        return captures;
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** android.hardware.Camera with a focusing lens and a sensor that takes real JPEGs. */
    @Implements(Camera.class)
    public static class Api1 extends ShadowCamera {
        @RealObject
        private Camera camera;
        private int displayOrientation;

        @Implementation
        @Override
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            super.autoFocus(callback);
            onMain(() -> {
                if (hasRequestedAutoFocus()) {
                    invokeAutoFocusCallback(true, camera);
                }
            });
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            Camera.Size size = camera.getParameters().getPictureSize();
            byte[] data = jpeg(size.width, size.height);
            onMain(() -> {
                if (shutter != null) shutter.onShutter();
                if (raw != null) raw.onPictureTaken(null, camera);
                if (jpeg != null) jpeg.onPictureTaken(data, camera);
            });
        }

        /** Turns the preview only; the sensor's mounting (CameraInfo) stays as registered. */
        @Implementation
        @Override
        protected void setDisplayOrientation(int degrees) {
            displayOrientation = degrees;
        }

        @Override
        public int getDisplayOrientation() {
            return displayOrientation;
        }
    }

    /** What the camera reports of a frame: focus locked, exposure converged. */
    private static TotalCaptureResult result() {
        return TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .build();
    }

    /** A null handler means the calling thread's looper, as camera2 has it. */
    private static Handler on(Handler handler) {
        return handler != null ? handler : new Handler(Looper.myLooper());
    }

    /** camera2 capture session that keeps the requests it is sent and answers them. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSession session;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) {
            lastRepeating = request;
            repeatingSession = session;
            repeatings.add(request);
            if (callback == null) return 1;
            Handler frames = on(handler);
            frames.post(new Runnable() {
                @Override
                public void run() {
                    if (lastRepeating != request) return;
                    callback.onCaptureCompleted(session, request, result());
                    frames.postDelayed(this, FRAME_MS);
                }
            });
            return 1;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                              Handler handler) throws CameraAccessException {
            captures.add(request);
            if (capturesFail) throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
            on(handler).post(() -> {
                if (callback != null) callback.onCaptureStarted(session, request, SystemClock.elapsedRealtimeNanos(), 0);
                for (Surface target : request.getTargets()) {
                    if (readerSurfaces.contains(target)) target.unlockCanvasAndPost(target.lockCanvas(null));
                }
                if (callback != null) callback.onCaptureCompleted(session, request, result());
            });
            return 1;
        }

        @Implementation
        @Override
        protected void close() {
            // a late close on an earlier test's camera thread must not clear this test's request
            if (repeatingSession == session) lastRepeating = null;
            super.close();
        }
    }

    /** ImageReader whose surface, posted to, hands its listener an image (Robolectric's own). */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @Implementation
        @Override
        protected Surface nativeGetSurface() {
            Surface surface = super.nativeGetSurface();
            readerSurfaces.add(surface);
            return surface;
        }
    }

    /** An image of a Reader: one plane holding a JPEG of the reader's size. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Still extends ShadowImageReader.ShadowSurfaceImage {
        private Image.Plane plane;

        @Implementation
        protected Image.Plane[] getPlanes() {
            if (plane == null) {
                ByteBuffer data = ByteBuffer.wrap(jpeg(getWidth(), getHeight()));
                plane = new Image.Plane() {
                    @Override
                    public int getRowStride() {
                        return 0;
                    }

                    @Override
                    public int getPixelStride() {
                        return 0;
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return data;
                    }
                };
            }
            return new Image.Plane[]{plane};
        }
    }

    /** Camera manager whose open, while inUse is set, ends in onError(ERROR_CAMERA_IN_USE). */
    @Implements(CameraManager.class)
    public static class Manager extends ShadowCameraManager {
        public static volatile boolean inUse;

        @Implementation
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String id, CameraDevice.StateCallback callback, Executor executor,
                                                         int uid, int oomScoreOffset, int rotationOverride) {
            return super.openCameraDeviceUserAsync(id, !inUse ? callback : new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    callback.onError(camera, ERROR_CAMERA_IN_USE);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    callback.onDisconnected(camera);
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    callback.onError(camera, error);
                }
            }, executor, uid, oomScoreOffset, rotationOverride);
        }
    }

    /** MediaRecorder that fails to prepare while failPrepare is set, and holds no data for a take under two seconds. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        public static volatile boolean failPrepare;
        public static volatile Recorder last;
        private long started;

        @Implementation
        @Override
        protected void prepare() {
            if (failPrepare) throw new IllegalStateException("prepare failed");
            super.prepare();
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
            last = this;
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            if (SystemClock.uptimeMillis() - started < 2000) throw new RuntimeException("stop failed.");
        }
    }
}
