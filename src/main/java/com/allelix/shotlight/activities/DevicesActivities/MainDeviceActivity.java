/*
 * Lists connected devices grouped by type, or a hello screen with shop and help links when no
 * device is connected. onCreate only sets window flags, the tracker, the two device managers and
 * the static instance. The layout is chosen on each onResume, after initializeAllConnectedDevices
 * rebuilds categoriesWithDevices from ShotLightActivity's map and from the managers' lists. For
 * each category, setViewWithDevices inflates one TableLayout and passes the tables and the map to
 * DevicesTypeAdapter. When the BLE manager reports a removal, notifyIblazrRemoved drops the BLE
 * category and its table, refreshes the adapter on the UI thread, and switches to the hello screen
 * if nothing remains.
 */
package com.allelix.shotlight.activities.DevicesActivities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.allelix.ibllazrbluetoothlib.AbstractIBlazrDevice;
import com.allelix.ibllazrbluetoothlib.BLEIblazrDevice;
import com.allelix.ibllazrbluetoothlib.BLEManager;
import com.allelix.ibllazrbluetoothlib.IBlazrConnectionListener;
import com.allelix.shotlight.R;
import com.allelix.shotlight.ShotlightApplication;
import com.allelix.shotlight.activities.ActivitiesConstants;
import com.allelix.shotlight.activities.ShopActivity;
import com.allelix.shotlight.activities.ShotLightActivity;
import com.allelix.shotlight.activities.adapters.DevicesTypeAdapter;
import com.allelix.shotlight.activities.adapters.DrawerAdapter;
import com.allelix.shotlight.controllers.iblazr.MJIblazrManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity shows all connected devices, grouped by device type, or a hello screen if none are connected.
 * In this class we need list with connected devices in this way :<List<AbstractIBlazrDevice>>.
 */
public class MainDeviceActivity extends AppCompatActivity implements IBlazrConnectionListener {
    /**
     * These strings are the keys of categoriesWithDevices. In setViewWithDevices the
     * IBLAZR_ORIGINAL key gets the first table layout, and every other key gets the second.
     */
    public static final String IBLAZR_BLE = "iblazr2";
    public static final String IBLAZR_NEXT = "iblazr3";
    public static final String IBLAZR_ORIGINAL = "iblazr";
    /**
     * Set in onCreate and not cleared in this class, so getInstance returns the most recently
     * created activity, or null before one has been created.
     */
    private static MainDeviceActivity instance;
    private MJIblazrManager mjManager;
    private BLEManager bleManager;
    View drawerListHeader;
    ViewPager pager, pager2;
    TableLayout layoutWithDevices2,layoutWithDevices;
    private LinearLayout layoutWithTypeOfDevices;
    private LayoutInflater inflater2;
    private ListView listViewWithTypes;
    /**
     * Maps a type key to its device list. It starts empty, so onResume shows the hello screen when
     * ShotLightActivity has no instance. initializeAllConnectedDevices may replace it with the
     * reference returned by ShotLightActivity and then call put on that map.
     */
    private HashMap<String, List<AbstractIBlazrDevice>> categoriesWithDevices = new HashMap<>();
    /**
     * Holds one inflated table per category, in the map's iteration order, and is handed to the
     * adapter together with the map.
     */
    List<TableLayout> listWithTableLayouts;
    DevicesTypeAdapter adapter;
    private Tracker mTracker;

