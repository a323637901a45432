package com.seldezo.platform.audio;

import app.audio.callbacks.AudioCallbacks;

/**
 * Plays an audio source by handing its samples to a callback (an output that takes samples, such
 * as a wearable) instead of an AudioTrack. Positions are counted in samples.
 */
public class CallbackPlaybackControl extends BasicPlaybackControl {
    public CallbackPlaybackControl(AudioSource source, AudioCallbacks output) {
        super(source, output);
    }
}
