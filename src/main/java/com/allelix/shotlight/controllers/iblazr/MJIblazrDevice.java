package com.allelix.shotlight.controllers.iblazr;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.allelix.ibllazrbluetoothlib.AbstractIBlazrDevice;

/**
 * The original iblazr, plugged into the headset jack: it lights while the jack carries a tone, and
 * the tone's level is its brightness. The tone is a sine made here and played through AudioTrack.
 * Brightness is the tone's peak as a 16-bit PCM sample (at most 32767); 0 means off.
 */
public class MJIblazrDevice extends AbstractIBlazrDevice {
    static final int SAMPLE_RATE = 44100;
    static final int TONE_HZ = 1000;
    /** light(): long enough to cover a shot; the shot's stop() ends it sooner. */
    static final int BURST_MS = 1000;
    /** A whole number of tone periods, repeated for as long as the long light lasts. */
    static final int LOOP_MS = 100;

    private int brightness = Short.MAX_VALUE;
    private AudioTrack track;

    /** Keeps the level for the next light without lighting now. */
    public synchronized void setBrightnessNoLight(int value) {
        brightness = value;
    }

    /** One burst, whatever the mode. */
    @Override
    public synchronized void light(int mode) {
        play(BURST_MS, false);
    }

    @Override
    public synchronized void startLongLight() {
        play(LOOP_MS, true);
    }

    @Override
    public synchronized void stopLongLight() {
        stop();
    }

    @Override
    public synchronized void stop() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }

    /** Lights at the new level until stop(); 0 only stops. The mode changes nothing on this light. */
    @Override
    public synchronized void setBrightness(int value, int mode) {
        brightness = value;
        if (value == 0) stop();
        else play(LOOP_MS, true);
    }

    /** A single-colour light: there is no temperature to set. */
    @Override
    public void setTemperature(int value, int mode) {
    }

    private void play(int millis, boolean loop) {
        stop();
        if (brightness <= 0) return;
        int frames = SAMPLE_RATE * millis / 1000;
        double peak = Math.min(brightness, Short.MAX_VALUE);
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            short s = (short) Math.round(peak * Math.sin(2 * Math.PI * TONE_HZ * i / SAMPLE_RATE));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
        track.write(pcm, 0, pcm.length);
        if (loop) track.setLoopPoints(0, frames, -1);
        track.play();
    }
}
