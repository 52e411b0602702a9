/*
 * Runs the main camera screen: it builds the preview and its controls, drives an
 * AbstractCameraController for photo and video capture, and fires BLE and headset-jack light
 * devices through IblazrListAdapter around each shot. onCreate only asks for runtime permissions,
 * onStart calls startShotlight to inflate the layout and wire the handlers, and a camera
 * permission answer runs startShotlight again. onResume attaches the texture view to the
 * controller and gathers connected lights into categoriesWithDevices, and onPause stops recording
 * and location updates. onStop closes the camera and hands the queued photo paths, with their
 * coordinates, to PhotoProcessingService. Static state (the current instance and the queued paths
 * and locations) lets other classes reach the screen through getInstance and processingThePhoto.
 */
package com.allelix.shotlight.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.allelix.ibllazrbluetoothlib.AbstractIBlazrDevice;
import com.allelix.ibllazrbluetoothlib.BLEIblazrDevice;
import com.allelix.ibllazrbluetoothlib.BLEManager;
import com.allelix.ibllazrbluetoothlib.IBlazrConnectionListener;
import com.allelix.ibllazrbluetoothlib.OnIblazrDeviceDiscoverCallback;
import com.allelix.shotlight.R;
import com.allelix.shotlight.ShotlightApplication;
import com.allelix.shotlight.activities.adapters.DrawerAdapter;
import com.allelix.shotlight.activities.adapters.IblazrListAdapter;
import com.allelix.shotlight.activities.animations.RotateAnimationFillAfter;
import com.allelix.shotlight.activities.animations.iAnimation;
import com.allelix.shotlight.activities.customviews.CameraGridView;
import com.allelix.shotlight.activities.customviews.CameraTextureView;
import com.allelix.shotlight.activities.customviews.InterceptionLayout;
import com.allelix.shotlight.activities.listeners.BottomMenuForCameraSettings;
import com.allelix.shotlight.activities.listeners.ThunderButtonClickListener;
import com.allelix.shotlight.activities.listeners.TouchToFocusListener;
import com.allelix.shotlight.activities.utils.GeoUtils;
import com.allelix.shotlight.activities.utils.ParseUtils;
import com.allelix.shotlight.activities.utils.PhotoProcessingService;
import com.allelix.shotlight.activities.utils.TutorialManager;
import com.allelix.shotlight.controllers.camera.AbstractCameraController;
import com.allelix.shotlight.controllers.camera.Camera2Instance;
import com.allelix.shotlight.controllers.camera.CameraControllerAPI1;
import com.allelix.shotlight.controllers.camera.CameraControllerAPI2;
import com.allelix.shotlight.controllers.camera.CameraControllerFactory;
import com.allelix.shotlight.controllers.iblazr.MJIblazrDevice;
import com.allelix.shotlight.controllers.iblazr.MJIblazrManager;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.opencv.android.OpenCVLoader;

/**
 * Implements IBlazrConnectionListener so BLEManager can report connected and removed BLE lights
 * (registered in initBLEManager, removed in onDestroy), and View.OnClickListener for the five
 * manual-setting buttons that initBottomMenu wires to onClick.
 */
public class ShotLightActivity extends Activity implements IBlazrConnectionListener, View.OnClickListener {

    /**
     * Shows mm:ss while a video records; it is found in initChangeCameraTurners and turned with
     * the other controls by OrientList.
     */
    private TextView tvVideoStopWatch;

    private RelativeLayout storageLayout;
    private Spinner storageSpinner;
    private Spinner sp33;
    int startSpinnerPosition;
    String[] resolutions;
    ImageView imageBlazr2;
    /**
     * The same object as this, kept so anonymous listeners can pass the activity where a Context
     * is needed.
     */
    private Context context = this;
    private Button nativeFlashAuto;
    private Button nativeFlashOn;
    private Button nativeFlashOff;
    /**
     * Looked up in setupCamera and again in onResume, and each time passed to the controller as
     * its preview surface.
     */
    public CameraTextureView cameraView;

    private CameraGridView grid;
    private TextView usualGrid;
    private TextView rectGrid;
    private TextView gridOff;
    private TextView timerOff;
    private TextView timer3s;
    private TextView timer5s;
    private TextView timer10s;
    private TextView timerText;
    private ImageView timerButton;

    /**
     * Static so other classes can reach the button; startShotlight reassigns it on each run, so it
     * always points into the most recently inflated layout.
     */
    public static Button addIblazrTwo;

    private RelativeLayout settingLayout;
    private Tracker mTracker;
    Button btn_iso, btn_wb, btn_zoom, btn_shutter, btn_focus;
    /**
     * Set in onCreate and returned by getInstance; the toasts, the seek-bar labels and the
     * permission dialog reach the activity through it.
     */
    private static ShotLightActivity instance;
    View drawerListHeader;

    public String[] WBValues;
    public String[] ISOValues;
    private TextView textBackSeekbar;
    private MJIblazrManager mjIblazrManager;
    /**
     * Created in startShotlight: CameraControllerFactory picks the controller on Lollipop and
     * later, CameraControllerAPI1 is used below it. Most handlers in this class read or drive it.
     */
    private AbstractCameraController cameraController;
    public BottomMenuForCameraSettings bottomMenuForCameraSettings;
    private TouchToFocusListener cameraTouchToFocusListener;
    int cameraPosition;
    private TextView photoMode;
    private TextView videoMode;

    /**
     * Keys of categoriesWithDevices: inizializeAllConnectedDevices files headset devices under
     * IBLAZR_ORIGINAL and BLE devices under IBLAZR_BLE.
     */
    public final static String IBLAZR_ORIGINAL = "iblazr";
    public final static String IBLAZR_NEXT = "iblazr3";
    public final static String IBLAZR_BLE = "iblazr2";
    /**
     * Created lazily by playSound, reused for each shutter sound and released in onDestroy.
     */
    private MediaPlayer mp;
    /**
     * Descriptor of the shutter.mp3 asset, reopened by initAssetFileDescriptor on each
     * startShotlight; playSound stays silent while it is null.
     */
    private AssetFileDescriptor afd;
    /**
     * Mirrors the "sound" preference: read in initSoundSettings and setGridAndSoundAndResolution,
     * and updated by the sound switch.
     */
    private boolean isSoundOn = true;

    /**
     * Mirrors the "manualMainActivitySettings" preference, kept in step by
     * initMainActivityManualSettings.
     */
    private boolean isModeOn = true;
    /**
     * Holds the BLE manager's device list after inizializeAllConnectedDevices finds it non-empty.
     */
    private List<AbstractIBlazrDevice> connectedIblazrsList;
    private ImageView thunderButton;
    private RelativeLayout iblazrSettings;
    private RelativeLayout nativeFlashSettings;
    private RelativeLayout timerSettings;
    private ImageView addIblazrButton;
    private ImageView drawerButton;
    private ImageView settingsButton;
    private IblazrListAdapter iblazrController;
    private LocationManager locationManager;
    private SharedPreferences prefs;
    private SharedPreferences launchPrefs;
    private SharedPreferences.Editor sharedEditor;
    private TextView backSeekbarButton;
    String resolution;


    /**
     * Any message sent to this handler stops the device that MJIblazrManager holds; it is created
     * in startShotlight.
     */
    Handler forStopingFirstBlazr;
    /**
     * While true, OrientList does not rotate the controls; startTutorial sets it and
     * setIsNotTutorial clears it.
     */
    private boolean isTutorial;
    private ImageLoader imgLoader;
    private ImageButton buttonAutoManual;
    InterceptionLayout cameraLayout;
    /**
     * True only when the launch intent asked for ACTION_IMAGE_CAPTURE; setResultForAnotherApp acts
     * only then.
     */
    private boolean isFromAnotherApp = false;



    /**
     * Shared by the photo label, video label and switch-camera handlers, so a tap on any of them
     * blocks all three for one second.
     */
    private long changeCameraLastClickTime = 0;
    /**
     * Passed to requestLocationUpdates as the minimum time in milliseconds and, with the next
     * field, the minimum distance in metres between updates.
     */
    private int MIN_TIME_BW_UPDATES = 10;
    private int MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    private boolean requestingPermission = true;

    /**
     * Distance in pixels between the first two pointers at the last pinch step; set when a second
     * finger lands and reset to 0 when one lifts.
     */
    double previousDiff;
    private RelativeLayout upperMainScreen;
    private RelativeLayout mainScreen;
    private ImageView modeChange;


    /**
     * The newest location fix, written by the listener below and returned by getCurrentLocation;
     * null until a fix or a last known location arrives.
     */
    private Location currentLocationForPhoto;

    private static File currentPhoto;

    /**
     * Maps a photo path to its location, filled by the two-argument processingThePhoto. onStop
     * reads it for the paths in photosToUpdateInGallery and then clears it.
     */
    private static HashMap<String, Location> photosToUpdateGeoInGallery = new HashMap<String, Location>();
    /**
     * Paths handed to PhotoProcessingService in onStop and then cleared, filled by
     * processingThePhoto and initPreviousTakenImagesInGallery. Being static, the queue outlives a
     * single activity instance.
     */
    private static ArrayList<String> photosToUpdateInGallery = new ArrayList<>();

    static {
        // Loads OpenCV's native code once, when the class is first loaded; a failure is only
        // logged and the activity carries on.
        if (!OpenCVLoader.initDebug()) {
            Log.d("ERROR", "Unable to load OpenCV");
        } else {
            Log.d("SUCCESS", "OpenCV loaded");
        }
    }

    /**
     * Returns the activity from the most recent onCreate, or null before any onCreate has run.
     */
    public static ShotLightActivity getInstance() {
        return instance;
    }

    /**
     * Queues the path for onStop; the list keeps duplicates, so a file queued twice is sent twice.
     */
    public static void processingThePhoto(File photoFileToUpdateInGallery) {
        photosToUpdateInGallery.add(photoFileToUpdateInGallery.getPath());
    }


    /**
     * Records the location only. The path is not queued here, so the coordinates reach the service
     * only if the path is also queued through the one-argument overload before onStop.
     */
    public static void processingThePhoto(File photoFileToUpdateInGallery, Location currentLocationForPhoto) {
        photosToUpdateGeoInGallery.put(photoFileToUpdateInGallery.getPath(), currentLocationForPhoto);
    }

    public AbstractCameraController getCameraController() {
        return cameraController;
    }

    public IblazrListAdapter getIblazrController() {
        return iblazrController;
    }


    /**
     * Returns the same adapter as getIblazrController.
     */
    public IblazrListAdapter getIblazrListAdapter() {
        return iblazrController;
    }


    /**
     * Ends the tutorial state, so OrientList rotates the controls again on the next orientation
     * change.
     */
    public void setIsNotTutorial() {
        this.isTutorial = false;
    }


