/*
 * libseldezo.rnn: noise suppression and voice activity for com.seldezo.platform.audio.Rnn. Debian
 * serves no RNNoise, so this hands the work to the speexdsp preprocessor, which does both: it
 * denoises 10 ms frames and estimates the probability that each holds speech. An instance is made
 * for the sample rate that Rnn's constructor passes (VoxDetector gives its recorder's rate).
 */
#include <string.h>

#include <speex/speex_preprocess.h>

#include "common.h"

typedef struct {
	SpeexPreprocessState *state;
	int frame;
} rnn_state;

/*
 * Runs the preprocessor over samples in 10 ms frames (a short last frame is padded with silence),
 * in place when denoise is set, and returns the mean speech probability (0 to 1). With probs, the
 * probability of each frame goes there too, as far as it has room.
 */
static float rnn_run(rnn_state *r, short *samples, int count, int denoise, float *probs, int prob_count)
{
	int denoise_flag = denoise;
	speex_preprocess_ctl(r->state, SPEEX_PREPROCESS_SET_DENOISE, &denoise_flag);
	short *frame = (short *)malloc(r->frame * sizeof(short));
	float total = 0;
	int frames = 0;
	for (int pos = 0; frame != NULL && pos < count; pos += r->frame, frames++) {
		int n = count - pos < r->frame ? count - pos : r->frame;
		memcpy(frame, samples + pos, n * sizeof(short));
		memset(frame + n, 0, (r->frame - n) * sizeof(short));
		speex_preprocess_run(r->state, frame);
		if (denoise)
			memcpy(samples + pos, frame, n * sizeof(short));
		spx_int32_t percent = 0;
		speex_preprocess_ctl(r->state, SPEEX_PREPROCESS_GET_PROB, &percent);
		if (probs != NULL && frames < prob_count)
			probs[frames] = percent / 100.0f;
		total += percent / 100.0f;
	}
	free(frame);
	return frames > 0 ? total / frames : 0;
}

/* action is the sample rate in Hz (48000 when not above 0). */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_Rnn_newInstance(JNIEnv *env, jclass cls, jint action)
{
	(void)env; (void)cls;
	int rate = action > 0 ? action : 48000;
	rnn_state *r = (rnn_state *)calloc(1, sizeof(rnn_state));
	if (r == NULL)
		return 0;
	r->frame = rate / 100;
	r->state = r->frame > 0 ? speex_preprocess_state_init(r->frame, rate) : NULL;
	int handle = r->state != NULL ? handle_put(r) : 0;
	if (handle == 0) {
		if (r->state != NULL)
			speex_preprocess_state_destroy(r->state);
		free(r);
	}
	return handle;
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_Rnn_deleteInstance(JNIEnv *env, jobject self, jint handle)
{
	(void)env; (void)self;
	rnn_state *r = (rnn_state *)handle_take(handle);
	if (r != NULL) {
		speex_preprocess_state_destroy(r->state);
		free(r);
	}
}

/* The probability (0 to 1) that the samples hold speech; 0 without an instance. */
JNIEXPORT jfloat JNICALL Java_com_seldezo_platform_audio_Rnn_calculateVoiceActivity(JNIEnv *env, jobject self, jint handle, jshortArray samples)
{
	(void)self;
	rnn_state *r = (rnn_state *)handle_get(handle);
	if (r == NULL || samples == NULL)
		return 0;
	int count = JNI(env)->GetArrayLength(env, samples);
	short *copy = (short *)malloc((count > 0 ? count : 1) * sizeof(short));
	if (copy == NULL)
		return 0;
	JNI(env)->GetShortArrayRegion(env, samples, 0, count, copy);
	float activity = rnn_run(r, copy, count, 0, NULL, 0);
	free(copy);
	return activity;
}

/*
 * Returns the samples denoised, as many as came in (the same array without an instance). data,
 * when given, receives the speech probability of each 10 ms frame.
 */
JNIEXPORT jshortArray JNICALL Java_com_seldezo_platform_audio_Rnn_denoise(JNIEnv *env, jobject self, jint handle, jshortArray samples, jfloatArray data)
{
	(void)self;
	rnn_state *r = (rnn_state *)handle_get(handle);
	if (r == NULL || samples == NULL)
		return samples;
	int count = JNI(env)->GetArrayLength(env, samples);
	int prob_count = data != NULL ? JNI(env)->GetArrayLength(env, data) : 0;
	short *copy = (short *)malloc((count > 0 ? count : 1) * sizeof(short));
	float *probs = (float *)malloc((prob_count > 0 ? prob_count : 1) * sizeof(float));
	jshortArray result = samples;
	if (copy != NULL && probs != NULL) {
		JNI(env)->GetShortArrayRegion(env, samples, 0, count, copy);
		rnn_run(r, copy, count, 1, probs, prob_count);
		int frames = (count + r->frame - 1) / r->frame;
		if (prob_count > 0)
			JNI(env)->SetFloatArrayRegion(env, data, 0, frames < prob_count ? frames : prob_count, probs);
		result = new_short_array(env, copy, count);
	}
	free(copy);
	free(probs);
	return result;
}
