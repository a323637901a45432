/* Stand-in for the app's native library (libseldezo): the Opus natives for
 * com.seldezo.platform.audio.EncoderOpus and DecoderOpus (Java twins of the AMR classes),
 * handed on to libopus. A packet is a run of Opus frames, each led by its length coded as in
 * RFC 6716 section 3.2.1 (one byte below 252, else two), so packets can be joined like AMR
 * frames; a length of 0 is a silent frame. Mono only. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <opus.h>
#include "handles.h"

#define OPUS_MAX_BYTES 1275

typedef struct {
    OpusEncoder *enc;
    int frame;
    short *pending;
    int count;
} OpusEnc;

typedef struct {
    OpusDecoder *dec;
    int rate;
    int last;
} OpusDec;

static int valid_rate(int rate)
{
    return rate == 8000 || rate == 12000 || rate == 16000 || rate == 24000 || rate == 48000;
}

static int put_frame(OpusEnc *e, const short *pcm, unsigned char *out)
{
    unsigned char buf[OPUS_MAX_BYTES];
    int len = opus_encode(e->enc, pcm, e->frame, buf, sizeof(buf));
    if (len < 0) {
        return 0;
    }
    int head = 1;
    if (len < 252) {
        out[0] = (unsigned char)len;
    } else {
        out[0] = (unsigned char)(252 + (len & 3));
        out[1] = (unsigned char)((len - out[0]) >> 2);
        head = 2;
    }
    memcpy(out + head, buf, len);
    return head + len;
}

/* sampleRate is 8000, 12000, 16000, 24000 or 48000 (else 0 is returned); modeId 0..10 is the
 * encoder complexity; frameMs is 10, 20, 40, 60, 80, 100 or 120 (else 20); speakersId is not
 * used. */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_EncoderOpus_nativeStart(JNIEnv *env, jobject self,
        jint sampleRate, jint modeId, jint frameMs, jint speakersId)
{
    (void)env; (void)self; (void)speakersId;
    if (!valid_rate(sampleRate)) {
        return 0;
    }
    if (frameMs != 10 && frameMs != 40 && frameMs != 60 && frameMs != 80 && frameMs != 100 && frameMs != 120) {
        frameMs = 20;
    }
    int err = 0;
    OpusEnc *e = calloc(1, sizeof(OpusEnc));
    if (!e) {
        return 0;
    }
    e->frame = sampleRate / 1000 * frameMs;
    e->pending = malloc(e->frame * sizeof(short));
    e->enc = opus_encoder_create(sampleRate, 1, OPUS_APPLICATION_VOIP, &err);
    int h = 0;
    if (e->pending && e->enc && err == OPUS_OK) {
        opus_encoder_ctl(e->enc, OPUS_SET_COMPLEXITY(modeId < 0 ? 0 : modeId > 10 ? 10 : modeId));
        h = handle_put(e);
    }
    if (!h) {
        if (e->enc) {
            opus_encoder_destroy(e->enc);
        }
        free(e->pending);
        free(e);
    }
    return h;
}

/* Encodes every full frame of the pending samples plus length samples of pcm; a shorter rest
 * waits for the next call or for nativeStop. */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_audio_EncoderOpus_nativeEncode(JNIEnv *env, jobject self,
        jint handle, jshortArray pcm, jint length)
{
    (void)self;
    OpusEnc *e = handle_get(handle);
    if (!e || !pcm) {
        return NULL;
    }
    int n = (*env)->GetArrayLength(env, pcm);
    if (length < n) {
        n = length < 0 ? 0 : length;
    }
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (!in) {
        return NULL;
    }
    unsigned char *out = malloc(((e->count + n) / e->frame + 1) * (OPUS_MAX_BYTES + 2));
    int size = 0;
    for (int i = 0; out && i < n; i++) {
        e->pending[e->count++] = in[i];
        if (e->count == e->frame) {
            size += put_frame(e, e->pending, out + size);
            e->count = 0;
        }
    }
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    jbyteArray result = out ? new_byte_array(env, out, size) : NULL;
    free(out);
    return result;
}

