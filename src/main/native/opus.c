/*
 * libseldezo.opus: Opus (codec id 4) for com.seldezo.platform.audio.EncoderOpus and DecoderOpus,
 * through libopus. The encoder takes mono audio at 8000, 12000, 16000, 24000 or 48000 Hz in
 * frames of 10, 20, 40 or 60 ms, and joins framesPerPacket frames into one Opus packet (at most
 * 120 ms, the longest packet Opus allows). The decoder plays every packet at 48000 Hz, whatever
 * rate it was recorded at; an empty packet (a gap) is concealed by the decoder.
 */
#include <string.h>

#include <opus.h>

#include "common.h"

#define OPUS_OUTPUT_RATE 48000
#define OPUS_MAX_PACKET_SAMPLES (OPUS_OUTPUT_RATE * 120 / 1000)
#define OPUS_MAX_FRAME_BYTES 1275

typedef struct {
	OpusEncoder *encoder;
	OpusRepacketizer *repacketizer;
	int frame_samples;
	int frames_per_packet;
	short *pending;
	int pending_count;
	int pending_capacity;
	unsigned char *frames;
} opus_encoder;

typedef struct {
	OpusDecoder *decoder;
	int last_samples;
} opus_decoder;

static void free_encoder(opus_encoder *e)
{
	if (e->encoder != NULL)
		opus_encoder_destroy(e->encoder);
	if (e->repacketizer != NULL)
		opus_repacketizer_destroy(e->repacketizer);
	free(e->pending);
	free(e->frames);
	free(e);
}

/* Encodes the first frames pending frames into one packet and drops them from the pending samples. */
static jbyteArray encode_packet(JNIEnv *env, opus_encoder *e, int frames)
{
	opus_repacketizer_init(e->repacketizer);
	for (int i = 0; i < frames; i++) {
		unsigned char *frame = e->frames + i * OPUS_MAX_FRAME_BYTES;
		int n = opus_encode(e->encoder, e->pending + i * e->frame_samples, e->frame_samples, frame, OPUS_MAX_FRAME_BYTES);
		if (n < 0 || opus_repacketizer_cat(e->repacketizer, frame, n) != OPUS_OK)
			return NULL;
	}
	unsigned char packet[OPUS_MAX_FRAME_BYTES * 6 + 16];
	int size = opus_repacketizer_out(e->repacketizer, packet, sizeof(packet));
	int used = frames * e->frame_samples;
	e->pending_count -= used;
	memmove(e->pending, e->pending + used, e->pending_count * sizeof(short));
	return size > 0 ? new_byte_array(env, packet, size) : NULL;
}

/*
 * frameCount carries the bitrate setting (opusBitrate, bits per second, e.g. -1); below Opus's
 * lowest rate, 500, the encoder chooses. mode is the gain in dB that isEnabledFor set; every nativeEncode passes
 * the gain again.
 */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_EncoderOpus_nativeStart(JNIEnv *env, jobject self,
		jint sampleRate, jint framesPerPacket, jint frameDuration, jint frameCount, jint mode)
{
	(void)env; (void)self; (void)mode;
	if (framesPerPacket < 1 || frameDuration <= 0 || framesPerPacket * frameDuration > 120)
		return 0;
	opus_encoder *e = (opus_encoder *)calloc(1, sizeof(opus_encoder));
	if (e == NULL)
		return 0;
	int error = OPUS_OK;
	e->encoder = opus_encoder_create(sampleRate, 1, OPUS_APPLICATION_VOIP, &error);
	e->repacketizer = opus_repacketizer_create();
	e->frame_samples = sampleRate / 1000 * frameDuration;
	e->frames_per_packet = framesPerPacket;
	e->frames = (unsigned char *)malloc(OPUS_MAX_FRAME_BYTES * framesPerPacket);
	int handle = 0;
	if (error == OPUS_OK && e->encoder != NULL && e->repacketizer != NULL && e->frames != NULL
			&& opus_encoder_ctl(e->encoder, OPUS_SET_BITRATE(frameCount >= 500 ? frameCount : OPUS_AUTO)) == OPUS_OK)
		handle = handle_put(e);
	if (handle == 0)
		free_encoder(e);
	return handle;
}

