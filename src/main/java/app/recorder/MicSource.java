package app.recorder;

import app.audio.callbacks.AudioCallbacks;
import app.chat.Log2;
import codec.Encoder;
import com.seldezo.platform.audio.EncoderBase;
import com.seldezo.platform.audio.FrameListener;
import com.seldezo.platform.audio.MicRecorder;
import com.seldezo.platform.audio.RecorderBase;

/**
 * A voice message's audio from a recorder: the recorder's frames, coded by the encoder, go to the
 * listener one packet at a time. The recorder opens when the listener is set and reports
 * onRecorderStarted once it records; its packets go on from start() until stop().
 */
public final class MicSource implements AudioSource, FrameListener {
    private final RecorderBase recorder;
    private final Encoder encoder;
    private final int sampleRate;
    private final int packetMs;
    private volatile BufferSlice listener;
    private volatile AudioCallbacks callback;
    private volatile boolean delivering;
    private volatile boolean stopped;
    private boolean opened;
    /** PCM of the packet being filled; the encoder takes it a whole packet at a time. */
    private final short[] pending;
    private int pendingCount;
    /** Audio recorded before the message started (VOX), sent first. */
    private short[] preRoll;

    public MicSource(RecorderBase recorder, Encoder encoder) {
        this.recorder = recorder;
        this.encoder = encoder;
        this.sampleRate = encoder.getFormat().getSampleRate();
        this.packetMs = (encoder instanceof EncoderBase) ? ((EncoderBase) encoder).getPacketRate() : encoder.getPacketDurationMs();
        this.pending = new short[Math.max(1, sampleRate * packetMs / 1000)];
    }

    /** Audio from before the message started; it goes out first once start() is called. */
    public synchronized void preRoll(short[] samples) {
        preRoll = (preRoll == null) ? samples.clone() : app.core2.ArrayUtils.concat(preRoll, samples);
    }

    @Override
    public void setListener(BufferSlice listener) {
        this.listener = listener;
        boolean failed = false;
        boolean recording = false;
        synchronized (this) {
            if (opened || stopped || listener == null) {
                return;
            }
            opened = true;
            recorder.addListener(this);
            if (encoder.startEncoder(0, false) && recorder.prepare(sampleRate, pending.length, true, true, true)) {
                // A recorder that already records (VOX's) reports no ready again.
                recording = (recorder instanceof MicRecorder) && ((MicRecorder) recorder).isRecording();
                recorder.start();
            } else {
                Log2.logError("(AUDIO) Failed to start the " + getName() + " recorder");
                failed = true;
            }
        }
        if (failed) {
            onRecordFailed();
        } else if (recording) {
            onRecordReady(sampleRate);
        }
    }

    @Override
    public void setCallback(AudioCallbacks callback) {
        this.callback = callback;
    }

    /** The encoder's AGC sets the level when it is on; otherwise the encoder amplifies by the gain. */
    @Override
    public boolean applyGain(int gain, boolean enabled) {
        if (!(encoder instanceof EncoderBase)) {
            return false;
        }
        ((EncoderBase) encoder).setAgc(enabled);
        if (enabled) {
            return false;
        }
        ((EncoderBase) encoder).setGain(gain);
        return true;
    }

    @Override
    public void start() {
        short[] early;
        synchronized (this) {
            early = preRoll;
            preRoll = null;
            delivering = true;
        }
        if (early != null) {
            onRecordFrame(early);
        }
    }

    /** Closes the recorder and the encoder; nothing more reaches the listener. */
    @Override
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
            delivering = false;
        }
        recorder.removeListener(this);
        recorder.stop();
        encoder.stop();
    }

    @Override
    public String getName() {
        return encoder.getName();
    }

    /** The codecs describe themselves in their packets: the header is empty. */
    @Override
    public byte[] getHeader() {
        return new byte[0];
    }

    @Override
    public int getFrameDurationMs() {
        return packetMs;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getPacketsPerSecond() {
        return packetMs > 0 ? 1000 / packetMs : 0;
    }

    @Override
    public int getProgress() {
        return recorder.getLevel();
    }

    @Override
    public void onRecordReady(int sampleRate) {
        AudioCallbacks c = callback;
        if (c != null) {
            c.onStart();
        }
        BufferSlice l = listener;
        if (l != null && !stopped) {
            l.onRecorderStarted();
        }
    }

    @Override
    public void onRecordFrame(short[] frame) {
        AudioCallbacks c = callback;
        if (c != null) {
            c.onSamples(frame);
            c.onVolumeChange(recorder.getLevel());
        }
        BufferSlice l = listener;
        if (!delivering || l == null) {
            return;
        }
        for (int pos = 0; pos < frame.length; ) {
            byte[] packet = null;
            synchronized (this) {
                int n = Math.min(pending.length - pendingCount, frame.length - pos);
                System.arraycopy(frame, pos, pending, pendingCount, n);
                pendingCount += n;
                pos += n;
                if (pendingCount == pending.length) {
                    pendingCount = 0;
                    encoder.encode(pending);
                    packet = encoder.getData();
                }
            }
            if (packet != null && packet.length > 0 && delivering) {
                l.appendAudio(packet, 0, packet.length);
            }
        }
    }

    @Override
    public void onRecordPaused() {
        BufferSlice l = listener;
        if (l != null && !stopped) {
            l.onIdle();
        }
    }

    @Override
    public void onRecordStopped() {
        BufferSlice l = listener;
        if (l != null && !stopped) {
            l.onStopped();
        }
    }

    @Override
    public void onRecordError() {
        onRecordFailed();
    }

    @Override
    public void onRecordInterrupted() {
        BufferSlice l = listener;
        if (l != null && !stopped) {
            l.onInterrupted();
        }
    }

    @Override
    public void onRecordFailed() {
        BufferSlice l = listener;
        if (l != null && !stopped) {
            l.onClosed();
        }
    }
}
