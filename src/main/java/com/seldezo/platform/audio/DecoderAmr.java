/*
 * AMR decoder stream that starts a native decoder in a background operation, pulls packets from a
 * DecoderCallback, decodes them into short samples and configures the player. The native decoder
 * handle lives in the sampleRate field, and the active flag coordinates start, decode and stop.
 * The handle is set, used and freed under the object lock, so stop cannot free it while a start or
 * a decode is still using it. Failures at each stage are logged and reported through
 * onDecoderError.
 */
package com.seldezo.platform.audio;

import app.chat.Log2;
import app.core2.TimerManager;
import app.util2.ListUtils;

import codec.DecoderCallback;
import media.PositionMapper;

public class DecoderAmr extends AbstractAudioStream {

    /**
     * One-byte pattern that getSilence copies once for each frame.
     */
    private static final byte[] silenceBytes = new byte[] {124};
    private boolean dtxEnabled;

    DecoderAmr() {}

    @Override
    public final String getName() {
        return "amr";
    }

    @Override
    public final void setDtxEnabled(boolean enabled) {
        this.dtxEnabled = enabled;
    }

    /**
     * Turns a buffer duration in ms into a frame count with truncating division, e.g. 60 gives 3
     * and 50 gives 2; the count is stored in channels.
     */
    @Override
    public final void onBufferLevel(int bufferDelta) {
        // One AMR frame covers 20 ms
        this.channels = bufferDelta / 20;
    }

    /**
     * Clearing active before taking the lock lets a start operation still in progress see the stop
     * and free its own handle; the stored handle is reset to 0 once freed.
     */
    @Override
    public final void stop() {
        this.active = false;
        synchronized (this) {
            try {
                this.nativeStop(this.sampleRate);
            } catch (Throwable ex) {
                Log2.logException("Failed to stop decoder (amr)", ex);
            }

            this.sampleRate = 0;
        }

        this.player.stop();
    }

    /**
     * Returns one silence byte per frame, e.g. 3 frames gives a 3-byte array, or null when the
     * frame count is zero or negative.
     */
    @Override
    public final byte[] getSilence() {
        int silenceCount = this.channels;
        if (silenceCount > 0) {
            int silenceSize = 1 * silenceCount;
            byte[] silence = ListUtils.newByteArray(silenceSize);

            for(int i = 0; i < this.channels; ++i) {
                System.arraycopy(silenceBytes, 0, silence, i * 1, 1);
            }

            return silence;
        } else {
            return null;
        }
    }

    /**
     * A call made while already active starts nothing and reports an error through the callback at
     * once.
     */
    @Override
    public final void startDecoder(byte[] header, int gain, boolean usePositionMapper) {
        this.gain = gain;
        synchronized (this) {
            if (!this.active) {
                this.active = true;
                TimerManager.getInstance().runOperation(() -> {
                    // Stage number used in the exception log: 1 while the native decoder starts, 2
                    // once a valid handle exists.
                    int position = 1;

                    try {
                        int handle = DecoderAmr.this.nativeStart(gain);
                        // stop may have run while nativeStart was working; in that case the new
                        // handle is freed here rather than kept.
                        synchronized (DecoderAmr.this) {
                            if (!DecoderAmr.this.active) {
                                if (handle > 0) {
                                    DecoderAmr.this.nativeStop(handle);
                                }
                                return;
                            }
                            DecoderAmr.this.sampleRate = handle;
                        }
                        if (handle > 0) {
                            position = 2;
                            int natSampleRate = DecoderAmr.this.nativeGetSampleRate(handle);
                            DecoderAmr.this.positionMapper = usePositionMapper ? new PositionMapper(natSampleRate) : null;
                            // The buffer passed to the player is the frame count times 20 ms, e.g.
                            // 3 frames gives 60.
                            if (DecoderAmr.this.player.configure(1, natSampleRate, 16, DecoderAmr.this.channels * 20, DecoderAmr.this.dtxEnabled)) {
                                DecoderCallback callback = DecoderAmr.this.callback;
                                if (callback != null) {
                                    callback.onDecoderReady(DecoderAmr.this, DecoderAmr.this.context);
                                }
                                return;
                            }

                            Log2.logError("Failed to start player (amr, " + natSampleRate + " Hz; " + DecoderAmr.this.channels + " frames/packet); packet size 20 ms");
                        } else {
                            Log2.logError("Failed to start decoder (amr)");
                        }
                    } catch (Throwable ex) {
                        Log2.logException("Failed to start decoder (amr, stage " + position + ")", ex);
                    }

                    // Reached only after a failure, because a successful start returns above.
                    DecoderCallback callback = DecoderAmr.this.callback;
                    if (callback != null) {
                        callback.onDecoderError(DecoderAmr.this, DecoderAmr.this.context);
                    }
                }, "amr decoder");
                return;
            }
        }

        DecoderCallback callback = this.callback;
        if (callback != null) {
            callback.onDecoderError(this, this.context);
        }
    }

    /**
     * Returns null when inactive, when no callback is set or when the callback has no packet; a
     * null packet returns at once, so each call fetches at most one packet.
     */
    @Override
    protected final short[] decodeSamples() {
        byte[] data = null;

        while(this.active && data == null) {
            DecoderCallback callback = this.callback;
            if (callback != null) {
                data = callback.nextPacket(this, this.context);
            } else {
                data = null;
            }

            if (data == null) {
                return null;
            }
        }

        // active is checked again because stop may have run while the packet was being fetched.
        synchronized (this) {
            if (!this.active) {
                return null;
            }
            try {
                short[] decoded = this.nativeDecode(this.sampleRate, data, this.gain);
                PositionMapper positionMapper = this.positionMapper;
                if (positionMapper != null) {
                    positionMapper.process(decoded);
                }

                return decoded;
            } catch (Throwable ex) {
                // The error is reported outside the lock
            }
        }

        DecoderCallback callback = this.callback;
        if (callback != null) {
            callback.onDecoderError(this, this.context);
        }
        return null;
    }

    private native short[] nativeDecode(int handle, byte[] data, int gain);

    private native int nativeStart(int gain);

    private native int nativeGetSampleRate(int handle);

    private native void nativeStop(int handle);
}
