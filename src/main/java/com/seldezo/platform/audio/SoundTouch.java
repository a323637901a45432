/*
 * Wrapper around a native tempo-changing instance created together with the object. Each public
 * method forwards to a native call with the stored handle: the setters configure channels, sample
 * rate and tempo, process returns changed samples, and flushSamples calls the native flush.
 */
package com.seldezo.platform.audio;

class SoundTouch {

    private int handle = newInstance();

    public SoundTouch() {
    }

    private static native int newInstance();

    private native void deleteInstance(int handle);

    private native short[] changeTempo(int handle, short[] input);

    private native void flush(int handle);

    private native void setChannels(int handle, int n);

    private native void setSampleRate(int handle, int n);

    private native void setTempo(int handle, double n);

    /**
     * After the native instance is freed, the handle is 0, and later calls pass that 0 to native
     * code.
     */
    public final void release() {
        this.deleteInstance(this.handle);
        this.handle = 0;
    }

    public final short[] process(short[] input) {
        return this.changeTempo(this.handle, input);
    }

    public final void flushSamples() {
        this.flush(this.handle);
    }

    public final void setChannelCount(int channels) {
        this.setChannels(this.handle, channels);
    }

    public final void setSampleRateHz(int sampleRate) {
        this.setSampleRate(this.handle, sampleRate);
    }

    public final void setTempoFactor(double tempo) {
        this.setTempo(this.handle, tempo);
    }
}
