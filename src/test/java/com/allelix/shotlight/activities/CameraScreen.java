package com.allelix.shotlight.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.customviews.CameraTextureView;
import com.allelix.shotlight.controllers.camera.Camera2Instance;
import com.allelix.shotlight.standin.PhoneCamera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Runs the camera screen on the camera stand-in, doing what the host and the user would. */
public final class CameraScreen {

    private CameraScreen() {
    }

    /**
     * Registers the cameras at this level, mounts the storage as a phone has it, and drops what an
     * earlier screen left in statics.
     */
    public static void phone(int hardwareLevel) {
        ReflectionHelpers.setStaticField(Camera2Instance.class, "resource", null);
        ((List<?>) ReflectionHelpers.getStaticField(ShotLightActivity.class, "photosToUpdateInGallery")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ShotLightActivity.class, "photosToUpdateGeoInGallery")).clear();
        ShotLightActivity.currentOrientation = 0;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhoneCamera.install(hardwareLevel);
    }

    /** The user granted what the screen asks for and has been through the tutorial. */
    public static void usedBefore() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // the screen's getPreferences()
        app.getSharedPreferences("activities.ShotLightActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("notTheFirstLaunch", true).commit();
    }

    /** The screen resumed, laid out, with its preview surface made available. */
    public static ActivityController<ShotLightActivity> start(Intent intent) {
        ActivityController<ShotLightActivity> controller = Robolectric.buildActivity(ShotLightActivity.class, intent).setup();
        surfaceAvailable(controller.get());
        return controller;
    }

    /** The host's part: Robolectric's TextureView never makes a SurfaceTexture nor says so. */
    public static void surfaceAvailable(Activity activity) {
        idle();
        CameraTextureView view = activity.findViewById(R.id.camera_surface);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        idle();
    }

    /** The window as the screen shows it: the preview, which no frame reaches here, is black. */
    public static Bitmap draw(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLACK);
        new Canvas(shot).drawBitmap(drawn, 0, 0, null);
        return shot;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (the camera's threads work in real time). */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            advance(20);
        }
    }

    /** Android parcels a service's intent when it is started; Robolectric keeps the object. */
    @Implements(className = "android.app.ContextImpl")
    public static class ParcelingContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            Parcel parcel = Parcel.obtain();
            service.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent sent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return super.startService(sent);
        }
    }
}
