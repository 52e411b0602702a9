/*
 * Launches the app the way a phone's launcher does and saves a picture of the first screen. The
 * launcher intent is resolved through the package manager rather than by naming a class, so the
 * test follows whatever activity the manifest declares. The camera shadows are installed before
 * the activity is built, and the preview surface is handed over after setup, because the screen
 * only gets it once it has been laid out.
 */
package com.allelix.shotlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import com.allelix.shotlight.activities.CameraScreen;
import com.allelix.shotlight.standin.PhoneCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as Android would: the manifest's MAIN/LAUNCHER activity, with the camera stand-in
 * as the phone's camera, resumed, with its preview surface made available; saves its window as
 * target/shotlight-start.png. -Dshotlight.cameraLevel and -Dshotlight.picture choose the camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PhoneCamera.Api1.class, PhoneCamera.Session.class,
        PhoneCamera.Reader.class, PhoneCamera.Still.class})
public class StartShotlightTest {

    @Test
    public void launcherShowsTheCameraScreen() throws Exception {
        // Installed before buildActivity, so the camera is already registered when the screen
        // starts and looks for it.
        PhoneCamera.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one launcher entry is expected; none or several fail here, before Class.forName
        // could load a missing or arbitrary class.
        assertEquals(1, found.size());
        Class<? extends Activity> screen = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

        // setup() runs create, start, postCreate, resume and visible, so the window has a size
        // when it is drawn below.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        CameraScreen.surfaceAvailable(activity);

        File png = new File("target", "shotlight-start.png");
        // FileOutputStream throws if the target directory does not exist, and the path is relative
        // to the directory the test runs in.
        try (FileOutputStream out = new FileOutputStream(png)) {
            // compress returns false when encoding fails, and asserting that turns a silent bad
            // write into a test failure.
            assertTrue(CameraScreen.draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
