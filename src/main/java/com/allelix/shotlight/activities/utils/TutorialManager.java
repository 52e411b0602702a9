/*
 * Runs the tutorial as a chain of steps on the camera screen: it dims and disables the controls,
 * shows a message view, then lets each expected user action install the listener for the next
 * step. The order is fixed: two touches on the camera view, a touch on the auto/manual button, a
 * click on the video label, then the thunder button, whose ThunderButtonClickListener receives the
 * normal listeners and controllers passed in. The arrow view and positionArray are shared by all
 * steps and moved over whichever control is active.
 */
package com.allelix.shotlight.activities.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.ShotLightActivity;
import com.allelix.shotlight.activities.adapters.IblazrListAdapter;
import com.allelix.shotlight.activities.customviews.InterceptionLayout;
import com.allelix.shotlight.activities.listeners.BottomMenuForCameraSettings;
import com.allelix.shotlight.activities.listeners.ThunderButtonClickListener;
import com.allelix.shotlight.activities.listeners.TouchCameraListener;
import com.allelix.shotlight.activities.listeners.TouchToFocusListener;

public class TutorialManager {

    /**
     * Pointer image moved from step to step; looked up each time startTutorial runs.
     */
    private ImageView arrow = null;
    /**
     * Screen x and y of the highlighted control, filled by getLocationOnScreen; allocated at the
     * manual-button step and reused by the later steps, which can therefore only run after it.
     */
    private int[] positionArray;
    public TutorialManager() {
    }

