/*
 * Handles taps and long presses on gallery thumbnails. Outside delete mode a tap opens the
 * full-size ViewPager at the item's position, while a long press or goToMultiDeletingMode enters
 * delete mode, shows the checkboxes and wires the exit and delete buttons. In delete mode a tap
 * toggles the item's selection, which is kept in a static position-to-boolean map and a static
 * counter shared by all instances. Confirming the delete dialog walks the data list from the end,
 * deletes checked files, drops their cache entries and refreshes both adapters. deleteModeOff is
 * the common exit path and resets the counter to 1.
 */
package com.allelix.shotlight.activities.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.GalleryActivity2;
import com.allelix.shotlight.activities.adapters.GalleryAdapterRecycl;
import com.allelix.shotlight.activities.utils.ParseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance holds one position; the checkbox map and data list passed in are held by
 * reference, so removals in deleteCheckedPhotos change the caller's list.
 */
public class GalleryImageListener implements View.OnClickListener, View.OnLongClickListener {

    ArrayList<Uri> data;
    GalleryAdapterRecycl adapter;
    GalleryAdapterRecycl vh;
    GalleryActivity2 galleryActivity2;
    /**
     * Selection state keyed by gallery position; being static, it outlives any one listener and is
     * read through getCheckBoxesValuesByPosition, where a missing key means unchecked.
     */
    private static HashMap<Integer, Boolean> checkBoxesArrayValues = new HashMap<Integer, Boolean>();
    volatile List<CheckBox> checkBoxes;
    CheckBox chb;
    private ArrayList<Uri> uriOfFileForDeleting = new ArrayList<Uri>();
    TextView countOfSelectedCheckboxes;
    ImageView deleteModeOffButton, deleteFewPhotosButton;
    private ViewPager vp;
    private int position;
    volatile HashMap<Integer, CheckBox> currentCheckBoxes;
    /**
     * Number of selected items, shown as count/total; static and shared. It starts at 1 because a
     * long press checks exactly one item, and deleteModeOff restores that value.
     */
    static int countOfChecked = 1;


