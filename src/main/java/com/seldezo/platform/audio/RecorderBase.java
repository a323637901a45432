package com.seldezo.platform.audio;

import java.util.ArrayList;

/**
 * Base of the recorders: keeps the frame listeners; subclasses produce the frames.
 */
public abstract class RecorderBase {
    private final ArrayList<FrameListener> listeners = new ArrayList<>();

    public abstract boolean prepare(int sampleRate, int frameLength, boolean measureLevel, boolean ducking, boolean allowOpus);

    public abstract void start();

    public abstract void stop();

    public abstract boolean isBluetooth();

    /** Level of the last frame, 0..100. */
    public abstract int getLevel();

    public abstract int getSampleRate();

    public final void addListener(FrameListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public final void removeListener(FrameListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** A copy, so listeners may be added or removed while it is walked. */
    protected final ArrayList<FrameListener> getListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    protected void release() {
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
