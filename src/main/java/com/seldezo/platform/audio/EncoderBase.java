package com.seldezo.platform.audio;

import java.io.ByteArrayOutputStream;

import app.ui.Diagnostics;
import app.ui.Logger;
import codec.Encoder;

/**
 * Base of the encoders: cuts the PCM given to encode into frames of frameSamples, passes them
 * through the processor (AGC or fixed gain) and collects the coded frames in output.
 */
public abstract class EncoderBase implements Encoder {
    /** Codec mode handed to nativeStart (AMR mode, Opus complexity). */
    protected int frameSize;
    protected int sampleRate;
    protected int delay;
    /** Native encoder handle; 0 when not started. */
    protected int handle;
    /** Samples per coded frame. */
    protected int frameSamples;
    protected int framesPerPacket = 1;
    protected boolean dtxEnabled;
    protected AgcConfig agcConfig;
    protected final Processor processor = new Processor();
    protected final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** Gain in dB applied before coding when no AGC is configured. */
    public int gain;
    public boolean online;
    public boolean dtx;
    public Logger logSink;
    public Diagnostics diagnostics;

    private short[] pending;
    private int pendingCount;

    protected abstract byte[] encodeFrame(short[] data);

    public final void setMode(int mode) {
        this.frameSize = mode;
    }

    public final void setFramesPerPacket(int frames) {
        this.framesPerPacket = frames;
    }

    /** A gain in dB for the samples from now on, used when no AGC is configured. */
    public final synchronized void setGain(int gain) {
        this.gain = gain;
        processor.factor = gain != 0 ? (float) Math.pow(10d, gain / 20d) : 1f;
    }

    /** Turns the AGC on or off for the samples from now on (the recorder's AGC setting). */
    public final synchronized void setAgc(boolean on) {
        if (on != (processor.agc != null)) {
            processor.agc = on ? new WebRtcAgc(sampleRate) : null;
        }
    }

    /** Milliseconds of audio in one packet. */
    public final int getPacketRate() {
        return getPacketDurationMs() * framesPerPacket;
    }

    /** Samples in one packet. */
    public final int getPacketSize() {
        return frameSamples * framesPerPacket;
    }

    @Override
    public boolean startEncoder(int samples, boolean frse) {
        synchronized (this) {
            dtxEnabled = dtx;
            frameSamples = sampleRate * getPacketDurationMs() / 1000;
            pending = new short[Math.max(frameSamples, 1)];
            pendingCount = 0;
            output.reset();
        }
        return true;
    }

    protected void onStarted() {
        if (logSink != null) {
            logSink.info("(AUDIO) Started " + getName() + " encoder, " + sampleRate + " Hz, " + getPacketRate() + " ms packets");
        }
    }

    @Override
    public final void encode(short[] pcm) {
        synchronized (this) {
            if (handle <= 0 || pcm == null || frameSamples <= 0) {
                return;
            }
            put(processor.process(pcm));
        }
    }

    private void put(short[] data) {
        if (data != null) {
            for (int pos = 0; pos < data.length; ) {
                int n = Math.min(frameSamples - pendingCount, data.length - pos);
                System.arraycopy(data, pos, pending, pendingCount, n);
                pendingCount += n;
                pos += n;
                if (pendingCount == frameSamples) {
                    byte[] coded = encodeFrame(pending);
                    if (coded != null) {
                        output.write(coded, 0, coded.length);
                    }
                    pendingCount = 0;
                }
            }
        }
    }

    /** Coded bytes since the last call. */
    @Override
    public final synchronized byte[] getData() {
        byte[] data = output.toByteArray();
        output.reset();
        return data;
    }

    /** Hands a partial frame to the native encoder, which codes it when it stops. */
    @Override
    public void stop() {
        synchronized (this) {
            if (handle > 0) {
                put(processor.release());
            }
            if (handle > 0 && pendingCount > 0) {
                byte[] coded = encodeFrame(java.util.Arrays.copyOf(pending, pendingCount));
                if (coded != null) {
                    output.write(coded, 0, coded.length);
                }
            }
            pendingCount = 0;
        }
    }

    /** Level control before coding: WebRtc AGC when a config is given or setAgc turns it on, else a fixed gain. */
    protected final class Processor {
        private WebRtcAgc agc;
        private float factor = 1f;

        public boolean initialize(int sampleRate, int packetSize, boolean frse, AgcConfig config, boolean dtx) {
            if (sampleRate <= 0 || packetSize <= 0) {
                return false;
            }
            agc = config != null || agc != null ? new WebRtcAgc(sampleRate) : null;
            factor = gain != 0 ? (float) Math.pow(10d, gain / 20d) : 1f;
            return true;
        }

        short[] process(short[] pcm) {
            if (agc != null) {
                return agc.process(pcm);
            }
            if (factor == 1f) {
                return pcm;
            }
            short[] out = new short[pcm.length];
            for (int i = 0; i < pcm.length; i++) {
                float v = pcm[i] * factor;
                out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            }
            return out;
        }

        /** Ends the AGC and returns the samples it still held. */
        short[] release() {
            WebRtcAgc ended = agc;
            agc = null;
            return ended != null ? ended.flush() : null;
        }
    }
}
