/*
 * Wraps a native instance created in the constructor; its handle is passed to every
 * frame-processing and mode call, so each object drives its own native instance.
 */
package com.seldezo.platform.audio;

class WebRtcVad {
    private int handle;
    public final int processFrame(short[] samples, int off, int len) {
        return process(handle, samples, off, len);
    }
    private native int process(int handle, short[] samples, int off, int len);

    public final void setAggressiveness(int level) {
        setMode(handle, level);
    }
    private native void setMode(int handle, int mode);

    WebRtcVad() {
        this.handle = newInstance();
    }

    private static native int newInstance();
}
