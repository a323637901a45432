/* Stand-in for the app's native library (libseldezo): shared helpers for the JNI files in this
 * folder. Java keeps most native objects as a 32-bit int handle, so pointers go through a table. */
#ifndef SELDEZO_HANDLES_H
#define SELDEZO_HANDLES_H

#include <jni.h>

#ifdef __cplusplus
extern "C" {
#endif

/* Stores p and returns a handle > 0, or 0 when p is null or the table is full. */
int handle_put(void *p);
/* Returns the pointer for h, or null for 0 or an unknown handle. */
void *handle_get(int h);
/* Like handle_get, and frees the slot. */
void *handle_take(int h);

/* A new short[] holding n samples of data, or null. */
jshortArray new_short_array(JNIEnv *env, const short *data, int n);
/* A new byte[] holding n bytes of data, or null. */
jbyteArray new_byte_array(JNIEnv *env, const void *data, int n);

#ifdef __cplusplus
}
#endif

#endif
