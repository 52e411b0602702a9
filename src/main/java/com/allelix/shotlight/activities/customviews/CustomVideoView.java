package com.allelix.shotlight.activities.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.allelix.shotlight.activities.listeners.PlayPauseListener;

/**
 * A VideoView that tells its PlayPauseListener when playback is started or paused, from the play
 * button or from the MediaController alike.
 */
public class CustomVideoView extends VideoView {
    private PlayPauseListener listener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (listener != null) listener.onPlay();
    }

    @Override
    public void pause() {
        super.pause();
        if (listener != null) listener.onPause();
    }
}
