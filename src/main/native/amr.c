/*
 * libseldezo.amr: AMR-NB (codec id 2) for com.seldezo.platform.audio.EncoderAmr and DecoderAmr,
 * through opencore-amrnb. Audio is 8000 Hz mono in 20 ms frames of 160 samples. A packet is
 * framesPerPacket frames in the AMR storage format (a table-of-contents byte, then the frame's
 * bits), one after another; DecoderAmr pads a gap with NO_DATA frames (byte 124), which decode to
 * 20 ms of concealment each.
 */
#include <string.h>

#include <opencore-amrnb/interf_dec.h>
#include <opencore-amrnb/interf_enc.h>

#include "common.h"

#define AMR_RATE 8000
#define AMR_FRAME 160
#define AMR_MAX_FRAME_BYTES 32

/* Bytes of a storage-format frame (its header byte included) by frame type. */
static const int frame_bytes[16] = {13, 14, 16, 18, 20, 21, 27, 32, 6, 7, 6, 6, 1, 1, 1, 1};
static const int mode_bitrates[8] = {4750, 5150, 5900, 6700, 7400, 7950, 10200, 12200};

typedef struct {
	void *state;
	enum Mode mode;
	int frames_per_packet;
	short pending[AMR_FRAME];
	int pending_count;
	unsigned char *packet;
	int packet_size;
	int packet_frames;
} amr_encoder;

/* Encodes the pending frame onto the packet being built. */
static void encode_pending(amr_encoder *e)
{
	int n = Encoder_Interface_Encode(e->state, e->mode, e->pending, e->packet + e->packet_size, 0);
	if (n > 0) {
		e->packet_size += n;
		e->packet_frames++;
	}
	e->pending_count = 0;
}

/*
 * framesPerPacket frames go into each packet; frameCount carries the bitrate setting (amrBitrate,
 * e.g. 12200), which picks the fastest AMR mode not above it, 12.2 kbit/s when it is below 4750.
 * mode is the gain in dB that isEnabledFor set; every nativeEncode passes the gain again.
 */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_EncoderAmr_nativeStart(JNIEnv *env, jobject self,
		jint sampleRate, jint framesPerPacket, jint frameCount, jint mode)
{
	(void)env; (void)self; (void)mode;
	if (sampleRate != AMR_RATE || framesPerPacket < 1)
		return 0;
	amr_encoder *e = (amr_encoder *)calloc(1, sizeof(amr_encoder));
	if (e == NULL)
		return 0;
	e->mode = MR122;
	if (frameCount >= mode_bitrates[0]) {
		for (int m = 0; m < 8; m++)
			if (mode_bitrates[m] <= frameCount)
				e->mode = (enum Mode)m;
	}
	e->frames_per_packet = framesPerPacket;
	e->state = Encoder_Interface_init(0);
	e->packet = (unsigned char *)malloc(AMR_MAX_FRAME_BYTES * framesPerPacket);
	int handle = (e->state != NULL && e->packet != NULL) ? handle_put(e) : 0;
	if (handle == 0) {
		if (e->state != NULL)
			Encoder_Interface_exit(e->state);
		free(e->packet);
		free(e);
	}
	return handle;
}

/*
 * Returns the packet once framesPerPacket frames are encoded, otherwise null. Frames beyond that
 * within one call go into the same packet.
 */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_audio_EncoderAmr_nativeEncode(JNIEnv *env, jobject self,
		jint handle, jshortArray samples, jint gain)
{
	(void)self;
	amr_encoder *e = (amr_encoder *)handle_get(handle);
	if (e == NULL || samples == NULL)
		return NULL;
	int count = JNI(env)->GetArrayLength(env, samples);
	int frames = e->packet_frames + (e->pending_count + count) / AMR_FRAME;
	unsigned char *packet = (unsigned char *)realloc(e->packet, AMR_MAX_FRAME_BYTES * (frames > 0 ? frames : 1));
	short *input = (short *)malloc((count > 0 ? count : 1) * sizeof(short));
	if (packet != NULL)
		e->packet = packet;
	if (packet == NULL || input == NULL) {
		free(input);
		return NULL;
	}
	JNI(env)->GetShortArrayRegion(env, samples, 0, count, input);
	apply_gain_db(input, count, gain);
	for (int i = 0; i < count; i++) {
		e->pending[e->pending_count++] = input[i];
		if (e->pending_count == AMR_FRAME)
			encode_pending(e);
	}
	free(input);
	if (e->packet_frames < e->frames_per_packet)
		return NULL;
	jbyteArray result = new_byte_array(env, e->packet, e->packet_size);
	e->packet_size = 0;
	e->packet_frames = 0;
	return result;
}

