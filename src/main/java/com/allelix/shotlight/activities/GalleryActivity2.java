/*
 * Shows the .jpg and .mp4 files under DCIM/ShotLight, newest first, as a grid (a RecyclerView fed
 * by GalleryAdapterRecycl) and as a full-screen ViewPager of page fragments, with a toolbar,
 * navigation drawer and delete/share panel on top. onCreate has to run first: it fills the static
 * mUrls list that both adapters read, then builds the pager, the grid, the drawer, and the map,
 * bundle and strings the pages rely on. The pages share the static isVisible flag, which records
 * whether the bars are shown while paging. Deleting from a page removes the file, its cache
 * entries and its mUrls entry, then notifies both adapters, so every page is rebuilt from the
 * shorter list. Images load when a page view is created; videos are set up only once their page
 * becomes the visible one.
 */
package com.allelix.shotlight.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.allelix.shotlight.R;
import com.allelix.shotlight.ShotlightApplication;
import com.allelix.shotlight.activities.adapters.DrawerAdapter;
import com.allelix.shotlight.activities.adapters.GalleryAdapterRecycl;
import com.allelix.shotlight.activities.customviews.CustomVideoView;
import com.allelix.shotlight.activities.customviews.TouchToZoomImageView;
import com.allelix.shotlight.activities.listeners.PlayPauseListener;
import com.allelix.shotlight.activities.utils.CacheUtils;
import com.allelix.shotlight.activities.utils.ParseUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Gallery of the DCIM/ShotLight folder, shown both as a grid of thumbnails and as a full-screen
 * ViewPager of the same files. Views and state live in static fields so the static page fragments
 * can reach them. Those fields refer to the views of the activity created last, and are let go
 * when it is destroyed.
 */
