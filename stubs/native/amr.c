/* Stand-in for the app's native library (libseldezo): the AMR-NB natives of
 * com.seldezo.platform.audio.EncoderAmr and DecoderAmr, handed on to libopencore-amrnb.
 * A packet is a run of AMR frames in storage format (one ToC byte, then the frame bits), 160
 * samples at 8000 Hz each; 0x7C is a NO_DATA frame, the decoder's silence byte. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>
#include "handles.h"

#define AMR_FRAME 160
#define AMR_MAX_BYTES 32

typedef struct {
    void *state;
    enum Mode mode;
    short pending[AMR_FRAME];
    int count;
} AmrEncoder;

/* Frame bytes after the ToC byte, by frame type. */
static const int amr_sizes[16] = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

/* modeId 0..7 picks MR475..MR122; any other value gives MR122. delayMs and speakersId are
 * not used by the codec. */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_EncoderAmr_nativeStart(JNIEnv *env, jobject self,
        jint sampleRate, jint modeId, jint delayMs, jint speakersId)
{
    (void)env; (void)self; (void)delayMs; (void)speakersId;
    if (sampleRate != 8000) {
        return 0;
    }
    AmrEncoder *e = calloc(1, sizeof(AmrEncoder));
    if (!e) {
        return 0;
    }
    e->state = Encoder_Interface_init(0);
    e->mode = (modeId >= MR475 && modeId <= MR122) ? (enum Mode)modeId : MR122;
    int h = e->state ? handle_put(e) : 0;
    if (!h) {
        if (e->state) {
            Encoder_Interface_exit(e->state);
        }
        free(e);
    }
    return h;
}

/* Encodes every full 160-sample frame of the pending samples plus length samples of pcm; a
 * shorter rest waits for the next call or for nativeStop. */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_audio_EncoderAmr_nativeEncode(JNIEnv *env, jobject self,
        jint handle, jshortArray pcm, jint length)
{
    (void)self;
    AmrEncoder *e = handle_get(handle);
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
    unsigned char *out = malloc(((e->count + n) / AMR_FRAME + 1) * AMR_MAX_BYTES);
    int size = 0;
    for (int i = 0; out && i < n; i++) {
        e->pending[e->count++] = in[i];
        if (e->count == AMR_FRAME) {
            size += Encoder_Interface_Encode(e->state, e->mode, e->pending, out + size, 0);
            e->count = 0;
        }
    }
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    jbyteArray result = out ? new_byte_array(env, out, size) : NULL;
    free(out);
    return result;
}

/* Frees the encoder; a partial last frame is padded with silence and returned, else null. */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_audio_EncoderAmr_nativeStop(JNIEnv *env, jobject self,
        jint handle)
{
    (void)self;
    AmrEncoder *e = handle_take(handle);
    if (!e) {
        return NULL;
    }
    jbyteArray result = NULL;
    if (e->count > 0) {
        unsigned char out[AMR_MAX_BYTES];
        memset(e->pending + e->count, 0, (AMR_FRAME - e->count) * sizeof(short));
        int size = Encoder_Interface_Encode(e->state, e->mode, e->pending, out, 0);
        result = new_byte_array(env, out, size);
    }
    Encoder_Interface_exit(e->state);
    free(e);
    return result;
}

/* gain is not used until nativeDecode. */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_DecoderAmr_nativeStart(JNIEnv *env, jobject self, jint gain)
{
    (void)env; (void)self; (void)gain;
    void *state = Decoder_Interface_init();
    int h = handle_put(state);
    if (!h && state) {
        Decoder_Interface_exit(state);
    }
    return h;
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_DecoderAmr_nativeGetSampleRate(JNIEnv *env, jobject self,
        jint handle)
{
    (void)env; (void)self;
    return handle_get(handle) ? 8000 : 0;
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_DecoderAmr_nativeStop(JNIEnv *env, jobject self, jint handle)
{
    (void)env; (void)self;
    void *state = handle_take(handle);
    if (state) {
        Decoder_Interface_exit(state);
    }
}

/* Decodes each frame of the packet to 160 samples; gain is in dB (0 leaves the level as is). A
 * frame cut short ends the packet. */
JNIEXPORT jshortArray JNICALL Java_com_seldezo_platform_audio_DecoderAmr_nativeDecode(JNIEnv *env, jobject self,
        jint handle, jbyteArray data, jint gain)
{
    (void)self;
    void *state = handle_get(handle);
    if (!state || !data) {
        return NULL;
    }
    int n = (*env)->GetArrayLength(env, data);
    unsigned char *in = malloc(n + AMR_MAX_BYTES);
    short *out = malloc((size_t)(n + 1) * AMR_FRAME * sizeof(short));
    int samples = 0;
    if (in && out) {
        (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)in);
        for (int pos = 0; pos < n;) {
            int size = 1 + amr_sizes[(in[pos] >> 3) & 0x0f];
            if (pos + size > n) {
                break;
            }
            Decoder_Interface_Decode(state, in + pos, out + samples, 0);
            samples += AMR_FRAME;
            pos += size;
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
