/*
 * libseldezo.util: WAVE reading for com.seldezo.platform.audio.WaveFileImpl through libsndfile,
 * and sample rate conversion for AudioConverter through the speexdsp resampler.
 */
#include <fcntl.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <sndfile.h>
#include <speex/speex_resampler.h>

#include "common.h"

/* An open WAVE stream: length bytes from start in fd, read with pread so the fd's offset is left alone. */
typedef struct {
	SNDFILE *file;
	SF_INFO info;
	int fd;
	sf_count_t start;
	sf_count_t length;
	sf_count_t position;
} wave_file;

static sf_count_t wave_length(void *user)
{
	return ((wave_file *)user)->length;
}

static sf_count_t wave_seek(sf_count_t offset, int whence, void *user)
{
	wave_file *w = (wave_file *)user;
	sf_count_t position = whence == SEEK_SET ? offset : whence == SEEK_CUR ? w->position + offset : w->length + offset;
	if (position < 0 || position > w->length)
		return -1;
	w->position = position;
	return position;
}

static sf_count_t wave_read(void *buffer, sf_count_t count, void *user)
{
	wave_file *w = (wave_file *)user;
	if (count > w->length - w->position)
		count = w->length - w->position;
	ssize_t n = count > 0 ? pread(w->fd, buffer, (size_t)count, w->start + w->position) : 0;
	if (n < 0)
		return 0;
	w->position += n;
	return n;
}

static sf_count_t wave_write(const void *buffer, sf_count_t count, void *user)
{
	(void)buffer; (void)count; (void)user;
	return 0;
}

static sf_count_t wave_tell(void *user)
{
	return ((wave_file *)user)->position;
}

static SF_VIRTUAL_IO wave_io = {wave_length, wave_seek, wave_read, wave_write, wave_tell};