/* Pads a partial frame with silence, returns the frames not yet sent (or null) and frees the encoder. */
JNIEXPORT jbyteArray JNICALL Java_com_seldezo_platform_audio_EncoderAmr_nativeStop(JNIEnv *env, jobject self, jint handle)
{
	(void)self;
	amr_encoder *e = (amr_encoder *)handle_take(handle);
	if (e == NULL)
		return NULL;
	unsigned char *packet = (unsigned char *)realloc(e->packet, AMR_MAX_FRAME_BYTES * (e->packet_frames + 1));
	if (packet != NULL)
		e->packet = packet;
	if (e->pending_count > 0 && packet != NULL) {
		memset(e->pending + e->pending_count, 0, (AMR_FRAME - e->pending_count) * sizeof(short));
		encode_pending(e);
	}
	jbyteArray tail = e->packet_size > 0 ? new_byte_array(env, e->packet, e->packet_size) : NULL;
	Encoder_Interface_exit(e->state);
	free(e->packet);
	free(e);
	return tail;
}

/* The decoder is started with the playback gain in dB; nativeDecode passes the current gain. */
JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_DecoderAmr_nativeStart(JNIEnv *env, jobject self, jint gain)
{
	(void)env; (void)self; (void)gain;
	void *state = Decoder_Interface_init();
	if (state == NULL)
		return 0;
	int handle = handle_put(state);
	if (handle == 0)
		Decoder_Interface_exit(state);
	return handle;
}

JNIEXPORT jint JNICALL Java_com_seldezo_platform_audio_DecoderAmr_nativeGetSampleRate(JNIEnv *env, jobject self, jint handle)
{
	(void)env; (void)self;
	return handle_get(handle) != NULL ? AMR_RATE : 0;
}

/* Decodes every whole frame of a packet into 160 samples each; a cut-off last frame is dropped. */
JNIEXPORT jshortArray JNICALL Java_com_seldezo_platform_audio_DecoderAmr_nativeDecode(JNIEnv *env, jobject self,
		jint handle, jbyteArray data, jint gain)
{
	(void)self;
	void *state = handle_get(handle);
	if (state == NULL || data == NULL)
		return NULL;
	int size = JNI(env)->GetArrayLength(env, data);
	unsigned char *input = (unsigned char *)malloc(size + AMR_MAX_FRAME_BYTES);
	if (input == NULL)
		return NULL;
	JNI(env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)input);

	int frames = 0;
	for (int pos = 0; pos < size; pos += frame_bytes[(input[pos] >> 3) & 15]) {
		if (pos + frame_bytes[(input[pos] >> 3) & 15] > size)
			break;
		frames++;
	}
	short *output = (short *)malloc((frames > 0 ? frames : 1) * AMR_FRAME * sizeof(short));
	if (output == NULL) {
		free(input);
		return NULL;
	}
	int pos = 0;
	for (int i = 0; i < frames; i++) {
		Decoder_Interface_Decode(state, input + pos, output + i * AMR_FRAME, 0);
		pos += frame_bytes[(input[pos] >> 3) & 15];
	}
	apply_gain_db(output, frames * AMR_FRAME, gain);
	jshortArray result = new_short_array(env, output, frames * AMR_FRAME);
	free(output);
	free(input);
	return result;
}

JNIEXPORT void JNICALL Java_com_seldezo_platform_audio_DecoderAmr_nativeStop(JNIEnv *env, jobject self, jint handle)
{
	(void)env; (void)self;
	void *state = handle_take(handle);
	if (state != NULL)
		Decoder_Interface_exit(state);
}
