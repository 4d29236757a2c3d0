/*
 * libseldezo.webrtc: voice activity detection for com.seldezo.platform.audio.WebRtcVad and
 * automatic gain control for WebRtcAgc, through the AudioProcessing module of
 * webrtc-audio-processing. It works on 10 ms mono frames at 8000, 16000, 32000 or 48000 Hz; the
 * detector first brings other rates to 16000 Hz with the speexdsp resampler.
 */
#include <string.h>

#include <speex/speex_resampler.h>
#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include <webrtc/modules/interface/module_common_types.h>

#include "common.h"

using webrtc::AudioFrame;
using webrtc::AudioProcessing;
using webrtc::GainControl;
using webrtc::VoiceDetection;

static bool supported_rate(int rate)
{
	return rate == 8000 || rate == 16000 || rate == 32000 || rate == 48000;
}

/* Runs one 10 ms frame at rate through the module, in place. */
static bool process_frame(AudioProcessing *apm, int rate, short *samples)
{
	AudioFrame frame;
	frame.sample_rate_hz_ = rate;
	frame.num_channels_ = 1;
	frame.samples_per_channel_ = rate / 100;
	memcpy(frame.data_, samples, frame.samples_per_channel_ * sizeof(short));
	if (apm->ProcessStream(&frame) != AudioProcessing::kNoError)
		return false;
	memcpy(samples, frame.data_, frame.samples_per_channel_ * sizeof(short));
	return true;
}

typedef struct {
	AudioProcessing *apm;
	SpeexResamplerState *resampler;
	int resampler_rate;
} vad_state;

