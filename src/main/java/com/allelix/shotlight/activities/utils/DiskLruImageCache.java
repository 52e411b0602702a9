/*
 * Opens one DiskLruCache directory at construction and passes every read, write and removal
 * through safeKey, so each key becomes a 64-character name. If opening fails, cache stays null and
 * every method behaves as if the cache were empty: lookups give false or null, and writes and
 * removals do nothing. clearCache deletes the directory and reopens it, so the instance stays
 * usable afterwards.
 */
package com.allelix.shotlight.activities.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Thumbnail bitmaps on disk, handed on to glide's DiskLruCache (one value per entry). Keys may hold
 * any characters, so each is stored under the hex SHA-256 of the key. I/O errors are logged, never
 * thrown. Synchronized, since the loader thread and the UI thread both use it.
 */
public class DiskLruImageCache {
    private static final String TAG = "DiskLruImageCache";
    private final File directory;
    private final long maxBytes;
    private DiskLruCache cache;

    public DiskLruImageCache(Context context, String uniqueName, int maxBytes) {
        // The external cache is chosen when storage is mounted or cannot be removed; otherwise, or
        // when that lookup gives null, the internal cache directory is the base.
        File base = CacheUtils.isExternalStorageAvailable() || !CacheUtils.isExternalStorageRemovable()
                ? CacheUtils.getExternalCacheDir(context) : null;
        directory = new File(base != null ? base : context.getCacheDir(), uniqueName);
        this.maxBytes = maxBytes;
        open();
    }

    private void open() {
        try {
            // Opened with app version 1 and one value per entry; DiskLruCache discards stored
            // entries whose journal names another version.
            cache = DiskLruCache.open(directory, 1, 1, maxBytes);
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + directory, e);
            cache = null;
        }
    }

    public synchronized boolean containsKey(String key) {
        try {
            return cache != null && cache.get(safeKey(key)) != null;
        } catch (IOException e) {
            Log.e(TAG, "containsKey", e);
            return false;
        }
    }

    public synchronized Bitmap getBitmap(String key) {
        try {
            DiskLruCache.Value value = cache == null ? null : cache.get(safeKey(key));
            // BitmapFactory returns null for a file it cannot decode, so a damaged entry looks the
            // same as a miss.
            return value == null ? null : BitmapFactory.decodeFile(value.getFile(0).getPath());
        } catch (IOException e) {
            Log.e(TAG, "getBitmap", e);
            return null;
        }
    }

    /** A null bitmap (a video without a frame) is not stored. */
    public synchronized void put(String key, Bitmap bitmap) {
        if (bitmap == null || cache == null) return;
        DiskLruCache.Editor editor = null;
        try {
            // edit gives null while another edit of the same key is open, and the put is then
            // dropped.
            editor = cache.edit(safeKey(key));
            if (editor == null) return;
            OutputStream out = new FileOutputStream(editor.getFile(0));
            boolean written;
            // The stream is closed before commit, so the file is complete when the entry becomes
            // visible.
            try {
                // PNG ignores the quality argument and stores the bitmap losslessly.
                written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            if (written) editor.commit();
        } catch (IOException e) {
            Log.e(TAG, "put", e);
        } finally {
            // Also runs after a commit, where it does nothing; after a failed compress or an
            // exception, it discards the partial file.
            if (editor != null) editor.abortUnlessCommitted();
        }
    }

    public synchronized void clearCache() {
        try {
            // delete closes the cache and removes its directory; open() below runs even if this
            // failed, rebuilding the cache at the same path.
            if (cache != null) cache.delete();
        } catch (IOException e) {
            Log.e(TAG, "clearCache", e);
        }
        open();
    }

    public synchronized void removeFromDiscCache(String key) {
        try {
            if (cache != null) cache.remove(safeKey(key));
        } catch (IOException e) {
            Log.e(TAG, "removeFromDiscCache", e);
        }
    }

    private static String safeKey(String key) {
        try {
            StringBuilder hex = new StringBuilder();
            // SHA-256 yields 32 bytes, written as 64 characters from 0-9 and a-f, whatever
            // characters the original key holds.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps leading zeros (byte 5 becomes "05"), and Formatter treats a Byte as
                // unsigned for %x (-1 becomes "ff"), so every name has the same length.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required MessageDigest algorithm on Java platforms, so this path is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }
}
