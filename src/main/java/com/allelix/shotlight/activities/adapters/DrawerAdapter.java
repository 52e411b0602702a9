/*
 * Fills a navigation drawer list and turns item taps into activity switches. The constructor binds
 * itself as the list's adapter and click listener. When lockOnClose is set, it also listens to the
 * drawer, locking it closed after it closes and unlocking it after it opens. Each item's position
 * indexes three parallel arrays: the labels, the icons and the fully qualified activity class
 * names.
 */
package com.allelix.shotlight.activities.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allelix.shotlight.R;

public class DrawerAdapter extends ArrayAdapter implements DrawerLayout.DrawerListener, AdapterView.OnItemClickListener {

    private static String TAG = "DrawerAdapter";

    private Activity context;
    private String[] drawerListItems;
    /**
     * Class names matched by position with drawerListItems and imageId; each array has to be at
     * least as long as the label list.
     */
    private String[] activities;
    private Integer[] imageId;
    private DrawerLayout drawer;

    public DrawerAdapter(Context context, DrawerLayout drawer, ListView drawerList,
                         String[] activities, String[] drawerListItems, Integer[] imageId, boolean lockOnClose) {
        super(context, R.layout.drawer_list_item, drawerListItems);
        this.context = (Activity) context;
        this.drawerListItems = drawerListItems;
        this.activities = activities;
        this.imageId = imageId;

        drawerList.setAdapter(this);
        drawerList.setOnItemClickListener(this);
        this.drawer = drawer;
        // Without this listener the lock mode is never changed by this adapter.
        if(lockOnClose) drawer.setDrawerListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's header views count in the position; the header itself opens nothing.
        position -= ((ListView) parent).getHeaderViewsCount();
        if (position < 0) return;
        // Tapping the entry for the activity already shown only closes the drawer instead of
        // starting that activity again.
        if(context.getClass().getName().equals(activities[position])) {

            drawer.closeDrawer(parent);
        } else {

            startActivity(activities[position]);

        }
    }

    private void startActivity(String activityName) {
        try {
            // The class is looked up by name at run time. The current activity finishes after the
            // new one starts, so a tap replaces the screen rather than stacking a new one on top.
            // An unknown name is logged and nothing changes.
            Class activityClass = Class.forName(activityName);

            Intent intent = new Intent(context, activityClass);
            context.startActivity(intent);
            context.finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "No such activity");
        }


    }

    @Override
    public void onDrawerSlide(View view, float v) {
        // Keeps the sliding drawer above the content while it moves.
        drawer.bringChildToFront(view);
        drawer.requestLayout();
    }

    @Override
    public void onDrawerOpened(View view) {
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDrawerClosed(View view) {
        // Locked closed after each close, the drawer can't be swiped open again until it next
        // opens and is unlocked.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onDrawerStateChanged(int i) {

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row is inflated anew, ignoring convertView; its label and icon come from the
        // arrays at the same position.
        View view = context.getLayoutInflater().inflate(R.layout.drawer_list_item, parent, false);
        TextView text = (TextView) view.findViewById(R.id.text1);
        text.setText(drawerListItems[position]);
        ImageView imageView = (ImageView) view.findViewById(R.id.img);
        imageView.setImageResource(imageId[position]);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        text.setLayoutParams(params);
        return view;
    }
}