extern "C" {

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WebRtcVad_newInstance(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
	vad_state *v = new vad_state();
	v->apm = AudioProcessing::Create();
	int handle = 0;
	if (v->apm != NULL && v->apm->voice_detection()->Enable(true) == AudioProcessing::kNoError)
		handle = handle_put(v);
	if (handle == 0) {
		delete v->apm;
		delete v;
	}
	return handle;
}

/* Aggressiveness from 0 (least: most frames count as voice) to 3 (most). */
JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_WebRtcVad_setMode(JNIEnv *env, jobject self, jint handle, jint mode)
{
	(void)env; (void)self;
	static const VoiceDetection::Likelihood likelihoods[4] = {VoiceDetection::kHighLikelihood,
			VoiceDetection::kModerateLikelihood, VoiceDetection::kLowLikelihood, VoiceDetection::kVeryLowLikelihood};
	vad_state *v = (vad_state *)handle_get(handle);
	if (v != NULL)
		v->apm->voice_detection()->set_likelihood(likelihoods[mode < 0 ? 0 : (mode > 3 ? 3 : mode)]);
}

/*
 * VoxDetector passes a 30 ms frame as (samples, sample count, sample rate in Hz): the first
 * length samples of the array, recorded at sampleRate. Returns 1 when a 10 ms part of it holds
 * voice, 0 when none does and -1 on an error.
 */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WebRtcVad_process(JNIEnv *env, jobject self, jint handle,
		jshortArray samples, jint length, jint sampleRate)
{
	(void)self;
	vad_state *v = (vad_state *)handle_get(handle);
	if (v == NULL || samples == NULL || sampleRate <= 0 || length < 0 || length > JNI(env)->GetArrayLength(env, samples))
		return -1;
	short *input = new short[length + 1];
	JNI(env)->GetShortArrayRegion(env, samples, 0, length, input);
	int rate = sampleRate;
	int count = length;
	if (!supported_rate(sampleRate)) {
		if (v->resampler == NULL || v->resampler_rate != sampleRate) {
			if (v->resampler != NULL)
				speex_resampler_destroy(v->resampler);
			v->resampler = speex_resampler_init(1, sampleRate, 16000, SPEEX_RESAMPLER_QUALITY_VOIP, NULL);
			v->resampler_rate = sampleRate;
		}
		spx_uint32_t in_length = length, out_length = (spx_uint32_t)((long long)length * 16000 / sampleRate) + 16;
		short *resampled = new short[out_length];
		int error = v->resampler != NULL ? speex_resampler_process_int(v->resampler, 0, input, &in_length, resampled, &out_length) : -1;
		delete[] input;
		input = resampled;
		if (error != RESAMPLER_ERR_SUCCESS) {
			delete[] input;
			return -1;
		}
		rate = 16000;
		count = out_length;
	}
	int chunk = rate / 100;
	int result = 0;
	for (int pos = 0; pos + chunk <= count; pos += chunk) {
		if (!process_frame(v->apm, rate, input + pos)) {
			result = -1;
			break;
		}
		if (v->apm->voice_detection()->stream_has_voice())
			result = 1;
	}
	delete[] input;
	return result;
}

/*
 * A gain controller for one sample rate, adapting the gain digitally; gainLevel is the most gain
 * it may add, in dB. 0 for a rate the module does not take.
 */
JNIEXPORT jlong JNICALL Java_com_seldezo_platform_audio_WebRtcAgc_newAgc(JNIEnv *env, jobject self, jint sampleRate, jint gainLevel)
{
	(void)env; (void)self;
	if (!supported_rate(sampleRate))
		return 0;
	AudioProcessing *apm = AudioProcessing::Create();
	if (apm == NULL)
		return 0;
	GainControl *agc = apm->gain_control();
	if (agc->set_mode(GainControl::kAdaptiveDigital) != AudioProcessing::kNoError
			|| agc->set_target_level_dbfs(3) != AudioProcessing::kNoError
			|| agc->set_compression_gain_db(gainLevel > 90 ? 90 : gainLevel) != AudioProcessing::kNoError
			|| agc->enable_limiter(true) != AudioProcessing::kNoError
			|| agc->Enable(true) != AudioProcessing::kNoError) {
		delete apm;
		return 0;
	}
	return (jlong)(intptr_t)apm;
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_WebRtcAgc_destroyAgc(JNIEnv *env, jobject self, jlong handle)
{
	(void)env; (void)self;
	delete (AudioProcessing *)(intptr_t)handle;
}

/*
 * Applies the gain to the whole 10 ms frames at the start of samples and returns them (an empty
 * array when there is not one yet); the caller keeps the rest for the next call. gainState[0]
 * carries the controller's level from one call to the next. null on an error.
 */
JNIEXPORT jshortArray JNICALL Java_com_seldezo_platform_audio_WebRtcAgc_applyGain(JNIEnv *env, jobject self, jlong handle,
		jint sampleRate, jshortArray samples, jintArray gainState)
{
	(void)self;
	AudioProcessing *apm = (AudioProcessing *)(intptr_t)handle;
	if (apm == NULL || samples == NULL || !supported_rate(sampleRate))
		return NULL;
	int chunk = sampleRate / 100;
	int count = JNI(env)->GetArrayLength(env, samples) / chunk * chunk;
	jint level = 0;
	bool has_state = gainState != NULL && JNI(env)->GetArrayLength(env, gainState) > 0;
	if (has_state)
		JNI(env)->GetIntArrayRegion(env, gainState, 0, 1, &level);
	short *buffer = new short[count + 1];
	JNI(env)->GetShortArrayRegion(env, samples, 0, count, buffer);
	bool ok = true;
	for (int pos = 0; ok && pos < count; pos += chunk) {
		apm->gain_control()->set_stream_analog_level(level < 0 ? 0 : (level > 255 ? 255 : level));
		ok = process_frame(apm, sampleRate, buffer + pos);
		level = apm->gain_control()->stream_analog_level();
	}
	if (has_state)
		JNI(env)->SetIntArrayRegion(env, gainState, 0, 1, &level);
	jshortArray result = ok ? new_short_array(env, buffer, count) : NULL;
	delete[] buffer;
	return result;
}

}