public class GalleryActivity2 extends AppCompatActivity {
    private final int IDD_EXIT = 0, IDD_ABOUT = 1;
    /**
     * toolbar is installed as the support action bar and carries the drawer toggle. switchToolBars
     * shows either it or toolbarDeleteMode. Both are looked up again each time initMenuDrawer
     * runs.
     */
    private static Toolbar toolbar, toolbarDeleteMode;
    private static RelativeLayout deleteSharePanel;
    private static RelativeLayout toolbarRelativeLayout;
    public ArrayList<CheckBox> checkBoxes;
    /**
     * Shared by every page: true while the toolbar and delete/share panel are shown in pager mode.
     * Taps on an image or on a paused video flip it. onResume, the back press out of the pager,
     * and the end of a video set it back to true. Pages read it when they create their view or
     * become visible, so a new page shows the bars in the same state.
     */
    private static boolean isVisible = true;
    private ScreenSlidePagerAdapter vpAdapter;
    private ArrayList<Uri> uriOfFileForDeleting = null;
    private RecyclerView listOfPhotos;
    /**
     * Cleared in onCreate and otherwise changed only through setDeleteMode. It is never read
     * inside this class, only exposed through getDeleteMode.
     */
    private boolean deleteMode;
    private static ListView drawerList;
    View drawerListHeader;
    /**
     * Maps pager position to the page fragment currently alive there. getItem fills it,
     * destroyItem removes entries, and getFragment reads it, returning null for a position with no
     * live page.
     */
    private static HashMap<Integer, ScreenSlidePagerAdapter.ScreenSlidePageFragment> screenSlidePagerMap;

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

    };

    /**
     * Replaced on every initMenuDrawer call, so it always belongs to the toolbar most recently
     * looked up.
     */
    private static ActionBarDrawerToggle toggle;
    /**
     * Grid adapter. deletePhotoFromGallery uses it to drop a thumbnail's cache entry and refresh
     * the grid after a delete.
     */
    private static GalleryAdapterRecycl mAdapter;
    private static ViewPager vp;

    private Tracker mTracker;
    /**
     * Universal Image Loader singleton, set in initImageLoaderWithConfigs and handed out by
     * getImageLoader. deletePhotoFromGallery evicts deleted files from its caches.
     */
    private static ImageLoader imageLoader;
    /**
     * Constant that indicates the default total disk usage allowed.
     */
    public static final int DEFAULT_DISK_USAGE_BYTES = 25 * 1024 * 1024;

    /**
     * Constant that key for change mode
     */
    private static final String BUNDLE_KEY = "isLaunchFromActivity";
    /**
     * Arguments passed to every page fragment
     */
    private static Bundle bundle;
    /**
     * Kept statically so the static page fragments' dialog and share chooser can use localized
     * text without their own Context lookup.
     */
    private static String gallerydoyouwant, galleryDelete, galleryShareto;

    /**
     * The gallery created last. initMenuDrawer and the page fragments go through getInstance for a
     * Context, dialogs and the support action bar, so it must be set before initMenuDrawer runs.
     */
    private static GalleryActivity2 instance;

    private Glide glideLoader;

    public static GalleryActivity2 getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("GallerryActivity", "OnCreate");
        // Set before anything below, because initMenuDrawer reads every view through
        // getInstance().
        instance = this;
        deleteMode = false;
        ShotlightApplication application = (ShotlightApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // Initializes the shared ImageLoader before any adapter exists, so getImageLoader has a
        // value by the time pages or deletes need it.
        initImageLoaderWithConfigs();
        setContentView(R.layout.gallery_activity2);
        // mUrls must be filled before the adapters below are built: the pager's getCount and
        // getItem read it, and the grid adapter receives the same list instance. That way a
        // removal in deletePhotoFromGallery is seen by both.
        initImageUris();
        vp = ((ViewPager) findViewById(R.id.image_view_pager));
        getSupportFragmentManager().popBackStack();
        vpAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        // ViewPager raises a limit below 1 to 1, so one page on each side of the current one is
        // still created and kept.
        vp.setOffscreenPageLimit(0);
        vp.setAdapter(vpAdapter);
        vp.setOnPageChangeListener(pagerListener);
        // The grid adapter gets the pager itself as well as the list.
        mAdapter = new GalleryAdapterRecycl(GalleryActivity2.this, mUrls, vp);
        listOfPhotos = (RecyclerView) findViewById(R.id.rvdata);
        // Define to RecyclerView using GridLayoutManager
        GridLayoutManager mLayoutManager = new GridLayoutManager(GalleryActivity2.this, 4);
        listOfPhotos.setLayoutManager(mLayoutManager);
        listOfPhotos.setAdapter(mAdapter);

        toolbarRelativeLayout = (RelativeLayout) findViewById(R.id.toolbarRelativeLayout);
        deleteSharePanel = (RelativeLayout) findViewById(R.id.deleteSharePanel);
        // Makes the toolbar container visible and raises it above the pager and grid in the shared
        // parent.
        bringToFrontView(toolbarRelativeLayout);

        drawerList = (ListView) findViewById(R.id.drawer_list);


        // The header is inflated without a parent and added before initMenuDrawer builds the
        // drawer on drawerList.
        drawerListHeader = getLayoutInflater().inflate(R.layout.drawer_list_header, null);
        drawerList.addHeaderView(drawerListHeader);
        initMenuDrawer();
        // screenSlidePagerMap and bundle are created only here, after the adapter is set. Pages
        // built by getItem put themselves in the map and receive bundle as arguments.
        screenSlidePagerMap = new HashMap<>();
        bundle = new Bundle();
        // Every page fragment gets this one Bundle object as its arguments, so onBackPressed
        // setting the key again affects all of them at once.
        bundle.putBoolean(BUNDLE_KEY, true);
        gallerydoyouwant = getResources().getString(R.string.gallerydoyouwant);
        galleryDelete = getResources().getString(R.string.galleryDelete);
        galleryShareto = getResources().getString(R.string.galleryShareto);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs before the static fields are cleared below, since mAdapter is one of them.
        mAdapter.stopAllLoaders();
        // The static fields would keep this screen and its views alive once it is gone. A newer
        // gallery may already hold them, so only this one's are let go.
        if (instance == this) {
            instance = null;
            toolbar = toolbarDeleteMode = null;
            deleteSharePanel = toolbarRelativeLayout = null;
            drawerList = null;
            toggle = null;
            mAdapter = null;
            vp = null;
            screenSlidePagerMap = null;
            // The MediaController built by the last video page is shared statically, so it is
            // dropped with the other views.
            ScreenSlidePagerAdapter.mediaController = null;
        }
    }


    /**
     * File paths of the gallery's media, newest first, stored as scheme-less Uris, so getPath()
     * gives back the plain path. Rebuilt by each initImageUris call and shortened by
     * deletePhotoFromGallery.
     */
    private static ArrayList<Uri> mUrls = null;

    /**
     * Walks the given entries recursively and returns every file whose extension after the last
     * dot is exactly ".mp4" or ".jpg". The match is case sensitive: "clip.mp4" is kept, "IMG.JPG"
     * and a name without a dot are not. A null input returns null; an empty array returns an empty
     * array. A subdirectory that cannot be listed contributes nothing.
     */
    private File[] getFiles(File[] files) {
        List<File> result = new ArrayList<File>();
        File filesm[] = null;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (files[i].isDirectory()) {
                    File filest[] = getFiles(files[i].listFiles());
                    if (filest != null)
                        result.addAll(Arrays.asList(filest));
                } else {
                    if (name.lastIndexOf(".") != -1) {
                        String format = name.substring(name.lastIndexOf("."));
                        if (format.equals(".mp4")
                                || format.equals(".jpg"))
                            result.add(files[i]);
                    }
                }
            }
            filesm = new File[result.size()];
            result.toArray(filesm);
        }
        return filesm;
    }

    /**
     * Does nothing while toolbar is still null, that is, before initMenuDrawer has looked it up.
     * INVISIBLE keeps the toolbar's layout space.
     */
    private void set1ToolbarVisibility(boolean visibility) {
        if (toolbar == null) {

        } else {
            if (visibility) {
                toolbar.setVisibility(View.VISIBLE);
            }

            if (!visibility) {
                toolbar.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void set2ToolbarVisibility(boolean visibility) {
        if (toolbarDeleteMode == null) {

        } else {
            if (visibility) {
                toolbarDeleteMode.setVisibility(View.VISIBLE);
            }
            if (!visibility) {
                toolbarDeleteMode.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows exactly one of the two toolbars: true shows the main toolbar, false shows the
     * delete-mode toolbar.
     */
    public void switchToolBars(boolean toolbar1Visible) {
        if (toolbar1Visible) {
            set1ToolbarVisibility(true);
            set2ToolbarVisibility(false);
        }
        if (!toolbar1Visible) {
            set2ToolbarVisibility(true);
            set1ToolbarVisibility(false);
        }
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    public ArrayList<Uri> getUriOfFileForDeleting() {
        return uriOfFileForDeleting;
    }

    public boolean getDeleteMode() {
        return deleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }

    /**
     * GONE takes the panel out of layout entirely. The pages hide it the same way when the bars
     * are toggled off.
     */
    public void setDeleteSharePanelInvisible() {
        GalleryActivity2.deleteSharePanel.setVisibility(View.GONE);
    }

    /**
     * Builds mUrls from DCIM/ShotLight, creating the folder if it is missing. If
     * ParseUtils.getFiles returns null, mUrls stays an empty list and both adapters show nothing.
     */
    private void initImageUris() {
        mUrls = new ArrayList<>();
        File emulatedStorageDirectory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File full_path_to_file_Download = new File(emulatedStorageDirectory.getPath()
                + "/ShotLight");
        if (!full_path_to_file_Download.exists()) {
            full_path_to_file_Download.mkdirs();
        }
        File files[] = ParseUtils.getFiles(full_path_to_file_Download.listFiles());
        if (files != null) {
            // Newest files first
            Arrays.sort(files, new Comparator() {
                public int compare(final Object o1, final Object o2) {
                    return compare((File) o1, (File) o2);
                }

                private int compare(final File f1, final File f2) {
                    long result;
                    int end = 0;
                    if (f1 == null && f2 == null)
                        end = 0;
                    else if (f1 == null) {
                        end = 1;
                    } else if (f2 == null) {
                        end = -1;
                    } else {
                        // The long difference is reduced to its sign instead of being cast to int,
                        // which could overflow for timestamps far apart.
                        result = f2.lastModified() - f1.lastModified();
                        if (result > 0) {
                            end = 1;
                        } else if (result < 0) {
                            end = -1;
                        } else
                            end = 0;
                    }
                    return end;
                }
            });
            for (File file : files) {
                mUrls.add(Uri.parse(file.getPath()));
            }
        }
    }

    /**
     * Rebuilds the toolbar, the support action bar, the DrawerAdapter and the toggle from the
     * current instance. It needs instance set, the content view inflated and drawerList found.
     * Besides onCreate, the pages call it every time the bars are shown again, so each call
     * replaces toggle with a new one bound to the same DrawerLayout.
     */
    private static void initMenuDrawer() {
        DrawerLayout mDrawerLayout = (DrawerLayout) getInstance()
                .findViewById(R.id.drawer);
        toolbar = (Toolbar) getInstance().findViewById(R.id.toolbar);
        getInstance().setSupportActionBar(toolbar);
        toolbarDeleteMode = (Toolbar) getInstance().findViewById(
                R.id.toolbarDeleteMode);

        DrawerAdapter drawerAdapter = new DrawerAdapter(
                getInstance(),
                mDrawerLayout,
                drawerList,
                ActivitiesConstants.DRAWER_ACTIVITIES_CLASSES,
                ActivitiesConstants.getDrawerMenu(getInstance()),
                ActivitiesConstants.IMAGE_ID, false);
        drawerList.bringToFront();
        // The same string resource serves as both the open and the close description of the drawer
        // toggle.
        toggle = new ActionBarDrawerToggle(getInstance(), mDrawerLayout,
                toolbar, R.string.feedback_header,
                R.string.feedback_header) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Both callbacks rebuild the options menu and sync the toggle's indicator to the
                // drawer's new state.
                super.onDrawerClosed(drawerView);
                GalleryActivity2.getInstance().invalidateOptionsMenu();
                syncState();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                GalleryActivity2.getInstance().invalidateOptionsMenu();
                syncState();
            }
        };
        toggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(toggle);
        getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getInstance().getSupportActionBar().setHomeButtonEnabled(true);
        // Syncs the indicator with the drawer's current open or closed state right after the
        // toggle is attached.
        toggle.syncState();
    }

    @Override
    public void onBackPressed() {
        // A visible pager means the full-screen mode. Back then returns to the grid: it rewinds
        // the pager to item 0, restores the toolbar, clears the hidden-bars state and resets the
        // shared page argument. From the grid, back opens ShotLightActivity and finishes this
        // screen.
        if (vp.getVisibility() == View.VISIBLE) {
            vp.setVisibility(View.GONE);
            vp.setCurrentItem(0);
            deleteSharePanel.setVisibility(View.GONE);
            toolbarRelativeLayout.setVisibility(View.VISIBLE);
            isVisible = true;
            bundle.putBoolean(BUNDLE_KEY, true);
        } else {
            Intent intent = new Intent(this, ShotLightActivity.class);
            startActivity(intent);
            finish();
        }
    }

    // Image loader
    private ImageLoaderConfiguration config;

    /**
     * Configures the process-wide ImageLoader. Once it is initialized, later init calls, such as
     * from a newer gallery, leave the first configuration in place.
     */
    private void initImageLoaderWithConfigs() {
        // The defaults applied to every display call: disk caching, a reset view before each load,
        // downsampling by powers of two, RGB_565 at 2 bytes per pixel, and a 300 ms fade-in.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_load)
                .showImageForEmptyUri(R.drawable.ic_load)
                .showImageOnFail(R.drawable.ic_load)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        final int MEMORY_MEGABYTES = 8;
        final int DISK_MEGABYTES = 50;

        // 8 << 20 = 8,388,608 bytes for the LRU memory cache. The disk size below is 50 << 20 =
        // 52,428,800 bytes.
        int memoryCacheSize = MEMORY_MEGABYTES << 20;
        // Decoded images are capped at the screen's width and height in pixels. Disk files live in
        // CacheUtils' external cache dir under hash-code names. Tasks run first in, first out at
        // maximum thread priority.
        config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels)
                .diskCacheExtraOptions(getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels, null)
                .threadPriority(Thread.MAX_PRIORITY)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(memoryCacheSize))
                .memoryCacheSize(memoryCacheSize).memoryCacheSizePercentage(13)
                .diskCacheSize(DISK_MEGABYTES << 20).diskCacheFileCount(100)
                .diskCache(
                        new UnlimitedDiskCache(CacheUtils
                                .getExternalCacheDir(this)))
                .diskCacheFileNameGenerator(
                        new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(this))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(defaultOptions).writeDebugLogs()
                .build();

        // getInstance returns the same singleton before and after init, so imageLoader refers to
        // the configured loader.
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    protected void onStart() {
        // Flurry
        super.onStart();
        // The Flurry session opened here is closed in onStop, and Google Analytics gets the
        // matching start and stop reports.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("Gallery opened");

        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // Applied on every start, so the status bar is hidden again after the screen returns from
        // the background.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only resets the flag. Bars already hidden stay hidden until a page creates its view or
        // becomes visible and reads the flag.
        isVisible = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only when the manifest declares the configuration change for this
        // activity; otherwise the activity is recreated instead. A fresh GridLayoutManager gives 6
        // columns in landscape and 4 in portrait; any other orientation value leaves the grid
        // unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            listOfPhotos.setLayoutManager(new GridLayoutManager(
                    this, 6));
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            listOfPhotos.setLayoutManager(new GridLayoutManager(
                    this, 4));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Shows the view and raises it to the top of its parent's children. bringToFront only reorders
     * the children, so the parent's layout request and the invalidate make the new order show up.
     * The view must already have a parent, since getParent() is dereferenced.
     */
    public static void bringToFrontView(View view) {
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
        view.getParent().requestLayout();
        view.invalidate();
    }

    /**
     * The same raise-and-relayout steps as bringToFrontView, specialized to the panel, with the
     * visibility change last.
     */
    public void bringToFrontDeleteSharePanel() {
        deleteSharePanel.bringToFront();
        deleteSharePanel.getParent().requestLayout();
        deleteSharePanel.invalidate();
        deleteSharePanel.setVisibility(View.VISIBLE);
    }

    /**
     * FragmentStatePagerAdapter saves a page's state and destroys its fragment when the page
     * leaves the kept range, so only the current page and its neighbours are alive in
     * screenSlidePagerMap.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps the map to live pages only, so getFragment returns null for a position that
            // has been destroyed.
            screenSlidePagerMap.remove(position);
        }

        public ScreenSlidePageFragment getFragment(int key) {
            return screenSlidePagerMap.get(key);
        }

        /**
         * Set by the page that last ran setupVideoMode. Any page leaving the screen hides it
         * through this shared reference.
         */
        static MediaController mediaController;

        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Holds only the fragment most recently returned by getItem.
         */
        ScreenSlidePageFragment fragment;

        @Override
        public Fragment getItem(int position) {
            // Clamps a position past the end to the last entry. With 3 entries, a request for
            // position 5 builds the page for position 2. ViewPager asks only below getCount, so an
            // empty list never reaches mUrls.get.
            if (position > mUrls.size() - 1) {
                position = mUrls.size() - 1;
            }
            fragment = new ScreenSlidePageFragment(mUrls.get(position), position);
            // All pages share the activity's single arguments Bundle.
            fragment.setArguments(bundle);
            screenSlidePagerMap.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mUrls.size();
        }

        // Recreate all pages whenever the data set changes
        @Override
        public int getItemPosition(Object object) {
            // With POSITION_NONE, each notifyDataSetChanged destroys every page and rebuilds it
            // from mUrls. After deleting position 2 of 5, page 2 then shows what was at position
            // 3.
            return POSITION_NONE;
        }

        /**
         * Page state is passed through the constructor rather than through arguments, which is why
         * lint is suppressed here. setRetainInstance in onCreate keeps uri and position on the
         * instance, and the saved state brings them back after the process was killed.
         */
        @SuppressLint("ValidFragment")
        public static class ScreenSlidePageFragment extends
                android.support.v4.app.Fragment {

            /**
             * img is the zoomable view for photos. For a .mp4 page, video, its play button and the
             * thumbnail shown as its background take img's place.
             */
            TouchToZoomImageView img;
            private ImageView imgPlay;
            CustomVideoView video;
            Uri uri;
            boolean isVideo;

            /**
             * Used by the framework when it restores a page. onCreate then reads uri and position
             * back from the saved state.
             */
            public ScreenSlidePageFragment() {
            }

            public ScreenSlidePageFragment(Uri file, int position) {
                uri = file;
                // The path must contain a dot: lastIndexOf otherwise returns -1 and substring(-1)
                // throws.
                isVideo = uri.getPath()
                        .substring(uri.getPath().lastIndexOf(".")).equals(".mp4");
                this.position = position;
            }

            /**
             * Created on the thread that constructs the fragment, the main thread here, so
             * handleMessage and setupVideoMode touch views on the UI thread even though the
             * message comes from a worker thread.
             */
            Handler videoExist = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    setupVideoMode();
                }
            };
            int position;

            @Override
            public void onPause() {
                super.onPause();
                if (video != null && video.isPlaying()) {
                    video.stopPlayback();
                    imgPlay.setVisibility(View.VISIBLE);
                }

            }

            // Keep the fragment instance across configuration changes
            @Override
            public void onCreate(@Nullable Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setRetainInstance(true);
                // Restored by the framework after the process was killed: the no-argument
                // constructor left uri unset, so it comes back from the saved state.
                if (uri == null && savedInstanceState != null) {
                    uri = savedInstanceState.getParcelable("uri");
                    position = savedInstanceState.getInt("position");
                }
            }

            @Override
            public void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                outState.putParcelable("uri", uri);
                outState.putInt("position", position);
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
                // Besides its own views, the page wires the activity-level delete and share
                // buttons. Each page that creates its view replaces their click listeners, so the
                // handlers act on the pager's current item rather than on this page's position.
                ViewGroup rootView = (ViewGroup) inflater.inflate(
                        R.layout.fragment_layout, container, false);
                img = (TouchToZoomImageView) rootView.findViewById(R.id.image);

                final ImageView shareImageButton = (ImageView) GalleryActivity2.deleteSharePanel
                        .findViewById(R.id.share);

                final ImageView deleteImageButton = (ImageView) GalleryActivity2.deleteSharePanel
                        .findViewById(R.id.delete);
                imgPlay = (ImageView) rootView.findViewById(R.id.play_button);
                video = (CustomVideoView) rootView.findViewById(R.id.video_view);
                final ScreenSlidePagerAdapter adapter = (ScreenSlidePagerAdapter) GalleryActivity2.vp
                        .getAdapter();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and only the log line remains.
                video.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.e("GalleryActivity2", "error setupVideoMode");
                        return true;
                    }
                });
                deleteImageButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The confirmation dialog is built on the activity from getInstance, since
                        // a dialog needs an activity window.
                        deleteImageButton.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.deletebuttonanim));
                        AlertDialog.Builder dialogsDelete = new AlertDialog.Builder(
                                getInstance());
                        dialogsDelete.setMessage(gallerydoyouwant).setTitle(galleryDelete);

                        dialogsDelete.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Deletes the item the pager currently shows. When that
                                        // was the last file, the adapter count drops to 0 and the
                                        // now useless panel is hidden.
                                        deletePhotoFromGallery(GalleryActivity2.vp.getCurrentItem());

                                        if ((GalleryActivity2.vp.getAdapter())
                                                .getCount() == 0) {
                                            GalleryActivity2.deleteSharePanel.setVisibility(View.GONE);
                                        }
                                    }
                                });
                        // Cancel does nothing beyond the dialog's own dismissal.
                        dialogsDelete.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                    }
                                });
                        AlertDialog alertDialog = dialogsDelete.create();
                        alertDialog.show();

                    }
                });
                shareImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareImageButton.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate));


                        // Like delete, share takes the pager's current item: the page that
                        // wired this listener last may be a neighbour.
                        File photo = new File(mUrls.get(GalleryActivity2.vp.getCurrentItem()).getPath());
                        String format = photo.getPath().substring(
                                photo.getPath().lastIndexOf("."));
                        // Overwrites this page's isVideo with the type of the item being shared,
                        // decided by its extension exactly as in the constructor.
                        isVideo = format.equals(".mp4");
                        String mimeType = isVideo ? "video/*" : "image/*";
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType(mimeType);
                        // The authority must match a FileProvider declared for the app. The read
                        // grant lets the receiving app open the content Uri without storage
                        // permission.
                        Uri uri = FileProvider.getUriForFile(v.getContext(), "com.allelix.shotlight.fileprovider", photo);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Activity currentActivity = GalleryActivity2
                                .getInstance();
                        // The chooser is started from the activity: the page that wired this
                        // listener may have been removed from the pager since.
                        if (currentActivity != null) {
                            currentActivity.startActivity(Intent.createChooser(
                                    shareIntent, galleryShareto));
                        }
                    }
                });

                // Tapping the image toggles the bars. Hiding uses GONE; showing raises both views
                // and reruns initMenuDrawer so the toolbar and drawer are wired again.
                img.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isVisible) {
                            GalleryActivity2.deleteSharePanel
                                    .setVisibility(View.GONE);
                            GalleryActivity2.toolbarRelativeLayout.setVisibility(View.GONE);


                            isVisible = false;
                        } else {
                            GalleryActivity2.bringToFrontView(GalleryActivity2.deleteSharePanel);
                            GalleryActivity2.bringToFrontView(GalleryActivity2.toolbarRelativeLayout);
                            initMenuDrawer();
                            isVisible = true;
                        }
                    }
                });
                // update to the last state
                if (isVisible) {
                    GalleryActivity2.bringToFrontView(GalleryActivity2.deleteSharePanel);
                    GalleryActivity2.bringToFrontView(GalleryActivity2.toolbarRelativeLayout);
                    initMenuDrawer();
                } else {
                    GalleryActivity2.deleteSharePanel.setVisibility(View.GONE);
                    // Here the toolbar becomes INVISIBLE, while a tap hides it with GONE.
                    GalleryActivity2.toolbarRelativeLayout.setVisibility(View.INVISIBLE);
                }

                // Photo pages hide the video views and load the image right away; video pages are
                // set up later from setUserVisibleHint.
                String format = uri.getPath().substring(
                        uri.getPath().lastIndexOf("."));
                if (!format.equals(".mp4")) {
                    imgPlay.setVisibility(View.INVISIBLE);
                    video.setVisibility(View.INVISIBLE);
                    FileInputStream in = null;
                    BufferedInputStream buf = null;
                    try {
                        in = new FileInputStream(uri.getPath().toString());
                        buf = new BufferedInputStream(in);
                        // Reads the file into one array sized by available() and decodes it at
                        // full resolution. A photo too large for memory raises OutOfMemoryError,
                        // which is caught: a toast appears and Glide's memory cache is cleared.
                        byte[] bMapArray = new byte[buf.available()];
                        buf.read(bMapArray);
                        Bitmap bMap = BitmapFactory.decodeByteArray(bMapArray, 0,
                                bMapArray.length);
                        img.setImageBitmap(bMap);

                    } catch (Exception e) {
                        Log.e("Error reading file", e.toString());
                    } catch (OutOfMemoryError exception) {
                        Toast.makeText(getInstance(), "Can't display image", Toast.LENGTH_SHORT).show();
                        Glide.get(getContext()).clearMemory();
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                            if (buf != null) {
                                buf.close();
                            }
                        } catch (IOException e) {
                            Log.e("Error reading file", e.toString());
                        }
                    }
                    // Release Glide's memory cache before loading the image
                    try {
                        Glide.get(getContext()).clearMemory();
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                    // The same file then loads through Glide with both disk and memory caching
                    // switched off, so every page creation decodes it afresh. ic_load shows while
                    // it loads and if it fails.
                    Glide.with(this).load("file://" + uri.getPath()).placeholder(R.drawable.ic_load).error(R.drawable.ic_load).crossFade().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(img);
                }

                return rootView;
            }

            /**
             * Turns the page into a video player. It needs video, img and imgPlay from
             * onCreateView, which is why it runs only after setupVideoModeIfVideoExist has seen
             * video set.
             */
            private void setupVideoMode() {
                video.invalidate();
                img.setVisibility(View.INVISIBLE);
                bringToFrontView(imgPlay);
                video.setVisibility(View.VISIBLE);
                // createVideoThumbnail may return null, for example for an unreadable file. The
                // background then has no bitmap until playback clears it.
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(
                        uri.getPath(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(thumb);
                video.setBackground(bitmapDrawable);

                // The new controller replaces the shared static one, so the most recently set up
                // video page owns it.
                mediaController = new MediaController(getInstance());
                mediaController.setMediaPlayer(video);
                mediaController.setAnchorView(video);
                GalleryActivity2.bringToFrontView(mediaController);

                video.setMediaController(mediaController);

                video.setVideoURI(uri);
                video.requestFocus();

                // When playback ends, the play button and both bars return and the shared flag is
                // set to shown.
                video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        bringToFrontView(imgPlay);
                        bringToFrontView(GalleryActivity2.toolbarRelativeLayout);
                        bringToFrontView(GalleryActivity2.deleteSharePanel);
                        isVisible = true;
                    }
                });

                video.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only finger-up acts. While playing, a tap toggles the controller; while
                        // paused, it toggles the controller together with the bars, as an image
                        // tap does. Returning true consumes every touch, so VideoView's own touch
                        // handling does not run.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // MOTION UP
                            if (video.isPlaying()) {
                                if (mediaController.isShowing())
                                    mediaController.hide();
                                else
                                    mediaController.show();

                            } else {
                                if (isVisible) {
                                    mediaController.hide();
                                    GalleryActivity2.deleteSharePanel
                                            .setVisibility(View.GONE);
                                    GalleryActivity2.toolbarRelativeLayout
                                            .setVisibility(View.GONE);
                                    isVisible = false;
                                } else {
                                    mediaController.show();
                                    GalleryActivity2.bringToFrontView(GalleryActivity2.deleteSharePanel);
                                    GalleryActivity2.bringToFrontView(GalleryActivity2.toolbarRelativeLayout);
                                    initMenuDrawer();
                                    isVisible = true;
                                }
                            }
                        }
                        return true;
                    }
                });
                // onPlay drops the thumbnail background and hides the bars and the play button;
                // onPause shows the play button again.
                video.setPlayPauseListener(new PlayPauseListener() {

                    @Override
                    public void onPlay() {
                        video.setBackground(null);
                        toolbarRelativeLayout.setVisibility(View.INVISIBLE);
                        deleteSharePanel.setVisibility(View.GONE);
                        imgPlay.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onPause() {
                        imgPlay.setVisibility(View.VISIBLE);
                    }
                });
                // The play button takes the same steps as onPlay, then starts playback and hides
                // itself.
                imgPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        video.setBackground(null);
                        toolbarRelativeLayout.setVisibility(View.INVISIBLE);
                        deleteSharePanel.setVisibility(View.GONE);
                        video.start();
                        v.setVisibility(View.INVISIBLE);
                    }
                });
            }

            /**
             * The pager adapter uses this hint to mark which page is current. A page losing it
             * stops its video and hides the shared controller, even if another page created that
             * controller.
             */
            @Override
            public void setUserVisibleHint(boolean isVisibleToUser) {
                // Stop the current video when the page is not visible to the
                // user
                if (!isVisibleToUser && video != null) {
                    video.stopPlayback();
                    if (mediaController != null) {
                        mediaController.hide();
                    }
                }

                // This hint can arrive before onCreateView has created the video view, so video
                // setup goes through a background poll instead of running directly. uri must
                // already be set by the constructor or, after a restore, by onCreate.
                if (isVisibleToUser) {
                    // Recomputes the video check from uri here rather than using the field, which
                    // a share tap may have overwritten.
                    String format = uri.getPath().substring(
                            uri.getPath().lastIndexOf("."));
                    boolean isVideo = format.equals(".mp4");
                    if (isVideo) {

                        setupVideoModeIfVideoExist();

                    }
                    // Brings the bars to the state stored in isVisible whenever this page becomes
                    // the current one.
                    if (isVisible) {
                        GalleryActivity2.bringToFrontView(GalleryActivity2.deleteSharePanel);
                        GalleryActivity2.bringToFrontView(GalleryActivity2.toolbarRelativeLayout);
                        initMenuDrawer();
                    } else {
                        GalleryActivity2.deleteSharePanel.setVisibility(View.GONE);
                        GalleryActivity2.toolbarRelativeLayout
                                .setVisibility(View.INVISIBLE);
                    }
                }

            }

            // Waits until the video view is created, then sets up video mode on the UI thread
            private void setupVideoModeIfVideoExist() {
                // Polls every 10 ms on a worker thread until onCreateView has set video, then
                // sends an empty message to videoExist, which runs setupVideoMode on the UI
                // thread. An interrupt is only logged, and the loop keeps polling.
                new Thread(new Runnable() {
                    public void run() {
                        boolean canRunning = true;
                        while (canRunning) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (ScreenSlidePageFragment.this.video != null)
                                canRunning = false;
                        }

                        videoExist.sendEmptyMessage(0);
                    }
                }).start();

            }

            // delete actions
            private void deletePhotoFromGallery(int position) {

                // The position comes from the pager's current item. If the file no longer exists
                // on disk, nothing changes, mUrls included.
                if (mUrls != null) {

                    File file = new File(mUrls.get(position).getPath());
                    if (file.exists()) {
                        String keyForDiscCache = "";
                        // Overwrites this page's uri with the entry being deleted.
                        uri = mUrls.get(position);
                        if (ParseUtils.isItPhoto(uri)) {
                            // The grid's cache key is "photo" or "video" followed by the number
                            // ParseUtils.getNumberOfFileMedia takes from the path. Exactly one of
                            // the two branches applies.
                            keyForDiscCache = "photo"
                                    + ParseUtils.getNumberOfFileMedia(uri.getPath());
                        }
                        // VIDEO
                        if (!ParseUtils.isItPhoto(uri)) {
                            keyForDiscCache = "video"
                                    + ParseUtils.getNumberOfFileMedia(uri.getPath());
                        }
                        file.delete();
                        getImageLoader().getDiskCache().remove(
                                Uri.fromFile(file).toString());
                        getImageLoader().getMemoryCache().remove(
                                Uri.fromFile(file).toString());
                        ParseUtils.updateOneNewPhotoInGallery(file,
                                GalleryActivity2.getInstance());
                        // The entry must leave mUrls before the notifications below, so the
                        // pager's getCount and the rebuilt pages see the shorter list.
                        mUrls.remove(position);

                        mAdapter.removeFromDiscCache(keyForDiscCache);

                        // The pager rebuilds every page because getItemPosition returns
                        // POSITION_NONE; the grid refreshes from the same list.
                        vp.getAdapter().notifyDataSetChanged();
                        mAdapter.notifyDataSetChanged();
                    }
                }

            }

            @Override
            public void onDetach() {
                // After detach, the support Fragment's private child FragmentManager is reset by
                // reflection, so a retained instance attached again does not reuse one bound to
                // the old activity. If the field is missing or inaccessible, the exception is only
                // logged.
                super.onDetach();
                try {
                    Field childFragmentManager = Fragment.class
                            .getDeclaredField("mChildFragmentManager");
                    childFragmentManager.setAccessible(true);
                    childFragmentManager.set(this, null);

                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
