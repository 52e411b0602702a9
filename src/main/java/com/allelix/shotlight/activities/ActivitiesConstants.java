/*
 * Lists the navigation drawer's screens as activity class names and drawable icons in two parallel
 * arrays, with the titles read from resources through getDrawerMenu; DrawerScreenActivity hands
 * all three to DrawerAdapter.
 */
package com.allelix.shotlight.activities;

import android.content.Context;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.utils.ParseUtils;

/**
 * The drawer's entries: DRAWER_ACTIVITIES_CLASSES, getDrawerMenu and IMAGE_ID line up by index.
 */
public class ActivitiesConstants {

    /**
     * Adding, removing or reordering a class name here needs the same change in IMAGE_ID and in
     * the titles getDrawerMenu returns, or a row opens one screen under another's title and icon.
     */
    public static final String[] DRAWER_ACTIVITIES_CLASSES = {
            "com.allelix.shotlight.activities.ShotLightActivity",
            "com.allelix.shotlight.activities.GalleryActivity2",
            "com.allelix.shotlight.activities.DevicesActivities.MainDeviceActivity",
            "com.allelix.shotlight.activities.ShopActivity",
            "com.allelix.shotlight.activities.BlogActivity",
            "com.allelix.shotlight.activities.FeedbackActivity"
    };

    public static final Integer[] IMAGE_ID = {
            R.drawable.ic_menu_camera,
            R.drawable.ic_menu_gallery,
            R.drawable.ic_menu_devices,
            R.drawable.ic_menu_shop,
            R.drawable.ic_menu_blog,
            R.drawable.ic_menu_feedback
    };

    /**
     * The titles are read through ctx on every call rather than kept in a field.
     */
    public static String[] getDrawerMenu(Context ctx) {
        return ParseUtils.getMenuItemsFromRes(ctx);
    }
}