    public void startTutorial(final RelativeLayout mainScreen, final RelativeLayout upperMainScreen,final Context context, final View.OnClickListener thunderNormalClickListener,
                              final View.OnClickListener videoModeNormalClickListener, final View.OnTouchListener manualModeNormalTouchListener,
                              final IblazrListAdapter iblazrController, final BottomMenuForCameraSettings bottomMenuForCameraSettings,
                              final TouchToFocusListener cameraTouchToFocusListener) {

        final InterceptionLayout cameraLayout = (InterceptionLayout) mainScreen.findViewById(R.id.camera_view);
        final ImageButton buttonAutoManual = (ImageButton) mainScreen.findViewById(R.id.btn_auto_manual);
        final TextView videoMode = (TextView) mainScreen.findViewById(R.id.video_label);
        final ImageView thunderButton = (ImageView) mainScreen.findViewById(R.id.thunder_button);
        arrow = (ImageView) mainScreen.findViewById(R.id.tutorial_arrow_image_view);

        // Dims only direct children and one level inside child RelativeLayouts. The camera view
        // stays enabled at half alpha because its touches drive the first steps, and the loading
        // layout is hidden instead of dimmed.
        for (int i = 0; i < mainScreen.getChildCount(); i++) {
            View child = mainScreen.getChildAt(i);
            if (child == cameraLayout) {
                child.setAlpha(0.5f);
            } else {
                if (child instanceof RelativeLayout) {
                    if (child.getId() == R.id.loading_layout)
                        child.setVisibility(View.INVISIBLE);
                    else {
                        for (int k = 0; k < ((RelativeLayout) child).getChildCount(); k++) {
                            View childRelativeLayout = ((RelativeLayout) child).getChildAt(k);
                            childRelativeLayout.setAlpha(0.5f);
                            childRelativeLayout.setEnabled(false);
                        }
                    }
                } else {
                    child.setEnabled(false);
                    child.setAlpha(0.5f);
                }
            }
        }

        final TextView msg = new TextView(context);
        // getDimension already returns pixels, so the size is applied as PX to avoid scaling it
        // twice.
        msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.tutorial_msg_text_size));
        msg.setText(R.string.tutorial_first_msg);
        msg.setTextColor(ContextCompat.getColor(context, R.color.white));
        msg.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Fixed 100 px side margins keep the wrapped message off the screen edges.
        lp.setMargins(100,(int) context.getResources().getDimension(R.dimen.tutorial_msg_top_margin), 100, 0);
        msg.setLayoutParams(lp);
        upperMainScreen.addView(msg);
        msg.bringToFront();
        // Each camera listener replaces itself with the next one, so one touch advances exactly
        // one step; the second clears the listener and disables the view, so later touches do
        // nothing.
        cameraLayout.setTouchCameraListener(new TouchCameraListener() {
            @Override
            public void onTouch() {
                msg.setText(R.string.tutorial_second_msg);
                cameraLayout.setTouchCameraListener(new TouchCameraListener() {
                    @Override
                    public void onTouch() {
                        msg.setText(R.string.tutorial_tap_manual);
                        cameraLayout.setEnabled(false);
                        cameraLayout.setTouchCameraListener(null);
                        buttonAutoManual.setEnabled(true);
                        buttonAutoManual.setAlpha(1f);
                        buttonAutoManual.setBackground(ContextCompat.getDrawable(context, R.drawable.tutorial_button_selector));
                        arrow.setVisibility(View.VISIBLE);
                        positionArray = new int[2];
                        buttonAutoManual.getLocationOnScreen(positionArray);
                        // The arrow is placed 20 px left of and 150 px above the manual button's
                        // screen position.
                        arrow.setX(positionArray[0] - 20);
                        arrow.setY(positionArray[1] - 150);
                        // Fires on the first touch event the button receives; the handler disables
                        // the button, so later events of the gesture no longer reach this
                        // listener. Returning false leaves the event unconsumed.
                        buttonAutoManual.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                ShotLightActivity.getInstance().setManualMode();
                                cameraLayout.setOnTouchListener(null);
                                buttonAutoManual.setBackground(ContextCompat.getDrawable(context, R.drawable.manual_selector_select));
                                msg.setTextColor(ContextCompat.getColor(context,R.color.white));
                                buttonAutoManual.setEnabled(false);
                                buttonAutoManual.setBackground(null);
                                buttonAutoManual.setAlpha(0.5f);
                                msg.setText(R.string.tutorial_get_videos);

                                // The same array now holds the video label's position.
                                videoMode.getLocationOnScreen(positionArray);
                                arrow.setX(positionArray[0] + context.getResources().getDimension(R.dimen.tutorial_video_arrow_x));
                                arrow.setY(positionArray[1] - context.getResources().getDimension(R.dimen.tutorial_video_arrow_y));
                                arrow.setRotation(0);

                                videoMode.setEnabled(true);
                                videoMode.setAlpha(1f);
                                videoMode.setBackground(ContextCompat.getDrawable(context, R.drawable.tutorial_button_selector));
                                // Clears whatever click listener the label had, then installs the
                                // tutorial step in its place.
                                videoMode.setOnClickListener(null);
                                videoMode.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        msg.setText(R.string.tutorial_add_iblazr);
                                        videoMode.setBackground(null);
                                        videoMode.setEnabled(false);
                                        videoMode.setAlpha(0.5f);
                                        thunderButton.setEnabled(true);
                                        thunderButton.setBackground(ContextCompat.getDrawable(context, R.drawable.tutorial_button_selector));
                                        thunderButton.getLocationOnScreen(positionArray);
                                        arrow.setX(positionArray[0] + context.getResources().getDimension(R.dimen.tutorial_thunder_arrow_x));
                                        arrow.setY(positionArray[1] + context.getResources().getDimension(R.dimen.tutorial_thunder_arrow_y));
                                        // Rotated 180 degrees relative to the video step's arrow.
                                        arrow.setRotation(180);
                                        // Receives the message view, the controls the tutorial
                                        // changed and all the normal listeners and controllers
                                        // passed into startTutorial.
                                        thunderButton.setOnClickListener(new ThunderButtonClickListener(msg,
                                                bottomMenuForCameraSettings, thunderButton, cameraLayout, buttonAutoManual,
                                                manualModeNormalTouchListener, videoModeNormalClickListener,
                                                thunderNormalClickListener, mainScreen, videoMode, iblazrController, cameraTouchToFocusListener));
                                        // The tutorial flag is cleared as soon as the thunder step
                                        // is armed, before that button is tapped.
                                        ShotLightActivity.getInstance().setIsNotTutorial();
                                    }
                                });
                                return false;
                            }

                        });

                    }
                });
            }

        });

    }

}
