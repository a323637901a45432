/*
 * AMR encoder on EncoderBase, fixed at 8000 Hz. startEncoder opens a native encoder and then
 * initializes the processor, encodeFrame passes each PCM frame to native code, and stop frees the
 * handle and appends any final bytes to the output. The handle is set and cleared under the object
 * lock in both start and stop. getFormat reports the frame size and delay through an AgcConfig.
 */
package com.seldezo.platform.audio;

import androidx.annotation.NonNull;
import app.chat.Log2;

public class EncoderAmr extends EncoderBase {

    public EncoderAmr() {
        this.frameSize = 10;
        this.sampleRate = 8000;
        this.delay = 0;
    }

    /**
     * Applies the config's mode through setMode, then stores its max gain in delay, replacing the
     * 0 set just before.
     */
    public EncoderAmr(@NonNull AgcConfig config) {
        this.frameSize = 10;
        this.sampleRate = 8000;
        this.delay = 0;
        this.setMode(config.getMode());
        this.delay = config.getMaxGain();
    }

    @Override
    public final int getId() {
        return 2;
    }

    @Override
    public final String getName() {
        return "amr";
    }

    @Override
    protected final byte[] encodeFrame(short[] data) {
        return this.nativeEncode(this.handle, data, this.frameSamples);
    }

    @Override
    public final int getPacketDurationMs() {
        return 20;
    }

    /**
     * Returns true only when both the native start and the processor initialization succeed; on
     * any failure the output is reset and false is returned.
     */
    @Override
    public final boolean startEncoder(int samples, boolean frse) {
        super.startEncoder(samples, frse);
        synchronized (this) {
            int stage = 1;

            try {
                // frameSize is passed as the modeId argument and samples as the speakersId
                // argument.
                this.handle = this.nativeStart(this.sampleRate, this.frameSize, this.delay, samples);
                int millis = this.getPacketRate();
                int secondsPerPacket;
                if (this.handle > 0) {
                    stage = 2;
                    if (this.processor.initialize(this.sampleRate, this.getPacketSize(), frse, this.agcConfig, this.dtxEnabled)) {
                        this.onStarted();
                        return true;
                    }

                    // Packets per second for the log, e.g. a packet rate of 20 gives 50; a zero or
                    // negative rate logs 0 rather than dividing by zero.
                    secondsPerPacket = millis > 0 ? 1000 / millis : 0;
                    Log2.logError("Failed to start encoder (amr, stage " + stage + "; " + this.sampleRate + " Hz; " + secondsPerPacket + " packets/second); frame size " + 20 + " ms");
                } else {
                    Log2.logError("Failed to start encoder (amr, stage " + stage + "; " + this.sampleRate + " Hz; " + (millis > 0 ? 1000 / millis : 0) + " packets/second); frame size " + 20 + " ms");
                }
            } catch (Throwable ex) {
                Log2.logException("Failed to start encoder (amr; stage " + stage + ")", ex);
            }
        }

        this.output.reset();
        return false;
    }

    @Override
    public final void stop() {
        // The final bytes from the native stop are written to the output only after the lock is
        // released.
        super.stop();
        byte[] end = null;
        synchronized (this) {
            // A handle of 0 means the encoder never started or has already stopped, so a repeated
            // stop skips the native call.
            if (this.handle > 0) {
                try {
                    end = this.nativeStop(this.handle);
                } catch (Throwable ex) {
                    Log2.logException("Failed to stop encoder (amr)", ex);
                }

                this.handle = 0;
            }
        }

        if (end != null) {
            this.output.write(end, 0, end.length);
        }

    }

    /**
     * frameSize is reported as the mode and delay as the max gain, with the sample rate fixed at
     * 8000.
     */
    @Override
    public final AgcConfig getFormat() {
        EncoderFormatInfo format = new EncoderFormatInfo(this.toString());
        format.setFrameSize(this.frameSize);
        format.setDelay(this.delay);
        return format;
    }

    private native int nativeStart(int sampleRate, int modeId, int delayMs, int speakersId);

    private native byte[] nativeStop(int handle);

    private native byte[] nativeEncode(int handle, short[] pcm, int length);

    /**
     * Holds a fixed name and the frame size and delay that getFormat sets.
     */
    private static final class EncoderFormatInfo extends AgcConfig.AgcConfigBase {
        @NonNull
        private final String name;
        private int frameSize;
        private int delay;

        public EncoderFormatInfo(@NonNull String name) {
            this.name = name;
        }

        @Override
        public final int getSampleRate() {
            return 8000;
        }

        @Override
        public final int getMode() {
            return this.frameSize;
        }

        @Override
        public final int getMaxGain() {
            return this.delay;
        }

        @Override
        @NonNull
        public final String toString() {
            return this.name;
        }

        void setFrameSize(int frameSize) {
            this.frameSize = frameSize;
        }

        void setDelay(int delay) {
            this.delay = delay;
        }
    }
}
