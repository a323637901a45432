package com.seldezo.platform.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.chat.AppServices;
import app.chat.Log2;
import app.media.MediaSink;
import app.util3.AudioUtils;

/**
 * The microphone recorder: reads 16-bit mono PCM from AudioRecord on its own thread and hands
 * frames of frameLength samples to the listeners.
 */
public final class MicRecorder extends RecorderBase {
    private int sampleRate;
    private int frameLength;
    private boolean measureLevel;
    private volatile int level;
    private volatile boolean running;
    private volatile boolean recording;
    private Thread thread;

    /** A recorder that runs keeps its format: it takes only its own sample rate. */
    @Override
    public synchronized boolean prepare(int sampleRate, int frameLength, boolean measureLevel, boolean ducking, boolean allowOpus) {
        if (running) {
            return sampleRate == this.sampleRate;
        }
        if (sampleRate <= 0 || frameLength <= 0) {
            return false;
        }
        this.sampleRate = sampleRate;
        this.frameLength = frameLength;
        this.measureLevel = measureLevel;
        return true;
    }

    @Override
    public synchronized void start() {
        if (running || frameLength <= 0) {
            return;
        }
        running = true;
        thread = new Thread(this::record, "mic recorder");
        thread.start();
    }

    /** Ends the recording; the listeners hear onRecordStopped from the recording thread. */
    @Override
    public void stop() {
        Thread t;
        synchronized (this) {
            running = false;
            t = thread;
            thread = null;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public boolean isBluetooth() {
        MediaSink sink = AppServices.getMediaSink();
        return sink != null && sink.getAudioRoute() == MediaSink.Route.BLUETOOTH;
    }

    /** The microphone records (onRecordReady was heard). */
    public boolean isRecording() {
        return recording;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    private void record() {
        AudioRecord recorder = null;
        try {
            int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, frameLength * 4));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log2.logError("(AUDIO) Failed to open the microphone at " + sampleRate + " Hz");
                for (FrameListener l : getListeners()) {
                    l.onRecordFailed();
                }
                return;
            }
            recorder.startRecording();
            // Another app that holds the microphone keeps this recorder from recording.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                for (FrameListener l : getListeners()) {
                    l.onRecordInterrupted();
                }
                return;
            }
            recording = true;
            for (FrameListener l : getListeners()) {
                l.onRecordReady(sampleRate);
            }
            short[] frame = new short[frameLength];
            int pos = 0;
            while (running) {
                int n = recorder.read(frame, pos, frameLength - pos);
                if (n < 0) {
                    Log2.logError("(AUDIO) Microphone read failed (" + n + ")");
                    for (FrameListener l : getListeners()) {
                        l.onRecordError();
                    }
                    return;
                }
                pos += n;
                if (pos == frameLength) {
                    if (measureLevel) {
                        level = levelOf(frame);
                    }
                    for (FrameListener l : getListeners()) {
                        l.onRecordFrame(frame);
                    }
                    frame = new short[frameLength];
                    pos = 0;
                }
            }
            for (FrameListener l : getListeners()) {
                l.onRecordStopped();
            }
        } catch (Throwable t) {
            Log2.logException("(AUDIO) Recorder failed", t);
            for (FrameListener l : getListeners()) {
                l.onRecordFailed();
            }
        } finally {
            running = false;
            recording = false;
            if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                try {
                    recorder.stop();
                } catch (Throwable ignore) {
                }
            }
            AudioUtils.releaseRecorder(recorder);
        }
    }

    /** The frame's peak as 0..100. */
    private static int levelOf(short[] frame) {
        int peak = 0;
        for (short s : frame) {
            peak = Math.max(peak, Math.abs((int) s));
        }
        return peak * 100 / 32768;
    }
}
