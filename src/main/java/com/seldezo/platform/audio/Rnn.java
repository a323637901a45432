/*
 * Wrapper around a native denoising instance whose handle is created in the constructor and freed
 * by release.
 */
package com.seldezo.platform.audio;

public class Rnn {

    private int handle;

    public Rnn(int type) {
        this.handle = newInstance(type);
    }

    public final void release() {
        deleteInstance(this.handle);
        this.handle = 0;
    }

    /**
     * Null or empty input comes back unchanged without a native call; the voice-activity output
     * array is passed as null.
     */
    public final short[] process(short[] data) {
        return data != null && data.length != 0 ? denoise(this.handle, data, null) : data;
    }

    public final float getVoiceActivity(short[] data) {
        return calculateVoiceActivity(this.handle, data);
    }

    private static native int newInstance(int type);

    private native void deleteInstance(int handle);

    private native short[] denoise(int handle, short[] input, float[] voiceActivity);

    private native float calculateVoiceActivity(int handle, short[] input);
}
