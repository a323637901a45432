/*
 * Source side of a decoder: raw bytes, decoded samples and playback-state notifications.
 */
package com.seldezo.platform.audio;

public interface AudioSource {
    byte[] getRawBytes();

    short[] readSamples();

    void notifyStarted();
    void notifyPaused();
    void notifyEnded();
}
