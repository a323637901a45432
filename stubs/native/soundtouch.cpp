/* Stand-in for the app's native library (libseldezo): the tempo natives of
 * com.seldezo.platform.audio.SoundTouch, handed on to libsoundtouch. */
#include <exception>
#include <vector>
#include <SoundTouch.h>
#include "handles.h"

using soundtouch::SAMPLETYPE;

static soundtouch::SoundTouch *get(int handle)
{
    return static_cast<soundtouch::SoundTouch *>(handle_get(handle));
}

static SAMPLETYPE to_sample(short s)
{
#ifdef SOUNDTOUCH_FLOAT_SAMPLES
    return s / 32768.0f;
#else
    return s;
#endif
}

static short from_sample(SAMPLETYPE v)
{
#ifdef SOUNDTOUCH_FLOAT_SAMPLES
    v *= 32768.0f;
#endif
    return v > 32767 ? 32767 : v < -32768 ? -32768 : (short)v;
}

extern "C" {

/* Starts as mono at 8000 Hz and tempo 1.0. */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_SoundTouch_newInstance(JNIEnv *, jclass)
{
    try {
        soundtouch::SoundTouch *st = new soundtouch::SoundTouch();
        st->setChannels(1);
        st->setSampleRate(8000);
        int h = handle_put(st);
        if (!h) {
            delete st;
        }
        return h;
    } catch (const std::exception &) {
        return 0;
    }
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_SoundTouch_deleteInstance(JNIEnv *, jobject, jint handle)
{
    delete static_cast<soundtouch::SoundTouch *>(handle_take(handle));
}

/* Puts the input in (null adds nothing) and returns every sample ready so far, interleaved. */
JNIEXPORT jshortArray JNICALL Java_com_seldezo_platform_audio_SoundTouch_changeTempo(JNIEnv *env, jobject,
        jint handle, jshortArray input)
{
    soundtouch::SoundTouch *st = get(handle);
    if (!st) {
        return NULL;
    }
    try {
        int channels = st->numChannels();
        if (input) {
            int n = env->GetArrayLength(input);
            std::vector<short> in(n + 1);
            env->GetShortArrayRegion(input, 0, n, in.data());
            std::vector<SAMPLETYPE> buf(n + 1);
            for (int i = 0; i < n; i++) {
                buf[i] = to_sample(in[i]);
            }
            st->putSamples(buf.data(), n / channels);
        }
        std::vector<short> out;
        std::vector<SAMPLETYPE> chunk(4096 * channels);
        unsigned got;
        while ((got = st->receiveSamples(chunk.data(), 4096)) > 0) {
            for (unsigned i = 0; i < got * channels; i++) {
                out.push_back(from_sample(chunk[i]));
            }
        }
        return new_short_array(env, out.data(), (int)out.size());
    } catch (const std::exception &) {
        return NULL;
    }
}

/* Pushes the held samples out; the next changeTempo returns them. */
JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_SoundTouch_flush(JNIEnv *, jobject, jint handle)
{
    soundtouch::SoundTouch *st = get(handle);
    if (st) {
        try {
            st->flush();
        } catch (const std::exception &) {
        }
    }
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_SoundTouch_setChannels(JNIEnv *, jobject, jint handle, jint n)
{
    soundtouch::SoundTouch *st = get(handle);
    if (st) {
        try {
            st->setChannels(n);
        } catch (const std::exception &) {
        }
    }
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_SoundTouch_setSampleRate(JNIEnv *, jobject, jint handle,
        jint n)
{
    soundtouch::SoundTouch *st = get(handle);
    if (st) {
        try {
            st->setSampleRate(n);
        } catch (const std::exception &) {
        }
    }
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_SoundTouch_setTempo(JNIEnv *, jobject, jint handle, jdouble n)
{
    soundtouch::SoundTouch *st = get(handle);
    if (st) {
        st->setTempo(n);
    }
}

}
