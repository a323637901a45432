/* Stand-in for the app's native library (libseldezo): the resampler natives of
 * com.seldezo.platform.audio.AudioConverter and the noise suppression natives of Rnn, handed on
 * to libspeexdsp (speex_resampler and speex_preprocess). */
#include <stdlib.h>
#include <string.h>
#include <speex/speex_preprocess.h>
#include <speex/speex_resampler.h>
#include "handles.h"

typedef struct {
    SpeexResamplerState *st;
    int in;
    int out;
} Resampler;

typedef struct {
    SpeexPreprocessState *st;
    int frame;
} Denoiser;

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_AudioConverter_newInstance(JNIEnv *env, jobject self,
        jint sampleRateIn, jint sampleRateOut)
{
    (void)env; (void)self;
    if (sampleRateIn <= 0 || sampleRateOut <= 0) {
        return 0;
    }
    int err = 0;
    Resampler *r = calloc(1, sizeof(Resampler));
    if (!r) {
        return 0;
    }
    r->in = sampleRateIn;
    r->out = sampleRateOut;
    r->st = speex_resampler_init(1, sampleRateIn, sampleRateOut, SPEEX_RESAMPLER_QUALITY_VOIP, &err);
    int h = r->st ? handle_put(r) : 0;
    if (!h) {
        if (r->st) {
            speex_resampler_destroy(r->st);
        }
        free(r);
    }
    return h;
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_AudioConverter_deleteInstance(JNIEnv *env, jobject self,
        jint id)
{
    (void)env; (void)self;
    Resampler *r = handle_take(id);
    if (!r) {
        return -1;
    }
    speex_resampler_destroy(r->st);
    free(r);
    return 0;
}

/* Returns the samples resampled so far; the filter keeps a short history between calls. */
JNIEXPORT jshortArray JNICALL Java_com_seldezo_platform_audio_AudioConverter_process(JNIEnv *env, jobject self,
        jint id, jshortArray samples)
{
    (void)self;
    Resampler *r = handle_get(id);
    if (!r || !samples) {
        return NULL;
    }
    int n = (*env)->GetArrayLength(env, samples);
    int cap = (int)((long long)n * r->out / r->in) + 64;
    short *in = malloc((size_t)n * sizeof(short));
    short *out = malloc((size_t)cap * sizeof(short));
    int done = 0;
    if (in && out) {
        (*env)->GetShortArrayRegion(env, samples, 0, n, in);
        int used = 0;
        while (used < n && done < cap) {
            spx_uint32_t in_len = n - used, out_len = cap - done;
            if (speex_resampler_process_int(r->st, 0, in + used, &in_len, out + done, &out_len) != 0) {
                break;
            }
            used += in_len;
            done += out_len;
            if (in_len == 0 && out_len == 0) {
                break;
            }
        }
    }
    jshortArray result = (in && out) ? new_short_array(env, out, done) : NULL;
    free(in);
    free(out);
    return result;
}

/* type is the sample rate (VoxController passes it); the suppressor works on 10 ms frames. */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_Rnn_newInstance(JNIEnv *env, jclass cls, jint type)
{
    (void)env; (void)cls;
    int rate = type >= 8000 ? type : 48000;
    Denoiser *d = calloc(1, sizeof(Denoiser));
    if (!d) {
        return 0;
    }
    d->frame = rate / 100;
    d->st = speex_preprocess_state_init(d->frame, rate);
    int h = 0;
    if (d->st) {
        int on = 1;
        speex_preprocess_ctl(d->st, SPEEX_PREPROCESS_SET_DENOISE, &on);
        h = handle_put(d);
    }
    if (!h) {
        if (d->st) {
            speex_preprocess_state_destroy(d->st);
        }
        free(d);
    }
    return h;
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_Rnn_deleteInstance(JNIEnv *env, jobject self, jint handle)
{
    (void)env; (void)self;
    Denoiser *d = handle_take(handle);
    if (d) {
        speex_preprocess_state_destroy(d->st);
        free(d);
    }
}

/* Runs the suppressor over buf in frames (a short last frame is padded with zeros) and returns
 * the mean speech probability, 0..1. */
static float run_frames(Denoiser *d, short *buf, int n)
{
    short *frame = malloc(d->frame * sizeof(short));
    float sum = 0;
    int frames = 0;
    for (int pos = 0; frame && pos < n; pos += d->frame) {
        int k = n - pos < d->frame ? n - pos : d->frame;
        memset(frame, 0, d->frame * sizeof(short));
        memcpy(frame, buf + pos, k * sizeof(short));
        speex_preprocess_run(d->st, frame);
        memcpy(buf + pos, frame, k * sizeof(short));
        int prob = 0;
        speex_preprocess_ctl(d->st, SPEEX_PREPROCESS_GET_PROB, &prob);
        sum += prob / 100.0f;
        frames++;
    }
    free(frame);
    return frames > 0 ? sum / frames : 0;
}

/* Returns the denoised samples; voiceActivity, when given, gets the speech probability. */
JNIEXPORT jshortArray JNICALL Java_com_seldezo_platform_audio_Rnn_denoise(JNIEnv *env, jobject self, jint handle,
        jshortArray input, jfloatArray voiceActivity)
{
    (void)self;
    Denoiser *d = handle_get(handle);
    if (!d || !input) {
        return NULL;
    }
    int n = (*env)->GetArrayLength(env, input);
    short *buf = malloc((size_t)n * sizeof(short) + 1);
    if (!buf) {
        return NULL;
    }
    (*env)->GetShortArrayRegion(env, input, 0, n, buf);
    float prob = run_frames(d, buf, n);
    if (voiceActivity && (*env)->GetArrayLength(env, voiceActivity) > 0) {
        (*env)->SetFloatArrayRegion(env, voiceActivity, 0, 1, &prob);
    }
    jshortArray result = new_short_array(env, buf, n);
    free(buf);
    return result;
}

JNIEXPORT jfloat JNICALL Java_com_seldezo_platform_audio_Rnn_calculateVoiceActivity(JNIEnv *env, jobject self,
        jint handle, jshortArray input)
{
    (void)self;
    Denoiser *d = handle_get(handle);
    if (!d || !input) {
        return 0;
    }
    int n = (*env)->GetArrayLength(env, input);
    short *buf = malloc((size_t)n * sizeof(short) + 1);
    if (!buf) {
        return 0;
    }
    (*env)->GetShortArrayRegion(env, input, 0, n, buf);
    float prob = run_frames(d, buf, n);
    free(buf);
    return prob;
}
