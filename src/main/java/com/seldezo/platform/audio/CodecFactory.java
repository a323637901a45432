/*
 * Builds decoders and encoders for the two supported codec ids from user settings, returning null
 * for any other id. Decoders get a playback volume derived from the automatic-gain settings.
 * Encoders take values from an AgcConfig when one is given, otherwise from settings clamped to
 * fixed ranges; both paths then copy the contacts store's online state, the DTX setting, and the
 * global log sink and diagnostics. createEncoder and createEncoderForFrameMs both funnel into
 * buildEncoder.
 */
package com.seldezo.platform.audio;

import app.chat.AppServices;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import codec.Decoder;
import codec.Encoder;

import app.settings2.ConfigAccess;

import app.core2.AppState;

import app.core.EmulatorDetector;

import app.ui.AppGlobals;

import app.media.MediaSink;

import app.messaging.MessagingContext;

// Codec ids: 2 = AMR, 4 = Opus
public final class CodecFactory implements codec.CodecSource {
    @NonNull
    private final ConfigAccess settings;

    public CodecFactory(@NonNull ConfigAccess settings) {
        this.settings = settings;
    }
    @Override
    public final Decoder createDecoder(int id) {
        Decoder result = null;
        switch (id) {
            case 2:
                result = new DecoderAmr();
                break;
            case 4:
                result = new DecoderOpus();
                break;
        }
        if (result != null) {
            // Stays -1 unless automatic gain is enabled; then it is the amplifier setting clamped
            // to 0..100, so 150 becomes 100 and -5 becomes 0.
            int gain = -1;
            if (settings.playbackAutomaticGainEnabledEntry().getValue()) {
                gain = settings.playbackAmplifierGainEntry().getValue();
                gain = Math.max(0, Math.min(100, gain));
            }

            result.setVolume(gain);
        }

        return result;
    }

    @Override
    public final int supportedCodecs() {
        // AMR (2) and Opus (4), the ids createDecoder knows.
        return 2 | 4;
    }
    @Override
    public final int getMediumQuality() {
        return 2;
    }
    @Override
    public final int getHighQuality() {
        return 6;
    }
    @Override
    public final int getLowQuality() {
        return 4;
    }
    @Override
    public final Encoder createEncoder(int id, @Nullable AgcConfig agcConfig) {
        // A frame duration of 0 matches none of buildEncoder's cases, so the Opus defaults come
        // out as 2 frames per packet and 8000 Hz.
        return buildEncoder(id, 0, agcConfig);
    }

    @Override
    public final Encoder createEncoderForFrameMs(int id, int ms) {
        // Always takes the settings path, since no AgcConfig is passed.
        return buildEncoder(id, ms, null);
    }

    public final Encoder buildEncoder(int id, int ms, @Nullable AgcConfig agcConfig) {
        EncoderBase result = null;
        switch (id) {
            case 2:
                if (agcConfig != null) {
                    result = new EncoderAmr(agcConfig);
                } else {
                    int frames = settings.amrFramesPerPacketEntry().getValue();
                    result = new EncoderAmr();
                    // Frames per packet are clamped to 1..10.
                    result.setFramesPerPacket(Math.min(10, Math.max(1, frames)));
                    result.gain = settings.recordAmplifierGainEntry().getValue();
                }
                MessagingContext context = AppState.getContactsStore();
                result.online = context != null && context.isOnline3();
                result.dtx = settings.isDtxEnabled().getValue();
                break;
            case 4:
                if (agcConfig != null) {
                    result = new EncoderOpus();
                    result.setFramesPerPacket(agcConfig.getMode());
                    result.gain = agcConfig.getMaxGain();
                    ((EncoderOpus) result).setFrameMs(agcConfig.getTargetDb());
                    ((EncoderOpus) result).setSampleRate(agcConfig.getSampleRate());
                } else {
                    int frames = settings.opusFramesPerPacketEntry().getValue();
                    result = new EncoderOpus();
                    if (frames <= 0) {
                        // A non-positive setting picks a default from the frame duration: 1 for
                        // 40, 80 or 100 ms, otherwise 2.
                        frames = ms == 40 || ms == 80 || ms == 100 ? 1 : 2;
                    }
                    frames = Math.min(20, Math.max(1, frames));
                    int frameMs = settings.opusFrameSizeEntry().getValue();
                    // Caps a packet at 120 ms of audio: with 20 ms frames at most 6 frames fit, so
                    // a setting of 10 becomes 6. A frame size of 0 would throw ArithmeticException
                    // here.
                    int maxFrames = 120 / frameMs;
                    result.setFramesPerPacket(Math.min(maxFrames, frames));
                    ((EncoderOpus) result).setFrameMs(settings.opusFrameSizeEntry().getValue());
                    // The rate is pinned to 8000 Hz on an emulator, when the fixed-rate setting is
                    // on, or on a Bluetooth route unless Bluetooth adaptive mode is enabled.
                    boolean fixed = EmulatorDetector.isEmulator() || settings.isFixedSampleRate().getValue();
                    if (!fixed) {
                        MediaSink sink = AppServices.getMediaSink();
                        fixed = sink != null && sink.getAudioRoute() == MediaSink.Route.BLUETOOTH && !settings.isBluetoothAdaptive().getValue();
                    }
                    int rate = 8000;
                    if (!fixed) {
                        rate = settings.opusSampleRateEntry().getValue();
                        if (rate <= 0) {
                            // Defaults for a non-positive setting: 100 ms gives 24000, 20, 40 or
                            // 80 ms give 16000, anything else 8000; for example ms 40 gives 16000.
                            if (ms == 100) rate = 24000;
                            else if (ms == 20 || ms == 40 || ms == 80) rate = 16000;
                            else rate = 8000;
                        }
                        // Clamps to 8000..48000, so 96000 becomes 48000.
                        rate = Math.min(48000, Math.max(8000, rate));
                    }
                    ((EncoderOpus) result).setSampleRate(rate);
                    result.gain = settings.recordAmplifierGainEntry().getValue();
                }
                MessagingContext messagingContext = AppState.getContactsStore();
                result.online = messagingContext != null && messagingContext.isOnline3();
                result.dtx = settings.isDtxEnabled().getValue();
                break;
        }
        if (result != null) {
            // Attached to every encoder built, from either path.
            result.logSink = AppGlobals.getLogSink();
            result.diagnostics = AppGlobals.getDiagnostics();
        }
        return result;
    }
    @Override
    public final String getCodecName(int id) {
        // Names match the ids createDecoder and buildEncoder accept; any other id gives null.
        switch (id) {
            case 2:
                return "amr";
            case 4:
                return "opus";
            default:
                return null;
        }
    }
}