    // Volume keys take a photo in photo mode
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Only ACTION_DOWN shoots, so one press gives one photo; the matching key-up is
                // still consumed below.
                if (action == KeyEvent.ACTION_DOWN && cameraController.getMode().equals("Photo")) {
                    cameraController.catchImage();
                    // Re-enables the mode labels, preview and switch button 1.5 s later, the same
                    // delay the on-screen capture button uses.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setButtonsClickable();
                        }
                    }, 1500);

                }
                // Both volume keys are consumed in every mode, so they never reach the default
                // volume handling while this screen has focus.
                result = true;
                break;
            default:
                result = super.dispatchKeyEvent(event);
                break;
        }
        return result;
    }


    // Pinch-to-zoom: one zoom step per (screen width / zoom count) of finger distance change
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Pinch handling runs only when the controller is idle and reports a non-null, non-zero
        // zoom count; otherwise each touch goes to the normal dispatch.
        if (!cameraController.isBuzy() && cameraController.getCountOfZoom() != null && cameraController.getCountOfZoom() != 0) {
            int action = ev.getActionMasked();


            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // When a second finger lands, the Euclidean distance between pointers 0 and 1
                // becomes the baseline, and the event is consumed.
                previousDiff = Math.sqrt(Math.pow(ev.getX(0) - ev.getX(1), 2) + Math.pow(ev.getY(0) - ev.getY(1), 2));
                return true;
            }

            if (ev.getPointerCount() > 1) {
                if (action == MotionEvent.ACTION_MOVE) {
                    double currentDiff = Math.sqrt(Math.pow(ev.getX(0) - ev.getX(1), 2) + Math.pow(ev.getY(0) - ev.getY(1), 2));
                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);
                    // Both operands are int, so the step comes from integer division: a 1080 px
                    // wide screen with 60 zoom levels gives 18 px, and with 100 levels gives 10
                    // px.
                    double zoomStep = size.x / cameraController.getCountOfZoom();

                    // The finger distance must change by more than one step between two moves, and
                    // at most one zoom step is applied per move. Example: with an 18 px step,
                    // growing from 200 to 230 px zooms in once.
                    if (cameraController.isZoomSupported() && cameraController.getCountOfZoom() != 0 && currentDiff - previousDiff > zoomStep) {
                        cameraController.increaseZoom();
                    } else if (cameraController.isZoomSupported() && cameraController.getCountOfZoom() != 0 && currentDiff - previousDiff < -zoomStep)
                        cameraController.decreaseZoom();
                    // The baseline follows every move, so changes smaller than one step per event
                    // do not add up.
                    previousDiff = currentDiff;

                    // Multi-finger moves are consumed here and never reach child views such as the
                    // touch-to-focus layout.
                    return true;
                }
            } else {
                if (action == MotionEvent.ACTION_POINTER_UP) {
                    previousDiff = 0;
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }


    /**
     * Keeps the latest fix in currentLocationForPhoto; the status and disabled callbacks leave it
     * unchanged.
     */
    private LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocationForPhoto = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            try {
                // A provider that becomes enabled seeds the field with its last known fix, which
                // may be null; the SecurityException thrown without location permission is only
                // logged.
                currentLocationForPhoto = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Posts the registration to the main looper, so the listener's callbacks arrive on the main
     * thread; onResume and getCurrentLocation call it.
     */
    private void requestLocationUpdates() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Network is preferred, and GPS is used only when the device has no network
                    // provider at all, since getAllProviders also lists disabled providers. Only
                    // one provider is registered here, unlike locationSettings.
                    if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, listener);
                    else if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, listener);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    Handler hideBottomMenu = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Sleeps 100 ms on a background thread and then sends an empty message to hideBottomMenu,
     * which was created on the main thread and handles the message there.
     */
    private void hideBottomMenuAfterStart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                hideBottomMenu.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * ParseUtils.getFiles decides which entries of DCIM/ShotLight are queued; a missing folder or
     * a null result queues nothing and shows no toast.
     */
    public boolean initPreviousTakenImagesInGallery() {
        File folderForInitializingInGallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/ShotLight");
        if (folderForInitializingInGallery.exists()) {
            File[] oldFilesInFolderForGallery = ParseUtils.getFiles(folderForInitializingInGallery.listFiles());
            if (oldFilesInFolderForGallery != null) {
                Toast.makeText(this, "Uploading old photos in Gallery", Toast.LENGTH_SHORT).show();
                for (File pathForGalleryFiles : oldFilesInFolderForGallery) {
                    photosToUpdateInGallery.add(pathForGalleryFiles.getPath());
                }
            }
        }
        return true;
    }

    /**
     * Set by setTextureAvailable and never reset in this class.
     */
    private boolean textureAvailable;

    public void setTextureAvailable() {
        this.textureAvailable = true;
    }

    public boolean getTextureAvailable() {
        return textureAvailable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance must be set before the permission request, because the rationale dialog passes
        // getInstance() to requestPermissions.
        instance = this;
        // A first start asks for what it needs; the camera result rebuilds the screen.
        requestPermissionForMarshmallow();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Full screen is applied on each start, before the layout is rebuilt.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The whole layout is rebuilt on each start, so returning from another screen gets fresh
        // views and listeners.
        startShotlight();
        // locationManager is only set after startShotlight; onResume, which follows onStart, uses
        // it to request updates.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }


    /**
     * Inflates the layout and wires the screen. The order matters: the controller and
     * bottomMenuForCameraSettings (from setupCamera) must exist before the listeners that use
     * them, bleManager before the IblazrListAdapter, and the adapter before
     * ThunderButtonClickListener. onRequestPermissionsResult runs it again after a camera answer.
     */
    private void startShotlight() {
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("Camera opened");
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // setContentView replaces any earlier view tree, so each findViewById below returns a view
        // from this inflation.
        setContentView(R.layout.shot_light_activity);
        mainScreen = (RelativeLayout) findViewById(R.id.main_screen);
        upperMainScreen = (RelativeLayout) findViewById(R.id.upper_main_screen);
        backSeekbarButton = (TextView) findViewById(R.id.btn_back_seekbar);
        buttonAutoManual = (ImageButton) findViewById(R.id.btn_auto_manual);
        photoMode = (TextView) findViewById(R.id.photo_label);
        videoMode = (TextView) findViewById(R.id.video_label);
        // Photo mode is the starting state: the photo label is orange and the video label white.
        videoMode.setTextColor(getResources().getColor(R.color.white));
        photoMode.setTextColor(getResources().getColor(R.color.orange));


        // Kept in a field so startTutorial can hand the normal handler to TutorialManager. A tap
        // within 1 s of the last mode or switch tap is ignored; switching reopens the camera in
        // video mode, hides the timer button and menu, and shows the red capture button. A busy
        // camera only shows a toast.
        videoModeNormalClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - changeCameraLastClickTime < 1000) {
                    return;
                }
                changeCameraLastClickTime = SystemClock.elapsedRealtime();
                if (!cameraController.getMode().equals("Video")) {
                    if (!cameraController.isBuzy()) {
                        setCameraModeAndReloadCamera("Video");
                        timerButton.setVisibility(View.GONE);
                        timerSettings.setVisibility(View.GONE);
                        modeChange.setImageDrawable(getResources().getDrawable(R.drawable.inner_red_capture_button));
                        videoMode.setTextColor(getResources().getColor(R.color.orange));
                        photoMode.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        Toast.makeText(ShotLightActivity.getInstance(), "Camera is buzy now. Try later", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        };
        ShotlightApplication application = (ShotlightApplication) getApplication();
        mTracker = application.getDefaultTracker();

        //block locking device
        Window w = ShotLightActivity.this.getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The headset-light manager is a singleton registered for ACTION_HEADSET_PLUG broadcasts,
        // so it hears plug changes; onStop unregisters it.
        mjIblazrManager = MJIblazrManager.getInstance();
        // Reopens the shutter sound asset, closing the previous descriptor first.
        initAssetFileDescriptor();
        registerReceiver(mjIblazrManager, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cameraController = CameraControllerFactory.getController(this);
        else
            cameraController = new CameraControllerAPI1(this);

        addIblazrTwo = (Button) findViewById(R.id.add_iblazr_two);
        // setupCamera restores the last camera position and creates bottomMenuForCameraSettings,
        // which initBottomMenu and the camera handlers use later.
        setupCamera();
        initUpperAndBottomTools();
        // initBLEManager must run before the adapter is built, because it sets bleManager.
        initBLEManager();
        iblazrController = new IblazrListAdapter(this, bleManager);
        // The thunder listener is only stored here for the tutorial; the thunder button itself
        // gets its own handler in initThunderButton.
        thunderNormalClickListener = new ThunderButtonClickListener(mainScreen, iblazrController);

        initNavigationDrawer();
        initThunderButton();
        initAddIblazrButtton();
        initSettinsButton();


        // The light and flash menus consume each touch they receive, so taps on them never fall
        // through to the camera layout and its touch-to-focus beneath.
        findViewById(R.id.add_iblazr_tools).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.thunder_tools).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setupViewsForNativeFlash();

        setupViewsForSettings();

        // Opens GalleryActivity2 and finishes this activity, but only while the controller is not
        // saving a photo; during a save the tap does nothing.
        photoPreview = (ImageView) findViewById(R.id.photo_preview);
        photoPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cameraController.isSavingPhoto) {
                    Intent i = new Intent(getApplicationContext(), GalleryActivity2.class);
                    startActivity(i);
                    finish();
                }
            }
        });

        // The orientation listener is created only once and survives later runs of startShotlight;
        // onResume enables it and onPause disables it.
        if (orientationListener == null)
            orientationListener = new OrientList(this);

        setupCameraModes();
        setupTimerViews();
        initChangeCameraTurners();
        setupImageLoader();
        iblazrController.setupIblazrView();
        initSeekBarLightness();
        initGalleryPreview();
        initSeekBarDaylight();
        initBottomMenu();
        // Raises the main thread to the highest Java thread priority.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        forStopingFirstBlazr = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d("message", "we have message in handler");
                MJIblazrManager.getInstance().getDevice().stop();
            }
        };
        // In auto camera mode the bottom menu is told to hide 100 ms after start.
        if (getCameraMode().equals("auto")) {
            hideBottomMenuAfterStart();
        }
        // Runs only on first launch. Existing photos in DCIM/ShotLight are queued, and the
        // tutorial starts. The queued paths go into the same static list that onStop sends as
        // "oldPhotos". initPreviousTakenImagesInGallery always returns true, so the flag is set
        // even when the folder is missing or empty.
        launchPrefs = getPreferences(Context.MODE_PRIVATE);
        if (!launchPrefs.getBoolean("notTheFirstLaunch", false)) {
            SharedPreferences.Editor e = launchPrefs.edit();
            e.putBoolean("notTheFirstLaunch", initPreviousTakenImagesInGallery());
            e.commit();
            startTutorial();
        }
        // An ACTION_IMAGE_CAPTURE launch marks the session as a capture request, so
        // setResultForAnotherApp returns the picture and closes the screen.
        Intent intentFromAnotherApp = getIntent();
        if (intentFromAnotherApp != null && intentFromAnotherApp.getAction() != null && intentFromAnotherApp.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
            isFromAnotherApp = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The music stream is set to maximum on every resume; a MediaPlayer such as the shutter
        // player plays on that stream by default.
        setMaxVolume();
        orientationListener.enable();
        // Views are looked up again because startShotlight in onStart may have inflated a new
        // layout; the controller then gets the current texture view.
        cameraView = (CameraTextureView) findViewById(R.id.camera_surface);
        grid = (CameraGridView) findViewById(R.id.camera_grid);
        grid.setCameraTexture(cameraView);
        grid.bringToFront();
        cameraController.setSurfaceTexture(cameraView);
        // Gathers the devices both managers hold into categoriesWithDevices before the adapter is
        // refreshed.
        inizializeAllConnectedDevices();
        // The adapter from startShotlight, which drew the rows, takes in the devices gathered above.
        iblazrController.notifyDataSetChanges();
        // The first-launch check runs again: when startShotlight has already set the flag this
        // block is skipped, otherwise old photos are queued and sent to PhotoProcessingService at
        // once.
        launchPrefs = getPreferences(Context.MODE_PRIVATE);
        if (!launchPrefs.getBoolean("notTheFirstLaunch", false)) {
            SharedPreferences.Editor e = launchPrefs.edit();
            e.putBoolean("notTheFirstLaunch", initPreviousTakenImagesInGallery());
            e.commit();

            Intent i = new Intent(context, PhotoProcessingService.class);
            i.putStringArrayListExtra("oldPhotos", photosToUpdateInGallery);
            startService(i);
        }
        // Location updates start here and are removed in onPause.
        requestLocationUpdates();
    }


    private OrientList orientationListener;
    private View.OnClickListener thunderNormalClickListener;


    /**
     * Sets isTutorial first, so OrientList stops rotating the controls, then hands TutorialManager
     * the screen layouts, the adapter, the bottom menu, the focus listener and the normal handlers
     * for the thunder button, video label and manual mode.
     */
    private void startTutorial() {
        isTutorial = true;
        TutorialManager tutorialManager = new TutorialManager();
        tutorialManager.startTutorial(mainScreen, upperMainScreen, this, thunderNormalClickListener,
                videoModeNormalClickListener, manualModeNormalTouchListener, iblazrController, bottomMenuForCameraSettings, cameraTouchToFocusListener);
    }

    /**
     * Closes any earlier descriptor before opening shutter.mp3 again; an IOException from either
     * call is only logged.
     */
    private void initAssetFileDescriptor() {
        try {
            if (afd != null) afd.close();
            afd = getAssets().openFd("shutter.mp3");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * With EXTRA_OUTPUT, the bytes are written to that URI and RESULT_OK is returned without data.
     * Write errors are only logged, and RESULT_OK is still set. Without EXTRA_OUTPUT, a small
     * Bitmap of the picture, at most 256 px on its longer side, is returned as the "data" extra,
     * as the image-capture contract asks. Either way this activity finishes. Nothing happens
     * unless the launch was an image-capture request.
     */
    public void setResultForAnotherApp(byte[] data) {
        if (isFromAnotherApp) {
            // The caller's EXTRA_OUTPUT URI decides between writing the bytes there and returning
            // an inline thumbnail.
            Uri saveUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (saveUri != null) {
                try {
                    OutputStream outputStream = ShotLightActivity.this.getContentResolver().openOutputStream(saveUri);
                    outputStream.write(data);
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                setResult(RESULT_OK);
            } else {
                Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Example: a 4000x3000 picture gives scale 256 / 4000 = 0.064 and a 256x192
                // bitmap, while a picture at most 256 px on its longer side keeps scale 1.
                float scale = Math.min(1f, 256f / Math.max(picture.getWidth(), picture.getHeight()));
                setResult(RESULT_OK, new Intent("inline-data").putExtra("data", Bitmap.createScaledBitmap(picture,
                        Math.round(picture.getWidth() * scale), Math.round(picture.getHeight() * scale), true)));
            }
            // setResult runs before finish, so the calling app gets the result when this activity
            // closes.
            finish();
        }

    }

    /**
     * Sets up the one seek bar shared by all manual settings. Its listener dispatches on
     * currentSettings, stores the progress per setting, shows a readable value in textBackSeekbar
     * and passes a scaled index to the controller; the five setting buttons use this activity's
     * onClick.
     */
    public void initBottomMenu() {
        textBackSeekbar = (TextView) findViewById(R.id.text_back_seekbar);
        bottomMenuForCameraSettings.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                switch (bottomMenuForCameraSettings.currentSettings) {
                    case "WB":
                        // WB: the label is progress x 200 and the controller gets progress / 6 in
                        // integer division; example: progress 30 shows 6000 and sends 5.
                        bottomMenuForCameraSettings.progressWB = bottomMenuForCameraSettings.seekbar.getProgress();
                        textBackSeekbar.setText(String.valueOf(bottomMenuForCameraSettings.seekbar.getProgress() * 200));
                        bottomMenuForCameraSettings.setParameterForCamera(bottomMenuForCameraSettings.seekbar.getProgress() / 6, bottomMenuForCameraSettings.currentSettings);

                        break;
                    case "Shutter":
                        bottomMenuForCameraSettings.progressShutter = bottomMenuForCameraSettings.seekbar.getProgress();
                        // Shutter: the label interpolates linearly between minExposure and
                        // maxExposure in nine steps; example: min 100000 and max 1000000 at
                        // progress 3 give 100000 + 900000 x 3 / 9 = 400000, formatted by
                        // convertExposureTimeToString. The controller gets progress / 6.
                        textBackSeekbar.setText(String.valueOf(CameraControllerAPI2.convertExposureTimeToString(getInstance().minExposure() + ((getInstance().maxExposure() - getInstance().minExposure()) * bottomMenuForCameraSettings.seekbar.getProgress()) / 9)));
                        bottomMenuForCameraSettings.setParameterForCamera(bottomMenuForCameraSettings.seekbar.getProgress() / 6, bottomMenuForCameraSettings.currentSettings);
                        break;
                    case "Focus":
                        bottomMenuForCameraSettings.progressFocus = bottomMenuForCameraSettings.seekbar.getProgress();
                        // Focus: the label is minFocusDistance x progress / 20, rounded to two
                        // decimals; example: 10.0 at progress 7 gives 3.5. The controller gets
                        // progress / 3.
                        textBackSeekbar.setText(String.valueOf(Math.round((getInstance().minFocusDistance() * bottomMenuForCameraSettings.seekbar.getProgress() / 5F / 4F) * 100) / 100F));
                        bottomMenuForCameraSettings.setParameterForCamera(bottomMenuForCameraSettings.seekbar.getProgress() / 3, bottomMenuForCameraSettings.currentSettings);
                        break;
                    case "Zoom":
                        bottomMenuForCameraSettings.progressZoom = bottomMenuForCameraSettings.seekbar.getProgress();
                        // Zoom: the label shows 1 + progress / 10, so progress 15 shows x2.5, and
                        // the raw progress goes to the controller.
                        textBackSeekbar.setText("x" + String.valueOf((double) (bottomMenuForCameraSettings.progressZoom) / 10 + 1));
                        bottomMenuForCameraSettings.setParameterForCamera(bottomMenuForCameraSettings.seekbar.getProgress(), bottomMenuForCameraSettings.currentSettings);
                        break;
                    case "ISO":
                        bottomMenuForCameraSettings.progressISO = bottomMenuForCameraSettings.seekbar.getProgress();
                        // ISO: positions 0 and 1 compute the same label (progress x 200) and value
                        // (progress / 6); for any other camera position only progressISO is
                        // stored.
                        if (cameraController.cameraPosition == 1) {
                            textBackSeekbar.setText(String.valueOf(bottomMenuForCameraSettings.seekbar.getProgress() * 200));
                            bottomMenuForCameraSettings.setParameterForCamera(bottomMenuForCameraSettings.seekbar.getProgress() / 6, bottomMenuForCameraSettings.currentSettings);
                        }
                        if (cameraController.cameraPosition == 0) {
                            textBackSeekbar.setText(String.valueOf(bottomMenuForCameraSettings.seekbar.getProgress() * 200));
                            bottomMenuForCameraSettings.setParameterForCamera(bottomMenuForCameraSettings.seekbar.getProgress() / 6, bottomMenuForCameraSettings.currentSettings);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        btn_wb = (Button) findViewById(R.id.btn_wb);
        btn_shutter = (Button) findViewById(R.id.btn_shutter);
        btn_zoom = (Button) findViewById(R.id.btn_zoom);
        btn_focus = (Button) findViewById(R.id.btn_focus);
        btn_iso = (Button) findViewById(R.id.btn_iso);

        btn_wb.setOnClickListener(this);
        btn_shutter.setOnClickListener(this);
        btn_zoom.setOnClickListener(this);
        btn_focus.setOnClickListener(this);
        btn_iso.setOnClickListener(this);

    }

    /**
     * Opens the shared seek bar for the tapped setting. currentSettings is set before setProgress,
     * so the onProgressChanged that setProgress triggers (only when the value differs) updates the
     * new setting's label and sends it to the camera.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btn_wb:
                    backSeekbarButton.setText("WB");
                    bottomMenuForCameraSettings.showBottomSeekBar();
                    textBackSeekbar.setText(String.valueOf(bottomMenuForCameraSettings.seekbar.getProgress() * 200));
                    bottomMenuForCameraSettings.currentSettings = "WB";
                    bottomMenuForCameraSettings.seekbar.setProgress(bottomMenuForCameraSettings.progressWB);
                    break;
                case R.id.btn_shutter:
                    backSeekbarButton.setText("SHUTTER");
                    bottomMenuForCameraSettings.showBottomSeekBar();
                    textBackSeekbar.setText(String.valueOf(CameraControllerAPI2.convertExposureTimeToString(getInstance().minExposure() + ((getInstance().maxExposure() - getInstance().minExposure()) * bottomMenuForCameraSettings.seekbar.getProgress()) / 9)));
                    bottomMenuForCameraSettings.currentSettings = "Shutter";
                    bottomMenuForCameraSettings.seekbar.setProgress(bottomMenuForCameraSettings.progressShutter);
                    break;
                case R.id.btn_focus:
                    backSeekbarButton.setText("FOCUS");
                    bottomMenuForCameraSettings.showBottomSeekBar();
                    textBackSeekbar.setText(String.valueOf(Math.round((getInstance().minFocusDistance() * bottomMenuForCameraSettings.seekbar.getProgress() / 5F / 4F) * 100) / 100F));
                    bottomMenuForCameraSettings.currentSettings = "Focus";
                    bottomMenuForCameraSettings.seekbar.setProgress(bottomMenuForCameraSettings.progressFocus);
                    break;
                case R.id.btn_zoom:
                    backSeekbarButton.setText("ZOOM");
                    bottomMenuForCameraSettings.showBottomSeekBar();
                    textBackSeekbar.setText("x" + String.valueOf((double) (bottomMenuForCameraSettings.progressZoom) / 10 + 1));
                    bottomMenuForCameraSettings.currentSettings = "Zoom";
                    bottomMenuForCameraSettings.seekbar.setProgress(bottomMenuForCameraSettings.progressZoom);
                    break;
                case R.id.btn_iso:
                    backSeekbarButton.setText("ISO");
                    bottomMenuForCameraSettings.showBottomSeekBar();
                    bottomMenuForCameraSettings.currentSettings = "ISO";
                    if (cameraController.cameraPosition == 1) {
                        textBackSeekbar.setText(String.valueOf(bottomMenuForCameraSettings.seekbar.getProgress() * 200));
                    }
                    if (cameraController.cameraPosition == 0) {
                        textBackSeekbar.setText(String.valueOf(bottomMenuForCameraSettings.seekbar.getProgress() * 200));
                    }
                    bottomMenuForCameraSettings.seekbar.setProgress(bottomMenuForCameraSettings.progressISO);
                    break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    private SeekBar seekBarDaylight;

    /**
     * Binds the colour-temperature bar. The bar is inverted, so the value sent is max - progress;
     * example: with max 125, progress 25 sends 100.
     */
    private void initSeekBarDaylight() {
        seekBarDaylight = (SeekBar) findViewById(R.id.seekbar_daylight);
        findViewById(R.id.seekbar_daylight_menu).bringToFront();
        seekBarDaylight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                iblazrController.setTemperatureForSelectedIblazr(seekBar.getMax() - progress);
                // The picked light's icon is tinted only after setupSeekBarsForIblazr has stored
                // it in imageBlazr2.
                if (imageBlazr2 != null) {
                    changeIblazrColor(progress);
                }

                if (textSelectedBlazr != null && imageBlazr2 == null) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Checks which lights are available as a drag begins.
                iblazrController.checkIblazrAvailability();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Lifting the finger turns the selected light off, except while video records,
                // as the lightness bar below does.
                if (!cameraController.isRecordingVideo())
                    iblazrController.setLightnessForSelectedIblazr(0);
            }
        });
        // Setting the same layout params back requests a new layout of the bar.
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) seekBarDaylight.getLayoutParams();
        seekBarDaylight.setLayoutParams(params2);
    }

    private SeekBar seekBarLightness;

    /**
     * The brightness bar sends its raw progress to the picked light; its range is set per device
     * in setupSeekBarsForIblazr.
     */
    private void initSeekBarLightness() {

        seekBarLightness = (SeekBar) findViewById(R.id.seekbar_lightness);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) seekBarLightness.getLayoutParams();
        seekBarLightness.setLayoutParams(params);
        seekBarLightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                iblazrController.setLightnessForSelectedIblazr(progress);
                // The icon and label fade with brightness as alpha = progress / max, but only
                // above a floor: 3 when the label reads "iblazr 2", 3000 otherwise. Example: 8 of
                // 16 gives alpha 0.5; below the floor the alpha keeps its last value.
                if (textSelectedBlazr != null && imageBlazr2 != null) {
                    if (textSelectedBlazr.getText().equals("iblazr 2")) {
                        if (progress > 3) {
                            textSelectedBlazr.setAlpha(progress / (float) seekBar.getMax());
                            imageBlazr2.setAlpha(progress / (float) seekBar.getMax());
                        }
                    } else {
                        if (progress > 3000) {
                            textSelectedBlazr.setAlpha(progress / (float) seekBar.getMax());
                            imageBlazr2.setAlpha(progress / (float) seekBar.getMax());
                        }
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                iblazrController.checkIblazrAvailability();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!cameraController.isRecordingVideo())
                    iblazrController.setLightnessForSelectedIblazr(0);
            }
        });
    }


    private ImageView changeCameraButton;

    /**
     * Request codes matched in onRequestPermissionsResult; only the location and camera codes have
     * a case there.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 7;
    public static final int MY_PERMISSIONS_REQUEST_AUDIO = 117;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 112;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 15;

    /**
     * Wires the switch-camera button and the capture button and finds the stopwatch view.
     */
    private void initChangeCameraTurners() {
        changeCameraButton = (ImageView) findViewById(R.id.change_camera);
        changeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignored within 1 s of the last mode or switch tap and on devices with a single
                // camera; the long video light is stopped before the switch.
                if (SystemClock.elapsedRealtime() - changeCameraLastClickTime < 1000 || Camera.getNumberOfCameras() == 1) {
                    return;
                }
                changeCameraLastClickTime = SystemClock.elapsedRealtime();
                stopVideoLight();
                // The capture icon is set for the current mode before the switch: red in video
                // mode, white in photo mode.
                if (cameraController.getMode().equals("Video")) {
                    modeChange.setImageDrawable(getResources().getDrawable(R.drawable.inner_red_capture_button));
                } else if (cameraController.getMode().equals("Photo")) {
                    modeChange.setImageDrawable(getResources().getDrawable(R.drawable.inner_white_capture_button));
                }
                cameraController.openNextCamera();
                // The bottom menu takes the new camera id and rebuilds its components.
                bottomMenuForCameraSettings.setCameraID(cameraController.cameraPosition);
                bottomMenuForCameraSettings.setBottomMenuComponents();
            }
        });


        tvVideoStopWatch = (TextView) findViewById(R.id.tv_video_stop_watch);
        modeChange = (ImageView) findViewById(R.id.photo_video_changer_inner);
        // A busy camera only shows a toast. In photo mode a tap captures, re-enables buttons after
        // 1.5 s and logs the camera, "back" for position 0 and "front" for position 1; in video
        // mode it toggles recording.
        modeChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cameraController.isBuzy()) {
                    if (cameraController.getMode().equals("Photo")) {
                        cameraController.catchImage();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setButtonsClickable();
                            }
                        }, 1500);

                        if (cameraController.cameraPosition == 0) {
                            Answers.getInstance().logCustom(new CustomEvent("CameraShot").putCustomAttribute("camera", "back"));
                        } else if (cameraController.cameraPosition == 1) {
                            Answers.getInstance().logCustom(new CustomEvent("CameraShot").putCustomAttribute("camera", "front"));
                        }


                    } else if (cameraController.getMode().equals("Video")) {
                        if (cameraController.isRecordingVideo()) {

                            stopVideoRecording();

                            Answers.getInstance().logCustom(new CustomEvent("CameraVideo").putCustomAttribute("record", "stop"));
                            // The stopwatch stops and its counters reset, so the next recording
                            // starts from 00:00.
                            stopWatchHandler.removeCallbacks(startStopWatchForVideo);
                            secondsValue = 0;
                            minutesValue = 0;
                            tvVideoStopWatch.setVisibility(View.GONE);
                        } else {
                            tvVideoStopWatch.setVisibility(View.VISIBLE);
                            cameraController.startVideoRecording();

                            Answers.getInstance().logCustom(new CustomEvent("CameraVideo").putCustomAttribute("record", "start"));


                            modeChange.setImageDrawable(ContextCompat.getDrawable(ShotLightActivity.this, R.drawable.inner_red_capture_button));
                            stopWatchHandler.removeCallbacks(startStopWatchForVideo);
                            // A 0 delay makes the first tick show 00:00 at once. A start that
                            // failed (the controller has cleaned up) shows no stopwatch.
                            if (cameraController.isRecordingVideo())
                                stopWatchHandler.postDelayed(startStopWatchForVideo, 0);
                            else
                                tvVideoStopWatch.setVisibility(View.GONE);
                        }
                        // The capture, switch and both mode controls stay disabled for 1 s after a
                        // start or stop, so a double tap cannot toggle recording twice.
                        modeChange.setEnabled(false);
                        changeCameraButton.setEnabled(false);
                        photoMode.setEnabled(false);
                        videoMode.setEnabled(false);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                modeChange.setEnabled(true);
                                photoMode.setEnabled(true);
                                videoMode.setEnabled(true);
                                changeCameraButton.setEnabled(true);

                            }
                        }, 1000);

                    }
                } else {
                    Toast.makeText(ShotLightActivity.getInstance(), "Camera is buzy now. Try  later", Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * Stopwatch counters. The runnable shows the current second, increments it and reposts itself
     * each second until removeCallbacks stops it.
     */
    private int secondsValue = 0;
    private int minutesValue = 0;
    private String minutesString;
    private Handler stopWatchHandler = new Handler();

    private Runnable startStopWatchForVideo = new Runnable() {
        @Override
        public void run() {
            updateStopWatch(secondsValue);
            secondsValue++;
            stopWatchHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Formats mm:ss with two-digit padding. At 60 it resets secondsValue to 0 and bumps the
     * minutes, and the runnable's increment after the call makes the next tick 1: 00:59, then
     * 01:00, then 01:01. Minutes of 10 and above print unpadded.
     */
    private void updateStopWatch(int sec) {
        String secondsString = null;

        if (sec == 0) {
            secondsString = "00";
        } else if (sec > 0 && sec < 10) {
            secondsString = "0" + sec;
        } else if (sec == 60) {
            secondsValue = 0;
            secondsString = "00";
            ++minutesValue;
        } else {
            secondsString = String.valueOf(sec);
        }

        if (minutesValue == 0) {
            minutesString = "00";
        } else if (minutesValue > 0 && minutesValue < 10) {
            minutesString = "0" + minutesValue;
        } else {
            minutesString = String.valueOf(minutesValue);
        }

        String stopWatchValue = minutesString + ":" + secondsString;
        tvVideoStopWatch.setText(stopWatchValue);

    }


    /**
     * Toggles the native-flash menu; opening it first hides the timer, light and settings menus,
     * so one menu shows at a time. Each tap finds the menus again by id and refreshes the
     * timerSettings field.
     */
    private void initThunderButton() {
        thunderButton = (ImageView) findViewById(R.id.thunder_button);
        thunderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerSettings = (RelativeLayout) findViewById(R.id.timer_tools);
                RelativeLayout iblazrSettings = (RelativeLayout) findViewById(R.id.add_iblazr_tools);
                RelativeLayout nativeFlashSettings = (RelativeLayout) findViewById(R.id.thunder_tools);
                RelativeLayout settingsTools = (RelativeLayout) findViewById(R.id.settings_tools);
                if (nativeFlashSettings.getVisibility() == View.VISIBLE) {
                    nativeFlashSettings.setVisibility(View.GONE);
                } else {
                    timerSettings.setVisibility(View.GONE);
                    iblazrSettings.setVisibility(View.GONE);
                    settingsTools.setVisibility(View.GONE);
                    nativeFlashSettings.setVisibility(View.VISIBLE);
                    nativeFlashSettings.bringToFront();
                }
            }
        });


    }

    /**
     * Same toggle as the flash button, for the add-light menu.
     */
    private void initAddIblazrButtton() {
        addIblazrButton = (ImageView) findViewById(R.id.add_iblazr);
        addIblazrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerSettings = (RelativeLayout) findViewById(R.id.timer_tools);
                RelativeLayout iblazrSettings = (RelativeLayout) findViewById(R.id.add_iblazr_tools);
                RelativeLayout nativeFlashSettings = (RelativeLayout) findViewById(R.id.thunder_tools);
                RelativeLayout settingsTools = (RelativeLayout) findViewById(R.id.settings_tools);
                if (iblazrSettings.getVisibility() == View.VISIBLE) {
                    iblazrSettings.setVisibility(View.GONE);
                } else {
                    timerSettings.setVisibility(View.GONE);
                    settingsTools.setVisibility(View.GONE);
                    nativeFlashSettings.setVisibility(View.GONE);
                    iblazrSettings.setVisibility(View.VISIBLE);
                    iblazrSettings.bringToFront();
                }
            }
        });
    }


    /**
     * Same toggle, for the settings menu.
     */
    private void initSettinsButton() {
        settingsButton = (ImageView) findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerSettings = (RelativeLayout) findViewById(R.id.timer_tools);
                RelativeLayout iblazrSettings = (RelativeLayout) findViewById(R.id.add_iblazr_tools);
                RelativeLayout nativeFlashSettings = (RelativeLayout) findViewById(R.id.thunder_tools);
                RelativeLayout settingsTools = (RelativeLayout) findViewById(R.id.settings_tools);
                if (settingsTools.getVisibility() == View.VISIBLE) {
                    settingsTools.setVisibility(View.GONE);
                } else {
                    timerSettings.setVisibility(View.GONE);
                    iblazrSettings.setVisibility(View.GONE);
                    nativeFlashSettings.setVisibility(View.GONE);
                    settingsTools.setVisibility(View.VISIBLE);
                    settingsTools.bringToFront();
                }
            }
        });

    }

    /**
     * Adds a non-clickable header row and builds the drawer's DrawerAdapter from the classes, menu
     * labels and icons in ActivitiesConstants.
     */
    private void initNavigationDrawer() {
        drawerButton = (ImageView) findViewById(R.id.gallery_button);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        final ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerListHeader = getLayoutInflater().inflate(
                R.layout.drawer_list_header, null);
        drawerListHeader.setClickable(false);
        drawerList.addHeaderView(drawerListHeader);
        new DrawerAdapter(this, drawerLayout, drawerList, ActivitiesConstants.DRAWER_ACTIVITIES_CLASSES,
                ActivitiesConstants.getDrawerMenu(this), ActivitiesConstants.IMAGE_ID, true);

        // DrawerAdapter takes the header off the position, so each row opens its own screen.
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerList);
            }
        });
        drawerLayout.bringToFront();
        // Locked closed, so the user cannot swipe the drawer open; only the gallery button opens
        // it, through openDrawer, which still works in this lock mode.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Gets the BLEManager singleton for the device's Bluetooth adapter. A discovered device is
     * added to the manager at once on the callback's thread, and the adapter is told about it on
     * the UI thread.
     */
    private void initBLEManager() {
        BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bleManager = BLEManager.getInstance(btManager.getAdapter(), this);
        bleManager.setDeviceDiscoverCallback(new OnIblazrDeviceDiscoverCallback() {

            @Override
            public void onServicesDiscoverError(int status) {

            }

            @Override
            public void onDeviceGATTConnectionError(
                    int status) {
                Log.d("Iblazr 2", "Iblazr disconnected");
            }

            @Override
            public void onDeviceDiscovered(
                    final BLEIblazrDevice device) {
                bleManager.addBleIblazrDevice(device);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iblazrController.notifyNewIblazr(device);
                    }
                });
            }
        });
        // Registers this activity for notifyIblazrConnected and notifyIblazrRemoved; onDestroy
        // removes it.
        bleManager.addOnIblazrConnectionListener(this);
    }

    /**
     * Both tool bars consume every touch they receive and are brought to the front, so taps on
     * them never reach the focus layout beneath.
     */
    private void initUpperAndBottomTools() {
        LinearLayout upperTools = (LinearLayout) findViewById(R.id.upper_tools);
        upperTools.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        upperTools.bringToFront();

        RelativeLayout bottomTools = (RelativeLayout) findViewById(R.id.bottom_tools);
        bottomTools.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        bottomTools.bringToFront();
    }


    BLEManager bleManager;
    TextView textSelectedBlazr;

    /**
     * Restores the camera position from the "lastCamera" preference (0 when absent) before the
     * bottom menu is built with it, then attaches touch-to-focus to the camera layout and gives
     * the controller the texture view.
     */
    private void setupCamera() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        cameraController.cameraPosition = prefs.getInt("lastCamera", 0);
        bottomMenuForCameraSettings = new BottomMenuForCameraSettings(this, cameraController.cameraPosition);



        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        Math.min(size.x, size.y);

        cameraLayout = (InterceptionLayout) findViewById(R.id.camera_view);

        cameraTouchToFocusListener = new TouchToFocusListener(this, ContextCompat.getDrawable(context, R.drawable.draw_touch_animation), cameraLayout);
        cameraLayout.setOnTouchListener(cameraTouchToFocusListener);

        cameraView = (CameraTextureView) findViewById(R.id.camera_surface);
        grid = (CameraGridView) findViewById(R.id.camera_grid);
        grid.setCameraTexture(cameraView);

        grid.bringToFront();
        cameraController.setSurfaceTexture(cameraView);
    }

    /**
     * Maps daylight progress 0 to 128 to one of ten tints in bands of about 13. Ends are inclusive
     * and the checks run in order, so a boundary such as 13 matches two bands and the later one
     * wins (seek_bar_2); values above 128 leave the tint unchanged.
     */
    private void changeIblazrColor(int progress) {
        if (isBetween(progress, 0, 13))
            imageBlazr2.setColorFilter(getResources().getColor(R.color.seek_bar_1));
        if (isBetween(progress, 13, 26))
            imageBlazr2.setColorFilter(getResources().getColor(R.color.seek_bar_2));
        if (isBetween(progress, 26, 39))
            imageBlazr2.setColorFilter(getResources().getColor(R.color.seek_bar_3));
        if (isBetween(progress, 39, 52))
            imageBlazr2.setColorFilter(getResources().getColor(R.color.seek_bar_4));
        if (isBetween(progress, 52, 63))
            imageBlazr2.setColorFilter(getResources().getColor(R.color.seek_bar_5));
        if (isBetween(progress, 63, 76))
            imageBlazr2.setColorFilter(getResources().getColor(R.color.seek_bar_6));
        if (isBetween(progress, 76, 89))
            imageBlazr2.setColorFilter(getResources().getColor(R.color.seek_bar_7));
        if (isBetween(progress, 89, 102))
            imageBlazr2.setColorFilter(getResources().getColor(R.color.seek_bar_8));
        if (isBetween(progress, 102, 115))
            imageBlazr2.setColorFilter(getResources().getColor(R.color.seek_bar_9));
        if (isBetween(progress, 115, 128))
            imageBlazr2.setColorFilter(getResources().getColor(R.color.seek_bar_10));
    }

    /**
     * Device lists by category key, created lazily by getCategoriesWithDevices or
     * inizializeAllConnectedDevices.
     */
    private HashMap<String, List<AbstractIBlazrDevice>> categoriesWithDevices;

    public HashMap<String, List<AbstractIBlazrDevice>> getCategoriesWithDevices() {
        if (categoriesWithDevices == null) categoriesWithDevices = new HashMap<>();
        return categoriesWithDevices;
    }

    /**
     * Inclusive at both ends.
     */
    public boolean isBetween(int x, int lower, int upper) {
        return lower <= x && x <= upper;
    }

    /**
     * Flags 0 sets the music stream to its maximum without showing the volume UI.
     */
    private void setMaxVolume() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }


    /**
     * Toggles the controller between auto and manual mode, as read from globalMode. Going manual
     * slides the bottom menu, seek bar and toggle button up by the menu's height, going auto
     * slides them back to 0; the height is read at call time, so an unmeasured menu gives 0 and
     * nothing moves.
     */
    public void setupAutoManualModes(View v) {
        LinearLayout bottomMenu = (LinearLayout) findViewById(R.id.bottom_menu);
        RelativeLayout bottomSeekBar = (RelativeLayout) findViewById(R.id.bottom_seekbar);
        float bottomMenuHeight = bottomMenu.getHeight();
        if (getCameraMode().equals("auto")) {
            setManualMode();
            bottomMenuForCameraSettings.showBottomMenu();
            buttonAutoManual.setImageResource(R.drawable.ic_auto_mode_button);
            bottomMenuForCameraSettings.setBottomMenuComponents();
            ObjectAnimator.ofFloat(bottomMenu, "translationY", -bottomMenuHeight).start();
            ObjectAnimator.ofFloat(bottomSeekBar, "translationY", -bottomMenuHeight).start();
            ObjectAnimator.ofFloat(buttonAutoManual, "translationY", -bottomMenuHeight).start();
        } else if (getCameraMode().equals("manual")) {
            setAutoMode();
            buttonAutoManual.setImageResource(R.drawable.ic_manual_mode_button);
            ObjectAnimator.ofFloat(bottomMenu, "translationY", 0).start();
            ObjectAnimator.ofFloat(bottomSeekBar, "translationY", 0).start();
            ObjectAnimator.ofFloat(buttonAutoManual, "translationY", 0).start();
        }
    }

    /**
     * Each flash button highlights itself in orange, passes its mode string to the controller and
     * closes the flash menu. That menu field is assigned later, in setupTimerViews, and the
     * listeners read it only when tapped.
     */
    private void setupViewsForNativeFlash() {
        nativeFlashAuto = (Button) findViewById(R.id.native_flash_auto);
        nativeFlashOn = (Button) findViewById(R.id.native_flash_on);
        nativeFlashOff = (Button) findViewById(R.id.native_flash_off);
        nativeFlashAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nativeFlashAuto.setTextColor(getResources().getColor(R.color.orange));
                nativeFlashOn.setTextColor(getResources().getColor(R.color.white));
                nativeFlashOff.setTextColor(getResources().getColor(R.color.white));
                cameraController.setFlash("flash_auto", context);
                nativeFlashSettings.setVisibility(View.GONE);
            }
        });
        nativeFlashOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nativeFlashAuto.setTextColor(getResources().getColor(R.color.white));
                nativeFlashOn.setTextColor(getResources().getColor(R.color.orange));
                nativeFlashOff.setTextColor(getResources().getColor(R.color.white));
                cameraController.setFlash("flash_on", context);
                nativeFlashSettings.setVisibility(View.GONE);
            }
        });
        nativeFlashOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nativeFlashAuto.setTextColor(getResources().getColor(R.color.white));
                nativeFlashOn.setTextColor(getResources().getColor(R.color.white));
                nativeFlashOff.setTextColor(getResources().getColor(R.color.orange));
                cameraController.setFlash("flash_off", context);
                nativeFlashSettings.setVisibility(View.GONE);
            }
        });
    }

    private View.OnTouchListener manualModeNormalTouchListener;

    /**
     * Wires the three grid tabs: each stores its "grid" key, logs an event, restyles all three
     * tabs and sets the grid style. setViews applies the same styling from the stored value.
     */
    private void setupViewsForSettings() {

        // prefs must be set before initSoundSettings and initMainActivityManualSettings, which
        // read and write it.
        prefs = getSharedPreferences("grid_mode", MODE_PRIVATE);
        sharedEditor = prefs.edit();

        initSoundSettings();
        initMainActivityManualSettings();
        usualGrid = (TextView) findViewById(R.id.usual_grid);
        rectGrid = (TextView) findViewById(R.id.rect_grid);
        gridOff = (TextView) findViewById(R.id.grid_off);


        usualGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedEditor.putString("grid", "usual");
                FlurryAgent.logEvent("Settings: grid mode set to grid");
                sharedEditor.commit();
                usualGrid.setBackgroundColor(getResources().getColor(R.color.white));
                usualGrid.setTextColor(getResources().getColor(R.color.black));
                gridOff.setTextColor(getResources().getColor(R.color.white));
                rectGrid.setTextColor(getResources().getColor(R.color.white));
                gridOff.setBackgroundColor(Color.parseColor("#00000000"));
                rectGrid.setBackgroundColor(Color.parseColor("#00000000"));
                grid.setGrid(CameraGridView.GridStyle.USUAL);
                grid.bringToFront();

            }
        });
        rectGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedEditor.putString("grid", "rect");
                FlurryAgent.logEvent("Settings: grid mode set to rectangle");
                sharedEditor.commit();
                usualGrid.setBackgroundResource(R.drawable.middle_tab_bg);
                gridOff.setBackgroundColor(Color.parseColor("#00000000"));
                rectGrid.setBackgroundResource(R.drawable.right_tab_selected);

                usualGrid.setTextColor(getResources().getColor(R.color.white));
                gridOff.setTextColor(getResources().getColor(R.color.white));
                rectGrid.setTextColor(getResources().getColor(R.color.black));

                grid.setGrid(CameraGridView.GridStyle.RECT);
                grid.bringToFront();

            }
        });
        gridOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedEditor.putString("grid", "off");
                FlurryAgent.logEvent("Settings: grid mode set to off");
                sharedEditor.commit();
                usualGrid.setBackgroundResource(R.drawable.middle_tab_bg);
                gridOff.setBackgroundResource(R.drawable.left_tab_selected);
                rectGrid.setBackgroundColor(Color.parseColor("#00000000"));

                usualGrid.setTextColor(getResources().getColor(R.color.white));
                gridOff.setTextColor(getResources().getColor(R.color.black));
                rectGrid.setTextColor(getResources().getColor(R.color.white));

                grid.setGrid(CameraGridView.GridStyle.NONE);
                grid.bringToFront();
            }
        });
    }

    /**
     * Initialises the shared ImageLoader: disk caching, power-of-two downsampling and RGB_565
     * bitmaps by default, a 2 MB memory LRU, a 50 MB, 100-file disk cache, and cached images no
     * larger than the screen. Universal Image Loader keeps the first configuration and ignores an
     * init on a later start.
     */
    private void setupImageLoader() {


        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels)
                .diskCacheExtraOptions(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, null)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(this))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(defaultOptions)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
        imgLoader = ImageLoader.getInstance();

    }


    /**
     * The four timer items share one TimerItemClickListener. The timer button toggles the timer
     * menu and hides the others; the menu fields it reads are assigned after the listener is set,
     * before any tap can arrive.
     */
    private void setupTimerViews() {
        RelativeLayout settingsTools = (RelativeLayout) findViewById(R.id.settings_tools);

        timerText = (TextView) findViewById(R.id.time_looper);
        timerButton = (ImageView) findViewById(R.id.timer_button);
        timer10s = (TextView) findViewById(R.id.ten_s_timer);
        timer5s = (TextView) findViewById(R.id.five_s_timer);
        timer3s = (TextView) findViewById(R.id.three_s_timer);
        timerOff = (TextView) findViewById(R.id.timer_off);

        TimerItemClickListener timerClickListener = new TimerItemClickListener();

        timer10s.setOnClickListener(timerClickListener);
        timer5s.setOnClickListener(timerClickListener);
        timer3s.setOnClickListener(timerClickListener);
        timerOff.setOnClickListener(timerClickListener);

        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timerSettings.getVisibility() == View.VISIBLE) {
                    timerSettings.setVisibility(View.GONE);
                } else {
                    iblazrSettings.setVisibility(View.GONE);
                    nativeFlashSettings.setVisibility(View.GONE);
                    settingsTools.setVisibility(View.GONE);
                    timerSettings.setVisibility(View.VISIBLE);
                }
            }
        });
        timerSettings = (RelativeLayout) findViewById(R.id.timer_tools);
        iblazrSettings = (RelativeLayout) findViewById(R.id.add_iblazr_tools);
        nativeFlashSettings = (RelativeLayout) findViewById(R.id.thunder_tools);
        // The timer menu consumes its touches and is brought to the front.
        timerSettings.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        timerSettings.bringToFront();
    }


    /**
     * The photo label mirrors the video handler: the same 1 s debounce and busy check, then the
     * camera reopens in photo mode, the timer button shows and the white capture button appears.
     */
    private void setupCameraModes() {
        photoMode = (TextView) findViewById(R.id.photo_label);
        photoMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - changeCameraLastClickTime < 1000) {
                    return;
                }
                changeCameraLastClickTime = SystemClock.elapsedRealtime();
                if (!cameraController.getMode().equals("Photo")) {
                    if (!cameraController.isBuzy()) {
                        setCameraModeAndReloadCamera("Photo");
                        timerButton.setVisibility(View.VISIBLE);
                        videoMode.setTextColor(getResources().getColor(R.color.white));
                        photoMode.setTextColor(getResources().getColor(R.color.orange));
                        modeChange.setImageDrawable(ContextCompat.getDrawable(ShotLightActivity.this, R.drawable.inner_white_capture_button));
                    } else {
                        Toast.makeText(ShotLightActivity.getInstance(), "Camera is buzy now. Try later", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        videoMode = (TextView) findViewById(R.id.video_label);
        videoMode.setOnClickListener(videoModeNormalClickListener);
    }

    private View.OnClickListener videoModeNormalClickListener;

    /**
     * Stops the long video light, stores the new mode and closes then reopens the current camera
     * so the mode takes effect; the label handlers check isBuzy before calling it.
     */
    public void setCameraModeAndReloadCamera(String mode) {
        stopVideoLight();
        cameraController.setMode(mode);
        cameraController.shutDownCamera();
        cameraController.openCurrentCamera();
    }


    /**
     * Acts only for camera position 1 with the headset device turned on: sets its brightness to
     * 3000 without lighting it and redraws the light list.
     */
    public void checkMJIblazr() {
        if (cameraController.cameraPosition == 1 && mjIblazrManager.isMJIblazrTurned) {
            if (mjIblazrManager.getDevice() != null) {
                mjIblazrManager.getDevice().setBrightnessNoLight(300 * 10);
            }
            iblazrController.setupIblazrView();
        }
    }

    /**
     * Hides all four menus; timerSettings comes from its field, the other three are found by id.
     */
    public void hideBubbles() {
        RelativeLayout iblazrSettings = (RelativeLayout) findViewById(R.id.add_iblazr_tools);
        RelativeLayout nativeFlashSettings = (RelativeLayout) findViewById(R.id.thunder_tools);
        RelativeLayout settingsTools = (RelativeLayout) findViewById(R.id.settings_tools);

        iblazrSettings.setVisibility(View.GONE);
        nativeFlashSettings.setVisibility(View.GONE);
        timerSettings.setVisibility(View.GONE);
        settingsTools.setVisibility(View.GONE);
    }

    /**
     * Called when a light is picked: it keeps the picked row's icon for later tinting and shows
     * the bars that fit the device type.
     */
    public <T> void setupSeekBarsForIblazr(T selectedIblazr,
                                           RelativeLayout pickedIblazrLayout) {
        imageBlazr2 = (ImageView) pickedIblazrLayout.findViewById(R.id.blazr2_blazr);

        // Headset device: only the brightness bar shows, and the calling thread sleeps 200 ms
        // before the device is stopped.
        if (selectedIblazr instanceof MJIblazrDevice) {
            findViewById(R.id.seekbar_lightness_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.seekbar_daylight_menu).setVisibility(View.GONE);
            // Back to the headset's scale (a 16-bit tone level) after an iblazr 2 set 16.
            seekBarLightness.setMax(32767);
            try {
                Thread.sleep(200);
                ((MJIblazrDevice) selectedIblazr).stop();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        } else if (selectedIblazr instanceof BLEIblazrDevice) {
            // BLE device: both bars show with the device's stored values. The daylight bar is
            // inverted, using its max at that moment; example: max 125 and temperature 100 give
            // progress 25.
            seekBarLightness.setProgress(((BLEIblazrDevice) selectedIblazr).getBrightness());
            findViewById(R.id.seekbar_lightness_menu).setVisibility(View.VISIBLE);
            seekBarLightness.setMax(16);

            seekBarDaylight.setProgress(seekBarDaylight.getMax() - ((BLEIblazrDevice) selectedIblazr).getTemperature());
            findViewById(R.id.seekbar_daylight_menu).setVisibility(View.VISIBLE);
            seekBarDaylight.setMax(125);
        }

    }

    /**
     * Does nothing below API 23. Each denied permission gets its
     * own request. Android answers a request made while another is pending with empty results, so
     * only the first one not yet asked is asked, and each answer asks the next.
     */
    public void requestPermissionForMarshmallow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCameraChech = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);
            // The checks run camera, location, storage, audio; once the first request is pending,
            // the later calls to requestPermission return at once.
            if (permissionCameraChech == PackageManager.PERMISSION_DENIED) {
                requestPermission(Manifest.permission.CAMERA, MY_PERMISSIONS_REQUEST_CAMERA, "You can not use shotlight because you denide permission to camera for our app");
            }

            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, MY_PERMISSIONS_REQUEST_ACCESS_LOCATION, "You can not interract with iblazr2 becouse you deprecate location permissions for shotlight");
            }

            int permissionWriteToExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionWriteToExternalStorage == PackageManager.PERMISSION_DENIED) {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_WRITE_STORAGE, "Please, accept access to the SD-card to Allow shotlight save photo and video");
            }

            int permissionAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permissionAudio == PackageManager.PERMISSION_DENIED) {
                requestPermission(Manifest.permission.RECORD_AUDIO, MY_PERMISSIONS_REQUEST_AUDIO, "Please, give permissions to audio player to give app possibility write video");
            }

        }
    }

    /**
     * Permissions already asked in this activity instance, so each is asked at most once, even
     * after a denial.
     */
    private final HashSet<String> askedPermissions = new HashSet<>();
    /**
     * True from a request until onRequestPermissionsResult answers it.
     */
    private boolean permissionRequestPending;

    /**
     * When Android says a rationale should be shown, a dialog shows the message and its cancel
     * button makes the request; otherwise the request goes out at once.
     */
    private void requestPermission(final String permission, final int responseCode, String message) {
        // HashSet.add returns false for a permission already in the set, which ends the call.
        if (permissionRequestPending || !askedPermissions.add(permission)) {
            return;
        }
        permissionRequestPending = true;
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(ShotLightActivity.getInstance(),
                            new String[]{permission},
                            responseCode);
                }
            });

            builder.create();
            builder.show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, responseCode);
        }
    }


    /**
     * A location grant starts the BLE scan, since BLE scanning on API 23 and later needs location
     * permission. A camera result rebuilds the screen whether granted or not. Other request codes
     * are ignored. Every answer then asks the next permission not yet asked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared first, so the call to requestPermissionForMarshmallow at the end can send the
        // next request.
        permissionRequestPending = false;
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bleManager.scanLeDevice(true);
                }
                break;
            case MY_PERMISSIONS_REQUEST_CAMERA:
                startShotlight();
                break;
        }
        requestPermissionForMarshmallow();
    }

    /**
     * Hides both light bars on the UI thread, so any thread may call it.
     */
    public void notifyIblazrDeselected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.seekbar_lightness_menu).setVisibility(View.GONE);
                findViewById(R.id.seekbar_daylight_menu).setVisibility(View.GONE);
            }
        });
    }

    /**
     * These getters and setters pass straight to the controller's fields and methods, so the
     * bottom menu and other classes reach it through the activity.
     */
    public boolean isIsoSupported() {
        return cameraController.isIsoSupported;
    }

    public boolean isManualFocusSupported() {
        return cameraController.isManualFocusSupported;
    }

    public boolean isSupportedManualExpo() {
        return cameraController.isSupportedManualExpo;

    }

    /**
     * Boxed values; the seek-bar label arithmetic unboxes them.
     */
    public Float minFocusDistance() {
        return cameraController.minFocusDistance;
    }

    public String[] availableWBModes() {
        return cameraController.wbModes;
    }

    public Long minExposure() {
        return cameraController.minExposure;
    }

    public Long maxExposure() {
        return cameraController.maxExposure;
    }

    /**
     * Sends the frame rate to the controller as a string under the "FPS" key.
     */
    public void setFpsValue(Integer fps) {
        cameraController.set("FPS", fps.toString());
    }

    public double getValue(String settings) {
        return cameraController.get(settings);
    }

    public String getCameraMode() {
        return cameraController.globalMode;
    }

    public String[] getWBModes() {
        return cameraController.wbModes;
    }

    public void setValue(String setting, String value) {
        cameraController.set(setting, value);
    }

    public String[] getIsoValues() {
        return cameraController.getIsoLabels();
    }

    /**
     * Stops recording, shows the red idle video button and re-enables the mode labels, preview and
     * switch button after 1 s.
     */
    public void stopVideoRecording() {
        cameraController.stopRecordingVideo();
        modeChange.setImageDrawable(getResources().getDrawable(R.drawable.inner_red_capture_button));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setButtonsClickable();
            }
        }, 1000);

    }

    /**
     * Light hooks forward to IblazrListAdapter: performPrecapture lights the lights, the two video
     * methods start and stop the long light, and stopCapture turns the lights off.
     */
    public void performPrecapture() {
        iblazrController.lightIblazrs();
    }

    public void startVideoLight() {
        iblazrController.longLightIblazrs();
    }


    public void stopVideoLight() {
        iblazrController.stopLongLightIblazrs();
    }

    /**
     * Flashes the preview and plays the shutter sound.
     */
    public void onCapture() {
        blinkCamera();
        playSound();
    }

    public void stopCapture() {
        iblazrController.turnOffIblazrs();
    }


    /**
     * Switches the controller to manual; the busy flag is set and then cleared, leaving it false.
     */
    public void setManualMode() {
        cameraController.setAllModesManual();
        cameraController.setIsBuzy(true);
        cameraController.setIsBuzy(false);
    }

    public void setAutoMode() {
        cameraController.setAllModesAuto();
    }

    public void setAllModeAuto() {
        cameraController.setAllModesAuto();
    }

    /**
     * Runs on the UI thread and needs the grid's background to be a TransitionDrawable; a 10 ms
     * transition is started and reversed at once, giving a brief flash.
     */
    public void blinkCamera() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TransitionDrawable transition = (TransitionDrawable) grid.getBackground();
                transition.startTransition(10);
                transition.reverseTransition(10);
            }
        });
    }

    /**
     * Plays the shutter asset only when it opened and sound is on. The player is reset each time,
     * so a sound still playing is cut off and restarted; prepare runs synchronously, and any error
     * is only logged.
     */
    public void playSound() {
        if (afd != null && isSoundOn) {
            try {
                if (mp == null) {
                    mp = new MediaPlayer();
                }
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.reset();
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Shows the countdown value at full opacity and fades it out over 800 ms; a new alpha
     * animation on the same view replaces the fade still running.
     */
    public void setTimerText(String newTimerValue) {
        timerText.setVisibility(View.VISIBLE);
        timerText.clearAnimation();
        timerText.setAlpha(1.0f);
        timerText.setText(newTimerValue);
        timerText.animate().alpha(0.0f).setDuration(800);
    }


    /**
     * Reloads the grid style, the sound flag and the stored resolution from "grid_mode". An
     * unknown grid value leaves the style as it was, and without a grid view neither the grid nor
     * the resolution is read.
     */
    public void setGridAndSoundAndResolution(CameraTextureView cameraTexture) {
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("grid_mode", MODE_PRIVATE);

        String gridMode = prefs.getString("grid", "off");
        isSoundOn = prefs.getBoolean("sound", true);

        if (grid != null) {
            grid.setCameraTexture(cameraTexture);

            if (gridMode.equals("off"))
                grid.setGrid(CameraGridView.GridStyle.NONE);
            else if (gridMode.equals("usual"))
                grid.setGrid(CameraGridView.GridStyle.USUAL);
            else if (gridMode.equals("rect"))
                grid.setGrid(CameraGridView.GridStyle.RECT);

            grid.bringToFront();

            resolution = prefs.getString("res", null);
        }
    }

    /**
     * Tags the photo only for a fix whose provider is "gps" or "network"; a null location or any
     * other provider does nothing.
     */
    private void addBestGeoTagsToPhotoFromUtils(File photoToPutTheGeogags, Location findBestGeoTags) {
        if (findBestGeoTags != null) {
            if (findBestGeoTags.getProvider().equals("gps")) {
                GeoUtils.addGeoTagsToPhoto(photoToPutTheGeogags, findBestGeoTags);
            } else if (findBestGeoTags.getProvider().equals("network")) {
                GeoUtils.addGeoTagsToPhoto(photoToPutTheGeogags, findBestGeoTags);
            }
        }
    }

    /**
     * Opens the system location settings only when both network and GPS are off. The listener's
     * earlier updates are removed, and it then listens to both providers until onPause.
     */
    public void locationSettings() {
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!network_enabled && !gps_enabled)
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        try {
            locationManager.removeUpdates(listener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        try {
            // GPS is registered first; both calls share one try, so a SecurityException on the GPS
            // call also skips the network registration.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, listener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, listener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording in progress is stopped, its stopwatch reset and the video light switched off
        // before the screen leaves the foreground.
        if (cameraController.isRecordingVideo()) {
            secondsValue = 0;
            minutesValue = 0;
            stopWatchHandler.removeCallbacks(startStopWatchForVideo);

            stopVideoRecording();
            stopVideoLight();
        }
        orientationListener.disable();
        try {
            locationManager.removeUpdates(listener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }


    }

    /**
     * Fetches the LocationManager again and posts a new update request, then returns the last fix
     * at once. On the main thread the posted request is registered only after this method returns,
     * and the result is null before any fix.
     */
    public Location getCurrentLocation() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        requestLocationUpdates();
        return currentLocationForPhoto;
    }

    private ImageView photoPreview;

    /**
     * Creates DCIM/ShotLight if missing and shows a thumbnail of the newest photo in it or its
     * subfolders; nothing changes when there is none.
     */
    public void initGalleryPreview() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/ShotLight");
        if (!file.exists()) {
            file.mkdirs();
        }

        File[] listFile = file.listFiles();


        File last = getLatestFile(listFile);
        if (last != null) {
            updatePhotoPreview(last);
        }
    }

    /**
     * Decodes the full file on the calling thread and crops a centred 55x55 thumbnail; it sets the
     * view directly, so the caller must be on the UI thread.
     */
    public void updatePhotoPreview(File last) {
        Bitmap bmp = BitmapFactory.decodeFile(last.getPath());
        Bitmap preview = ThumbnailUtils.extractThumbnail(bmp, 55, 55);
        photoPreview.setImageBitmap(preview);
    }

    /**
     * Any thread may call this overload: the bitmap is set on the UI thread as given, without
     * scaling.
     */
    public void updatePhotoPreview(final Bitmap imageBitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                photoPreview.setImageBitmap(imageBitmap);
            }
        });
    }

    /**
     * Only files ParseUtils.isPhotoPath accepts are candidates. Returns null for a null array
     * or when nothing qualifies.
     */
    private File getLatestFile(File[] initDirectory) {
        List<File> list = new ArrayList<>();
        if (initDirectory != null) {
            for (File file : initDirectory) {
                // Subfolders are searched recursively, and each contributes only its newest photo.
                if (file.isDirectory()) {
                    File latestInFolder = getLatestFile(file.listFiles());
                    if (latestInFolder != null) list.add(latestInFolder);
                } else {
                    if (ParseUtils.isPhotoPath(file.getAbsolutePath())) {
                        list.add(file);
                    }
                }
            }
        }

        File latestFile = null;
        if (list.size() != 0) {
            File[] files = new File[list.size()];
            list.toArray(files);
            // Newest first
            Arrays.sort(files, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compare((File) o1, (File) o2);
                }

                private int compare(File f1, File f2) {
                    // Returning the sign of the difference, rather than casting the long to int,
                    // keeps far-apart timestamps ordered correctly; newer files sort first.
                    long result = f2.lastModified() - f1.lastModified();
                    return result > 0 ? 1 : result < 0 ? -1 : 0;
                }
            });
            latestFile = files[0];
        }

        return latestFile;
    }


    public void setFPS(List<Integer> fps) {
        Answers.getInstance().logCustom(new CustomEvent("CameraVideo").putCustomAttribute("FPS", 1));
    }


    /**
     * Passes the setting labels to the bottom menu.
     */
    public void setSettings(String[] returnValues) {
        bottomMenuForCameraSettings.setSettingsLabels(returnValues);
    }


    /**
     * Updates categoriesWithDevices from both managers: headset devices go under IBLAZR_ORIGINAL
     * when their list is non-empty, and BLE devices under IBLAZR_BLE. Keys are only added or
     * replaced here; notifyIblazrRemoved drops the BLE key.
     */
    public void inizializeAllConnectedDevices() {
        if (categoriesWithDevices == null) categoriesWithDevices = new HashMap<>();
        if (MJIblazrManager.getInstance().getListWithDevices() != null) {
            if (!MJIblazrManager.getInstance().getListWithDevices().isEmpty())
                categoriesWithDevices.put(IBLAZR_ORIGINAL, MJIblazrManager.getInstance().getListWithDevices());
            // The headset event is logged whenever that list exists, even when it is empty.
            Answers.getInstance().logCustom(new CustomEvent("CameraShot").putCustomAttribute("withIblazr", "1"));
        }

        if (bleManager.getListWithDevices() != null && !bleManager.getListWithDevices().isEmpty()) {
            connectedIblazrsList = bleManager.getListWithDevices();
            categoriesWithDevices.put(IBLAZR_BLE, bleManager.getListWithDevices());
            Answers.getInstance().logCustom(new CustomEvent("CameraShot").putCustomAttribute("withIblazr", "2"));
        }
    }

    @Override
    public void notifyIblazrRemoved(final BLEIblazrDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.seekbar_daylight_menu).setVisibility(View.GONE);
                findViewById(R.id.seekbar_lightness_menu).setVisibility(View.GONE);
                ShotLightActivity.this.inizializeAllConnectedDevices();
                getIblazrListAdapter().setSelectedIblazr(-1);
                getIblazrListAdapter().setRemovingBlazr(true);
                getIblazrListAdapter().deleteIblazr(device);
                getIblazrListAdapter().setupIblazrView();
                getIblazrListAdapter().setRemovingBlazr(false);
                if (bleManager.getListWithDevices() == null || bleManager.getListWithDevices().isEmpty()) {
                    getCategoriesWithDevices().remove(IBLAZR_BLE);
                }
            }
        });
    }

    @Override
    public void notifyIblazrConnected(BLEIblazrDevice device) {
        inizializeAllConnectedDevices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bleManager.removeOnIblazrConnectionListener(this);
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        cameraController.shutDownAndSave();

        launchPrefs = getPreferences(Context.MODE_PRIVATE);
        if (!launchPrefs.getBoolean("notTheFirstLaunch", false)) {
            SharedPreferences.Editor e = launchPrefs.edit();
            e.putBoolean("notTheFirstLaunch", initPreviousTakenImagesInGallery());
            e.commit();

            Intent i = new Intent(context, PhotoProcessingService.class);
            i.putStringArrayListExtra("oldPhotos", photosToUpdateInGallery);
            startService(i);
        }

        try {
            // unregisterReceiver throws IllegalArgumentException, a RuntimeException, for a
            // receiver that is not registered; it is caught and logged.
            unregisterReceiver(mjIblazrManager);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }


        // These are parallel arrays indexed like photosToUpdateInGallery. A path with no recorded
        // location gets 0.0 in both, which GeoUtils takes as no fix. Example: paths [a, b] with a
        // fix only for b give latitudes [0.0, lat(b)] and longitudes [0.0, lon(b)].
        double[] latitArray = new double[photosToUpdateInGallery.size()];
        double[] longitudArray = new double[photosToUpdateInGallery.size()];
        for (int i = 0; i < photosToUpdateInGallery.size(); i++) {
            if (photosToUpdateGeoInGallery.get(photosToUpdateInGallery.get(i)) != null) {
                latitArray[i] = photosToUpdateGeoInGallery.get(photosToUpdateInGallery.get(i)).getLatitude();
                longitudArray[i] = photosToUpdateGeoInGallery.get(photosToUpdateInGallery.get(i)).getLongitude();
            }
        }

        photosToUpdateGeoInGallery.clear();
        Intent intent = new Intent(context, PhotoProcessingService.class);
        intent.putStringArrayListExtra("oldPhotos", photosToUpdateInGallery);
        intent.putExtra("newPhotosLatitude", latitArray);
        intent.putExtra("newPhotosLongitude", longitudArray);
        startService(intent);
        // The intent is parcelled when startService is called, so clearing the list afterwards
        // does not empty what the service receives.
        photosToUpdateInGallery.clear();
    }

    /**
     * Hides the shared seek bar; the View parameter is the signature an XML onClick handler needs.
     */
    public void onClickBackSeekbarButton(View view) {
        bottomMenuForCameraSettings.hideBottomSeekBar();

    }

    /**
     * Restyles the grid tabs and the grid from the stored "grid" value, as the three tab handlers
     * do, taking the texture from Camera2Instance; an unknown value changes only the texture.
     */
    private void setViews() {
        Log.d("Grid", "Setviews");
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("grid_mode", MODE_PRIVATE);
        String currGrid = prefs.getString("grid", "off");

        grid.setCameraTexture(Camera2Instance.getInstance(context).cameraTexture);


        switch (currGrid) {
            case "usual":
                usualGrid.setBackgroundColor(getResources().getColor(R.color.white));
                usualGrid.setTextColor(getResources().getColor(R.color.black));
                gridOff.setTextColor(getResources().getColor(R.color.white));
                rectGrid.setTextColor(getResources().getColor(R.color.white));
                gridOff.setBackgroundColor(Color.parseColor("#00000000"));
                rectGrid.setBackgroundColor(Color.parseColor("#00000000"));
                grid.setGrid(CameraGridView.GridStyle.USUAL);
                grid.bringToFront();

                break;
            case "off":
                usualGrid.setBackgroundResource(R.drawable.middle_tab_bg);
                gridOff.setBackgroundResource(R.drawable.left_tab_selected);
                rectGrid.setBackgroundColor(Color.parseColor("#00000000"));

                usualGrid.setTextColor(getResources().getColor(R.color.white));
                gridOff.setTextColor(getResources().getColor(R.color.black));
                rectGrid.setTextColor(getResources().getColor(R.color.white));

                grid.setGrid(CameraGridView.GridStyle.NONE);
                grid.bringToFront();

                break;
            case "rect":
                usualGrid.setBackgroundResource(R.drawable.middle_tab_bg);
                gridOff.setBackgroundColor(Color.parseColor("#00000000"));
                rectGrid.setBackgroundResource(R.drawable.right_tab_selected);

                usualGrid.setTextColor(getResources().getColor(R.color.white));
                gridOff.setTextColor(getResources().getColor(R.color.white));
                rectGrid.setTextColor(getResources().getColor(R.color.black));

                grid.setGrid(CameraGridView.GridStyle.RECT);

                grid.bringToFront();
                break;
        }
    }

    /**
     * The switch starts from the stored value. apply() writes to disk asynchronously but updates
     * the in-memory value at once, so reading it back right after returns the new value.
     */
    private void initSoundSettings() {
        SwitchCompat soundSettings = (SwitchCompat) findViewById(R.id.switch_but);

        soundSettings.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track));
        soundSettings.setShowText(true);
        soundSettings.setSwitchTextAppearance(this, R.style.Text_Medium_Labels_Black);

        isSoundOn = prefs.getBoolean("sound", true);
        soundSettings.setChecked(isSoundOn);
        soundSettings.setTextColor(getResources().getColor(R.color.black));
        soundSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("sound", isChecked);
                FlurryAgent.logEvent("Settings: sound set to " + isChecked);
                ed.apply();
                isSoundOn = prefs.getBoolean("sound", true);
            }
        });
    }

    /**
     * Same pattern for the "manualMainActivitySettings" switch, default true, but it saves with
     * commit, which writes synchronously.
     */
    private void initMainActivityManualSettings() {
        SwitchCompat manualModeSettings = (SwitchCompat) findViewById(R.id.switch_butManualSett);

        manualModeSettings.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track));
        manualModeSettings.setShowText(true);
        manualModeSettings.setSwitchTextAppearance(this, R.style.Text_Medium_Labels_Black);

        isModeOn = prefs.getBoolean("manualMainActivitySettings", true);
        manualModeSettings.setChecked(isModeOn);
        manualModeSettings.setTextColor(getResources().getColor(R.color.black));
        manualModeSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("manualMainActivitySettings", isChecked);
                FlurryAgent.logEvent("Settings: manualMainActivitySettings set to " + isChecked);
                ed.commit();
                isModeOn = prefs.getBoolean("manualMainActivitySettings", true);
            }
        });
    }

    /**
     * Picks by the tapped view's text, so the labels must read exactly "10s", "5s", "3s" or "Off";
     * any other text sends 0, as "Off" does, but leaves the colours unchanged.
     */
    private class TimerItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TextView timerView = (TextView) v;
            String timerValue = timerView.getText().toString();
            int timestamp = 0;
            switch (timerValue) {
                case "10s":
                    timerOff.setTextColor(getResources().getColor(R.color.white));
                    timer3s.setTextColor(getResources().getColor(R.color.white));
                    timer5s.setTextColor(getResources().getColor(R.color.white));
                    timer10s.setTextColor(getResources().getColor(R.color.orange));
                    timestamp = 10000;
                    break;
                case "5s":
                    timerOff.setTextColor(getResources().getColor(R.color.white));
                    timer3s.setTextColor(getResources().getColor(R.color.white));
                    timer5s.setTextColor(getResources().getColor(R.color.orange));
                    timer10s.setTextColor(getResources().getColor(R.color.white));
                    timestamp = 5000;
                    break;
                case "3s":
                    timerOff.setTextColor(getResources().getColor(R.color.white));
                    timer3s.setTextColor(getResources().getColor(R.color.orange));
                    timer5s.setTextColor(getResources().getColor(R.color.white));
                    timer10s.setTextColor(getResources().getColor(R.color.white));
                    timestamp = 3000;
                    break;
                case "Off":
                    timerOff.setTextColor(getResources().getColor(R.color.orange));
                    timer3s.setTextColor(getResources().getColor(R.color.white));
                    timer5s.setTextColor(getResources().getColor(R.color.white));
                    timer10s.setTextColor(getResources().getColor(R.color.white));
                    break;
            }
            // The delay in milliseconds goes to the controller (0 for none) and the timer menu
            // closes.
            cameraController.setTimestamp(timestamp);
            timerSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the mode labels, preview and switch button clickable again; the capture paths call it
     * 1 to 1.5 s after a shot or a stop.
     */
    public void setButtonsClickable() {
        photoMode.setClickable(true);
        videoMode.setClickable(true);
        photoPreview.setClickable(true);
        changeCameraButton.setClickable(true);
    }

    /// Smooth Ordientation Changed///

    private int currentDeviceOrientationDegree;
    /**
     * Static last snapped orientation: 0, 90, 180, or -90 for the 270 band.
     */
    public static int currentOrientation;

    /**
     * Snaps sensor degrees into bands: [340, 359] and [0, 20) give 0, [70, 105) give 90, [160,
     * 200) give 180, and [250, 290) give 270. Readings outside every band, including -1 for an
     * unknown orientation, keep the last value.
     */
    class OrientList extends OrientationEventListener {
        int previousDegree = 0;
        int currentDegree = 0;

        OrientList(Context context) {
            super(context, SensorManager.SENSOR_DELAY_UI);

        }

        @Override
        public void onOrientationChanged(int orientation) {
            boolean condition2 = orientation < 105;
            boolean condition1 = orientation >= 70;
            if (condition1 & condition2) {
                currentDegree = 90;
                currentOrientation = currentDegree;
            }

            condition2 = orientation < 200;
            condition1 = orientation >= 160;
            if (condition1 & condition2) {
                currentDegree = 180;
                currentOrientation = currentDegree;
            }

            condition2 = orientation < 290;
            condition1 = orientation >= 250;

            if (condition1 & condition2) {
                currentDegree = 270;
                currentOrientation = currentDegree - 360;
            }

            if (((orientation <= 359) & (orientation >= 340)) | (((orientation < 20) & (orientation >= 0)))) {
                currentDegree = 0;
                currentOrientation = currentDegree;
            }

            // Only a change of band triggers a rotation.
            if (currentDegree != previousDegree) {
                degreeChanged();
            }
        }

        // Rotates the controls; the 0 <-> 270 transitions go through 90 to take the short way round
        private void degreeChanged() {
            // During the tutorial previousDegree is not updated, so the first change after it
            // animates from the last angle used before the tutorial.
            if (!isTutorial) {
                iAnimation animation;
                if ((previousDegree == 0) & (currentDegree == 270)) {
                    // Views turn by the negative device angle, and -270 is the same as +90;
                    // example: 0 to 270 animates from 0 to 90 degrees.
                    animation = new RotateAnimationFillAfter(-previousDegree,
                            90, 300);
                } else if ((previousDegree == 270) & (currentDegree == 0)) {
                    // 270 to 0 animates from 90 back to 0.
                    animation = new RotateAnimationFillAfter(90, -currentDegree,
                            300);
                } else {
                    // Example: 90 to 180 animates from -90 to -180 degrees.
                    animation = new RotateAnimationFillAfter(-previousDegree,
                            -currentDegree, 300);
                }
                animation.startAnimation(thunderButton);
                animation.startAnimation(drawerButton);
                animation.startAnimation(photoMode);
                animation.startAnimation(videoMode);
                animation.startAnimation(timerButton);
                animation.startAnimation(photoPreview);
                animation.startAnimation(changeCameraButton);
                animation.startAnimation(addIblazrButton);
                animation.startAnimation(settingsButton);
                animation.startAnimation(timer10s);
                animation.startAnimation(timer5s);
                animation.startAnimation(timer3s);
                animation.startAnimation(timerOff);
                animation.startAnimation(buttonAutoManual);
                animation.startAnimation(tvVideoStopWatch);
                // Both fields take the new angle only after the animations start, so the next
                // change animates from here.
                currentDeviceOrientationDegree = currentDegree;
                previousDegree = currentDegree;
            }
        }
    }

}
