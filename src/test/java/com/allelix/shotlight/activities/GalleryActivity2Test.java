/*
 * Drives the gallery screen over real files in DCIM/ShotLight: two JPEG photos and a short file
 * named as an MP4. Their last-modified times put the video first in the grid, then photo2, then
 * photo1. Each test opens the screen through startGallery, which first destroys any earlier
 * gallery because the screen keeps views and adapters in statics. It then waits, with a wall-clock
 * limit, until the last laid-out cell shows a loaded thumbnail, since thumbnails are loaded on
 * background threads and delivered through the main looper. Helpers read a cell's thumbnail, find
 * the pager page currently scrolled to, click dialog buttons, and rebuild the disk-cache key the
 * screen stores thumbnails under. The tests cover the grid, the full-screen pager and its
 * gestures, video playback, state restore, single and multiple delete, sharing, and back and
 * drawer navigation.
 */
package com.allelix.shotlight.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.customviews.CustomVideoView;
import com.allelix.shotlight.activities.customviews.Gestures;
import com.allelix.shotlight.activities.customviews.TouchToZoomImageView;
import com.allelix.shotlight.activities.listeners.GalleryImageListener;
import com.allelix.shotlight.activities.utils.DiskLruImageCache;
import com.allelix.shotlight.activities.utils.ParseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivity2Test {
    // Newest first, as the gallery lists them: video, photo2, photo1.
    private File video, photo2, photo1;
    /**
     * Set by start(); the grid and pager are looked up again whenever the activity is rebuilt.
     */
    private GalleryActivity2 activity;
    private RecyclerView grid;
    private ViewPager pager;

    @Before
    public void putFiles() throws Exception {
        // As on a phone, DCIM is a folder of the external storage (FileProvider's external-path).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ShotLight");
        // mkdirs returns false for a folder that already exists, so this also shows nothing was
        // left by an earlier test.
        assertTrue(dir.mkdirs());
        // Times of 1, 2 and 3 million ms give photo1 < photo2 < video, which is the reverse of the
        // grid's order.
        photo1 = jpeg(new File(dir, "IMG_1.jpg"), Color.RED, 1_000_000);
        photo2 = jpeg(new File(dir, "IMG_2.jpg"), Color.GREEN, 2_000_000);
        video = new File(dir, "VID_3.mp4");
        FileOutputStream out = new FileOutputStream(video);
        // Only a few bytes are written, so the video has no frame to decode; the grid test relies
        // on this for its placeholder.
        out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        out.close();
        video.setLastModified(3_000_000);
    }

    /**
     * Controller of the gallery that is currently open, or null; the restore test replaces it with
     * a rebuilt one.
     */
    private ActivityController<GalleryActivity2> started;

    /**
     * The screen keeps its views and adapters in static fields, so, as in the app, a gallery is
     * gone before the next one opens, and none is left drawing after a test.
     */
    @After
    public void destroyScreens() {
        // Runs pause, stop, destroy in the order Android uses, so the screen's teardown runs as it
        // does on a device.
        if (started != null) started.pause().stop().destroy();
        started = null;
    }

    private GalleryActivity2 startGallery() {
        // Called on every start, not only in @After, so tests that open a second gallery do not
        // leave the first one alive.
        destroyScreens();
        started = Robolectric.buildActivity(GalleryActivity2.class).setup();
        return started.get();
    }

    private void start() throws Exception {
        activity = startGallery();
        grid = (RecyclerView) activity.findViewById(R.id.rvdata);
        pager = (ViewPager) activity.findViewById(R.id.image_view_pager);
        // Waits for the last cell the grid has laid out; with three files that is cell 2, photo1.
        waitUntil(() -> thumbnail(grid.getChildCount() - 1) != null);
    }

    private static File jpeg(File file, int color, long modified) throws IOException {
        // A solid-colour 640x480 bitmap, so each photo is a real JPEG that can be decoded.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The timestamp is set after the stream is closed, because writing the file would change
        // it.
        file.setLastModified(modified);
        return file;
    }

    /** Idles the main looper until the condition holds; the loaders run on their own threads. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Background loaders run in real time, so idling alone cannot finish them: each round
        // idles, checks, then sleeps 10 ms, for at most 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private View cell(int position) {
        // Only positions the RecyclerView has laid out have a holder; for any other position this
        // throws a NullPointerException.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The cell's 216x216 thumbnail, or null while it shows the placeholder. */
    private Bitmap thumbnail(int position) {
        Drawable d = ((ImageView) cell(position).findViewById(R.id.imageInGallery)).getDrawable();
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        // A drawable that is not a bitmap, or a bitmap of another width, counts as the
        // placeholder.
        return b != null && b.getWidth() == 216 ? b : null;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private View openPage(int position) {
        // Outside delete mode, tapping a cell opens the pager at that position; idling lets the
        // opening finish.
        cell(position).findViewById(R.id.imageInGallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return currentPage();
    }

    /** The page the pager shows: the one scrolled to. */
    private View currentPage() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager keeps neighbouring pages as children, and the one shown starts where the
            // pager is scrolled to; for example, with 1080 px pages and no margin, item 2 has
            // scrollX 2160.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no current page");
    }

    /** A button of the bottom panel (the pages hold buttons with the same ids, for GalleryActivity). */
    private View panelButton(int id) {
        // Searching inside deleteSharePanel avoids matching a page's button that has the same id.
        return activity.findViewById(R.id.deleteSharePanel).findViewById(id);
    }

    private AlertDialog clickForDialog(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowAlertDialog keeps the most recently shown dialog, which here is the one the click
        // just opened.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String diskKey(File file) {
        // The key is "video" or "photo", chosen by the .mp4 suffix, followed by what ParseUtils
        // reads from the path.
        return (file.getName().endsWith(".mp4") ? "video" : "photo") + ParseUtils.getNumberOfFileMedia(file.getPath());
    }

    @Test
    public void gridShowsAThumbnailPerFileFromBothCachesAndTurnsWithTheScreen() throws Exception {
        start();
        assertEquals(3, grid.getAdapter().getItemCount());
        // Portrait uses 4 columns; landscape is checked for 6 below.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // No frame for the video: its cell keeps the placeholder, shows the play icon, and nothing
        // is stored on disk for it.
        assertNull(thumbnail(0));
        assertEquals(View.VISIBLE, cell(0).findViewById(R.id.play_icon).getVisibility());
        assertEquals(View.GONE, cell(1).findViewById(R.id.play_icon).getVisibility());
        // Opening a cache with the same name and size reads what the screen stored; 52428800 bytes
        // is 50 * 1024 * 1024.
        DiskLruImageCache disk = new DiskLruImageCache(activity, "thumbnails", 52428800);
        assertTrue(disk.containsKey(diskKey(photo1)));
        assertTrue(disk.containsKey(diskKey(photo2)));
        assertFalse(disk.containsKey(diskKey(video)));
        // A rebind takes the thumbnail from memory at once, without a load.
        Bitmap shown = thumbnail(1);
        grid.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame requires the very same Bitmap object, so a fresh decode after the rebind
        // would fail here.
        assertSame(shown, thumbnail(1));

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Calling onConfigurationChanged directly does not recreate the activity, so the same grid
        // has to change its span count.
        activity.onConfigurationChanged(landscape);
        assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(landscape);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapOpensFullScreenSwipeGoesOnTapTogglesBarsAndPinchZooms() throws Exception {
        start();
        openPage(1);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Tapping cell 1 opens photo2 at pager item 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, visibility(R.id.deleteSharePanel));

        int w = pager.getWidth();
        // A leftward drag from 90% to 10% of the width, in steps of 20%, pulls in the next page.
        Gestures.drag(pager, 0.9f * w, 100, 0.7f * w, 0.5f * w, 0.3f * w, 0.1f * w);
        // Nothing draws here: the host runs the pager's scroll animation to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each computeScroll advances the scroller one step; with idle time around the calls the
        // settle finishes and the current item updates.
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, pager.getCurrentItem());
        // The page left behind is let go: the screen holds only the pages the pager holds.
        Field pages = GalleryActivity2.class.getDeclaredField("screenSlidePagerMap");
        pages.setAccessible(true);
        // At item 2 of 3, with one page kept on each side, the pager holds pages 1 and 2, so page
        // 0 must have been dropped from the static map.
        assertEquals(Set.of(1, 2), ((Map<?, ?>) pages.get(null)).keySet());

        TouchToZoomImageView picture = (TouchToZoomImageView) currentPage().findViewById(R.id.image);
        // Each tap on the picture toggles the toolbar and the bottom panel together.
        Gestures.tap(picture, 100, 100);
        assertEquals(View.GONE, visibility(R.id.toolbarRelativeLayout));
        assertEquals(View.GONE, visibility(R.id.deleteSharePanel));
        Gestures.tap(picture, 100, 100);
        assertEquals(View.VISIBLE, visibility(R.id.toolbarRelativeLayout));
        assertEquals(View.VISIBLE, visibility(R.id.deleteSharePanel));

        float cx = picture.getWidth() / 2f, cy = picture.getHeight() / 2f;
        Gestures.pinch(picture, cx, cy, 200, 240, 300, 400);
        // A pinch around the centre switches the picture to the MATRIX scale type, its zoomed
        // mode.
        assertEquals(ImageView.ScaleType.MATRIX, picture.getScaleType());
        float[] m = new float[9];
        picture.getImageMatrix().getValues(m);
        float panBefore = m[Matrix.MTRANS_X];
        // Zoomed, a drag across the pager pans the picture instead of turning the page.
        Gestures.drag(pager, cx, cy, cx + 40, cx + 80);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        picture.getImageMatrix().getValues(m);
        assertNotEquals(panBefore, m[Matrix.MTRANS_X], 1f);
    }

    @Test
    public void playButtonPlaysAndPauseBringsItBack() throws Exception {
        start();
        View page = openPage(0);
        final CustomVideoView player = (CustomVideoView) page.findViewById(R.id.video_view);
        final ImageView play = (ImageView) page.findViewById(R.id.play_button);
        // The player view becomes visible only after the page has finished setting it up, so the
        // test waits for it.
        waitUntil(() -> player.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, play.getVisibility());
        // The player is given the file's path itself, not a content Uri.
        assertEquals(video.getPath(), shadowOf(player).getVideoURIString());

        play.performClick();
        assertTrue(player.isPlaying());
        // Playing hides the play button and both bars: the toolbar becomes INVISIBLE and the panel
        // GONE.
        assertEquals(View.INVISIBLE, play.getVisibility());
        assertEquals(View.INVISIBLE, visibility(R.id.toolbarRelativeLayout));
        assertEquals(View.GONE, visibility(R.id.deleteSharePanel));

        // Pausing and starting the player itself, not through the button, still toggles the play
        // button, so the button follows the player's state.
        player.pause();
        assertEquals(View.VISIBLE, play.getVisibility());
        player.start();
        assertEquals(View.INVISIBLE, play.getVisibility());
        // At the end the play button and the bars come back.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.toolbarRelativeLayout));
        assertEquals(View.VISIBLE, visibility(R.id.deleteSharePanel));
    }

    @Test
    public void pagesComeBackWithTheirFilesAfterTheProcessWasKilled() throws Exception {
        start();
        openPage(1);
        Bundle saved = new Bundle();
        // Saving the state and then calling setup(saved) on a new controller rebuilds the activity
        // from its Bundle, as after the process was killed.
        started.saveInstanceState(saved);
        destroyScreens();
        // started is replaced, so @After destroys the rebuilt gallery instead of the old one.
        started = Robolectric.buildActivity(GalleryActivity2.class).setup(saved);
        activity = started.get();
        grid = (RecyclerView) activity.findViewById(R.id.rvdata);
        pager = (ViewPager) activity.findViewById(R.id.image_view_pager);
        // The video's page is one the pager had made, so it comes from the saved state.
        final CustomVideoView player = (CustomVideoView) openPage(0).findViewById(R.id.video_view);
        waitUntil(() -> player.getVisibility() == View.VISIBLE);
        assertEquals(video.getPath(), shadowOf(player).getVideoURIString());
    }

    @Test
    public void deleteAsksThenRemovesTheCurrentFileEverywhere() throws Exception {
        start();
        openPage(1);
        AlertDialog ask = clickForDialog(panelButton(R.id.delete));
        assertEquals(activity.getString(R.string.gallerydoyouwant), shadowOf(ask).getMessage());
        assertEquals(activity.getString(R.string.galleryDelete), shadowOf(ask).getTitle());
        // The negative button has to leave the file on disk.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(photo2.exists());

        press(clickForDialog(panelButton(R.id.delete)), DialogInterface.BUTTON_POSITIVE);
        // Only the file on screen, photo2, is deleted: the other two stay, and both adapters drop
        // to two items.
        assertFalse(photo2.exists());
        assertTrue(photo1.exists() && video.exists());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, grid.getAdapter().getItemCount());
        assertFalse(new DiskLruImageCache(activity, "thumbnails", 52428800).containsKey(diskKey(photo2)));
        // The deleted path reaches the media scanner after the click returns, so the check waits
        // for it.
        waitUntil(() -> ShadowMediaScannerConnection.getSavedPaths().contains(photo2.getPath()));
        // The photo that followed is now at the same place in the grid.
        waitUntil(() -> thumbnail(1) != null);
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void afterADeleteOrAFastScrollEachCellKeepsItsOwnThumbnail() throws Exception {
        // More photos than the grid shows, so the delete pulls a never-loaded one into view.
        for (int i = 4; i <= 20; i++) jpeg(new File(photo1.getParentFile(), "IMG_" + i + ".jpg"), Color.BLUE, i * 1_000_000L);
        start();
        int shown = grid.getChildCount();
        // On the 300dp-high screen fewer than 17 cells are laid out, so some files have never been
        // shown.
        assertTrue(shown < 17);
        Bitmap lastButOne = thumbnail(shown - 1);
        // A long press enters delete mode with cell 0 checked; confirming deletes that photo and
        // moves every later file up one cell.
        cell(0).findViewById(R.id.imageInGallery).performLongClick();
        press(clickForDialog(activity.findViewById(R.id.deleteFewPhotos)), DialogInterface.BUTTON_POSITIVE);
        // The last laid-out cell now holds a file that was never loaded, and the wait lasts until
        // its thumbnail arrives.
        waitUntil(() -> thumbnail(shown - 1) != null);
        grid.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // The bitmap from the last laid-out cell must now be in the cell before it, as the same
        // object, so no cell kept the bitmap of its old position.
        assertSame(lastButOne, thumbnail(shown - 2));

        // Down to the end and straight back, before the loads started on the way down are done.
        Bitmap[] thumbnails = new Bitmap[shown];
        for (int i = 0; i < shown; i++) thumbnails[i] = thumbnail(i);
        // Scrolling 10000 px down and back binds and recycles cells quickly, starting loads for
        // cells that are then rebound to other positions.
        grid.scrollBy(0, 10_000);
        grid.scrollBy(0, -10_000);
        CountDownLatch loadsDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so once this task has run, every
        // task queued on it earlier has finished; the idle then delivers their results.
        AsyncTask.SERIAL_EXECUTOR.execute(loadsDone::countDown);
        waitUntil(() -> loadsDone.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Each cell shows the same bitmap as before the scroll, so no late load landed in a reused
        // cell.
        for (int i = 0; i < shown; i++) assertSame(thumbnails[i], thumbnail(i));
    }

    @Test
    public void longPressSelectsTapsToggleAndTheCheckedOnesAreDeleted() throws Exception {
        start();
        TextView count = (TextView) activity.findViewById(R.id.countOfSelectedCheckboxes);
        cell(0).findViewById(R.id.imageInGallery).performLongClick();
        assertEquals(View.VISIBLE, visibility(R.id.toolbarDeleteMode));
        assertEquals(View.INVISIBLE, visibility(R.id.toolbar));
        // The count reads checked/total.
        assertEquals("1/3", count.getText().toString());
        CheckBox first = (CheckBox) cell(0).findViewById(R.id.checkBoxBeforeImage);
        assertTrue(first.isChecked() && first.getVisibility() == View.VISIBLE);

        cell(2).findViewById(R.id.imageInGallery).performClick();
        assertEquals("2/3", count.getText().toString());
        cell(1).findViewById(R.id.imageInGallery).performClick();
        // Two taps on cell 1 check and then uncheck it, so the count stays at 2/3.
        cell(1).findViewById(R.id.imageInGallery).performClick();
        assertEquals("2/3", count.getText().toString());
        assertFalse(((CheckBox) cell(1).findViewById(R.id.checkBoxBeforeImage)).isChecked());
        // In delete mode a tap toggles the check instead of opening the pager, which stays hidden.
        assertEquals(View.GONE, pager.getVisibility());

        AlertDialog ask = clickForDialog(activity.findViewById(R.id.deleteFewPhotos));
        assertEquals(activity.getString(R.string.gallerydoyouwant2), shadowOf(ask).getMessage());
        press(ask, DialogInterface.BUTTON_POSITIVE);
        // The checked cells 0 and 2, the video and photo1, are deleted and delete mode ends.
        assertFalse(video.exists() || photo1.exists());
        assertTrue(photo2.exists());
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, visibility(R.id.toolbar));
        assertEquals(View.INVISIBLE, visibility(R.id.toolbarDeleteMode));
        // In normal mode the checkbox is INVISIBLE rather than GONE, so the cell keeps its layout.
        assertEquals(View.INVISIBLE, cell(0).findViewById(R.id.checkBoxBeforeImage).getVisibility());

        // The close button leaves delete mode without deleting.
        cell(0).findViewById(R.id.imageInGallery).performLongClick();
        // The close button resets getDeleteMode() and brings back the normal toolbar.
        activity.findViewById(R.id.exitFromDeleteMode).performClick();
        assertFalse(activity.getDeleteMode());
        assertEquals(View.VISIBLE, visibility(R.id.toolbar));
        assertTrue(photo2.exists());

        // Entered with nothing checked, the count starts at none.
        View only = cell(0).findViewById(R.id.imageInGallery);
        ((GalleryImageListener) shadowOf(only).getOnClickListener()).goToMultiDeletingMode();
        assertEquals("0/1", count.getText().toString());
        only.performClick();
        assertEquals("1/1", count.getText().toString());
    }

    @Test
    public void shareSendsTheFileOnScreenThroughTheChooser() throws Exception {
        start();
        openPage(1);
        panelButton(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser, and the real send intent is read back from its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.galleryShareto), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertSharesTheFile(photo2, send);

        // Back and open again: the page that wired the panel's buttons last is gone by now.
        activity.onBackPressed();
        // After back, page 0 is the video; the panel's share button has to act for this page.
        openPage(0);
        panelButton(R.id.share).performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertSharesTheFile(video, send);
    }

    /** A content:// Uri (a file:// one throws on Android 7+) that the receiver may read: the file's bytes. */
    private void assertSharesTheFile(File file, Intent send) throws IOException {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the app's own ContentResolver checks that the Uri resolves back to this
        // exact file.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void backGoesFromPagerToGridToCameraAndTheDrawerOpensScreens() throws Exception {
        start();
        Gestures.tap(openPage(2).findViewById(R.id.image), 100, 100); // hides the bars
        // Back from the pager hides it and the panel and shows the toolbar again, even though the
        // tap had hidden the bars.
        activity.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(View.GONE, visibility(R.id.deleteSharePanel));
        assertEquals(View.VISIBLE, visibility(R.id.toolbarRelativeLayout));
        // The bars count as shown again: the next page opens with them, and a tap hides them.
        View page = openPage(1);
        assertEquals(View.VISIBLE, visibility(R.id.deleteSharePanel));
        Gestures.tap(page.findViewById(R.id.image), 100, 100);
        assertEquals(View.GONE, visibility(R.id.toolbarRelativeLayout));
        // The first back leaves the pager without finishing; the second, from the grid, starts the
        // camera screen and finishes the gallery.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(ShotLightActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        GalleryActivity2 again = startGallery();
        ListView drawer = (ListView) again.findViewById(R.id.drawer_list);
        // Drawer positions count the header views, so the camera entry is the first item after the
        // headers and the gallery is the next.
        int camera = drawer.getHeaderViewsCount();
        drawer.performItemClick(null, camera + 1, camera + 1); // the gallery itself: stays
        assertFalse(again.isFinishing());
        // Choosing the camera entry starts ShotLightActivity and finishes the gallery.
        drawer.performItemClick(null, camera, camera);
        assertEquals(ShotLightActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
