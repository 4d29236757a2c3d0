/*
 * libseldezo.soundtouch: tempo change for com.seldezo.platform.audio.SoundTouch through
 * libSoundTouch. An instance starts as mono at 8000 Hz until setChannels and setSampleRate say
 * otherwise; changeTempo feeds samples in and returns whatever processed samples are ready.
 */
#include <vector>

#include <SoundTouch.h>

#include "common.h"

using soundtouch::SAMPLETYPE;
using soundtouch::SoundTouch;

/* Full scale of SoundTouch's sample type: float samples run from -1 to 1. */
#ifdef SOUNDTOUCH_INTEGER_SAMPLES
static const double SCALE = 1.0;
#else
static const double SCALE = 32768.0;
#endif

extern "C" {

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_SoundTouch_newInstance(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
	SoundTouch *st = new SoundTouch();
	st->setChannels(1);
	st->setSampleRate(8000);
	int handle = handle_put(st);
	if (handle == 0)
		delete st;
	return handle;
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_SoundTouch_deleteInstance(JNIEnv *env, jobject self, jint handle)
{
	(void)env; (void)self;
	delete (SoundTouch *)handle_take(handle);
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_SoundTouch_setChannels(JNIEnv *env, jobject self, jint handle, jint channels)
{
	(void)env; (void)self;
	SoundTouch *st = (SoundTouch *)handle_get(handle);
	if (st != NULL && channels > 0)
		st->setChannels(channels);
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_SoundTouch_setSampleRate(JNIEnv *env, jobject self, jint handle, jint sampleRate)
{
	(void)env; (void)self;
	SoundTouch *st = (SoundTouch *)handle_get(handle);
	if (st != NULL && sampleRate > 0)
		st->setSampleRate(sampleRate);
}

/* 1.0 is the original tempo, 2.0 twice as fast. */
JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_SoundTouch_setTempo(JNIEnv *env, jobject self, jint handle, jdouble tempo)
{
	(void)env; (void)self;
	SoundTouch *st = (SoundTouch *)handle_get(handle);
	if (st != NULL && tempo > 0)
		st->setTempo(tempo);
}

/* Pushes the rest of the input through; what that yields comes out of the next changeTempo. */
JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_SoundTouch_flush(JNIEnv *env, jobject self, jint handle)
{
	(void)env; (void)self;
	SoundTouch *st = (SoundTouch *)handle_get(handle);
	if (st != NULL)
		st->flush();
}

JNIEXPORT jshortArray JNICALL Java_com_seldezo_platform_audio_SoundTouch_changeTempo(JNIEnv *env, jobject self, jint handle, jshortArray samples)
{
	(void)self;
	SoundTouch *st = (SoundTouch *)handle_get(handle);
	if (st == NULL)
		return samples;
	int channels = st->numChannels();
	if (samples != NULL) {
		int count = JNI(env)->GetArrayLength(env, samples);
		std::vector<jshort> input(count);
		JNI(env)->GetShortArrayRegion(env, samples, 0, count, input.data());
		std::vector<SAMPLETYPE> in(count);
		for (int i = 0; i < count; i++)
			in[i] = (SAMPLETYPE)(input[i] / SCALE);
		st->putSamples(in.data(), count / channels);
	}
	std::vector<short> output;
	SAMPLETYPE buffer[4096];
	int frames;
	while ((frames = st->receiveSamples(buffer, 4096 / channels)) > 0) {
		for (int i = 0; i < frames * channels; i++) {
			double v = buffer[i] * SCALE;
			output.push_back((short)(v > 32767 ? 32767 : (v < -32768 ? -32768 : v)));
		}
	}
	return new_short_array(env, output.data(), (int)output.size());
}

}
