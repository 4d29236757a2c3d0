/*
 * Helpers shared by the JNI libraries: a table that maps the int handles the Java classes hold
 * to native objects (handle 0 is never given out and means "none"), and the gain in decibels
 * that the codecs apply to samples.
 */
#ifndef SELDEZO_NATIVE_COMMON_H
#define SELDEZO_NATIVE_COMMON_H

#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>

/* The function table of a JNIEnv, in C and in C++ alike. */
#ifdef __cplusplus
#define JNI(env) ((env)->functions)
#else
#define JNI(env) (*(env))
#endif

static pthread_mutex_t handle_lock = PTHREAD_MUTEX_INITIALIZER;
static void **handle_slots;
static int handle_count;

/* Stores the object and returns its handle (1 and up), or 0 when out of memory. */
static inline int handle_put(void *object)
{
	int handle = 0;
	pthread_mutex_lock(&handle_lock);
	for (int i = 1; i < handle_count; i++) {
		if (handle_slots[i] == NULL) {
			handle = i;
			break;
		}
	}
	if (handle == 0) {
		int count = handle_count ? handle_count * 2 : 16;
		void **slots = (void **)realloc(handle_slots, count * sizeof(void *));
		if (slots != NULL) {
			for (int i = handle_count; i < count; i++)
				slots[i] = NULL;
			handle = handle_count ? handle_count : 1;
			handle_slots = slots;
			handle_count = count;
		}
	}
	if (handle != 0)
		handle_slots[handle] = object;
	pthread_mutex_unlock(&handle_lock);
	return handle;
}

/* The object of a handle, or NULL for 0 and unknown handles. */
static inline void *handle_get(int handle)
{
	void *object = NULL;
	pthread_mutex_lock(&handle_lock);
	if (handle > 0 && handle < handle_count)
		object = handle_slots[handle];
	pthread_mutex_unlock(&handle_lock);
	return object;
}

/* Removes the handle and returns its object, which the caller then frees. */
static inline void *handle_take(int handle)
{
	void *object = NULL;
	pthread_mutex_lock(&handle_lock);
	if (handle > 0 && handle < handle_count) {
		object = handle_slots[handle];
		handle_slots[handle] = NULL;
	}
	pthread_mutex_unlock(&handle_lock);
	return object;
}

/* Scales samples by a gain in decibels (0 leaves them), clipping to the 16-bit range. */
static inline void apply_gain_db(short *samples, int count, int gain_db)
{
	if (gain_db == 0)
		return;
	double factor = pow(10.0, gain_db / 20.0);
	for (int i = 0; i < count; i++) {
		double v = samples[i] * factor;
		samples[i] = (short)(v > 32767 ? 32767 : (v < -32768 ? -32768 : v));
	}
}

static inline jshortArray new_short_array(JNIEnv *env, const short *samples, int count)
{
	jshortArray array = JNI(env)->NewShortArray(env, count);
	if (array != NULL && count > 0)
		JNI(env)->SetShortArrayRegion(env, array, 0, count, samples);
	return array;
}

static inline jbyteArray new_byte_array(JNIEnv *env, const void *data, int size)
{
	jbyteArray array = JNI(env)->NewByteArray(env, size);
	if (array != NULL && size > 0)
		JNI(env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *)data);
	return array;
}

#endif