/* Opens the slice of fd (which it then owns) as a sound file and returns its handle, or 0. */
static jint wave_open(int fd, sf_count_t start, sf_count_t length)
{
	struct stat st;
	if (fd < 0)
		return 0;
	if (length < 0 && fstat(fd, &st) == 0)
		length = st.st_size - start;
	wave_file *w = (wave_file *)calloc(1, sizeof(wave_file));
	if (w == NULL || length < 0) {
		free(w);
		close(fd);
		return 0;
	}
	w->fd = fd;
	w->start = start;
	w->length = length;
	w->file = sf_open_virtual(&wave_io, SFM_READ, &w->info, w);
	int handle = w->file != NULL ? handle_put(w) : 0;
	if (handle == 0) {
		if (w->file != NULL)
			sf_close(w->file);
		close(fd);
		free(w);
	}
	return handle;
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeOpenFile(JNIEnv *env, jobject self, jstring name)
{
	(void)self;
	if (name == NULL)
		return 0;
	const char *path = JNI(env)->GetStringUTFChars(env, name, NULL);
	if (path == NULL)
		return 0;
	int fd = open(path, O_RDONLY);
	JNI(env)->ReleaseStringUTFChars(env, name, path);
	return wave_open(fd, 0, -1);
}

/* fileDescriptor is a java.io.FileDescriptor; offset and length bound the asset within it (-1: to the end). */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeOpenResource(JNIEnv *env, jobject self,
		jobject fileDescriptor, jlong offset, jlong length)
{
	(void)self;
	if (fileDescriptor == NULL)
		return 0;
	jclass cls = JNI(env)->GetObjectClass(env, fileDescriptor);
	/* Android names the field "descriptor", the desktop JDK "fd". */
	jfieldID field = JNI(env)->GetFieldID(env, cls, "descriptor", "I");
	if (field == NULL) {
		JNI(env)->ExceptionClear(env);
		field = JNI(env)->GetFieldID(env, cls, "fd", "I");
	}
	if (field == NULL)
		return 0;
	int fd = JNI(env)->GetIntField(env, fileDescriptor, field);
	return wave_open(fd >= 0 ? dup(fd) : -1, offset, length);
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeClose(JNIEnv *env, jobject self, jint handle)
{
	(void)env; (void)self;
	wave_file *w = (wave_file *)handle_take(handle);
	if (w != NULL) {
		sf_close(w->file);
		close(w->fd);
		free(w);
	}
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeGetChannels(JNIEnv *env, jobject self, jint handle)
{
	(void)env; (void)self;
	wave_file *w = (wave_file *)handle_get(handle);
	return w != NULL ? w->info.channels : 0;
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeGetSampleRate(JNIEnv *env, jobject self, jint handle)
{
	(void)env; (void)self;
	wave_file *w = (wave_file *)handle_get(handle);
	return w != NULL ? w->info.samplerate : 0;
}

/* Bits per sample as stored; compressed formats read as 16. */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeGetSampleSize(JNIEnv *env, jobject self, jint handle)
{
	(void)env; (void)self;
	wave_file *w = (wave_file *)handle_get(handle);
	if (w == NULL)
		return 0;
	switch (w->info.format & SF_FORMAT_SUBMASK) {
	case SF_FORMAT_PCM_S8:
	case SF_FORMAT_PCM_U8:
		return 8;
	case SF_FORMAT_PCM_24:
		return 24;
	case SF_FORMAT_PCM_32:
	case SF_FORMAT_FLOAT:
		return 32;
	case SF_FORMAT_DOUBLE:
		return 64;
	default:
		return 16;
	}
}

/* Duration in milliseconds. */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeGetDuration(JNIEnv *env, jobject self, jint handle)
{
	(void)env; (void)self;
	wave_file *w = (wave_file *)handle_get(handle);
	return w != NULL && w->info.samplerate > 0 ? (jint)(w->info.frames * 1000 / w->info.samplerate) : 0;
}

/* Reads up to count interleaved samples (whole frames); null at the end of the data. */
static short *wave_read_samples(wave_file *w, int count, int *read)
{
	int channels = w->info.channels > 0 ? w->info.channels : 1;
	count -= count % channels;
	if (count <= 0)
		count = channels;
	short *samples = (short *)malloc(count * sizeof(short));
	*read = samples != NULL ? (int)sf_read_short(w->file, samples, count) : 0;
	if (*read <= 0) {
		free(samples);
		return NULL;
	}
	return samples;
}

JNIEXPORT jshortArray JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeRead16BitData(JNIEnv *env, jobject self, jint handle, jint count)
{
	(void)self;
	wave_file *w = (wave_file *)handle_get(handle);
	int read = 0;
	short *samples = w != NULL ? wave_read_samples(w, count, &read) : NULL;
	if (samples == NULL)
		return NULL;
	jshortArray result = new_short_array(env, samples, read);
	free(samples);
	return result;
}

/* Reads up to count samples as unsigned 8-bit PCM, as 8-bit WAVE data stores them. */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_audio_WaveFileImpl_nativeRead8BitData(JNIEnv *env, jobject self, jint handle, jint count)
{
	(void)self;
	wave_file *w = (wave_file *)handle_get(handle);
	int read = 0;
	short *samples = w != NULL ? wave_read_samples(w, count, &read) : NULL;
	if (samples == NULL)
		return NULL;
	unsigned char *bytes = (unsigned char *)samples;
	for (int i = 0; i < read; i++)
		bytes[i] = (unsigned char)((samples[i] >> 8) + 128);
	jbyteArray result = new_byte_array(env, bytes, read);
	free(samples);
	return result;
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_AudioConverter_newInstance(JNIEnv *env, jobject self, jint inRate, jint outRate)
{
	(void)env; (void)self;
	int error = 0;
	if (inRate <= 0 || outRate <= 0)
		return 0;
	SpeexResamplerState *state = speex_resampler_init(1, inRate, outRate, SPEEX_RESAMPLER_QUALITY_DEFAULT, &error);
	if (state == NULL)
		return 0;
	int handle = handle_put(state);
	if (handle == 0)
		speex_resampler_destroy(state);
	return handle;
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_AudioConverter_deleteInstance(JNIEnv *env, jobject self, jint hPtr)
{
	(void)env; (void)self;
	SpeexResamplerState *state = (SpeexResamplerState *)handle_take(hPtr);
	if (state == NULL)
		return -1;
	speex_resampler_destroy(state);
	return 0;
}

/*
 * Converts one chunk of a mono stream; the resampler keeps its filter history between chunks.
 * Without a converter the samples come back as they are.
 */
JNIEXPORT jshortArray JNICALL Java_com_seldezo_platform_audio_AudioConverter_process(JNIEnv *env, jobject self, jint hPtr, jshortArray inSamples)
{
	(void)self;
	SpeexResamplerState *state = (SpeexResamplerState *)handle_get(hPtr);
	if (state == NULL || inSamples == NULL)
		return inSamples;
	spx_uint32_t in_rate = 0, out_rate = 0;
	speex_resampler_get_rate(state, &in_rate, &out_rate);
	int count = JNI(env)->GetArrayLength(env, inSamples);
	int capacity = (int)((long long)count * out_rate / in_rate) + 64;
	short *input = (short *)malloc((count > 0 ? count : 1) * sizeof(short));
	short *output = (short *)malloc(capacity * sizeof(short));
	if (input == NULL || output == NULL) {
		free(input);
		free(output);
		return inSamples;
	}
	JNI(env)->GetShortArrayRegion(env, inSamples, 0, count, input);
	int used = 0, made = 0;
	while (used < count && made < capacity) {
		spx_uint32_t in_length = count - used, out_length = capacity - made;
		if (speex_resampler_process_int(state, 0, input + used, &in_length, output + made, &out_length) != RESAMPLER_ERR_SUCCESS
				|| (in_length == 0 && out_length == 0))
			break;
		used += in_length;
		made += out_length;
	}
	jshortArray result = new_short_array(env, output, made);
	free(input);
	free(output);
	return result;
}
