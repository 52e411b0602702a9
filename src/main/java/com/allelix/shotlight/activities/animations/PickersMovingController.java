/*
 * Positions three views for one target angle in two phases. Each setup method records the target
 * in newDegree and builds x, y and rotation animators for its view. startMoving then plays all
 * nine animators together for 300 ms and only afterwards copies newDegree into currentDegree.
 * Because currentDegree still holds the old angle while the setup methods run, it chooses where
 * each picker's rotation starts. setupCameraModeInNewPosition reads the settings picker's height
 * for 0 and 180, so setupSettingsPickerInNewPosition must run first, and startMoving needs all
 * three setup methods to have built their animators.
 */
package com.allelix.shotlight.activities.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.widget.RelativeLayout;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.customviews.wheelview.WheelView;
import com.allelix.shotlight.activities.utils.ParseUtils;

/**
 * Moves and rotates the settings picker, the values picker and the camera-mode block to follow a
 * device orientation of 0, 90, 180 or 270 degrees. It also keeps an azimuth from the accelerometer
 * and magnetometer, whose listeners are registered in the constructor. The activity using it calls
 * pause from its onPause and resume from its onResume, so the sensors run only while it is shown.
 */
public class PickersMovingController implements SensorEventListener {

    /**
     * Supplies resources, the window manager for the display size and the sensor service.
     */
    private Activity context;

    private RelativeLayout bottomTools;
    private RelativeLayout upperTools;
    /**
     * Parent view whose width and height give the target coordinates of all three moved views.
     */
    private RelativeLayout settingsLayout;
    private RelativeLayout cameraMode;

    private WheelView settingsPicker;
    private WheelView valuesPicker;

    private AnimatorSet setWithAnimations;

    private ObjectAnimator settingsAnimatorRotate;
    private ObjectAnimator settingsAnimatorMoveX;
    private ObjectAnimator settingsAnimatorMoveY;

    private ObjectAnimator valuesAnimatorRotate;
    private ObjectAnimator valuesAnimatorMoveX;
    private ObjectAnimator valuesAnimatorMoveY;

    private ObjectAnimator mainButtonAnimatorRotate;
    private ObjectAnimator mainButtonsMoveX;
    private ObjectAnimator mainButtonsMoveY;

    /**
     * Latest azimuth in degrees from getDirection, refreshed only once both a gravity and a
     * magnetic reading exist.
     */
    private float angle_value;
    /**
     * Angle the views were last moved to. It starts at 0 and changes only in startMoving, so the
     * setup methods still see the previous orientation.
     */
    private int currentDegree = 0;
    /**
     * Target angle from the latest setup call; only this last value reaches currentDegree, so all
     * three setup calls are expected to pass the same angle.
     */
    private int newDegree;

    private int bottomToolsHeight;
    private int upperToolsHeight;
    private int marginUpperTools;
    private int marginBottomTools;
    /**
     * Read once in the constructor; 0 when the platform exposes no navigation_bar_height
     * dimension.
     */
    private int heightOfNavBar;
    private int heightOfStatusBar;

    /**
     * Window size in pixels from initDisplaySizes; only the height is used, in the settings
     * picker's 90-degree branch.
     */
    private int displayWidth;
    private int displayHeight;

    /* sensors */
    private SensorManager       manager;
    private Sensor              magneticSensor;
    private Sensor              accelerometerSensor;
    private float[]             mGeomagnetic = null;
    /**
     * Latest readings, cloned because the platform may reuse the event's array; each stays null
     * until its sensor has reported once.
     */
    private float[]             mGravity = null;
    private float[]             mMagnetic = null;


    /**
     * The bar heights are read before any layout pass, and the sensors start reporting at once,
     * without waiting for resume.
     */
    public PickersMovingController(Activity context, RelativeLayout layout, int marginBottomTools, int marginUpperTools) {
        this.context = context;
        this.settingsLayout = layout;
        this.marginBottomTools = marginBottomTools;
        this.marginUpperTools = marginUpperTools;

        heightOfNavBar = getHeightOfNavigationBar();
        heightOfStatusBar = getHeightOfStatusBar();
        /* sensors */
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device that lacks this sensor type.
        magneticSensor = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometerSensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        /* register sensor listeners */
        manager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        manager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

        initDisplaySizes();
    }

