package app.recorder;

import app.audio.callbacks.AudioCallbacks;

/**
 * The recording side of a voice message: records and encodes the microphone's audio into frames
 * of one codec and hands them to its listener (OutgoingMessage).
 */
public interface AudioSource {
    void start();

    void stop();

    void setListener(BufferSlice listener);

    void setCallback(AudioCallbacks callback);

    /**
     * Applies a manual gain in dB; true when the recorder took it.
     */
    boolean applyGain(int gain, boolean enabled);

    /** The codec's name, its header and the duration of one frame in milliseconds. */
    String getName();

    byte[] getHeader();

    int getFrameDurationMs();

    int getSampleRate();

    int getPacketsPerSecond();

    /** The input level, for the level meter. */
    int getProgress();
}
