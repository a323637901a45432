package com.seldezo.platform.audio;

import androidx.annotation.NonNull;
import app.chat.Log2;

/**
 * Opus encoder, the twin of EncoderAmr: the rate (8000 to 48000 Hz) and the frame length in ms
 * are set by CodecFactory; frameSize reaches nativeStart as the encoder complexity. The native
 * encoder is started and stopped under this object's monitor.
 */
public class EncoderOpus extends EncoderBase {
    private int frameMs = 20;

    public EncoderOpus() {
        this.frameSize = 10;
        this.sampleRate = 16000;
    }

    public final void setFrameMs(int frameMs) {
        this.frameMs = frameMs;
    }

    public final void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public final int getId() {
        return 4;
    }

    @Override
    public final String getName() {
        return "opus";
    }

    @Override
    protected final byte[] encodeFrame(short[] data) {
        return this.nativeEncode(this.handle, data, this.frameSamples);
    }

    @Override
    public final int getPacketDurationMs() {
        return this.frameMs;
    }

    @Override
    public final boolean startEncoder(int samples, boolean frse) {
        super.startEncoder(samples, frse);
        synchronized (this) {
            int stage = 1;
            try {
                this.handle = this.nativeStart(this.sampleRate, this.frameSize, this.frameMs, samples);
                int millis = this.getPacketRate();
                if (this.handle > 0) {
                    stage = 2;
                    if (this.processor.initialize(this.sampleRate, this.getPacketSize(), frse, this.agcConfig, this.dtxEnabled)) {
                        this.onStarted();
                        return true;
                    }
                }
                Log2.logError("Failed to start encoder (opus, stage " + stage + "; " + this.sampleRate + " Hz; " + (millis > 0 ? 1000 / millis : 0) + " packets/second); frame size " + this.frameMs + " ms");
            } catch (Throwable ex) {
                Log2.logException("Failed to start encoder (opus; stage " + stage + ")", ex);
            }
        }
        this.output.reset();
        return false;
    }

    @Override
    public final void stop() {
        super.stop();
        byte[] end = null;
        synchronized (this) {
            if (this.handle > 0) {
                try {
                    end = this.nativeStop(this.handle);
                } catch (Throwable ex) {
                    Log2.logException("Failed to stop encoder (opus)", ex);
                }
                this.handle = 0;
            }
        }
        if (end != null) {
            this.output.write(end, 0, end.length);
        }
    }

    @Override
    public final AgcConfig getFormat() {
        return new EncoderFormatInfo(this.toString(), this.sampleRate, this.frameSize, this.gain);
    }

    private native int nativeStart(int sampleRate, int modeId, int frameMs, int speakersId);

    private native byte[] nativeStop(int handle);

    private native byte[] nativeEncode(int handle, short[] pcm, int length);

    private static final class EncoderFormatInfo extends AgcConfig.AgcConfigBase {
        @NonNull
        private final String name;
        private final int sampleRate;
        private final int mode;
        private final int maxGain;

        EncoderFormatInfo(@NonNull String name, int sampleRate, int mode, int maxGain) {
            this.name = name;
            this.sampleRate = sampleRate;
            this.mode = mode;
            this.maxGain = maxGain;
        }

        @Override
        public final int getSampleRate() {
            return this.sampleRate;
        }

        @Override
        public final int getMode() {
            return this.mode;
        }

        @Override
        public final int getMaxGain() {
            return this.maxGain;
        }

        @Override
        @NonNull
        public final String toString() {
            return this.name;
        }
    }
}