/* Frees the encoder; a partial last frame is padded with silence and returned, else null. */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_audio_EncoderOpus_nativeStop(JNIEnv *env, jobject self,
        jint handle)
{
    (void)self;
    OpusEnc *e = handle_take(handle);
    if (!e) {
        return NULL;
    }
    jbyteArray result = NULL;
    if (e->count > 0) {
        unsigned char out[OPUS_MAX_BYTES + 2];
        memset(e->pending + e->count, 0, (e->frame - e->count) * sizeof(short));
        int size = put_frame(e, e->pending, out);
        result = size > 0 ? new_byte_array(env, out, size) : NULL;
    }
    opus_encoder_destroy(e->enc);
    free(e->pending);
    free(e);
    return result;
}

/* Output is at sampleRate when Opus supports it, else at 48000 Hz; gain is not used until
 * nativeDecode. */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_DecoderOpus_nativeStart(JNIEnv *env, jobject self,
        jint sampleRate, jint gain)
{
    (void)env; (void)self; (void)gain;
    int err = 0;
    OpusDec *d = calloc(1, sizeof(OpusDec));
    if (!d) {
        return 0;
    }
    d->rate = valid_rate(sampleRate) ? sampleRate : 48000;
    d->last = d->rate / 50;
    d->dec = opus_decoder_create(d->rate, 1, &err);
    int h = (d->dec && err == OPUS_OK) ? handle_put(d) : 0;
    if (!h) {
        if (d->dec) {
            opus_decoder_destroy(d->dec);
        }
        free(d);
    }
    return h;
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_DecoderOpus_nativeGetSampleRate(JNIEnv *env, jobject self,
        jint handle)
{
    (void)env; (void)self;
    OpusDec *d = handle_get(handle);
    return d ? d->rate : 0;
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_DecoderOpus_nativeStop(JNIEnv *env, jobject self, jint handle)
{
    (void)env; (void)self;
    OpusDec *d = handle_take(handle);
    if (d) {
        opus_decoder_destroy(d->dec);
        free(d);
    }
}

/* Decodes each frame of the packet; a silent frame gives zeros as long as the last frame. gain
 * is in dB (0 leaves the level as is). A frame cut short or not decodable ends the packet. */
JNIEXPORT jshortArray JNICALL Java_com_seldezo_platform_audio_DecoderOpus_nativeDecode(JNIEnv *env, jobject self,
        jint handle, jbyteArray data, jint gain)
{
    (void)self;
    OpusDec *d = handle_get(handle);
    if (!d || !data) {
        return NULL;
    }
    int n = (*env)->GetArrayLength(env, data);
    int max = d->rate / 1000 * 120;
    unsigned char *in = malloc(n + 1);
    short *out = malloc((size_t)(n + 1) * max * sizeof(short));
    int samples = 0;
    if (in && out) {
        (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)in);
        for (int pos = 0; pos < n;) {
            int len = in[pos++];
            if (len >= 252) {
                if (pos >= n) {
                    break;
                }
                len += 4 * in[pos++];
            }
            if (pos + len > n) {
                break;
            }
            int got;
            if (len == 0) {
                got = d->last;
                memset(out + samples, 0, got * sizeof(short));
            } else {
                got = opus_decode(d->dec, in + pos, len, out + samples, max, 0);
                if (got < 0) {
                    break;
                }
                d->last = got;
            }
            samples += got;
            pos += len;
        }
        if (gain != 0) {
            float factor = powf(10.0f, gain / 20.0f);
            for (int i = 0; i < samples; i++) {
                float v = out[i] * factor;
                out[i] = v > 32767 ? 32767 : v < -32768 ? -32768 : (short)v;
            }
        }
    }
    jshortArray result = (in && out) ? new_short_array(env, out, samples) : NULL;
    free(in);
    free(out);
    return result;
}
