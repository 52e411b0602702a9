/*
 * Checks DiskLruImageCache on disk in the test application's context. A bitmap put under a key
 * with slashes, spaces and a newline is found by a second cache opened on the same folder, read
 * back at its size and then removed. A second test covers a null bitmap, which is not stored, and
 * clearCache, after which put works again.
 */
package com.allelix.shotlight.activities.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiskLruImageCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap red(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        return b;
    }

    @Test
    public void keysWithPathCharactersAreStoredReopenedAndRemoved() {
        // What getNumberOfFileMedia gives for a folder with '_' in its name.
        String key = "photo123/external storage/DCIM/ShotLight/IMG\n20170101";
        // The first instance is dropped at once, and the next line opens a new one on the same
        // "thumbnails" folder with the same 1 MiB limit (1 << 20 bytes), so the entry is read back
        // through a new instance.
        new DiskLruImageCache(context, "thumbnails", 1 << 20).put(key, red(40, 30));
        DiskLruImageCache reopened = new DiskLruImageCache(context, "thumbnails", 1 << 20);
        assertTrue(reopened.containsKey(key));
        // A prefix of the key must not match, so the key is not cut at its first slash.
        assertFalse(reopened.containsKey("photo123"));
        Bitmap back = reopened.getBitmap(key);
        // The 40 by 30 size comes back as stored.
        assertEquals(40, back.getWidth());
        assertEquals(30, back.getHeight());
        reopened.removeFromDiscCache(key);
        assertFalse(reopened.containsKey(key));
        // After removal, getBitmap gives null rather than a stale copy.
        assertNull(reopened.getBitmap(key));
    }

    @Test
    public void nullBitmapIsNotStoredAndClearedCacheStaysUsable() {
        DiskLruImageCache cache = new DiskLruImageCache(context, "thumbnails", 1 << 20);
        // A null bitmap is ignored rather than stored.
        cache.put("video1", null);
        assertFalse(cache.containsKey("video1"));
        cache.put("photo1", red(8, 8));
        cache.put("photo2", red(8, 8));
        // clearCache removes both entries; the put after it, on the same instance, shows the cache
        // stays usable.
        cache.clearCache();
        assertFalse(cache.containsKey("photo1"));
        assertFalse(cache.containsKey("photo2"));
        cache.put("photo1", red(8, 8));
        assertTrue(cache.containsKey("photo1"));
    }
}
