/*
 * Toggles the flash settings panels on the main screen when clicked: if the add_iblazr_tools panel
 * is visible both panels are hidden, otherwise the iblazr adapter sets up its view and the native
 * flash panel is shown. When built with the full constructor, a click also ends a restricted
 * screen state. It hides the message and arrow, reinstalls the manual, video, thunder and camera
 * listeners passed in, and restores the opacity and enabled state of the screen's children. The
 * two-argument constructor leaves msg null, so only the toggle runs.
 */
package com.allelix.shotlight.activities.listeners;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.adapters.IblazrListAdapter;
import com.allelix.shotlight.activities.customviews.InterceptionLayout;

public class ThunderButtonClickListener implements View.OnClickListener {
    private TextView msg;
    private BottomMenuForCameraSettings bottomMenuForCameraSettings;
    private ImageView thunderButton;
    private InterceptionLayout cameraLayout;
    private ImageButton manualMode;
    private View.OnTouchListener manualTouchListener;
    private View.OnClickListener videoModeClickListener;
    private View.OnClickListener thunderButtonClickListener;
    private TextView videoMode;
    private RelativeLayout mainScreen;
    private TouchToFocusListener touchToFocusListener;
    private IblazrListAdapter iblazrController;

    /**
     * Every view and listener passed here is used in the msg branch of onClick, so with a non-null
     * msg none of them may be null.
     */
    public ThunderButtonClickListener(TextView msg, BottomMenuForCameraSettings bottomMenuForCameraSettings, ImageView thunderButton, InterceptionLayout cameraLayout, ImageButton manualMode, View.OnTouchListener manualTouchListener, View.OnClickListener videoModeClickListener, View.OnClickListener thunderButtonClickListener, RelativeLayout mainSreen, TextView videoMode, IblazrListAdapter iblazrController, TouchToFocusListener touchToFocusListener) {
        this.msg = msg;
        this.bottomMenuForCameraSettings = bottomMenuForCameraSettings;
        this.thunderButton = thunderButton;
        this.cameraLayout = cameraLayout;
        this.manualMode = manualMode;
        this.manualTouchListener = manualTouchListener;
        this.videoModeClickListener = videoModeClickListener;
        this.thunderButtonClickListener = thunderButtonClickListener;
        this.videoMode = videoMode;
        this.mainScreen = mainSreen;
        this.iblazrController = iblazrController;
        this.touchToFocusListener = touchToFocusListener;

    }

    /**
     * Toggle-only form: msg stays null, so onClick skips the restoring branch.
     */
    public ThunderButtonClickListener (RelativeLayout mainScreen, IblazrListAdapter iblazrController) {
        this.mainScreen = mainScreen;
        this.iblazrController = iblazrController;
    }

    @Override
    public void onClick(View v) {

        //Iblazr
        RelativeLayout iblazrSettings = (RelativeLayout) mainScreen.findViewById(R.id.add_iblazr_tools);
        //Native flash
        RelativeLayout nativeFlashSettings = (RelativeLayout) mainScreen.findViewById(R.id.thunder_tools);

        // The iblazr panel's visibility decides which way the toggle goes, and hiding always hides
        // both panels together.
        if (iblazrSettings.getVisibility() == View.VISIBLE) {

            iblazrSettings.setVisibility(View.GONE);
            nativeFlashSettings.setVisibility(View.GONE);

        } else {

            // For the iblazr side, showing goes through the adapter; the native flash panel is
            // made visible and raised above its siblings.
            iblazrController.setupIblazrView();
            nativeFlashSettings.setVisibility(View.VISIBLE);
            nativeFlashSettings.bringToFront();

        }
        // Runs on every click while msg is set, since nothing here clears msg.
        if (msg != null) {
            msg.setVisibility(View.INVISIBLE);
            mainScreen.findViewById(R.id.tutorial_arrow_image_view).setVisibility(View.GONE);
            thunderButton.setBackground(null);
            // Removes the camera layout's touch-camera callback and installs touch-to-focus in its
            // place.
            cameraLayout.setTouchCameraListener(null);
            manualMode.setEnabled(true);
            manualMode.setOnTouchListener(manualTouchListener);
            videoMode.setOnClickListener(videoModeClickListener);
            // Replaces the thunder button's click listener with the one passed in, so later clicks
            // on that button go to it.
            thunderButton.setOnClickListener(thunderButtonClickListener);
            cameraLayout.setOnTouchListener(touchToFocusListener);

            // Restores the main screen one level deep: the camera layout only regains full
            // opacity; a nested RelativeLayout's own children are made opaque and enabled while
            // the container itself is left as is; any other child is enabled and made opaque.
            for (int i = 0; i < mainScreen.getChildCount(); i++) {
                View child = mainScreen.getChildAt(i);

                if (child == cameraLayout) {
                    child.setAlpha(1F);

                } else if (child instanceof RelativeLayout) {

                    for (int k = 0; k < ((RelativeLayout) child).getChildCount(); k++) {
                        View childRelativeLayout = ((RelativeLayout) child).getChildAt(k);
                        childRelativeLayout.setAlpha(1F);
                        childRelativeLayout.setEnabled(true);
                    }
                } else {
                    child.setEnabled(true);
                    child.setAlpha(1F);
                }
            }

        }
    }
}
