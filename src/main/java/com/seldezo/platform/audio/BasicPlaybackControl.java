package com.seldezo.platform.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import app.audio.callbacks.AudioCallbacks;

import app.chat.AppServices;
import app.chat.Log2;
import app.media.MediaSink;
import codec.PlaybackCallback;

/**
 * The player of an audio source (a decoder stream, a wave file): a thread that pulls samples from
 * the source and writes them to an AudioTrack, at the chosen speed (SoundTouch), level and mute
 * state. Positions are counted in samples at the source's rate.
 */
public class BasicPlaybackControl implements PlaybackControl, Runnable {
    protected final AudioSource stream;
    /** Takes the samples instead of an AudioTrack (an output such as a wearable), or null. */
    private final AudioCallbacks output;
    private final Object lock = new Object();
    private AudioTrack track;
    private int sampleRate;
    private int channels = 1;
    private int bufferSize;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean muted;
    private volatile boolean stopped;
    private volatile double speed = 1d;
    private volatile int position;
    private volatile int seekTo = -1;
    private PlaybackCallback callback;
    private Object phrase;
    private String name = "player";

    public BasicPlaybackControl(AudioSource stream) {
        this(stream, null);
    }

    protected BasicPlaybackControl(AudioSource stream, AudioCallbacks output) {
        this.stream = stream;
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
        synchronized (lock) {
            this.channels = channels;
            this.sampleRate = sampleRate;
            if (output != null) {
                return true;
            }
            int config = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int min = AudioTrack.getMinBufferSize(sampleRate, config, AudioFormat.ENCODING_PCM_16BIT);
            int size = Math.max(min, Math.max(bufferSize, sampleRate * channels * 2 * Math.max(bufferMs, 20) / 1000));
            try {
                releaseTrack();
                // The stream of the audio route (speaker, earpiece, bluetooth), as the screens' volume keys take it.
                MediaSink sink = AppServices.getMediaSink();
                int streamType = sink != null ? sink.getCallStreamType() : AudioManager.STREAM_VOICE_CALL;
                track = new AudioTrack(streamType, sampleRate, config, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
                return track.getState() == AudioTrack.STATE_INITIALIZED;
            } catch (Throwable ex) {
                Log2.logException("(AUDIO) Failed to create player " + name, ex);
                track = null;
                return false;
            }
        }
    }

    /** Skips ahead to time ms; a time already played is ignored. */
    @Override
    public void seek(int time) {
        if (sampleRate > 0) {
            seekTo = (int) ((long) time * sampleRate / 1000);
        }
    }

    @Override
    public void setBufferSize(int size) {
        this.bufferSize = size;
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
        synchronized (lock) {
            releaseTrack();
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

    /** Starts playing, or resumes after pause. */
    @Override
    public void start() {
        synchronized (lock) {
            if (running) {
                if (paused) {
                    paused = false;
                    if (track != null) {
                        track.play();
                    }
                    lock.notifyAll();
                }
                return;
            }
            if (track == null && output == null) {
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
            if (running && !paused) {
                paused = true;
                if (track != null) {
                    track.pause();
                }
            }
        }
        stream.notifyPaused();
    }

    @Override
    public void flush() {
        synchronized (lock) {
            if (track != null) {
                track.flush();
            }
        }
    }

    @Override
    public void setSpeed(double speed) {
        this.speed = speed > 0 ? speed : 1d;
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    protected void onRunning(boolean running) {
    }

    @Override
    public void run() {
        SoundTouch tempo = null;
        double tempoSet = 1d;
        stream.notifyStarted();
        if (output != null) {
            output.onStart();
        }
        onRunning(true);
        try {
            synchronized (lock) {
                if (track != null) {
                    track.play();
                }
            }
            while (running) {
                synchronized (lock) {
                    while (paused && running) {
                        lock.wait();
                    }
                }
                short[] samples = stream.readSamples();
                if (samples == null || !running) {
                    break;
                }
                if (seekTo > position) {
                    int skip = Math.min(samples.length, seekTo - position);
                    position += skip;
                    samples = java.util.Arrays.copyOfRange(samples, skip, samples.length);
                }
                int played = samples.length;
                if (speed != tempoSet) {
                    if (tempo == null) {
                        tempo = new SoundTouch();
                        tempo.setChannelCount(channels);
                        tempo.setSampleRateHz(sampleRate);
                    }
                    tempo.setTempoFactor(speed);
                    tempoSet = speed;
                }
                if (tempo != null && samples.length > 0) {
                    samples = tempo.process(samples);
                    if (samples == null) {
                        samples = new short[0];
                    }
                }
                write(samples);
                position += played;
            }
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        } catch (Throwable ex) {
            Log2.logException("(AUDIO) Player " + name + " failed", ex);
        } finally {
            if (tempo != null) {
                tempo.release();
            }
            running = false;
            onRunning(false);
            PlaybackCallback c = callback;
            if (c != null) {
                c.onPlaybackEnded(phrase);
            }
            if (!stopped) {
                stream.notifyEnded();
            }
        }
    }

    private void write(short[] samples) {
        if (samples.length == 0) {
            return;
        }
        // Only a decoder stream has a playback level; other sources play as read.
        int level = stream instanceof AbstractAudioStream ? ((AbstractAudioStream) stream).getVolume() : -1;
        if (muted) {
            samples = new short[samples.length];
        } else if (level >= 0) {
            float factor = AbstractAudioStream.levelToGain(level);
            short[] out = new short[samples.length];
            for (int i = 0; i < samples.length; i++) {
                out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, samples[i] * factor));
            }
            samples = out;
        }
        AudioTrack t = track;
        if (output != null) {
            output.onSamples(samples);
        } else if (t != null) {
            t.write(samples, 0, samples.length);
        }
    }

    private void releaseTrack() {
        if (track != null) {
            try {
                track.release();
            } catch (Throwable ignore) {
            }
            track = null;
        }
    }
}
