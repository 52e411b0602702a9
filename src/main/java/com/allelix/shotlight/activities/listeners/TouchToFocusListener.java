/*
 * Turns a finger-down on the preview into a focus request and, in auto camera mode, a focus-circle
 * animation at the touch point. On each ACTION_DOWN, if the camera controller is not busy, it
 * hides bubbles and passes the touch point, the parent's size and half the drawable's height to
 * setArea. performAnimation then reuses one ImageView: it cancels any pending fade, places the
 * circle centred on the touch, plays its frames and posts a fade-out after their total duration.
 * The fade removes the view and resets its alpha so the next touch starts fully visible.
 */
package com.allelix.shotlight.activities.listeners;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allelix.shotlight.R;
import com.allelix.shotlight.activities.ShotLightActivity;

public class TouchToFocusListener implements View.OnTouchListener {
    private ImageView circleView;
    ShotLightActivity activity;
    RelativeLayout settingsLayout;
    private AlphaAnimation disableAnimation;
    private RelativeLayout parent;
    private Drawable animationResource;
    private RelativeLayout.LayoutParams params;
    private final Context context;
    Handler mAnimationHandler;
    Runnable afterTask;
    Runnable hideSettings;
    Runnable setSettingsInactive;
    /**
     * Sum of all frame durations in milliseconds, computed once; the fade is posted this long
     * after the circle appears.
     */
    private int durationOfDrawing;
    RelativeLayout cameraMode;

    /**
     * context must be a ShotLightActivity and animation an AnimationDrawable, because both are
     * cast here; settings_layout is looked up once from the activity.
     */
    public TouchToFocusListener(Context context, Drawable animation, RelativeLayout layout) {

        this.animationResource = animation;
        this.context = context;
        this.parent = layout;
        this.activity = (ShotLightActivity) context;
        settingsLayout = (RelativeLayout) activity.findViewById(R.id.settings_layout);
        this.circleView = new ImageView(context);
        circleView.setImageDrawable(this.animationResource);
        initializeAnimation();
        mAnimationHandler = new Handler();
        // Initial fade task; performAnimation replaces it with an equivalent one before each post,
        // and its removeCallbacks call cancels whichever instance was posted last.
        afterTask = new Runnable() {
            @Override
            public void run() {
                circleView
                        .animate()
                        .alpha(0.0f)
                        .setDuration(300)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                circleView.setVisibility(View.GONE);
                                parent.removeView(circleView);
                                circleView.setAlpha(1);

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
            }
        };
        hideSettings = new Runnable() {
            @Override
            public void run() {
                settingsLayout.setVisibility(View.GONE);
                cameraMode.setVisibility(View.GONE);
            }
        };
        setSettingsInactive = new Runnable() {
            @Override
            public void run() {
            }
        };
        durationOfDrawing = getTotalDuration((AnimationDrawable) animation);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // While the controller reports busy, touches are ignored but still consumed, since true is
        // returned below.
        if (!ShotLightActivity.getInstance().getCameraController().isBuzy()) {

            int action = motionEvent.getActionMasked();


            switch (action) {
                // Only the first finger going down is handled; moves and lifts are consumed with
                // no effect.
                case MotionEvent.ACTION_DOWN:

                    float startedX = motionEvent.getX();
                    float startedY = motionEvent.getY();

                    ShotLightActivity.getInstance()
                            .hideBubbles();
                    // The touch point is in parent coordinates and is sent with the parent's size;
                    // the last argument is half the circle drawable's height, e.g. 60 for a 120 px
                    // drawable.
                    ShotLightActivity.getInstance()
                            .getCameraController()
                            .setArea((int) startedX,
                                    (int) startedY,
                                    parent.getWidth(),
                                    parent.getHeight(),
                                    animationResource.getIntrinsicHeight() / 2);

                    performAnimation(startedX, startedY);

                    break;
            }
        }

        // Returning true keeps the rest of the gesture coming to this listener and stops the
        // view's own touch handling.
        return true;
    }

    /**
     * A 300 ms fade to transparent that stays applied after it ends and removes the circle from
     * the parent when done.
     */
    private void initializeAnimation() {

        disableAnimation = new AlphaAnimation(1.0f, 0.0f);
        disableAnimation.setDuration(300);
        disableAnimation.setFillAfter(true);
        disableAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                circleView.setVisibility(View.GONE);
                parent.removeView(circleView);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    private void performAnimation(float x, float y) {
        // Removing the circle first lets addView below succeed, since a view that already has a
        // parent can't be added again; the settings layout is raised above the other children.
        parent.removeView(circleView);
        parent.bringChildToFront(settingsLayout);

        if (settingsLayout.getVisibility() != View.VISIBLE) {
            mAnimationHandler.removeCallbacks(setSettingsInactive);
            mAnimationHandler.postDelayed(setSettingsInactive, 2000L);
        }
        // Cancels the pending fade, both kinds of view animation and the frame animation, so a
        // quick second tap starts a fresh run instead of fading the new circle early.
        mAnimationHandler.removeCallbacks(afterTask);
        disableAnimation.cancel();
        circleView.clearAnimation();
        circleView.animate().cancel();
        AnimationDrawable stopAnim = (AnimationDrawable) circleView.getDrawable();
        stopAnim.stop();
        // The circle is drawn only in auto camera mode; in other modes the touch still sets the
        // focus area but shows nothing.
        if (ShotLightActivity.getInstance()
                .getCameraMode()
                .equals("auto")) {
            initializeAnimation();
            params = new RelativeLayout.LayoutParams(
                    animationResource.getIntrinsicWidth(),
                    animationResource.getIntrinsicHeight());


            // The margins centre the drawable on the touch: with a 100x100 drawable, a touch at
            // (300, 400) in a 1080x1920 parent gives left 250, top 350, right 730, bottom 1470.
            params.leftMargin = (int) (x - animationResource.getIntrinsicWidth() / 2);
            params.topMargin = (int) (y - animationResource.getIntrinsicHeight() / 2);
            params.rightMargin = (int) (parent.getWidth() - x - animationResource.getIntrinsicWidth() / 2);
            params.bottomMargin = (int) (parent.getHeight() - y - animationResource.getIntrinsicHeight() / 2);
            circleView.setVisibility(View.VISIBLE);
            circleView.setImageDrawable(animationResource);
            AnimationDrawable startAnim = (AnimationDrawable) circleView.getDrawable();
            startAnim.start();

            circleView.setLayoutParams(params);
            // Alpha is forced back to 1 in case an earlier fade was cancelled midway.
            circleView.setAlpha(1F);
            parent.addView(circleView);


            afterTask = new Runnable() {
                @Override
                public void run() {
                    circleView.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            circleView.setVisibility(View.GONE);
                            parent.removeView(circleView);
                            circleView.setAlpha(1);

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            };
            // The fade starts once all frames have played, e.g. 200 ms for frames of 50, 50 and
            // 100 ms.
            mAnimationHandler.postDelayed(afterTask, durationOfDrawing);

        }
    }

    /**
     * Adds up each frame's duration in milliseconds; an animation with no frames gives 0, so the
     * fade would be posted with no delay.
     */
    public int getTotalDuration(AnimationDrawable animation) {
        int iDuration = 0;
        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
            iDuration += animation.getDuration(i);
        }
        return iDuration;

    }
}
