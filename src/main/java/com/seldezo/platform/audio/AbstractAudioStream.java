/*
 * Base for decoded audio streams: subclasses supply decodeSamples, and readSamples hands each
 * decoded block through while watching for clipped samples. Transport calls (start, pause, seek,
 * speed, mute, flush) are forwarded to a PlaybackControl that setStatusListener or setAudioFocus
 * installs, so one of those must run first, because player starts out null. Decoder events are
 * relayed to the listener by notifyStarted, notifyPaused and notifyEnded, together with the
 * caller's context object. Seekability and time mapping come from an optional PositionMapper.
 */
package com.seldezo.platform.audio;

import app.audio.callbacks.AudioDevice;
import app.chat.StatusListener;

import codec.Decoder;
import codec.DecoderCallback;
import codec.PlaybackCallback;

import media.PositionMapper;

public abstract class AbstractAudioStream implements Decoder, AudioSource {

    protected boolean active;
    protected int sampleRate;
    protected int channels;
    /**
     * Stored gain, kept within -40..40 by setGain.
     */
    protected int gain;
    /** Playback level 0..100 (see levelToGain); -1 plays at the decoded level. */
    protected int volume = -1;
    protected PlaybackControl player;
    protected DecoderCallback callback;
    protected PositionMapper positionMapper;
    /**
     * Opaque value set by setContext and handed back with each callback event.
     */
    protected Object context;
    protected StatusListener statusListener;
    protected AudioDevice audioDevice;
    protected boolean agcEnabled;
    /**
     * Latches true on the first full-scale sample seen by readSamples; this class never clears it.
     */
    protected boolean overloaded;

    protected abstract short[] decodeSamples();

    @Override
    public final void setListener(DecoderCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void setContext(Object context) {
        this.context = context;
    }

    @Override
    public final Object getContext() {
        return context;
    }

    @Override
    public final void setName(String name) {
        // A null name is ignored, leaving the player's name unchanged.
        if (name == null) {
            return;
        }
        // The field is read once so a concurrent player swap can't null it between the check and
        // the call.
        PlaybackControl player = this.player;
        if (player != null) {
            player.setName(name);
        }
    }

    @Override
    public final void setGain(int gain) {
        // Clamps to -40..40: for example 55 is stored as 40 and -90 as -40.
        if (gain < -40) {
            gain = -40;
        } else if (gain > 40) {
            gain = 40;
        }
        this.gain = gain;
    }

    @Override
    public final void setVolume(int level) {
        this.volume = level;
    }

    final int getVolume() {
        return volume;
    }

    @Override
    public final short[] readSamples() {
        short[] samples = decodeSamples();
        // The scan is skipped once overloaded is set, so after the first clip each block is
        // returned without the extra pass.
        if (samples != null && !overloaded) {
            for (short sample : samples) {
                // A sample at either 16-bit extreme (32767 or -32768) counts as clipping; one such
                // sample is enough, so the loop stops there.
                if (sample == Short.MAX_VALUE || sample == Short.MIN_VALUE) {
                    overloaded = true;
                    break;
                }
            }
        }
        return samples;
    }

    /** Set before the decoder starts (IncomingMessage): installs the player, which plays here. */
    @Override
    public final void setAudioFocus(AudioDevice device) {
        this.audioDevice = device;
        // Passing null drops any status listener, so a player created here is a
        // BasicPlaybackControl; an existing player that already has no listener is kept.
        setStatusListener(null);
    }

    @Override
    public final void setAgc(boolean enabled) {
        this.agcEnabled = enabled;
    }

    @Override
    public final boolean isOverloaded() {
        return overloaded;
    }

    @Override
    public final int getBufferSize() {
        return channels;
    }

    @Override
    public final void restart() {
        // player must already be installed; it is null until setStatusListener or setAudioFocus
        // runs, as for every forwarded call below.
        player.flush();
        player.start();
    }

    @Override
    public final byte[] getRawBytes() {
        return null;
    }

    @Override
    public final void flush() {
        player.flush();
    }

    @Override
    public final void setSpeed(double speed) {
        player.setSpeed(speed);
    }

    @Override
    public final boolean isSeekable() {
        // Read once into a local so a concurrent change can't null it between the check and the
        // call.
        PositionMapper mapper = positionMapper;
        return mapper != null && mapper.isSeekable();
    }

    @Override
    public final void seek(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            player.seek(position);
        }
    }

    @Override
    public final int getPosition() {
        return player.getPosition();
    }

    @Override
    public final void setMuted(boolean muted) {
        player.setMuted(muted);
    }

    @Override
    public void onBufferLevel(int level) { }

    @Override
    public final int getTime() {
        int result = 0;
        PositionMapper mapper = positionMapper;
        if (mapper != null) {
            // With no mapper the time stays 0.
            result = mapper.mapPosition(player.getPosition());
        }
        return result;
    }

    @Override
    public final boolean isActive() {
        return active;
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        // The player is replaced when none exists or the listener changes: no listener gives a
        // BasicPlaybackControl, and any other listener gives a StatusTask. The old player is stopped after
        // the lock is released.
        PlaybackControl replaced = null;
        synchronized (this) {
            PlaybackControl old = player;
            // The listener is compared by reference, so passing the same instance again keeps the
            // current player and its state.
            if (old == null || listener != statusListener) {
                statusListener = listener;
                if (listener == null) {
                    player = new BasicPlaybackControl(this);
                } else {
                    player = new StatusTask(this, listener);
                }
                replaced = old;
            }
        }
        if (replaced != null) {
            replaced.stop();
        }
    }

    @Override
    public final void setCallback(PlaybackCallback callback, Object phrase) {
        player.setCallback(callback, phrase);
    }

    @Override
    public final void start() {
        player.start();
    }

    @Override
    public final void pause() {
        player.pause();
    }

    @Override
    public final void notifyStarted() {
        // Copied to a local so a concurrent setListener(null) between the check and the call can't
        // cause a NullPointerException; notifyPaused and notifyEnded do the same.
        DecoderCallback callback = this.callback;
        if (callback != null) {
            callback.onDecoderStarted(this, context);
        }
    }

    @Override
    public final void notifyPaused() {
        DecoderCallback callback = this.callback;
        if (callback != null) {
            callback.onDecoderPaused(this, context);
        }
    }

    @Override
    public final void notifyEnded() {
        DecoderCallback callback = this.callback;
        if (callback != null) {
            callback.onDecoderStopped(this, context);
        }
    }

    // Converts a level to a linear gain factor: 0.4 dB per step, offset by -40 dB
    public static float levelToGain(int level) {
        // Level 100 gives 0 dB, a factor of 1.0; level 50 gives -20 dB, a factor of 0.1; level 0
        // gives -40 dB, a factor of 0.01, since dB over 20 is the amplitude exponent.
        double v = 0.4D * level - 40;
        return (float)Math.pow(10D, v / 20D);
    }
}