    public GalleryImageListener(ViewPager vp, int position, HashMap<Integer, CheckBox> checkBoxes, ArrayList<Uri> data, GalleryAdapterRecycl imageAdapter, GalleryAdapterRecycl.PhotoViewHolder viewHolder) {
        this.position = position;
        this.vp = vp;
        this.data = data;
        adapter = imageAdapter;
        this.currentCheckBoxes = checkBoxes;
        vh = vh;
        galleryActivity2 = GalleryActivity2.getInstance();
        countOfSelectedCheckboxes = (TextView) galleryActivity2.findViewById(R.id.countOfSelectedCheckboxes);
        // When the listener is created while delete mode is already on, positions not yet seen get
        // false so later toggles find a value, and each box is shown.
        if (galleryActivity2.getDeleteMode()) {
            for (Map.Entry<Integer, CheckBox> chb : checkBoxes.entrySet()) {
                if (checkBoxesArrayValues.get(chb.getKey()) == null) {
                    checkBoxesArrayValues.put(chb.getKey(), false);
                }
                chb.getValue().setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Absent positions read as false, so callers never get null here.
     */
    public static Boolean getCheckBoxesValuesByPosition(int currentPosition) {

        return checkBoxesArrayValues.get(currentPosition) == null ? false : checkBoxesArrayValues.get(currentPosition);
    }

    void logCheckBoxes() {

        Log.d("allchb", "chb ");
        Log.d("allvaluechb", "chb = 10 - " + String.valueOf(checkBoxesArrayValues.get(10)));

    }


    /**
     * Takes the current checked state and returns its opposite, moving the shared counter to
     * match: passing true lowers it (3 becomes 2) and returns false; passing false raises it and
     * returns true.
     */
    public boolean changeCheckBox(boolean b) {
        if (b) {
            countOfChecked--;
            return false;
        } else {
            countOfChecked++;
            return true;
        }

    }

    @Override
    public void onClick(View v) {
        // Outside delete mode a tap jumps the ViewPager straight to this position without smooth
        // scrolling, raises it above the grid, then raises the delete/share panel over the pager.
        if (!galleryActivity2.getDeleteMode()) {
            vp.setCurrentItem(position, false);
            vp.setVisibility(View.VISIBLE);
            vp.bringToFront();

            galleryActivity2.bringToFrontDeleteSharePanel();
        } else {
            int position1 = position;
            CheckBox chb = currentCheckBoxes.get(position);
            // Expects a stored value for position, put there by the constructor or
            // setCheckboxesUnchecked; the map is updated first so the box and the counter label
            // follow the new state.
            checkBoxesArrayValues.put(position, changeCheckBox(checkBoxesArrayValues.get(position)));
            chb.setChecked(checkBoxesArrayValues.get(position));
            countOfSelectedCheckboxes.setText(countOfChecked + "/" + data.size());
        }

    }

    @Override
    public boolean onLongClick(View v) {
        // A long press acts only while delete mode is off; either way it returns true, which
        // consumes the press so no tap is delivered for it.
        if (!galleryActivity2.getDeleteMode()) {
            uriOfFileForDeleting = new ArrayList<Uri>();
            countOfSelectedCheckboxes.setText(countOfChecked + "/" + data.size());
            galleryActivity2.setDeleteMode(true);
            galleryActivity2.switchToolBars(false);
            setCheckboxesVisability(true);
            // Clearing every box must come before checking the pressed one, or the clear would
            // undo it; the clear also disables every box.
            setCheckboxesUnchecked();
            CheckBox chb = currentCheckBoxes.get(position);
            chb.setChecked(true);
            checkBoxesArrayValues.put(position, true);

            deleteFewPhotosButton = (ImageView) galleryActivity2.findViewById(R.id.deleteFewPhotos);
            deleteModeOffButton = (ImageView) galleryActivity2.findViewById(R.id.exitFromDeleteMode);

            // These button listeners are set again on every entry into delete mode, so the
            // listener that entered last decides which list and adapters a delete acts on.
            deleteModeOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    deleteModeOff();
                }
            });
            deleteFewPhotosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(galleryActivity2);
                    builder.setMessage(galleryActivity2.getResources().getString(R.string.gallerydoyouwant2))
                            .setTitle(galleryActivity2.getResources().getString(R.string.galleryDelete));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // After deletion, delete mode is left, both adapters refresh and
                            // deleteModeOff restores the toolbars and resets the counter.
                            deleteCheckedPhotos(data);
                            setCheckboxesVisability(false);
                            setCheckboxesUnchecked();
                            galleryActivity2.setDeleteMode(false);
                            galleryActivity2.setDeleteSharePanelInvisible();
                            vp.getAdapter().notifyDataSetChanged();
                            adapter.notifyDataSetChanged();
                            deleteModeOff();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            deleteModeOff();

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

        }
        return true;
    }

