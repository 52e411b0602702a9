/*
 * Runs the camera activity end to end under Robolectric, with the PhoneCamera shadows in place of
 * the phone's camera. open() picks a hardware level: LEGACY leads to the android.hardware.Camera
 * controller and FULL to the camera2 one. It then marks the app as used before and starts the
 * screen. Tests act through click(), key and touch events, then read back what reached the camera
 * (PhoneCamera requests, ShadowCamera parameters), the files in the DCIM ShotLight folder, the
 * media scanner, preferences and the views. Photos are saved, and camera2 work is done, away from
 * the main thread, so waits poll with until(). advance() moves the clock that timers, debounces
 * and the stopwatch read.
 */
package com.allelix.shotlight.activities;

import static com.allelix.shotlight.activities.CameraScreen.advance;
import static com.allelix.shotlight.activities.CameraScreen.idle;
import static com.allelix.shotlight.activities.CameraScreen.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Range;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.adapters.FPSListAdapter;
import com.allelix.shotlight.activities.animations.PickersMovingController;
import com.allelix.shotlight.activities.utils.PhotoProcessingService;
import com.allelix.shotlight.controllers.camera.Camera2Instance;
import com.allelix.shotlight.controllers.camera.CameraControllerAPI1;
import com.allelix.shotlight.controllers.camera.CameraControllerAPI2;
import com.allelix.shotlight.standin.PhoneCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNativeBitmapFactory;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The camera screen's features, each through the real activity on the camera stand-in:
 * LEGACY hardware runs android.hardware.Camera, FULL runs camera2, each to the saved file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PhoneCamera.Api1.class, PhoneCamera.Session.class,
        PhoneCamera.Reader.class, PhoneCamera.Still.class})
public class ShotLightActivityTest {

    // LEGACY makes the screen choose CameraControllerAPI1 and FULL the camera2 controller, as
    // previewOpensOnEitherCameraApi checks.
    private static final int LEGACY = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    private static final int FULL = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;

    // Replaced by every open() or start, so tests that start the screen twice drop the old
    // reference.
    private ActivityController<ShotLightActivity> controller;
    private ShotLightActivity activity;

    private void open(int level) throws Exception {
        open(level, null);
    }

    // A null intent starts the plain camera screen; an ACTION_IMAGE_CAPTURE intent starts it as a
    // picture request for another app. For camera2 the waits cover the first repeating request and
    // then the camera thread's pending work, so the session exists before any click.
    private void open(int level, Intent intent) throws Exception {
        CameraScreen.phone(level);
        CameraScreen.usedBefore();
        controller = CameraScreen.start(intent);
        activity = controller.get();
        if (level != LEGACY) {
            until(() -> PhoneCamera.lastRepeating() != null);
            cameraThreadDone(); // the session is configured there
        }
        advance(1000); // the mode and camera debounces count from a clock that starts near 0
    }

    /** Waits until the camera2 thread is done with what it was doing: a task queued there runs after it. */
    private void cameraThreadDone() throws Exception {
        // Reaches the shared Camera2Instance's private mBackgroundHandler by reflection, so it is
        // used only on screens opened at FULL. A Handler runs posted tasks in order, so when this
        // countDown runs, every task posted before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(Camera2Instance.getInstance(activity), "mBackgroundHandler")).post(done::countDown);
        until(() -> done.getCount() == 0);
    }