/* Returns a packet once framesPerPacket frames of samples are in, otherwise null. */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_audio_EncoderOpus_nativeEncode(JNIEnv *env, jobject self,
		jint handle, jshortArray samples, jint gain)
{
	(void)self;
	opus_encoder *e = (opus_encoder *)handle_get(handle);
	if (e == NULL || samples == NULL)
		return NULL;
	int count = JNI(env)->GetArrayLength(env, samples);
	if (e->pending_count + count > e->pending_capacity) {
		short *pending = (short *)realloc(e->pending, (e->pending_count + count) * sizeof(short));
		if (pending == NULL)
			return NULL;
		e->pending = pending;
		e->pending_capacity = e->pending_count + count;
	}
	JNI(env)->GetShortArrayRegion(env, samples, 0, count, e->pending + e->pending_count);
	apply_gain_db(e->pending + e->pending_count, count, gain);
	e->pending_count += count;
	if (e->pending_count < e->frames_per_packet * e->frame_samples)
		return NULL;
	return encode_packet(env, e, e->frames_per_packet);
}

/* Pads a partial frame with silence, returns the frames not yet sent (or null) and frees the encoder. */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_audio_EncoderOpus_nativeStop(JNIEnv *env, jobject self, jint handle)
{
	(void)self;
	opus_encoder *e = (opus_encoder *)handle_take(handle);
	if (e == NULL)
		return NULL;
	jbyteArray tail = NULL;
	int frames = (e->pending_count + e->frame_samples - 1) / e->frame_samples;
	if (frames > e->frames_per_packet)
		frames = e->frames_per_packet;
	if (frames > 0) {
		int whole = frames * e->frame_samples;
		short *pending = whole > e->pending_capacity ? (short *)realloc(e->pending, whole * sizeof(short)) : e->pending;
		if (pending != NULL) {
			e->pending = pending;
			if (whole > e->pending_count)
				memset(pending + e->pending_count, 0, (whole - e->pending_count) * sizeof(short));
			e->pending_count = whole;
			tail = encode_packet(env, e, frames);
		}
	}
	free_encoder(e);
	return tail;
}

/* The decoder is started with the playback gain in dB; nativeDecode passes the current gain. */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_DecoderOpus_nativeStart(JNIEnv *env, jobject self, jint gain)
{
	(void)env; (void)self; (void)gain;
	opus_decoder *d = (opus_decoder *)calloc(1, sizeof(opus_decoder));
	if (d == NULL)
		return 0;
	int error = OPUS_OK;
	d->decoder = opus_decoder_create(OPUS_OUTPUT_RATE, 1, &error);
	d->last_samples = OPUS_OUTPUT_RATE / 50;
	int handle = (error == OPUS_OK && d->decoder != NULL) ? handle_put(d) : 0;
	if (handle == 0) {
		if (d->decoder != NULL)
			opus_decoder_destroy(d->decoder);
		free(d);
	}
	return handle;
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_DecoderOpus_nativeGetSampleRate(JNIEnv *env, jobject self, jint handle)
{
	(void)env; (void)self;
	return handle_get(handle) != NULL ? OPUS_OUTPUT_RATE : 0;
}

/*
 * Decodes one packet; an empty one is concealed with as much audio as the packet before it held.
 * A packet the decoder rejects throws, which DecoderOpus reports to its listener.
 */
JNIEXPORT jshortArray JNICALL Java_com_seldezo_platform_audio_DecoderOpus_nativeDecode(JNIEnv *env, jobject self,
		jint handle, jbyteArray data, jint gain)
{
	(void)self;
	opus_decoder *d = (opus_decoder *)handle_get(handle);
	if (d == NULL || data == NULL)
		return NULL;
	int size = JNI(env)->GetArrayLength(env, data);
	unsigned char packet[OPUS_MAX_FRAME_BYTES * 6 + 16];
	if (size > (int)sizeof(packet))
		size = -1;
	else if (size > 0)
		JNI(env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)packet);
	short out[OPUS_MAX_PACKET_SAMPLES];
	int n = size < 0 ? OPUS_INVALID_PACKET
			: size == 0 ? opus_decode(d->decoder, NULL, 0, out, d->last_samples, 0)
			: opus_decode(d->decoder, packet, size, out, OPUS_MAX_PACKET_SAMPLES, 0);
	if (n < 0) {
		jclass error = JNI(env)->FindClass(env, "java/lang/IllegalStateException");
		if (error != NULL)
			JNI(env)->ThrowNew(env, error, opus_strerror(n));
		return NULL;
	}
	if (size > 0)
		d->last_samples = n;
	apply_gain_db(out, n, gain);
	return new_short_array(env, out, n);
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_DecoderOpus_nativeStop(JNIEnv *env, jobject self, jint handle)
{
	(void)env; (void)self;
	opus_decoder *d = (opus_decoder *)handle_take(handle);
	if (d != NULL) {
		opus_decoder_destroy(d->decoder);
		free(d);
	}
}