    public void goToMultiDeletingMode() {


        uriOfFileForDeleting = new ArrayList<Uri>();
        // Nothing is checked here, unlike after onLongClick.
        countOfChecked = 0;
        countOfSelectedCheckboxes.setText(countOfChecked + "/" + data.size());
        galleryActivity2.setDeleteMode(true);
        galleryActivity2.switchToolBars(false);
        setCheckboxesVisability(true);
        setCheckboxesUnchecked();
        //Картиночное чекбокс я почему то не проверил
        deleteFewPhotosButton = (ImageView) galleryActivity2.findViewById(R.id.deleteFewPhotos);
        deleteModeOffButton = (ImageView) galleryActivity2.findViewById(R.id.exitFromDeleteMode);

        deleteModeOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deleteModeOff();
            }
        });
        deleteFewPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(galleryActivity2);
                builder.setMessage(galleryActivity2.getResources().getString(R.string.gallerydoyouwant2))
                        .setTitle(galleryActivity2.getResources().getString(R.string.galleryDelete));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        deleteCheckedPhotos(data);
                        setCheckboxesVisability(false);
                        setCheckboxesUnchecked();
                        galleryActivity2.setDeleteMode(false);
                        galleryActivity2.setDeleteSharePanelInvisible();
                        vp.getAdapter().notifyDataSetChanged();
                        adapter.notifyDataSetChanged();
                        deleteModeOff();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        deleteModeOff();

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Common exit from delete mode: hides the panel and checkboxes, clears every selection,
     * restores the normal toolbars and sets the counter back to 1 for the next long press.
     */
    private void deleteModeOff() {
        galleryActivity2.setDeleteMode(false);
        galleryActivity2.setDeleteSharePanelInvisible();
        setCheckboxesVisability(false);
        setCheckboxesUnchecked();
        galleryActivity2.switchToolBars(true);
        countOfChecked = 1;
    }

    /**
     * Only boxes present in currentCheckBoxes change; positions missing from that map keep their
     * current visibility.
     */
    private void setCheckboxesVisability(boolean visible) {
        if (visible) {
            for (Map.Entry<Integer, CheckBox> chb : currentCheckBoxes.entrySet()) {
                chb.getValue().setVisibility(View.VISIBLE);
            }
        } else {
            for (Map.Entry<Integer, CheckBox> chb : currentCheckBoxes.entrySet()) {
                chb.getValue().setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Writes false into the static map for each position in currentCheckBoxes; other stored
     * positions keep their value.
     */
    private void setCheckboxesUnchecked() {
        for (Map.Entry<Integer, CheckBox> chb : currentCheckBoxes.entrySet()) {
            chb.getValue().setChecked(false);
            chb.getValue().setEnabled(false);
            checkBoxesArrayValues.put(chb.getKey(), false);
        }
    }

    /**
     * Walks from the last index down so that removing entry i does not shift entries still to be
     * visited: with 6 items and positions 1 and 4 checked, 4 is removed first and 1 stays at index
     * 1.
     */
    private void deleteCheckedPhotos(ArrayList<Uri> uriOfFiles) {

        ArrayList<File> photosToUpdateInGallery = new ArrayList<>();

        for (int i = uriOfFiles.size() - 1; i >= 0; i--) {
            if (getCheckBoxesValuesByPosition(i)) {
                // The selection is cleared before the bounds check, so an index beyond data ends
                // the whole method, skipping the cache clearing and the mode reset below.
                currentCheckBoxes.get(i).setChecked(false);
                checkBoxesArrayValues.put(i, false);
                if (i >= data.size() || i < 0 || data.isEmpty()) {
                    return;

                }
                File fileForDelete = new File(uriOfFiles.get(i).getPath());
                if (fileForDelete.exists()) {
                    String keyForDiscCache = "";
                    Uri uri = uriOfFiles.get(i);
                    // The disk-cache key is a photo or video prefix plus the number ParseUtils
                    // extracts from the path; the two ifs are complementary, so exactly one of
                    // them applies.
                    if (ParseUtils.isItPhoto(uri)) {
                        keyForDiscCache = "photo" + ParseUtils.getNumberOfFileMedia(uri.getPath());
                    }
                    if (!ParseUtils.isItPhoto(uri)) {
                        keyForDiscCache = "video" + ParseUtils.getNumberOfFileMedia(uri.getPath());
                    }

                    fileForDelete.delete();

                    // The image loader caches are keyed by the file URI string, so this file's
                    // entry is removed from both.
                    GalleryActivity2.getImageLoader().getDiskCache().remove(Uri.fromFile(fileForDelete).toString());
                    GalleryActivity2.getImageLoader().getMemoryCache().remove(Uri.fromFile(fileForDelete).toString());

                    photosToUpdateInGallery.add(fileForDelete);
                    // When called from the dialogs, uriOfFiles is the same list as data, so this
                    // shrinks the gallery list itself.
                    uriOfFiles.remove(i);
                    adapter.removeFromDiscCache(keyForDiscCache);
                    vp.getAdapter().notifyDataSetChanged();
                    adapter.notifyDataSetChanged();
                }
            }
            ParseUtils.updateNewPhotosInGallery(photosToUpdateInGallery, galleryActivity2);
        }
        // After the loop both image loader caches are cleared in full, the checkboxes are hidden
        // and cleared, and delete mode is switched off.
        GalleryActivity2.getImageLoader().clearMemoryCache();
        GalleryActivity2.getImageLoader().clearDiskCache();
        setCheckboxesVisability(false);
        setCheckboxesUnchecked();
        galleryActivity2.setDeleteMode(false);
    }
}
