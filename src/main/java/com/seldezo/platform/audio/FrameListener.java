package com.seldezo.platform.audio;

/**
 * Hears a recorder: frames of samples, and the recorder's state changes.
 */
public interface FrameListener {
    void onRecordReady(int sampleRate);

    void onRecordFrame(short[] frame);

    void onRecordPaused();

    void onRecordStopped();

    void onRecordError();

    void onRecordInterrupted();

    void onRecordFailed();
}
