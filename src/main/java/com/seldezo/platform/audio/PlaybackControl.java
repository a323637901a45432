/*
 * Operations a player behind AbstractAudioStream must provide: configuration, transport control
 * (start, pause, seek, flush, stop, reset), speed, mute, naming, and a callback with its phrase
 * object.
 */
package com.seldezo.platform.audio;

import codec.PlaybackCallback;

public interface PlaybackControl {
    void setName(String name);
    boolean configure(int channels, int sampleRate, int bitsPerSample, int bufferMs, boolean dtx);
    void seek(int time);
    void setBufferSize(int size);
    boolean isRunning();
    void reset();
    void stop();
    int getPosition();

    void setCallback(PlaybackCallback callback, Object phrase);
    void start();
    void pause();
    void flush();
    void setSpeed(double speed);
    void setMuted(boolean muted);
}
