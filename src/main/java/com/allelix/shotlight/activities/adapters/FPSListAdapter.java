/*
 * Drives a bubble of frame-rate choices on the given activity, shown and hidden by a button. The
 * constructor finds the bubble and the button, makes the bubble swallow touches and sit in front,
 * and collects its children as the entries. setFPSAvailable has to run before the entries react to
 * taps: it wires a click listener on each entry whose number is in the given list and grays the
 * rest. A tap passes the number to ShotLightActivity, highlights that entry and hides the bubble.
 */
package com.allelix.shotlight.activities.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.ShotLightActivity;
import com.allelix.shotlight.activities.animations.iAnimation;

import java.util.ArrayList;
import java.util.List;

public class FPSListAdapter {
    private Activity activity;
    private RelativeLayout fpsSettings;
    private List<TextView> fpsViews;
    private TextView fpsButton;

    public FPSListAdapter(Activity activity) {
        this.activity = activity;
        fpsSettings = (RelativeLayout) activity.findViewById(R.id.FPS_bubble);
        // Consuming all touches stops taps on the bubble from reaching the views behind it.
        fpsSettings.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        fpsSettings.bringToFront();
        fpsButton = (TextView) activity.findViewById(R.id.FPS_button);
        fpsViews = getFPSViews();
        fpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles the bubble: a shown bubble becomes gone, and a gone or
                // invisible one becomes shown.
                if(fpsSettings.getVisibility()  == View.VISIBLE) {
                    fpsSettings.setVisibility(View.GONE);
                } else {
                    fpsSettings.setVisibility(View.VISIBLE);
                }
            }
        });

    }



    public void hideFPSButton() {
        fpsButton.setVisibility(View.GONE);
    }

    public void hideFPSLayout() {
        fpsSettings.setVisibility(View.GONE);
    }

    public void showFPSButton() {
        fpsButton.setVisibility(View.VISIBLE);
    }

    public void showFPSLayout() {
        fpsSettings.setVisibility(View.VISIBLE);
    }

    /**
     * The same animation object is started on the button and then on every entry.
     */
    public void animateViews(iAnimation animation) {
        animation.startAnimation(fpsButton);
        for(View v : fpsViews) {
            animation.startAnimation(v);
        }
    }

    /**
     * Every child of the bubble is taken as a TextView entry in child order; with no children the
     * result is null rather than an empty list.
     */
    private List<TextView> getFPSViews() {
        int count = fpsSettings.getChildCount();

        List<TextView> fpsList = null;
        if(count == 0) {
            fpsList = null;
        } else {
            fpsList = new ArrayList<TextView>(count);
            for(int i = 0; i < count; i++) {
                fpsList.add((TextView)fpsSettings.getChildAt(i));
            }
        }


        return fpsList;
    }

    public void setFPSAvailable(List<Integer> fps) {
        for(TextView v : fpsViews) {
            // Each entry's text is parsed as an integer and looked up in fps. With fps [24, 30],
            // an entry reading 60 becomes unclickable and gray, while 24 and 30 get listeners and
            // keep their current color.
            v.setClickable(fps.contains(Integer.valueOf(v.getText().toString())));
            if(fps.contains(Integer.valueOf(v.getText().toString()))) {
                v.setOnClickListener(new FPSItemClickListener());
            } else {
                v.setTextColor(Color.GRAY);
            }
        }
    }

    private class FPSItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            TextView clickedView = (TextView) v;
            String value = clickedView.getText().toString();
            // The number sent is read back from the tapped entry's own text, so the label and the
            // value passed on match.
            ShotLightActivity.getInstance().setFpsValue(Integer.parseInt(value));
            setViewSelected(v);
            fpsSettings.setVisibility(View.GONE);


        }
    }

    // The tapped entry turns yellow and the other available ones white; grayed ones stay gray.
    private void setViewSelected(View v) {
        for(int i = 0; i < fpsSettings.getChildCount(); i++) {
            if(fpsSettings.getChildAt(i) == v)
                ((TextView)v).setTextColor(ShotLightActivity.getInstance().getResources().getColor(R.color.yellow));
            else if(fpsSettings.getChildAt(i).isClickable())
                ((TextView)fpsSettings.getChildAt(i)).setTextColor(ShotLightActivity.getInstance().getResources().getColor(R.color.white));
        }
    }
}
