/*
 * Callback for image loading: a bitmap with its list position and holder, or the failed task.
 */
package com.allelix.shotlight.activities.listeners;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;

public interface ImageLoadedListener {
    void onImageLoaded(Bitmap bitmap, int position, RecyclerView.ViewHolder holder);
    void onLoadFailed(AsyncTask task);
}
