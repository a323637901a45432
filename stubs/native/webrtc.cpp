/* Stand-in for the app's native library (libseldezo): the voice activity natives of
 * com.seldezo.platform.audio.WebRtcVad and the gain control natives of WebRtcAgc, handed on to
 * libwebrtc-audio-processing (its AudioProcessing C++ API: voice_detection and gain_control in
 * adaptive digital mode). Audio goes through in 10 ms frames. */
#include <vector>
#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include "handles.h"

using webrtc::AudioProcessing;

namespace {

struct Apm {
    AudioProcessing *apm;
};

AudioProcessing *create_apm()
{
    webrtc::Config config;
    // The experimental AGC drives an analog mic level; the digital mode here has none.
    config.Set<webrtc::ExperimentalAgc>(new webrtc::ExperimentalAgc(false));
    return AudioProcessing::Create(config);
}

// Runs one 10 ms frame of rate Hz through apm, in place.
bool run_frame(AudioProcessing *apm, short *samples, int frame, int rate)
{
    std::vector<float> buf(frame);
    for (int i = 0; i < frame; i++) {
        buf[i] = samples[i] / 32768.0f;
    }
    float *ch[1] = {buf.data()};
    webrtc::StreamConfig sc(rate, 1);
    if (apm->ProcessStream(ch, sc, sc, ch) != AudioProcessing::kNoError) {
        return false;
    }
    for (int i = 0; i < frame; i++) {
        float v = buf[i] * 32768.0f;
        samples[i] = v > 32767 ? 32767 : v < -32768 ? -32768 : (short)v;
    }
    return true;
}

}

extern "C" {

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WebRtcVad_newInstance(JNIEnv *, jclass)
{
    AudioProcessing *apm = create_apm();
    if (!apm) {
        return 0;
    }
    apm->voice_detection()->Enable(true);
    int h = handle_put(apm);
    if (!h) {
        delete apm;
    }
    return h;
}

/* mode is the VAD aggressiveness, 0 (least) to 3 (most). */
JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_WebRtcVad_setMode(JNIEnv *, jobject, jint handle, jint mode)
{
    AudioProcessing *apm = static_cast<AudioProcessing *>(handle_get(handle));
    if (apm) {
        mode = mode < 0 ? 0 : mode > 3 ? 3 : mode;
        apm->voice_detection()->set_likelihood(static_cast<webrtc::VoiceDetection::Likelihood>(3 - mode));
    }
}

/* The caller (VoxController) passes the sample count and the sample rate after the array. Returns
 * 1 when any 10 ms frame holds voice, 0 when none does, -1 on error. */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WebRtcVad_process(JNIEnv *env, jobject, jint handle,
        jshortArray samples, jint length, jint sampleRate)
{
    AudioProcessing *apm = static_cast<AudioProcessing *>(handle_get(handle));
    int frame = sampleRate / 100;
    if (!apm || !samples || frame <= 0) {
        return -1;
    }
    int n = env->GetArrayLength(samples);
    if (length < n) {
        n = length < 0 ? 0 : length;
    }
    std::vector<short> buf(n);
    env->GetShortArrayRegion(samples, 0, n, buf.data());
    int voice = 0;
    for (int pos = 0; pos + frame <= n; pos += frame) {
        if (!run_frame(apm, buf.data() + pos, frame, sampleRate)) {
            return -1;
        }
        if (apm->voice_detection()->stream_has_voice()) {
            voice = 1;
        }
    }
    return voice;
}

/* targetDB is the target level in dB below full scale (0..31). */
JNIEXPORT jlong JNICALL Java_com_seldezo_platform_audio_WebRtcAgc_newAgc(JNIEnv *, jobject, jint sampleRate,
        jint targetDB)
{
    if (sampleRate < 8000) {
        return 0;
    }
    AudioProcessing *apm = create_apm();
    if (!apm) {
        return 0;
    }
    webrtc::GainControl *gc = apm->gain_control();
    if (gc->set_mode(webrtc::GainControl::kAdaptiveDigital) != 0 ||
            gc->set_target_level_dbfs(targetDB < 0 ? 0 : targetDB > 31 ? 31 : targetDB) != 0 ||
            gc->enable_limiter(true) != 0 || gc->Enable(true) != 0) {
        delete apm;
        return 0;
    }
    return reinterpret_cast<jlong>(new Apm{apm});
}

/* Processes every whole 10 ms block of buffer (80 samples at 8000 Hz, 160 at 16000 Hz) and
 * returns those samples; the rest is left to the caller. captureLevel is not used in digital
 * mode. */
JNIEXPORT jshortArray JNICALL Java_com_seldezo_platform_audio_WebRtcAgc_applyGain(JNIEnv *env, jobject, jlong handle,
        jint sampleRate, jshortArray buffer, jintArray)
{
    Apm *a = reinterpret_cast<Apm *>(handle);
    int frame = sampleRate / 100;
    if (!a || !buffer || frame <= 0) {
        return NULL;
    }
    int n = env->GetArrayLength(buffer);
    n -= n % frame;
    std::vector<short> buf(n + 1);
    env->GetShortArrayRegion(buffer, 0, n, buf.data());
    for (int pos = 0; pos < n; pos += frame) {
        if (!run_frame(a->apm, buf.data() + pos, frame, sampleRate)) {
            return NULL;
        }
    }
    return new_short_array(env, buf.data(), n);
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_WebRtcAgc_destroyAgc(JNIEnv *, jobject, jlong handle)
{
    Apm *a = reinterpret_cast<Apm *>(handle);
    if (a) {
        delete a->apm;
        delete a;
    }
}

}
