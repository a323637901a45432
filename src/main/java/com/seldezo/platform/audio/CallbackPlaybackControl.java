package com.seldezo.platform.audio;

import app.audio.callbacks.AudioCallbacks;
import app.chat.Log2;
import codec.PlaybackCallback;

/**
 * Plays an audio source by handing its samples to a callback (an output that takes samples, such
 * as a wearable) instead of an AudioTrack. Positions are counted in samples.
 */
public class CallbackPlaybackControl implements PlaybackControl, Runnable {
    private final AudioSource source;
    private final AudioCallbacks output;
    private final Object lock = new Object();
    private Thread thread;
    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean muted;
    private volatile boolean stopped;
    private volatile int position;
    private volatile int seekTo = -1;
    private int sampleRate;
    private PlaybackCallback callback;
    private Object phrase;
    private String name = "player";

    public CallbackPlaybackControl(AudioSource source, AudioCallbacks output) {
        this.source = source;
        this.output = output;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean configure(int channels, int sampleRate, int bitsPerSample, int bufferMs, boolean dtx) {
        if (channels <= 0 || sampleRate <= 0 || bitsPerSample != 16) {
            return false;
        }
        this.sampleRate = sampleRate;
        return true;
    }

    @Override
    public void seek(int time) {
        if (sampleRate > 0) {
            seekTo = (int) ((long) time * sampleRate / 1000);
        }
    }

    /** The output takes samples as they come, so it keeps no buffer. */
    @Override
    public void setBufferSize(int size) {
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void reset() {
        position = 0;
        seekTo = -1;
    }

    @Override
    public void stop() {
        Thread t;
        synchronized (lock) {
            stopped = true;
            running = false;
            paused = false;
            lock.notifyAll();
            t = thread;
            thread = null;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setCallback(PlaybackCallback callback, Object phrase) {
        this.callback = callback;
        this.phrase = phrase;
    }

    @Override
    public void start() {
        synchronized (lock) {
            if (running) {
                paused = false;
                lock.notifyAll();
                return;
            }
            running = true;
            stopped = false;
            thread = new Thread(this, name);
            thread.start();
        }
    }

    @Override
    public void pause() {
        synchronized (lock) {
            paused = running;
        }
        source.notifyPaused();
    }

    @Override
    public void flush() {
    }

    /** The output plays at its own pace, so the speed stays 1. */
    @Override
    public void setSpeed(double speed) {
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public void run() {
        source.notifyStarted();
        output.onStart();
        try {
            while (running) {
                synchronized (lock) {
                    while (paused && running) {
                        lock.wait();
                    }
                }
                short[] samples = source.readSamples();
                if (samples == null || !running) {
                    break;
                }
                int played = samples.length;
                if (seekTo > position) {
                    int skip = Math.min(samples.length, seekTo - position);
                    samples = java.util.Arrays.copyOfRange(samples, skip, samples.length);
                }
                if (samples.length > 0) {
                    output.onSamples(muted ? new short[samples.length] : samples);
                }
                position += played;
            }
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        } catch (Throwable ex) {
            Log2.logException("(AUDIO) Player " + name + " failed", ex);
        } finally {
            running = false;
            PlaybackCallback c = callback;
            if (c != null) {
                c.onPlaybackEnded(phrase);
            }
            if (!stopped) {
                source.notifyEnded();
            }
        }
    }
}
