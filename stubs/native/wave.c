/* Stand-in for the app's native library (libseldezo): the WAVE reader natives of
 * com.seldezo.platform.audio.WaveFileImpl, in plain C. Reads PCM RIFF/WAVE from a path or from a
 * byte range of an open FileDescriptor (an asset). Sizes passed to the reads count samples over
 * all channels; null is returned once the data is used up. */
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "handles.h"

typedef struct {
    int fd;
    long long base;     /* file offset of the RIFF header */
    long long data;     /* offset of the sample data, from base */
    long long size;     /* bytes of sample data */
    long long pos;      /* bytes of sample data read */
    int channels;
    int rate;
    int bits;
} Wave;

static unsigned le16(const unsigned char *p)
{
    return p[0] | (p[1] << 8);
}

static unsigned le32(const unsigned char *p)
{
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned)p[3] << 24);
}

/* Reads the chunks up to "data"; len < 0 means the range runs to the end of the file. */
static int wave_open(int fd, long long base, long long len)
{
    unsigned char h[24];
    Wave *w = calloc(1, sizeof(Wave));
    if (!w) {
        close(fd);
        return 0;
    }
    w->fd = fd;
    w->base = base;
    if (len < 0) {
        len = lseek(fd, 0, SEEK_END) - base;
    }
    if (pread(fd, h, 12, base) == 12 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) {
        long long off = 12;
        while (off + 8 <= len && pread(fd, h, 8, base + off) == 8) {
            long long size = le32(h + 4);
            if (!memcmp(h, "fmt ", 4) && size >= 16 && pread(fd, h + 8, 16, base + off + 8) == 16) {
                unsigned format = le16(h + 8);
                if (format == 1 || format == 0xFFFE) {
                    w->channels = le16(h + 10);
                    w->rate = le32(h + 12);
                    w->bits = le16(h + 22);
                }
            } else if (!memcmp(h, "data", 4)) {
                w->data = off + 8;
                w->size = size < len - w->data ? size : len - w->data;
                break;
            }
            off += 8 + size + (size & 1);
        }
    }
    int handle = 0;
    if (w->data > 0 && w->channels > 0 && w->rate > 0 && w->bits >= 8 && w->bits % 8 == 0) {
        handle = handle_put(w);
    }
    if (!handle) {
        close(fd);
        free(w);
    }
    return handle;
}

/* Reads up to count samples of bytes each; returns the number read. */
static int wave_read(Wave *w, unsigned char *buf, int count, int bytes)
{
    long long left = (w->size - w->pos) / bytes;
    if (count > left) {
        count = (int)left;
    }
    if (count <= 0) {
        return 0;
    }
    ssize_t got = pread(w->fd, buf, (size_t)count * bytes, w->base + w->data + w->pos);
    if (got <= 0) {
        return 0;
    }
    w->pos += got - got % bytes;
    return (int)(got / bytes);
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeOpenFile(JNIEnv *env, jobject self,
        jstring path)
{
    (void)self;
    if (!path) {
        return 0;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) {
        return 0;
    }
    int fd = open(p, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return fd < 0 ? 0 : wave_open(fd, 0, -1);
}

/* fd is a java.io.FileDescriptor; it is duplicated, so the caller may close its own. */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeOpenResource(JNIEnv *env, jobject self,
        jobject fd, jlong off, jlong len)
{
    (void)self;
    if (!fd) {
        return 0;
    }
    jclass cls = (*env)->GetObjectClass(env, fd);
    jfieldID field = (*env)->GetFieldID(env, cls, "fd", "I");
    if (!field) {
        return 0;
    }
    int own = dup((*env)->GetIntField(env, fd, field));
    return own < 0 ? 0 : wave_open(own, off, len);
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeClose(JNIEnv *env, jobject self,
        jint handle)
{
    (void)env; (void)self;
    Wave *w = handle_take(handle);
    if (w) {
        close(w->fd);
        free(w);
    }
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeGetSampleSize(JNIEnv *env, jobject self,
        jint handle)
{
    (void)env; (void)self;
    Wave *w = handle_get(handle);
    return w ? w->bits : 0;
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeGetSampleRate(JNIEnv *env, jobject self,
        jint handle)
{
    (void)env; (void)self;
    Wave *w = handle_get(handle);
    return w ? w->rate : 0;
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeGetChannels(JNIEnv *env, jobject self,
        jint handle)
{
    (void)env; (void)self;
    Wave *w = handle_get(handle);
    return w ? w->channels : 0;
}

/* Length of the sample data in milliseconds. */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeGetDuration(JNIEnv *env, jobject self,
        jint handle)
{
    (void)env; (void)self;
    Wave *w = handle_get(handle);
    if (!w) {
        return 0;
    }
    long long frames = w->size / (w->channels * (w->bits / 8));
    return (jint)(frames * 1000 / w->rate);
}

/* 16-bit samples: 8-bit data is widened, wider data keeps its top 16 bits. */
JNIEXPORT jshortArray JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeRead16BitData(JNIEnv *env,
        jobject self, jint handle, jint size)
{
    (void)self;
    Wave *w = handle_get(handle);
    if (!w || size <= 0) {
        return NULL;
    }
    int bytes = w->bits / 8;
    unsigned char *buf = malloc((size_t)size * bytes);
    short *out = malloc((size_t)size * sizeof(short));
    int n = (buf && out) ? wave_read(w, buf, size, bytes) : 0;
    for (int i = 0; i < n; i++) {
        const unsigned char *s = buf + (size_t)i * bytes;
        out[i] = bytes == 1 ? (short)((s[0] - 128) << 8) : (short)(s[bytes - 2] | (s[bytes - 1] << 8));
    }
    jshortArray result = n > 0 ? new_short_array(env, out, n) : NULL;
    free(buf);
    free(out);
    return result;
}

/* Unsigned 8-bit samples: wider data keeps its top 8 bits. */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeRead8BitData(JNIEnv *env,
        jobject self, jint handle, jint size)
{
    (void)self;
    Wave *w = handle_get(handle);
    if (!w || size <= 0) {
        return NULL;
    }
    int bytes = w->bits / 8;
    unsigned char *buf = malloc((size_t)size * bytes);
    int n = buf ? wave_read(w, buf, size, bytes) : 0;
    for (int i = 0; i < n && bytes > 1; i++) {
        buf[i] = (unsigned char)(buf[(size_t)i * bytes + bytes - 1] ^ 0x80);
    }
    jbyteArray result = n > 0 ? new_byte_array(env, buf, n) : NULL;
    free(buf);
    return result;
}