    public static MainDeviceActivity getInstance() {
        return instance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainDeviceActivity", "OnCreate");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ShotlightApplication application = (ShotlightApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // Both managers must exist before onResume, which reads their device lists, and before
        // onDestroy, which unregisters the listener.
        initializeDevicesManagers();
        // Publishing the instance lets notifyIblazrRemoved and other classes reach this activity
        // through getInstance.
        initializeDeviceActivityInstance();
    }



    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the listener registration done in initializeDevicesManagers.
        bleManager.removeOnIblazrConnectionListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
        FlurryAgent.logEvent("MainDevicesActivity opened");
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map is rebuilt and the whole content view is set again on every resume, so the
        // screen reflects the managers' lists at that moment.
        initializeAllConnectedDevices();
        if (categoriesWithDevices.isEmpty()) {
            setViewWithoutDevices();
        } else {
            setViewWithDevices();
            // mjManager receives headset-plug broadcasts only while devices are shown and the
            // activity is resumed. In the hello-screen branch nothing is registered, which is why
            // onPause must tolerate an unregistered receiver.
            registerReceiver(mjManager, new IntentFilter(
                    Intent.ACTION_HEADSET_PLUG));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with the register in onResume, which happens only when devices are present;
            // unregisterReceiver throws IllegalArgumentException when the receiver isn't registered.
            unregisterReceiver(mjManager);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole content view with the hello screen and rebuilds the toolbar and drawer,
     * because the views of the previous layout are discarded. Both rows start another activity
     * without finishing this one.
     */
    private void setViewWithoutDevices() {
        setContentView(R.layout.device_hello_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor("#000000"));
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        // A new header is inflated and added each time, because setContentView has just created a
        // new drawer list that has no header yet.
        drawerListHeader = getLayoutInflater().inflate(R.layout.drawer_list_header, null);
        drawerList.addHeaderView(drawerListHeader);
        setupDrawer(toolbar, drawer, drawerList);
        RelativeLayout buyclick = (RelativeLayout) findViewById(R.id.clickbuy_one);
        RelativeLayout cant_connect = (RelativeLayout) findViewById(R.id.cant_connect_click);
        buyclick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startActivity(new Intent(getApplicationContext(),ShopActivity.class));
            }
        });
       cant_connect.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
          startActivity(new Intent(getApplicationContext(),HelpDeviceActivity.class));
         }
       });
      }
      /**
       * Back always opens ShotLightActivity and finishes this activity, instead of returning to
       * whichever screen opened it.
       */
      @Override
      public void onBackPressed() {
        Intent intent = new Intent(this,ShotLightActivity.class);
        startActivity(intent);
        finish();
      }
      private void setViewWithDevices() {
        setContentView(R.layout.devices_activity_ifdevices_exist);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor("#000000"));
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerListHeader = getLayoutInflater().inflate(R.layout.drawer_list_header, null);
        drawerList.addHeaderView(drawerListHeader);
        setupDrawer(toolbar, drawer, drawerList);
        listViewWithTypes = (ListView) findViewById(R.id.layoutinsv);
        listWithTableLayouts = new ArrayList<>();
        // onResume only calls this method when the map is non-empty, so on that path the branch
        // always runs and listViewWithTypes always gets an adapter.
        if (!categoriesWithDevices.isEmpty()) {

            layoutWithTypeOfDevices = (LinearLayout) findViewById(R.id.layout_with_devices);
            for (Map.Entry<String, List<AbstractIBlazrDevice>> entry : categoriesWithDevices.entrySet()) {
                String type = entry.getKey();
                List<AbstractIBlazrDevice> value = entry.getValue();
                inflater2 = getLayoutInflater();
                // Example: a map holding IBLAZR_ORIGINAL and IBLAZR_BLE yields two tables,
                // layoutWithDevices for the first key and layoutWithDevices2 for the second. With
                // two keys other than IBLAZR_ORIGINAL, layoutWithDevices2 ends up holding the last
                // one inflated.
                if (type.equals(IBLAZR_ORIGINAL)) {
                    layoutWithDevices = (TableLayout)
                            inflater2.inflate(R.layout.devices_lineaderlayout_with_vp, null, false);
                    listWithTableLayouts.add(layoutWithDevices);
                } else {
                    layoutWithDevices2 = (TableLayout) inflater2.inflate(R.layout.devices_linearlayout_with_wp2, null, false);
                    listWithTableLayouts.add(layoutWithDevices2);
                }
            }

            // The adapter receives the table list and the map as separate collections.
            // notifyIblazrRemoved removes the BLE entry from both before it asks this adapter to
            // redraw.
            adapter = new DevicesTypeAdapter(this, R.layout.table, listWithTableLayouts, categoriesWithDevices, bleManager);
            listViewWithTypes.setAdapter(adapter);
        }
    }

    /**
     * Same drawer wiring as the other device screens: the toolbar becomes the action bar,
     * DrawerAdapter fills the list, and the toggle keeps the indicator in sync on every open and
     * close.
     */
    private void setupDrawer(Toolbar toolbar, DrawerLayout drawer, ListView drawerList) {
        setSupportActionBar(toolbar);
        new DrawerAdapter(this, drawer, drawerList, ActivitiesConstants.DRAWER_ACTIVITIES_CLASSES, ActivitiesConstants.getDrawerMenu(this), ActivitiesConstants.IMAGE_ID, true);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.feedback_header, R.string.feedback_header) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
                syncState();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
                syncState();
            }

        };
        actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        drawer.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    public ListView getListViewWithTypes() {
        return listViewWithTypes;
    }

    public TableLayout getLayoutWithDevices() {
        return layoutWithDevices;
    }

    public TableLayout getLayoutWithDevices2() {
        return layoutWithDevices2;
    }

    public DevicesTypeAdapter getAdapter() {
        return adapter;
    }

    public HashMap<String, List<AbstractIBlazrDevice>> getCategoriesWithDevices() {
        return categoriesWithDevices;
    }

    public List<TableLayout> getListWithTableLayouts() {
        return listWithTableLayouts;
    }

    /**
     * A null list view means the devices layout was never shown, and an empty adapter means the
     * last category has been removed. In either case the hello screen is set. This method replaces
     * the content view, so it must run on the UI thread.
     */
    public void changeContentViewIfNoDevices() {
        if (listViewWithTypes == null || listViewWithTypes.getAdapter().isEmpty()) {
            setViewWithoutDevices();
        }
    }

    /**
     * Blocks ability to scroll ViewPager
     *
     * @param pager - view pager which we need to disable scrolling
     */
    private void disableScrollingOnPager(ViewPager pager) {
        // Returning true consumes every touch event, so the pager never receives the swipes it
        // needs to change pages.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Merges the map from ShotLightActivity with both managers' lists. A non-empty list replaces
     * any entry under the same key; null or empty lists add nothing. If ShotLightActivity has no
     * instance, the field keeps its earlier value, at first an empty map.
     */
    private void initializeAllConnectedDevices() {
        if ((ShotLightActivity.getInstance() != null)) {
            categoriesWithDevices = ShotLightActivity.getInstance().getCategoriesWithDevices();
            if (categoriesWithDevices == null) {
                categoriesWithDevices = new HashMap<>();
            }
            // Example: if ShotLightActivity's map holds only IBLAZR_ORIGINAL and the BLE manager
            // has two devices, the map ends with two keys. The original entry is replaced by
            // mjManager's list only when that list is non-empty.
            if (mjManager.getListWithDevices() != null && !mjManager.getListWithDevices().isEmpty()) {
                categoriesWithDevices.put(IBLAZR_ORIGINAL, mjManager.getListWithDevices());
            }
            if (bleManager.getListWithDevices() != null && !bleManager.getListWithDevices().isEmpty()) {
                categoriesWithDevices.put(IBLAZR_BLE, bleManager.getListWithDevices());
            }
        }
    }

    private void initializeDevicesManagers() {
        mjManager = MJIblazrManager.getInstance();
        // BLEManager is built on the default Bluetooth adapter, and this activity registers for
        // its connection callbacks until onDestroy.
        bleManager = BLEManager.getInstance(BluetoothAdapter.getDefaultAdapter(), this);
        bleManager.addOnIblazrConnectionListener(this);
    }

    private void initializeDeviceActivityInstance() {
        instance = this;
    }

    /**
     * Does nothing on connection; the map and layout are rebuilt only in onResume.
     */
    @Override
    public void notifyIblazrConnected(final BLEIblazrDevice bleIblazrDevice) {
    }

    @Override
    public void notifyIblazrRemoved(BLEIblazrDevice bleIblazrDevice) {
        Log.d("MainDeviceActivity", "notifyIblazrRemoved");
        // The BLE category and its table are removed only when the manager's list is empty.
        // Removing one of several BLE devices leaves both in place, and only the adapter refresh
        // below runs.
        if (bleManager.getListWithDevices() == null || bleManager.getListWithDevices().isEmpty()) {
            if (getCategoriesWithDevices() != null) {
                categoriesWithDevices.remove(IBLAZR_BLE);
            }
            if (listWithTableLayouts != null) {
                // Removes the table held in layoutWithDevices2, which is the last table inflated
                // for a key other than IBLAZR_ORIGINAL.
                listWithTableLayouts.remove(MainDeviceActivity.getInstance().getLayoutWithDevices2());
            }
        }
        // A null adapter means the devices layout was never built, so there is nothing to refresh
        // and the view is left unchanged.
        if (adapter != null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The refresh and any switch of content view are posted to the UI thread.
            // runOnUiThread runs them at once if the callback is already on that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    adapter.notifyDataSetChanged();
                    changeContentViewIfNoDevices();
                }
            });
        }
    }
}
