/* Stand-in for the app's native library (libseldezo): the int handle table and array helpers
 * shared by the JNI files in this folder, and the load hook. */
#include <pthread.h>
#if defined(__x86_64__) || defined(__i386__)
#include <xmmintrin.h>
#endif
#include "handles.h"

/* libSoundTouch is built with fast math, and loading it turns on flush-to-zero for the loading
 * thread; Java floats need it off, so it is turned off again here. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm; (void)reserved;
#if defined(__x86_64__) || defined(__i386__)
    _mm_setcsr(_mm_getcsr() & ~0x8040u);
#elif defined(__aarch64__)
    unsigned long fpcr;
    __asm__ volatile("mrs %0, fpcr" : "=r"(fpcr));
    fpcr &= ~(1ul << 24);
    __asm__ volatile("msr fpcr, %0" : : "r"(fpcr));
#endif
    return JNI_VERSION_1_6;
}

#define MAX_HANDLES 4096

static void *slots[MAX_HANDLES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

int handle_put(void *p)
{
    int h = 0;
    if (!p) {
        return 0;
    }
    pthread_mutex_lock(&lock);
    for (int i = 1; i < MAX_HANDLES; i++) {
        if (!slots[i]) {
            slots[i] = p;
            h = i;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return h;
}

void *handle_get(int h)
{
    void *p = 0;
    if (h > 0 && h < MAX_HANDLES) {
        pthread_mutex_lock(&lock);
        p = slots[h];
        pthread_mutex_unlock(&lock);
    }
    return p;
}

void *handle_take(int h)
{
    void *p = 0;
    if (h > 0 && h < MAX_HANDLES) {
        pthread_mutex_lock(&lock);
        p = slots[h];
        slots[h] = 0;
        pthread_mutex_unlock(&lock);
    }
    return p;
}

jshortArray new_short_array(JNIEnv *env, const short *data, int n)
{
    jshortArray a = (*env)->NewShortArray(env, n);
    if (a && n > 0) {
        (*env)->SetShortArrayRegion(env, a, 0, n, data);
    }
    return a;
}

jbyteArray new_byte_array(JNIEnv *env, const void *data, int n)
{
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a && n > 0) {
        (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)data);
    }
    return a;
}
