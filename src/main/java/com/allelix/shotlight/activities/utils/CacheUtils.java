/*
 * Picks the folder used for cached files on external storage and reports whether that storage is
 * mounted and removable. getExternalCacheDir uses the platform's per-app external cache directory
 * when hasExternalCacheDir reports API level 8 or newer; otherwise it builds a path under a
 * ShotLight folder whose location comes from the "storage" value in the "res" preferences file.
 */
package com.allelix.shotlight.activities.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class CacheUtils {
    public static final int IO_BUFFER_SIZE = 8192;

    private CacheUtils() { }

    /**
     * Below API level 9 there is no platform query, so the storage is reported as removable.
     */
    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    @SuppressLint("SdCardPath")
    public static File getExternalCacheDir(Context context) {
        File cacheFile;
        if (hasExternalCacheDir()) {
            cacheFile = context.getExternalCacheDir();
        } else {
            String CACHE_NOT_REMOVABLE = "/Android/data/" + context.getPackageName() + "/cache/";
            File file = null;
            SharedPreferences prefs = context.getSharedPreferences("res", Context.MODE_PRIVATE);
            // A missing preference defaults to "device", which places the folder under the public
            // DCIM directory; "sdcard" places it at the external storage root.
            String storage = prefs.getString("storage", "device");

            if (storage.equals("device")) {
                file = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).getAbsolutePath() + "/ShotLight");
            } else if (storage.equals("sdcard")) {
                file = new File(Environment.getExternalStorageDirectory(), "ShotLight");
            }
            cacheFile = new File(file + CACHE_NOT_REMOVABLE);
        }
        return cacheFile;
    }

    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
}