    /**
     * Unregisters the sensor listeners; resume registers them again.
     */
    public void pause() {
        manager.unregisterListener(this);
    }

    /**
     * Repeats the constructor's registration so that it pairs with pause.
     */
    public void resume() {
        manager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        manager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Builds the settings picker's animators but does not start them. The targets use the picker's
     * current size, so it must already be laid out. For 90 and 270 its height and width swap roles
     * because the picker turns onto its side.
     */
    public void setupSettingsPickerInNewPosition(int newDegree, WheelView picker) {
        this.newDegree = newDegree;
        this.settingsPicker = picker;

        switch (newDegree) {

            case 0:
                settingsAnimatorMoveX = ObjectAnimator.ofFloat(picker, "x", 0);
                settingsAnimatorMoveY = ObjectAnimator.ofFloat(picker, "y",
                        settingsLayout.getHeight() - picker.getHeight() - marginBottomTools - heightOfNavBar);

                // The start angles match the end rotations of the 90 branch (-90) and the 270
                // branch (90).
                if (currentDegree == 90) {
                    settingsAnimatorRotate = ObjectAnimator.ofFloat(picker, "rotation", -90, 0);
                } else {
                    settingsAnimatorRotate = ObjectAnimator.ofFloat(picker, "rotation", 90, 0);
                }

                break;

            case 90:
                // At 90 the picker's height, not its width, is subtracted from the layout width.
                settingsAnimatorMoveX = ObjectAnimator.ofFloat(picker, "x",
                        settingsLayout.getWidth() - picker.getHeight());

                // The extra term is the display height converted by ParseUtils and divided by 65;
                // for example, a converted height of 650 adds 10.
                settingsAnimatorMoveY = ObjectAnimator.ofFloat(picker, "y",
                        settingsLayout.getHeight() - picker.getWidth() - marginBottomTools - heightOfNavBar +
                        ParseUtils.convertPixelsToDp(displayHeight, context) / 65.0F);

                // Coming from 0 the picker turns from 0 to -90. Otherwise it starts at -180, the
                // same pose as the 180 left by the 180 branch.
                if (currentDegree == 0) {
                    settingsAnimatorRotate = ObjectAnimator.ofFloat(picker, "rotation", 0, -90);
                } else {
                    settingsAnimatorRotate = ObjectAnimator.ofFloat(picker, "rotation", -180, -90);
                }

                break;

            case 180:
                settingsAnimatorMoveX = ObjectAnimator.ofFloat(picker, "x",
                        settingsLayout.getWidth() - picker.getWidth());
                settingsAnimatorMoveY = ObjectAnimator.ofFloat(picker, "y",
                        (picker.getHeight() / 2));

                // Coming from 270 the picker is at 90. Otherwise the animation starts at 270, the
                // same pose as the -90 left by the 90 branch.
                if (currentDegree == 270) {
                    settingsAnimatorRotate = ObjectAnimator.ofFloat(picker, "rotation", 90, 180);
                } else {
                    settingsAnimatorRotate = ObjectAnimator.ofFloat(picker, "rotation", 270, 180);
                }

                break;

            case 270:
                settingsAnimatorMoveX = ObjectAnimator.ofFloat(picker, "x", picker.getHeight() / 2);
                settingsAnimatorMoveY = ObjectAnimator.ofFloat(picker, "y",
                        -context.getResources().getDimension(R.dimen.dimen_values));
                // Starts from currentDegree itself: from 0 the picker turns 0 to 90, and from 180
                // it turns 180 to 90.
                settingsAnimatorRotate = ObjectAnimator.ofFloat(picker, "rotation", currentDegree, 90);
                break;
        }
    }

    /**
     * Follows the settings picker's scheme, mirrored. At 0 the values picker goes to the right
     * edge and at 180 to the left, and the 90 and 270 y targets are swapped, so the two pickers
     * trade places as the device turns.
     */
    public void setupValuesPickerInNewPosition(int newDegree, WheelView vpicker) {
        this.newDegree = newDegree;
        this.valuesPicker = vpicker;

        switch (newDegree) {

            case 0:
                valuesAnimatorMoveX = ObjectAnimator.ofFloat(vpicker, "x", settingsLayout.getWidth() - vpicker.getWidth());
                valuesAnimatorMoveY = ObjectAnimator.ofFloat(vpicker, "y",
                        settingsLayout.getHeight() - vpicker.getHeight() - marginBottomTools - heightOfNavBar);

                if (currentDegree == 90) {
                    valuesAnimatorRotate = ObjectAnimator.ofFloat(vpicker, "rotation", -90, 0);
                } else {
                    valuesAnimatorRotate = ObjectAnimator.ofFloat(vpicker, "rotation", 90, 0);
                }

                break;

            case 90:
                valuesAnimatorMoveX = ObjectAnimator.ofFloat(vpicker, "x",
                        settingsLayout.getWidth() - vpicker.getHeight());
                valuesAnimatorMoveY = ObjectAnimator.ofFloat(vpicker, "y",
                        -context.getResources().getDimension(R.dimen.dimen_values));

                if (currentDegree == 0) {
                    valuesAnimatorRotate = ObjectAnimator.ofFloat(vpicker, "rotation", 0, -90);
                } else {
                    valuesAnimatorRotate = ObjectAnimator.ofFloat(vpicker, "rotation", -180, -90);
                }

                break;

            case 180:
                valuesAnimatorMoveX = ObjectAnimator.ofFloat(vpicker, "x", 0);
                valuesAnimatorMoveY = ObjectAnimator.ofFloat(vpicker, "y", (vpicker.getHeight() / 2));

                if (currentDegree == 270) {
                    valuesAnimatorRotate = ObjectAnimator.ofFloat(vpicker, "rotation", 90, 180);
                } else {
                    valuesAnimatorRotate = ObjectAnimator.ofFloat(vpicker, "rotation", 270, 180);
                }

                break;

            case 270:
                valuesAnimatorMoveX = ObjectAnimator.ofFloat(vpicker, "x", (vpicker.getHeight() / 2));
                valuesAnimatorMoveY = ObjectAnimator.ofFloat(vpicker, "y",
                        settingsLayout.getHeight() - vpicker.getWidth() - marginBottomTools - heightOfNavBar +
                        context.getResources().getDimension(R.dimen.values_270));
                // As for the settings picker, the start is currentDegree itself, so coming from 0
                // it turns 0 to 90.
                valuesAnimatorRotate = ObjectAnimator.ofFloat(vpicker, "rotation", currentDegree, 90);
                break;
        }
    }

    /**
     * Only moves the camera-mode block; every branch animates rotation from 0 to 0, so the block
     * never turns. At 0 and 180 the target is the same: centred with integer halves (layout 1080
     * and block 400 wide give x = 540 - 200 = 340) and lowered by half the settings picker's
     * height.
     */
    public void setupCameraModeInNewPosition(int newDegree, RelativeLayout camera) {
        this.newDegree = newDegree;
        this.cameraMode = camera;

        switch (newDegree) {

            case 0:
                mainButtonsMoveX = ObjectAnimator.ofFloat(camera, "x",
                        (settingsLayout.getWidth() / 2) - (camera.getWidth() / 2));
                // Unlike the pickers' y targets, this one does not subtract the navigation bar
                // height.
                mainButtonsMoveY = ObjectAnimator.ofFloat(camera, "y",
                        settingsLayout.getHeight() - camera.getHeight() - marginBottomTools + settingsPicker.getHeight() / 2);
                mainButtonAnimatorRotate = ObjectAnimator.ofFloat(camera, "rotation", 0, 0);

                break;

            case 90:
                mainButtonsMoveX = ObjectAnimator.ofFloat(camera, "x",
                        (settingsLayout.getWidth() / 2) - (camera.getWidth() / 2));
                // Shares its y target with the 270 branch, using the camera_mode_y_270 dimension.
                mainButtonsMoveY = ObjectAnimator.ofFloat(camera, "y",
                        settingsLayout.getHeight() - camera.getHeight() -
                                context.getResources().getDimension(R.dimen.camera_mode_y_270));

                mainButtonAnimatorRotate = ObjectAnimator.ofFloat(camera, "rotation", 0, 0);
                break;

            case 180:
                mainButtonsMoveX = ObjectAnimator.ofFloat(camera, "x",
                        (settingsLayout.getWidth() / 2) - (camera.getWidth() / 2));
                mainButtonsMoveY = ObjectAnimator.ofFloat(camera, "y",
                        settingsLayout.getHeight() - camera.getHeight() - marginBottomTools + settingsPicker.getHeight() / 2);
                mainButtonAnimatorRotate = ObjectAnimator.ofFloat(camera, "rotation", 0, 0);

                break;

            case 270:
                // At 270 the block leaves the centre for a left offset of half its own height plus
                // a resource dimension.
                mainButtonsMoveX = ObjectAnimator.ofFloat(camera, "x",
                        (camera.getHeight() / 2) + context.getResources().getDimension(R.dimen.camera_mode_x_270));
                mainButtonsMoveY = ObjectAnimator.ofFloat(camera, "y",
                        settingsLayout.getHeight() - camera.getHeight() -
                                context.getResources().getDimension(R.dimen.camera_mode_y_270));
                mainButtonAnimatorRotate = ObjectAnimator.ofFloat(camera, "rotation", 0, 0);
                break;
        }
    }

    /**
     * Plays whatever animators the latest setup calls left in the fields, in a new AnimatorSet on
     * each call.
     */
    public void startMoving() {
        setWithAnimations = new AnimatorSet();
        setWithAnimations.playTogether(

                /* settings picker animations */
                settingsAnimatorMoveX,
                settingsAnimatorMoveY,
                settingsAnimatorRotate,

                /* values picker animations */
                valuesAnimatorMoveX,
                valuesAnimatorMoveY,
                valuesAnimatorRotate,

                /* main buttons animations */
                mainButtonsMoveX,
                mainButtonsMoveY,
                mainButtonAnimatorRotate
        );

        // The duration is set on the set, so all nine animators last 300 ms and finish together.
        setWithAnimations.setDuration(300);
        setWithAnimations.start();

        // Updated right after start rather than when the animation ends, so setup calls made
        // during a running move already see the new angle.
        currentDegree = newDegree;
    }

    /**
     * @return height of Navigation Bar
     */
    private int getHeightOfNavigationBar() {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no such dimension, hence the fallback to
        // 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * @return height of Status Bar
     */
    public int getHeightOfStatusBar() {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * initialize width and height of the display
     */
    private void initDisplaySizes() {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Display.getSize reports the app's window area in pixels, which can be smaller than the
        // physical screen.
        display.getSize(size);
        displayWidth = size.x;
        displayHeight = size.y;
    }


    /** SENSOR PART */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Events from other sensor types return early, so the azimuth is recomputed only after a
        // gravity or magnetic reading.
        switch (event.sensor.getType()) {

            case Sensor.TYPE_ACCELEROMETER:
                mGravity = event.values.clone();
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                mMagnetic = event.values.clone();
                break;

            default: return;
        }


        // The first azimuth needs one reading from each sensor; after that, every new reading from
        // either sensor recomputes it.
        if ((mGravity != null) && (mMagnetic != null)) {
            // upd value of current angle
            angle_value = getDirection();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    /**
     * Builds a rotation matrix from the latest gravity and magnetic vectors and remaps device Z
     * onto Y, as for a device held upright. It returns the azimuth from getOrientation converted
     * to degrees, within -180 to 180.
     */
    private float getDirection() {
        float[] temp = new float[9];
        float[] R = new float[9];
        float[] values = new float[3];

        // create a rotation matrix
        SensorManager.getRotationMatrix(temp, null, mGravity, mMagnetic);
        SensorManager.remapCoordinateSystem(temp, SensorManager.AXIS_X, SensorManager.AXIS_Z, R);
        // orientation angles in radians
        SensorManager.getOrientation(R, values);

        // convert values to the degrees
        for (int i = 0; i < values.length; i++) {
            // For example, -1.5708 radians becomes about -90 degrees.
            Double degrees = (values[i] * 180) / Math.PI;
            values[i] = degrees.floatValue();
        }

        // return an azimuth of the device
        return values[0];
    }
}
