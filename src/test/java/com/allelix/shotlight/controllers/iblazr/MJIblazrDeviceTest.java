/*
 * Captures, through Robolectric's AudioTrack shadow, the PCM data that MJIblazrDevice writes,
 * keeping every buffer in order and the last track written to. The listener is added before each
 * test and removed after, because the shadow's listener registry is static and would otherwise
 * collect from later tests. peak decodes 16-bit little-endian samples to find the largest
 * amplitude, which the tests compare with the brightness that was set.
 */
package com.allelix.shotlight.controllers.iblazr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

/** What the headset-jack light puts on the AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class MJIblazrDeviceTest {
    private final List<byte[]> written = new ArrayList<>();
    private AudioTrack track;
    /**
     * The shadow calls this on every write; the track is kept so its play state can be checked
     * after stop.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, data, format) -> {
        track = t;
        written.add(data);
    };

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /** The largest 16-bit little-endian sample. */
    private static int peak(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // The low byte is masked to unsigned, the high byte shifted in with its sign, then the
            // result is cast to short; bytes 0xB8 and 0x0B give 3000.
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
        }
        return peak;
    }

    @Test
    public void lightPlaysOneBurstAtTheStoredLevel() {
        MJIblazrDevice light = new MJIblazrDevice();
        // setBrightnessNoLight only stores the level: nothing is written until light is called.
        light.setBrightnessNoLight(3000);
        assertTrue(written.isEmpty());

        light.light(1);
        assertEquals(1, written.size());
        // One burst is SAMPLE_RATE * BURST_MS / 1000 samples at two bytes each.
        assertEquals(MJIblazrDevice.SAMPLE_RATE * MJIblazrDevice.BURST_MS / 1000 * 2, written.get(0).length);
        // A delta of 1 allows for rounding in the generated waveform.
        assertEquals(3000, peak(written.get(0)), 1);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        light.stop();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
    }

    @Test
    public void brightnessZeroStopsTheLight() {
        MJIblazrDevice light = new MJIblazrDevice();
        // A nonzero setBrightness plays at once, unlike setBrightnessNoLight.
        light.setBrightness(5000, 0);
        assertEquals(5000, peak(written.get(0)), 1);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

        // Zero stops the track, and the light call after it writes nothing more, so only the first
        // buffer is counted.
        light.setBrightness(0, 0);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        light.light(1);
        assertEquals(1, written.size());
    }
}