    // The click's listener runs at once; idle() afterwards lets the work it posted run before the
    // next check.
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    // Photos and videos are looked for here, under the public DCIM directory.
    private static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ShotLight");
    }

    // Keeps the most recently modified file with the suffix; a tie keeps the one listed first.
    // Returns null when nothing matches, which tests use to check that no file was written.
    private static File newest(String suffix) {
        File found = null;
        for (File f : folder().listFiles())
            if (f.getName().endsWith(suffix) && (found == null || f.lastModified() > found.lastModified())) found = f;
        return found;
    }

    // Tests clear the folder before a shot, so newest() can only find the file that shot writes.
    private static void clearFolder() {
        for (File f : folder().listFiles()) f.delete();
    }

    /** Waits for the photo to be saved and scanned and the camera to be free again. */
    private void photoSaved() throws Exception {
        // All four conditions must hold in the same poll. The scanner check ties the wait to this
        // exact file, and the two controller flags make sure the camera is free for the next
        // press.
        until(() -> newest(".jpg") != null && !activity.getCameraController().isSavingPhoto
                && !activity.getCameraController().isBuzy()
                && ShadowMediaScannerConnection.getSavedPaths().contains(newest(".jpg").getPath()));
    }

    // The last repeating request camera2 was given, that is, the one the preview is currently
    // running with.
    private static CaptureRequest request() {
        return PhoneCamera.lastRepeating();
    }

    // Reads the whole file and decodes it through decodeByteArray, so the SmallMemory shadow
    // applies here wherever that shadow is active.
    private static Bitmap decode(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void previewOpensOnEitherCameraApi() throws Exception {
        open(LEGACY);
        assertTrue(activity.getCameraController() instanceof CameraControllerAPI1);
        ShadowCamera camera = Shadow.extract(activity.getCameraController().getCamera());
        assertTrue(camera.isPreviewing());
        controller.pause().stop().destroy();

        open(FULL);
        assertTrue(activity.getCameraController() instanceof CameraControllerAPI2);
        assertNotNull(Camera2Instance.getInstance(activity).session);
        assertEquals(1, request().getTargets().size());
    }

    // With GeoUtils' tags through AbstractCameraController
    @Test
    public void shutterAndVolumeKeysTakeAGeotaggedRotatedPhoto() throws Exception {
        // Collects the shadow of every MediaPlayer the screen creates. The info provider gives any
        // source a 60 s length and no preparation delay, so a player can reach STARTED.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        open(LEGACY);
        // A network-provider location sent to the LocationManager before the shot; the photo's
        // EXIF must carry it to within 1e-4 degrees.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(50.45);
        fix.setLongitude(-30.5);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        click(R.id.photo_video_changer_inner);
        photoSaved();
        File photo = newest(".jpg");
        assertUpright(photo, 600, 800);
        idle();
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo_preview)).getDrawable()).getBitmap());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        float[] latLong = new float[2];
        assertTrue(new ExifInterface(photo.getPath()).getLatLong(latLong));
        assertArrayEquals(new float[]{50.45f, -30.5f}, latLong, 1e-4f);

        // Cleared so the volume-key photo is found on its own, apart from the first one.
        clearFolder();
        // Only the key's ACTION_DOWN is sent, and that alone must take a photo.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        photoSaved();
    }

    // A photo when the saver, busy with the photo before, reaches this one after the screen stopped
    @Test
    public void aPhotoTheSaverReachesAfterTheScreenStoppedIsSaved() throws Exception {
        open(LEGACY);
        // A one-thread pool whose only worker blocks on this latch, standing for the saver still
        // busy with an earlier photo.
        CountDownLatch photoBefore = new CountDownLatch(1);
        ThreadPoolExecutor saver = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        saver.execute(() -> {
            try {
                photoBefore.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Swapped into the controller's executor field, so the new photo's save task queues behind
        // the blocked one.
        ReflectionHelpers.setField(activity.getCameraController(), "executor", saver);
        click(R.id.photo_video_changer_inner);
        // A queue size of 1 means the photo's task is waiting, not running, when the screen is
        // stopped.
        until(() -> saver.getQueue().size() == 1);
        // Pause and stop happen while the task waits; only then is the worker released to reach
        // it.
        controller.pause().stop();
        photoBefore.countDown();
        photoSaved();
        // Lets the pool's thread end once its queue is empty.
        saver.shutdown();
        assertUpright(newest(".jpg"), 600, 800);
    }

    // A photo on a phone whose memory holds only a half-size decode: the photo is saved at that size
    @Test
    @Config(shadows = SmallMemory.class)
    public void aPhotoTooBigToDecodeWholeIsSavedAtHalfSize() throws Exception {
        open(LEGACY);
        click(R.id.photo_video_changer_inner);
        photoSaved();
        assertUpright(newest(".jpg"), 300, 400);
    }

    /** BitmapFactory on a phone whose memory holds a bitmap of 300 x 400 pixels at most. */
    @Implements(value = BitmapFactory.class, callNativeMethodsByDefault = true)
    public static class SmallMemory extends ShadowNativeBitmapFactory {
        @Implementation
        protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
            // Decodes the bounds only, then divides each side by the sample size before
            // multiplying. 600 x 800 at sample 1 is 480000 pixels and throws; at sample 2 it is
            // 300 x 400 = 120000, which is not over the limit, so it decodes.
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new ByteArrayInputStream(data, offset, length), null, size);
            // A null options object means no sampling, and an inSampleSize of 0 or below is
            // treated as 1.
            int sample = opts == null ? 1 : Math.max(1, opts.inSampleSize);
            // Bounds-only requests always pass, so a caller can still learn the size before
            // choosing a sample.
            if ((opts == null || !opts.inJustDecodeBounds) && size.outWidth / sample * (size.outHeight / sample) > 300 * 400) {
                throw new OutOfMemoryError("Failed to allocate the bitmap");
            }
            return BitmapFactory.decodeStream(new ByteArrayInputStream(data, offset, length), null, opts);
        }
    }

    /**
     * A card photo, named as the app names it, from the back sensor, mounted at 90 degrees, comes
     * out upright at the picture's size: its bottom-left (blue) quarter is now at the top left.
     */
    private static void assertUpright(File photo, int width, int height) throws IOException {
        assertTrue(photo.getName(), photo.getName().matches("Shotlight_\\d{8}_\\d{6}\\.jpg"));
        Bitmap saved = decode(photo);
        assertEquals(width, saved.getWidth());
        assertEquals(height, saved.getHeight());
        // Pixel (10, 10) is matched to the nearest card colour rather than to an exact value,
        // since JPEG shifts colours slightly.
        assertEquals(Color.BLUE, nearestCardColour(saved.getPixel(10, 10)));
    }

    // Adds up the absolute red, green and blue differences to each of the four card colours; the
    // smallest sum wins and a tie keeps the earlier colour, with alpha ignored. Example: pixel
    // (20, 30, 230) is 20 + 30 + 25 = 75 from blue and 235 + 30 + 230 = 495 from red.
    private static int nearestCardColour(int pixel) {
        int best = 0, bestDistance = Integer.MAX_VALUE;
        for (int c : new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW}) {
            int d = Math.abs(Color.red(c) - Color.red(pixel)) + Math.abs(Color.green(c) - Color.green(pixel))
                    + Math.abs(Color.blue(c) - Color.blue(pixel));
            if (d < bestDistance) {
                best = c;
                bestDistance = d;
            }
        }
        return best;
    }

    // Photos on camera2: auto mode meters first, manual shoots at once; the saver writes the file
    @Test
    public void camera2ShutterSavesPhotosInAutoAndManualMode() throws Exception {
        open(FULL);
        ImageView thumbnail = activity.findViewById(R.id.photo_preview);
        // Each round ends by pressing the mode button, so the first round runs in auto and the
        // second in manual, as the check at the top of the loop confirms.
        for (String mode : new String[]{"auto", "manual"}) {
            assertEquals(mode, activity.getCameraMode());
            // Cleared so the wait below sees this round's thumbnail, not the last round's.
            thumbnail.setImageDrawable(null);
            clearFolder();
            ShadowMediaScannerConnection.reset(); // a second photo within the second has the same name
            click(R.id.photo_video_changer_inner);
            photoSaved();
            // Pictures on this path are 960 x 1280, against 600 x 800 on the LEGACY path.
            assertUpright(newest(".jpg"), 960, 1280);
            until(() -> thumbnail.getDrawable() != null);
            click(R.id.btn_auto_manual);
        }
    }

    // Auto mode with the flash on meters under the still's torch, then the preview stops metering
    @Test
    public void camera2AutoFlashStillMetersLitThenEndsThePrecapture() throws Exception {
        open(FULL);
        click(R.id.thunder_button);
        click(R.id.native_flash_on);
        click(R.id.photo_video_changer_inner);
        photoSaved();
        // Searches the repeating requests oldest first for the first one that starts the AE
        // precapture; that request must have the torch on.
        CaptureRequest metering = null;
        for (CaptureRequest r : PhoneCamera.repeatings())
            if (metering == null && Integer.valueOf(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START).equals(r.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER))) metering = r;
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) metering.get(CaptureRequest.FLASH_MODE));
        // The newest request must no longer trigger the precapture and must have the flash back
        // off.
        assertNotEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START, (int) request().get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) request().get(CaptureRequest.FLASH_MODE));
    }

    // A still that fails, or that finds no mounted storage, leaves the shutter working
    @Test
    public void camera2ShutterWorksAfterAFailedOrRefusedStill() throws Exception {
        open(FULL);
        // The next still capture fails. The wait sees it sent, and the camera thread then handles
        // the failure before the flag is cleared.
        PhoneCamera.capturesFail = true;
        click(R.id.photo_video_changer_inner);
        until(() -> PhoneCamera.captures().size() == 1);
        cameraThreadDone(); // the failure is handled there
        PhoneCamera.capturesFail = false;
        advance(1500);
        click(R.id.photo_video_changer_inner);
        photoSaved();

        clearFolder();
        // With storage reported unmounted, the press shows a toast and writes no file; mounting it
        // again must let the next press save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        advance(1500);
        click(R.id.photo_video_changer_inner);
        until(() -> "SD card not mounted".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(newest(".jpg"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        advance(1500);
        click(R.id.photo_video_changer_inner);
        photoSaved();
    }

    // A camera another app holds opens once the user comes back after it is free
    @Test
    @Config(shadows = PhoneCamera.Manager.class)
    public void camera2HeldByAnotherAppOpensWhenTheUserComesBack() throws Exception {
        CameraScreen.phone(FULL);
        CameraScreen.usedBefore();
        // With inUse set, the PhoneCamera.Manager shadow refuses the camera. The wait ends once
        // the controller holds no camera and is not busy, and no preview request was sent.
        PhoneCamera.Manager.inUse = true;
        controller = CameraScreen.start(null);
        until(() -> Camera2Instance.getInstance(controller.get()).currentCamera == null && !Camera2Instance.getInstance(controller.get()).isBuzy);
        assertNull(PhoneCamera.lastRepeating());

        PhoneCamera.Manager.inUse = false;
        // The user coming back is modelled as a new screen started after the old one is destroyed.
        controller.pause().stop().destroy();
        controller = CameraScreen.start(null);
        until(() -> PhoneCamera.lastRepeating() != null);
    }

    // A camera2 self-timer photo still pending when the user leaves is dropped; the shutter works on return
    @Test
    public void camera2SelfTimerPendingWhenTheScreenStopsLeavesTheShutterWorking() throws Exception {
        open(FULL);
        // A 3 s timer is started and the screen stops before it runs out; 3.5 s then pass while
        // the screen is stopped.
        click(R.id.timer_button);
        click(R.id.three_s_timer);
        click(R.id.photo_video_changer_inner);
        controller.pause().stop();
        advance(3500);
        controller.restart().start().resume();
        // The restarted screen needs its preview surface reported available before the preview
        // request can appear.
        CameraScreen.surfaceAvailable(activity);
        until(() -> PhoneCamera.lastRepeating() != null && !activity.getCameraController().isBuzy());
        cameraThreadDone(); // the session is configured there
        // Cleared so a file found below can only come from the shot taken after the return, not
        // from the dropped timer.
        clearFolder();
        click(R.id.photo_video_changer_inner);
        photoSaved();
    }

    // Video on camera2: a recorder that fails to prepare, or a stop with no data yet, ends cleanly
    @Test
    @Config(shadows = PhoneCamera.Recorder.class)
    public void camera2VideoSurvivesARecorderThatFailsToStartOrStop() throws Exception {
        open(FULL);
        // Switching to video is followed by the same waits as open(): a repeating request, then
        // the camera thread's work, then the debounce time.
        click(R.id.video_label);
        until(() -> PhoneCamera.lastRepeating() != null);
        cameraThreadDone(); // the session is configured there
        advance(1000);
        // The recorder's prepare fails; the press must leave no recording and no stopwatch, while
        // the preview keeps running.
        PhoneCamera.Recorder.failPrepare = true;
        click(R.id.photo_video_changer_inner);
        assertFalse(activity.getCameraController().isRecordingVideo());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_video_stop_watch).getVisibility());
        assertNotNull(PhoneCamera.lastRepeating());

        PhoneCamera.Recorder.failPrepare = false;
        advance(1000);
        click(R.id.photo_video_changer_inner);
        // The next press stops the take as soon as it is recording, before any data; the recorder
        // must still end released and the preview come back.
        until(() -> PhoneCamera.Recorder.last != null && PhoneCamera.Recorder.last.getState() == ShadowMediaRecorder.STATE_RECORDING);
        click(R.id.photo_video_changer_inner);
        assertFalse(activity.getCameraController().isRecordingVideo());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, PhoneCamera.Recorder.last.getState());
        until(() -> PhoneCamera.lastRepeating() != null && !activity.getCameraController().isBuzy());
    }

    @Test
    public void selfTimerCountsDownThenShoots() throws Exception {
        open(LEGACY);
        TextView countdown = activity.findViewById(R.id.time_looper);
        int[] labels = {R.id.ten_s_timer, R.id.five_s_timer, R.id.three_s_timer};
        int[] seconds = {10, 5, 3};
        // For each of 10, 5 and 3 s, the countdown shows the full count at the press and one less
        // after 1 s. At 100 ms before the end no file exists yet; the photo follows at the full
        // count. For 3 s: 1000 + 1900 = 2900 ms with no photo, then 100 more reaches 3000.
        for (int i = 0; i < 3; i++) {
            click(R.id.timer_button);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.timer_tools).getVisibility());
            click(labels[i]);
            assertEquals(View.GONE, activity.findViewById(R.id.timer_tools).getVisibility());
            clearFolder();
            click(R.id.photo_video_changer_inner);
            assertEquals(String.valueOf(seconds[i]), countdown.getText().toString());
            advance(1000);
            assertEquals(String.valueOf(seconds[i] - 1), countdown.getText().toString());
            advance(seconds[i] * 1000 - 1100);
            assertNull(newest(".jpg"));
            advance(100);
            photoSaved();
        }
        click(R.id.timer_button);
        click(R.id.timer_off);
        clearFolder();
        click(R.id.photo_video_changer_inner);
        photoSaved();
        // With the timer off the shot is taken at once, and the countdown text is left at 1, the
        // last value it showed.
        assertEquals("1", countdown.getText().toString());
    }

    @Test
    public void videoLabelRecordsWithAStopwatch() throws Exception {
        open(LEGACY);
        click(R.id.video_label);
        assertEquals("Video", activity.getCameraController().getMode());
        TextView stopWatch = activity.findViewById(R.id.tv_video_stop_watch);

        // Starting a take creates the .mp4 at once, named ShotlightVideo_ followed by eight
        // digits, an underscore and six digits.
        click(R.id.photo_video_changer_inner);
        assertTrue(activity.getCameraController().isRecordingVideo());
        assertTrue(newest(".mp4").getName().matches("ShotlightVideo_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(View.VISIBLE, stopWatch.getVisibility());
        assertEquals("00:00", stopWatch.getText().toString());
        advance(1000);
        assertEquals("00:01", stopWatch.getText().toString());

        click(R.id.photo_video_changer_inner);
        assertFalse(activity.getCameraController().isRecordingVideo());
        assertEquals(View.GONE, stopWatch.getVisibility());
        // Each finished take adds one to videoNumber in the activity's preferences, from 0 to 1
        // here.
        assertEquals(1, activity.getPreferences(0).getInt("videoNumber", 0));

        advance(1000);
        click(R.id.photo_label);
        assertEquals("Photo", activity.getCameraController().getMode());
    }

    // Video upside down on a back sensor mounted at 270, with the flash on: a take too short to
    // keep frees the recorder, and every next take starts with the torch
    @Test
    @Config(shadows = PhoneCamera.Recorder.class)
    public void upsideDownTakesStartWithTheTorchAfterOneTooShortToKeep() throws Exception {
        open(LEGACY);
        // Camera 0's info is replaced after the screen opened: a back sensor mounted at 270
        // degrees whose shutter sound can be turned off.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 270;
        back.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, back);
        // The static orientation is set directly here rather than through the accelerometer.
        ShotLightActivity.currentOrientation = 180;
        click(R.id.thunder_button);
        click(R.id.native_flash_on);
        click(R.id.video_label);
        // Takes of 1, 2 and 2 s. The first is the one too short to keep, and each later take must
        // still start with the torch on.
        for (long length : new long[]{1000, 2000, 2000}) {
            click(R.id.photo_video_changer_inner);
            assertTrue(activity.getCameraController().isRecordingVideo());
            Camera camera = (Camera) activity.getCameraController().getCamera();
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
            advance(length);
            click(R.id.photo_video_changer_inner);
            assertFalse(activity.getCameraController().isRecordingVideo());
            advance(1000);
        }
    }

    @Test
    public void changeCameraSwitchesToTheFrontAndRemembersIt() throws Exception {
        open(LEGACY);
        click(R.id.change_camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        controller.pause().stop();
        // The chosen camera is written to lastCamera when the screen stops.
        assertEquals(1, activity.getPreferences(0).getInt("lastCamera", 0));
        controller.destroy();

        open(LEGACY);
        // A new screen reads the setting back and opens camera 1 straight away.
        assertEquals(1, activity.getCameraController().cameraPosition);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void nativeFlashChoiceGoesIntoTheStill() throws Exception {
        open(FULL);
        // Manual mode, so the still below is sent without metering first.
        click(R.id.btn_auto_manual);
        click(R.id.thunder_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thunder_tools).getVisibility());
        click(R.id.native_flash_on);
        assertEquals(View.GONE, activity.findViewById(R.id.thunder_tools).getVisibility());

        // manual mode sends the still at once, and the preview goes back to no flash
        click(R.id.photo_video_changer_inner);
        // The first still sent carries FLASH_MODE_SINGLE, while the preview request is at
        // FLASH_MODE_OFF.
        assertEquals(CaptureRequest.FLASH_MODE_SINGLE, (int) PhoneCamera.captures().get(0).get(CaptureRequest.FLASH_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) request().get(CaptureRequest.FLASH_MODE));
        photoSaved();
    }

    @Test
    public void settingsBubbleKeepsGridSoundAndManualSwitches() throws Exception {
        open(LEGACY);
        click(R.id.settings_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_tools).getVisibility());
        View grid = activity.findViewById(R.id.camera_grid);
        // A third of the grid's width, the spot the usual grid lights and the rect grid leaves
        // clear.
        int third = grid.getWidth() / 3;
        click(R.id.usual_grid);
        assertTrue(lit(grid, third));
        click(R.id.rect_grid);
        assertFalse(lit(grid, third));
        // The rect grid draws near the left edge instead, at x = 5.
        assertTrue(lit(grid, 5));
        // These two switches are turned off, and they are stored as false under sound and
        // manualMainActivitySettings.
        click(R.id.switch_but);
        click(R.id.switch_butManualSett);
        SharedPreferences prefs = activity.getSharedPreferences("grid_mode", 0);
        assertEquals("rect", prefs.getString("grid", null));
        assertFalse(prefs.getBoolean("sound", true));
        assertFalse(prefs.getBoolean("manualMainActivitySettings", true));
        click(R.id.grid_off);
        assertFalse(lit(grid, 5));
        // The usual grid is chosen last, so it is the grid the next start restores.
        click(R.id.usual_grid);
        controller.pause().stop().destroy();

        // the next start keeps them: the grid is drawn, and a shot is silent
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = CameraScreen.start(null);
        activity = controller.get();
        // third was measured on the earlier screen, which has the same size as this one.
        assertTrue(lit(activity.findViewById(R.id.camera_grid), third));
        assertFalse(((CompoundButton) activity.findViewById(R.id.switch_but)).isChecked());
        assertFalse(((CompoundButton) activity.findViewById(R.id.switch_butManualSett)).isChecked());
        click(R.id.photo_video_changer_inner);
        photoSaved();
        // No MediaPlayer was created for the shot at all, so the sound setting held across the
        // restart.
        assertTrue(players.isEmpty());
    }

    // The frame-rate bubble: the tapped rate goes to the camera and alone is marked
    @Test
    public void fpsBubbleSetsTheTappedRateAndMarksItAlone() throws Exception {
        open(FULL);
        ViewGroup bubble = activity.findViewById(R.id.FPS_bubble);
        // Three rate labels are added to the bubble by hand; the adapter then lists 24 and 30 as
        // supported, which leaves 60 unsupported.
        for (String rate : new String[]{"24", "30", "60"}) {
            TextView entry = new TextView(activity);
            entry.setText(rate);
            bubble.addView(entry);
        }
        FPSListAdapter fps = new FPSListAdapter(activity);
        fps.setFPSAvailable(Arrays.asList(24, 30));
        fps.showFPSLayout();
        int yellow = activity.getResources().getColor(R.color.yellow);
        int white = activity.getResources().getColor(R.color.white);
        TextView first = (TextView) bubble.getChildAt(0);
        TextView second = (TextView) bubble.getChildAt(1);

        first.performClick();
        // Tapping 24 sets an AE target range of exactly 24 to 24 and hides the bubble.
        until(() -> new Range<>(24, 24).equals(request().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)));
        assertEquals(View.GONE, bubble.getVisibility());
        assertEquals(yellow, first.getCurrentTextColor());
        second.performClick();
        assertEquals(yellow, second.getCurrentTextColor());
        assertEquals(white, first.getCurrentTextColor());
        // 60 is not in the supported list, so it is drawn gray.
        assertEquals(Color.GRAY, ((TextView) bubble.getChildAt(2)).getCurrentTextColor());
    }

    // Draws the view into a bitmap of its own size and tests the alpha of the pixel at x on the
    // middle row; any line drawn there makes it non-transparent.
    private static boolean lit(View view, int x) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return Color.alpha(b.getPixel(x, view.getHeight() / 2)) != 0;
    }

    // Manual ISO on android.hardware.Camera, on a phone that lists its ISO values under a vendor key
    @Test
    public void legacyIsoGoesUnderTheVendorKey() throws Exception {
        open(LEGACY);
        Camera.Parameters params = ((Camera) activity.getCameraController().getCamera()).getParameters();
        // The vendor ISO list is set on the live parameters object, and the screen is reopened so
        // it reads the list when it starts.
        params.set("nv-picture-iso-values", "auto,100,200,400");
        controller.pause().stop().destroy();
        open(LEGACY); // the camera keeps its parameters
        click(R.id.btn_auto_manual);
        click(R.id.btn_iso);
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(12);
        assertEquals("200", params.get("nv-picture-iso"));
        assertNull(params.get("iso"));
    }

    @Test
    public void manualModeDrivesWbShutterFocusZoomAndIso() throws Exception {
        open(FULL);
        click(R.id.btn_auto_manual);
        assertEquals("manual", activity.getCameraMode());
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) request().get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_menu).getVisibility());
        SeekBar slider = activity.findViewById(R.id.seekBar);

        click(R.id.btn_wb);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_seekbar).getVisibility());
        // Progress 6 on the white-balance bar selects fluorescent.
        slider.setProgress(6);
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT, (int) request().get(CaptureRequest.CONTROL_AWB_MODE));
        click(R.id.btn_back_seekbar);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottom_seekbar).getVisibility());

        click(R.id.btn_iso);
        assertEquals("ISO", ((TextView) activity.findViewById(R.id.btn_back_seekbar)).getText().toString());
        slider.setProgress(12);
        assertEquals(400, (int) request().get(CaptureRequest.SENSOR_SENSITIVITY));

        click(R.id.btn_shutter);
        slider.setProgress(12);
        // Exposure for progress 12: 100000 + 10000 + 2 × ((100000000 − 100000) / 28), where the
        // long division gives 3567857, so the total is 100000 + 10000 + 7135714 = 7245714 ns.
        assertEquals(100_000L + 10_000 + 2 * ((100_000_000L - 100_000) / 28),
                (long) request().get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals("1/7.50f", ((TextView) activity.findViewById(R.id.text_back_seekbar)).getText().toString());

        click(R.id.btn_focus);
        slider.setProgress(9);
        // Focus progress 9 gives a lens focus distance of 3.0.
        assertEquals(3f, request().get(CaptureRequest.LENS_FOCUS_DISTANCE), 0f);

        click(R.id.btn_zoom);
        slider.setProgress(19);
        // Zoom progress 19 narrows the crop region below 4000 pixels wide.
        assertTrue(request().get(CaptureRequest.SCALER_CROP_REGION).width() < 4000);

        // Back in auto, AE returns to ON.
        click(R.id.btn_auto_manual);
        assertEquals("auto", activity.getCameraMode());
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) request().get(CaptureRequest.CONTROL_AE_MODE));
    }

    @Test
    public void pinchZoomsAndTouchFocuses() throws Exception {
        open(FULL);
        // A second finger goes down 100 px to the right of the first, then the pair spreads to 400
        // px apart; the crop must narrow but stay above 3000 wide.
        activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 400));
        Rect crop = request().get(CaptureRequest.SCALER_CROP_REGION);
        assertTrue(crop.width() < 4000 && crop.width() > 3000);

        ViewGroup camera = activity.findViewById(R.id.camera_view);
        // A single tap at the preview's centre sets AF regions and starts the AF trigger; the last
        // child added to camera_view is the animated focus circle.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, camera.getWidth() / 2f, camera.getHeight() / 2f, 0));
        idle();
        assertNotNull(request().get(CaptureRequest.CONTROL_AF_REGIONS));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) request().get(CaptureRequest.CONTROL_AF_TRIGGER));
        View circle = camera.getChildAt(camera.getChildCount() - 1);
        assertTrue(((ImageView) circle).getDrawable() instanceof AnimationDrawable);

        // on the front camera a touch keeps the front camera's characteristics
        click(R.id.change_camera);
        Camera2Instance camera2 = Camera2Instance.getInstance(activity);
        // Waits until camera2 runs camera "1" and is idle, then lets the debounce time pass before
        // the tap.
        until(() -> camera2.currentCamera != null && camera2.currentCamera.getId().equals("1") && !activity.getCameraController().isBuzy());
        advance(1000);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, camera.getWidth() / 2f, camera.getHeight() / 2f, 0));
        idle();
        assertEquals(CameraCharacteristics.LENS_FACING_FRONT, (int) camera2.currentCharacteristics.get(CameraCharacteristics.LENS_FACING));
    }

    // Pointer 0 sits at (300, 600) and pointer 1, with id 1, at (300 + spread, 600). With
    // ACTION_POINTER_DOWN, the index shift marks pointer 1 as the finger going down. The remaining
    // arguments give no meta or button state, precision 1, and zero for device, edge flags, source
    // and flags.
    private static MotionEvent twoFingers(int action, float spread) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 300;
        coords[0].y = 600;
        coords[1].x = 300 + spread;
        coords[1].y = 600;
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void imageCaptureRequestGetsThePicture() throws Exception {
        File target = new File(Environment.getExternalStorageDirectory(), "asked.jpg");
        // With EXTRA_OUTPUT the picture goes to that file, and the screen finishes with RESULT_OK;
        // the file holds the full picture, 600 pixels wide.
        open(LEGACY, new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(target)));
        click(R.id.photo_video_changer_inner);
        until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(600, decode(target).getWidth());
        controller.pause().stop().destroy();
        clearFolder();

        open(LEGACY, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        click(R.id.photo_video_changer_inner);
        until(activity::isFinishing);
        // without a target the caller gets a small bitmap of the 600x800 picture
        Bitmap thumbnail = shadowOf(activity).getResultIntent().getParcelableExtra("data");
        // 192 / 600 and 256 / 800 are both 0.32, so the small bitmap keeps the picture's aspect.
        assertEquals(192, thumbnail.getWidth());
        assertEquals(256, thumbnail.getHeight());
    }

    @Test
    public void firstLaunchTutorialRunsOnce() throws Exception {
        // usedBefore is not called, so this start counts as a first launch and shows the tutorial.
        CameraScreen.phone(LEGACY);
        controller = CameraScreen.start(null);
        activity = controller.get();
        TextView msg = tutorialMessage();
        assertEquals(activity.getString(R.string.tutorial_first_msg), msg.getText().toString());
        View camera = activity.findViewById(R.id.camera_view);
        // Each touch on the preview moves the tutorial one step on. The mode button then gets a
        // raw ACTION_DOWN rather than a click, and that touch both switches to manual and moves
        // the text on.
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(activity.getString(R.string.tutorial_second_msg), msg.getText().toString());
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(activity.getString(R.string.tutorial_tap_manual), msg.getText().toString());
        activity.findViewById(R.id.btn_auto_manual).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("manual", activity.getCameraMode());
        assertEquals(activity.getString(R.string.tutorial_get_videos), msg.getText().toString());
        click(R.id.video_label);
        assertEquals(activity.getString(R.string.tutorial_add_iblazr), msg.getText().toString());
        click(R.id.thunder_button);
        // Opening the flash bubble ends the tutorial, hiding its message and its arrow.
        assertEquals(View.INVISIBLE, msg.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tutorial_arrow_image_view).getVisibility());
        controller.pause().stop().destroy();

        controller = CameraScreen.start(null);
        activity = controller.get();
        assertNull(tutorialMessage());
    }

    // The tutorial's message is taken to be an id-less TextView added as the last child of
    // upper_main_screen; any other last child yields null.
    private TextView tutorialMessage() {
        ViewGroup upper = activity.findViewById(R.id.upper_main_screen);
        View last = upper.getChildAt(upper.getChildCount() - 1);
        return last.getId() == View.NO_ID && last instanceof TextView ? (TextView) last : null;
    }

    // With the dead zones between the bands
    @Test
    public void controlsTurnWithTheDevice() throws Exception {
        // The accelerometer is added before open(), so the screen finds it when it registers its
        // listener.
        ShadowSensorManager sensors = shadowOf((SensorManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        open(LEGACY);
        // gravity along -x: the device is turned to 90 degrees
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{-9.8f, 0, 0}).build());
        assertEquals(90, ShotLightActivity.currentOrientation);
        // After 1 s the controls turn to -90 degrees, the opposite way to the device.
        advance(1000);
        assertEquals(-90f, activity.findViewById(R.id.thunder_button).getRotation(), 0f);
        assertEquals(-90f, activity.findViewById(R.id.photo_preview).getRotation(), 0f);
        // 30 degrees lies between the bands and keeps the last one
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{-4.9f, 8.49f, 0}).build());
        assertEquals(90, ShotLightActivity.currentOrientation);

        // the pickers' controller listens to the sensors only while its screen is shown
        PickersMovingController pickers = new PickersMovingController(activity, activity.findViewById(R.id.main_screen), 0, 0);
        // pause must remove the controller from every sensor, and resume must register it for the
        // accelerometer again.
        pickers.pause();
        assertFalse(sensors.hasListener(pickers));
        pickers.resume();
        assertTrue(sensors.hasListener(pickers, accelerometer));
    }

    @Test
    public void drawerAndThumbnailOpenTheOtherScreens() throws Exception {
        open(LEGACY);
        click(R.id.gallery_button);
        advance(1000);
        CameraScreen.draw(activity); // the drawer slides on frames the window draws
        idle();
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        ListView list = activity.findViewById(R.id.drawer_list);
        assertTrue(drawer.isDrawerOpen(list));
        shadowOf(list).performItemClick(3); // the header, then camera, gallery, devices
        assertEquals(ActivitiesConstants.DRAWER_ACTIVITIES_CLASSES[2],
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Tapping the thumbnail starts GalleryActivity2 and finishes the camera screen.
        click(R.id.photo_preview);
        assertEquals(GalleryActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = CameraScreen.ParcelingContext.class)
    public void stopHandsPhotosToTheServiceWhichScansAndGeotags() throws Exception {
        open(LEGACY);
        // A small JPEG written into the photo folder under the app's naming pattern.
        File photo = new File(folder(), "Shotlight_20260101_120000.jpg");
        Files.write(photo.toPath(), PhoneCamera.jpeg(80, 60));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-12.5);
        fix.setLongitude(130.25);
        ShotLightActivity.processingThePhoto(photo);
        // The same photo is queued once without a location and once with one; the tag found on it
        // later is that location's.
        ShotLightActivity.processingThePhoto(photo, fix);
        File noFix = new File(folder(), "Shotlight_20260101_120001.jpg");
        Files.write(noFix.toPath(), PhoneCamera.jpeg(80, 60));
        ShotLightActivity.processingThePhoto(noFix);
        // Stopping the screen hands the queued photos to PhotoProcessingService; the test then
        // runs the started intent through a service it builds itself.
        controller.pause().stop();

        Intent handed = shadowOf(activity).getNextStartedService();
        assertEquals(PhotoProcessingService.class.getName(), handed.getComponent().getClassName());
        Robolectric.buildService(PhotoProcessingService.class, handed).create().startCommand(0, 1);
        until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        float[] latLong = new float[2];
        assertTrue(new ExifInterface(photo.getPath()).getLatLong(latLong));
        assertArrayEquals(new float[]{-12.5f, 130.25f}, latLong, 1e-4f);
        // The photo queued with no location gets no GPS tag.
        assertFalse(new ExifInterface(noFix.getPath()).getLatLong(latLong));
    }

    // The start asks for what the screen needs, one at a time; the camera answer rebuilds the screen.
    @Test
    public void firstStartAsksForTheCameraAndItsAnswerRebuildsTheScreen() throws Exception {
        // No usedBefore and no permission granted, so the first request is for the camera alone,
        // under the camera request code.
        CameraScreen.phone(FULL);
        controller = CameraScreen.start(null);
        activity = controller.get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(ShotLightActivity.MY_PERMISSIONS_REQUEST_CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The old main screen view is kept, to show that granting the camera builds a new one.
        View before = activity.findViewById(R.id.main_screen);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertNotSame(before, activity.findViewById(R.id.main_screen));
        CameraScreen.surfaceAvailable(activity);
        until(() -> PhoneCamera.lastRepeating() != null);

        // each answer, here a denial, asks the next one; the last asks nothing more
        for (String next : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}) {
            assertArrayEquals(new String[]{next}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            answerPermission(PackageManager.PERMISSION_DENIED);
        }
        // After the audio answer, no permission screen is pending.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** The system's answer to the pending permission request, as its permission screen returns it. */
    private void answerPermission(int result) {
        // Returns RESULT_OK to the pending permission screen's intent, carrying the requested
        // names and a one-entry result array, so it fits requests that ask for a single
        // permission.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    // Only gps and network fixes tag a photo.
    @Test
    public void onlyGpsAndNetworkFixesAreWrittenIntoThePhoto() throws Exception {
        open(LEGACY);
        File photo = new File(folder(), "Shotlight_20260101_120000.jpg");
        Files.write(photo.toPath(), PhoneCamera.jpeg(80, 60));
        // A location from the fused provider writes no tag; the same object, switched to the gps
        // provider and processed again, does.
        Location fix = new Location("fused");
        fix.setLatitude(10);
        fix.setLongitude(20);
        activity.getCameraController().onImageSaved(photo, activity);
        activity.getCameraController().onImageProcess(fix);
        assertFalse(new ExifInterface(photo.getPath()).getLatLong(new float[2]));
        fix.setProvider(LocationManager.GPS_PROVIDER);
        activity.getCameraController().onImageProcess(fix);
        assertTrue(new ExifInterface(photo.getPath()).getLatLong(new float[2]));
    }
}
