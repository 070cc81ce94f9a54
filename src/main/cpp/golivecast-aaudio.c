/*
 * golivecast-aaudio: the audio engine behind audiopipeline/RAPEngine.
 *
 * While echo is on, the engine runs one buffer (frame-buffer scale x burst frames) at a time: the
 * mic (with its reverb when the effect is enabled), the six music players and the movie player
 * (both scaled by the pad volume) and the satellite camera are mixed, each at its own volume. The
 * mix goes to the output device (without the mic when GO:LIVECAST monitors it directly), and,
 * scaled by the broadcast volume, to the level meter and, while recording, to the record buffer
 * that readForRecord hands to the record encoder.
 *
 * PCM is 16-bit signed, 48000 Hz. The mix and the record buffer are interleaved stereo; the
 * write*Buffer methods take what AudioTrack.write would, with trackType giving its channel count
 * (1 mono, otherwise stereo) and writeMode AudioTrack's WRITE_BLOCKING (0) or WRITE_NON_BLOCKING.
 */
#include <jni.h>
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SAMPLE_RATE      48000
#define CHANNELS         2
#define FRAMES_PER_BURST 96
#define RING_FRAMES      SAMPLE_RATE    /* one second for each player and for the record buffer */
#define MUSIC_PLAYERS    6
#define MOVIE_PLAYER     6
#define SATELLITE_CAMERA 7
#define SOURCES          8
#define WRITE_BLOCKING   0

#define RAP(type, name) JNIEXPORT type JNICALL Java_com_solritec_golivecast_audiopipeline_RAPEngine_##name

typedef struct {
	short data[RING_FRAMES * CHANNELS];
	int read;
	int count;      /* in frames */
} Ring;

typedef struct {
	Ring ring;
	float volume;
	int started;
} Source;

/* Freeverb-style reverb on the mono mic: four feedback combs into two allpasses. */
static const int kCombDelay[4] = { 1687, 1601, 1491, 1422 };
static const int kAllpassDelay[2] = { 605, 480 };
typedef struct {
	float comb[4][1687];
	int combPos[4];
	float allpass[2][605];
	int allpassPos[2];
} Reverb;

static pthread_mutex_t gLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t gChanged = PTHREAD_COND_INITIALIZER;  /* after each buffer and each state change */
static pthread_t gThread;
static int gRunning, gRecording, gConnectedGolivecast;
static int gRecordingDeviceId, gPlaybackDeviceId, gFrameBufScale = 1;
static char gDeviceName[128];
static double gPadVolume = 1.0, gBroadcastVolume = 1.0;
static Source gSources[SOURCES];
static Ring gRecord;
static int gEffectEnable;
static float gEffectRate;
static Reverb gReverb;
static double gSumSquares;
static long gSumCount;
static float gPeak;

static void RingPut(Ring *r, const short *pcm, int frames, int channels)
{
	for (int i = 0; i < frames; i++) {
		int at = ((r->read + r->count) % RING_FRAMES) * CHANNELS;
		r->data[at] = pcm[i * channels];
		r->data[at + 1] = pcm[i * channels + channels - 1];
		r->count++;
	}
}

static int RingGet(Ring *r, short *out, int frames)
{
	if (frames > r->count)
		frames = r->count;
	for (int i = 0; i < frames; i++) {
		out[i * CHANNELS] = r->data[r->read * CHANNELS];
		out[i * CHANNELS + 1] = r->data[r->read * CHANNELS + 1];
		r->read = (r->read + 1) % RING_FRAMES;
	}
	r->count -= frames;
	return frames;
}

static void RingClear(Ring *r)
{
	r->read = 0;
	r->count = 0;
}

static float ReverbProcess(Reverb *r, float in)
{
	float out = 0.0f;
	for (int c = 0; c < 4; c++) {
		float *d = &r->comb[c][r->combPos[c]];
		float y = *d;
		*d = in + y * 0.84f;
		out += y;
		r->combPos[c] = (r->combPos[c] + 1) % kCombDelay[c];
	}
	out *= 0.25f;
	for (int a = 0; a < 2; a++) {
		float *d = &r->allpass[a][r->allpassPos[a]];
		float y = *d;
		*d = out + y * 0.5f;
		out = y - out;
		r->allpassPos[a] = (r->allpassPos[a] + 1) % kAllpassDelay[a];
	}
	return out;
}

static short Clip(float v)
{
	return (short) (v > 32767.0f ? 32767.0f : (v < -32768.0f ? -32768.0f : v));
}

/* Mixes one buffer of mic frames into out (for the output device); called with gLock held. */
static void MixBuffer(const float *mic, short *out, int frames)
{
	for (int i = 0; i < frames; i++) {
		float m = mic[i];
		if (gEffectEnable)
			m += gEffectRate * ReverbProcess(&gReverb, m);
		float pads[CHANNELS] = { 0.0f, 0.0f }, rest[CHANNELS] = { m, m };
		for (int s = 0; s < SOURCES; s++) {
			short frame[CHANNELS];
			if (!gSources[s].started || RingGet(&gSources[s].ring, frame, 1) == 0)
				continue;
			float *to = (s == SATELLITE_CAMERA) ? rest : pads;
			to[0] += frame[0] * gSources[s].volume;
			to[1] += frame[1] * gSources[s].volume;
		}
		short record[CHANNELS];
		for (int c = 0; c < CHANNELS; c++) {
			float mix = rest[c] + pads[c] * (float) gPadVolume;
			out[i * CHANNELS + c] = Clip(gConnectedGolivecast ? mix - m : mix);
			record[c] = Clip(mix * (float) gBroadcastVolume);
			float level = fabsf(record[c] / 32768.0f);
			gSumSquares += level * level;
			gSumCount++;
			if (level > gPeak)
				gPeak = level;
		}
		if (gRecording && gRecord.count < RING_FRAMES)
			RingPut(&gRecord, record, 1, CHANNELS);
	}
}

/* ---- Stand-in for the audio device (AAudio streams on a phone) -------------------------------
 * Nothing here has the device that the ids name. The stand-in mic delivers silence, the stand-in
 * output discards what it is given, and this thread paces the engine at real time, one buffer at
 * a time, as the device's callbacks would. */
static void DeviceReadMic(float *mono, int frames)
{
	memset(mono, 0, sizeof(float) * frames);
}

static void DeviceWriteOutput(const short *pcm, int frames)
{
	(void) pcm;
	(void) frames;
}

static void *DeviceThread(void *arg)
{
	(void) arg;
	pthread_mutex_lock(&gLock);
	int frames = FRAMES_PER_BURST * (gFrameBufScale > 0 ? gFrameBufScale : 1);
	pthread_mutex_unlock(&gLock);
	float *mic = malloc(sizeof(float) * frames);
	short *out = malloc(sizeof(short) * CHANNELS * frames);
	long period = 1000000000L * frames / SAMPLE_RATE;
	struct timespec next;
	clock_gettime(CLOCK_MONOTONIC, &next);
	for (;;) {
		next.tv_nsec += period;
		next.tv_sec += next.tv_nsec / 1000000000L;
		next.tv_nsec %= 1000000000L;
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
		DeviceReadMic(mic, frames);
		pthread_mutex_lock(&gLock);
		if (!gRunning) {
			pthread_mutex_unlock(&gLock);
			break;
		}
		MixBuffer(mic, out, frames);
		pthread_cond_broadcast(&gChanged);
		pthread_mutex_unlock(&gLock);
		DeviceWriteOutput(out, frames);
	}
	free(mic);
	free(out);
	return NULL;
}
/* ---- end of the stand-in ------------------------------------------------------------------- */

static void WriteSource(JNIEnv *env, Source *s, jint trackType, jbyteArray data, jint size, jint writeMode)
{
	int channels = (trackType == 1) ? 1 : CHANNELS;
	int frames = size / (int) (sizeof(short) * channels);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	const short *pcm = (const short *) bytes;
	pthread_mutex_lock(&gLock);
	for (;;) {
		int n = RING_FRAMES - s->ring.count;
		if (n > frames)
			n = frames;
		RingPut(&s->ring, pcm, n, channels);
		pcm += n * channels;
		frames -= n;
		/* A blocking write waits for room only while the engine plays this source; else the rest is dropped. */
		if (frames == 0 || writeMode != WRITE_BLOCKING || !gRunning || !s->started)
			break;
		pthread_cond_wait(&gChanged, &gLock);
	}
	pthread_mutex_unlock(&gLock);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

static void StartSource(Source *s, int start)
{
	pthread_mutex_lock(&gLock);
	s->started = start;
	if (!start)
		RingClear(&s->ring);
	pthread_cond_broadcast(&gChanged);
	pthread_mutex_unlock(&gLock);
}

static void SetVolume(Source *s, float volume)
{
	pthread_mutex_lock(&gLock);
	s->volume = volume;
	pthread_mutex_unlock(&gLock);
}

RAP(jboolean, create)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&gLock);
	for (int s = 0; s < SOURCES; s++) {
		gSources[s].volume = 1.0f;
		gSources[s].started = 0;
		RingClear(&gSources[s].ring);
	}
	RingClear(&gRecord);
	gPadVolume = gBroadcastVolume = 1.0;
	gSumSquares = 0.0;
	gSumCount = 0;
	gPeak = 0.0f;
	pthread_mutex_unlock(&gLock);
	return JNI_TRUE;
}

RAP(void, setEchoOn)(JNIEnv *env, jclass cls, jboolean start)
{
	pthread_mutex_lock(&gLock);
	int wasRunning = gRunning;
	gRunning = start;
	if (start && !wasRunning)
		pthread_create(&gThread, NULL, DeviceThread, NULL);
	pthread_cond_broadcast(&gChanged);
	pthread_mutex_unlock(&gLock);
	if (!start && wasRunning)
		pthread_join(gThread, NULL);
}

RAP(void, delete)(JNIEnv *env, jclass cls)
{
	Java_com_solritec_golivecast_audiopipeline_RAPEngine_setEchoOn(env, cls, JNI_FALSE);
}

RAP(jboolean, isEchoOn)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&gLock);
	jboolean running = gRunning ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&gLock);
	return running;
}

RAP(void, setRecordingDeviceId)(JNIEnv *env, jclass cls, jint deviceId) { gRecordingDeviceId = deviceId; }
RAP(void, setPlaybackDeviceId)(JNIEnv *env, jclass cls, jint deviceId) { gPlaybackDeviceId = deviceId; }
RAP(void, setConnectedGolivecast)(JNIEnv *env, jclass cls, jboolean connected) { gConnectedGolivecast = connected; }
RAP(void, setFrameBufScale)(JNIEnv *env, jclass cls, jint scale) { gFrameBufScale = scale; }
RAP(jint, getFrameBufScale)(JNIEnv *env, jclass cls) { return gFrameBufScale; }

RAP(void, setDeviceName)(JNIEnv *env, jclass cls, jstring name)
{
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	pthread_mutex_lock(&gLock);
	strncpy(gDeviceName, chars, sizeof(gDeviceName) - 1);
	pthread_mutex_unlock(&gLock);
	(*env)->ReleaseStringUTFChars(env, name, chars);
}

static void SetRecording(int recording)
{
	pthread_mutex_lock(&gLock);
	gRecording = recording;
	RingClear(&gRecord);
	pthread_cond_broadcast(&gChanged);
	pthread_mutex_unlock(&gLock);
}

RAP(void, startRecord)(JNIEnv *env, jclass cls) { SetRecording(1); }
RAP(void, stopRecord)(JNIEnv *env, jclass cls) { SetRecording(0); }

RAP(void, setPadVolume)(JNIEnv *env, jclass cls, jdouble volume)
{
	pthread_mutex_lock(&gLock);
	gPadVolume = volume;
	pthread_mutex_unlock(&gLock);
}

RAP(void, setBroadcastVolume)(JNIEnv *env, jclass cls, jdouble volume)
{
	pthread_mutex_lock(&gLock);
	gBroadcastVolume = volume;
	pthread_mutex_unlock(&gLock);
}

RAP(void, startMusicPlayer)(JNIEnv *env, jclass cls, jint index) { StartSource(&gSources[index], 1); }
RAP(void, stopMusicPlayer)(JNIEnv *env, jclass cls, jint index) { StartSource(&gSources[index], 0); }
RAP(void, setMusicPlayerVolume)(JNIEnv *env, jclass cls, jint index, jfloat volume) { SetVolume(&gSources[index], volume); }
RAP(void, writeMusicPlayerBuffer)(JNIEnv *env, jclass cls, jint index, jint trackType, jbyteArray data, jint size, jint writeMode)
{
	WriteSource(env, &gSources[index], trackType, data, size, writeMode);
}

RAP(void, startMoviePlayer)(JNIEnv *env, jclass cls) { StartSource(&gSources[MOVIE_PLAYER], 1); }
RAP(void, stopMoviePlayer)(JNIEnv *env, jclass cls) { StartSource(&gSources[MOVIE_PLAYER], 0); }
RAP(void, setMoviePlayerVolume)(JNIEnv *env, jclass cls, jfloat volume) { SetVolume(&gSources[MOVIE_PLAYER], volume); }
RAP(void, writeMoviePlayerBuffer)(JNIEnv *env, jclass cls, jint trackType, jbyteArray data, jint size, jint writeMode)
{
	WriteSource(env, &gSources[MOVIE_PLAYER], trackType, data, size, writeMode);
}

RAP(void, startSatelliteCamera)(JNIEnv *env, jclass cls) { StartSource(&gSources[SATELLITE_CAMERA], 1); }
RAP(void, stopSatelliteCamera)(JNIEnv *env, jclass cls) { StartSource(&gSources[SATELLITE_CAMERA], 0); }
RAP(void, setSatelliteCameraVolume)(JNIEnv *env, jclass cls, jfloat volume) { SetVolume(&gSources[SATELLITE_CAMERA], volume); }
/* The satellite camera sends one mic at a time, so micIndex does not change the mix. */
RAP(void, writeSatelliteCameraBuffer)(JNIEnv *env, jclass cls, jint trackType, jint micIndex, jbyteArray data, jint size, jint writeMode)
{
	WriteSource(env, &gSources[SATELLITE_CAMERA], trackType, data, size, writeMode);
}

RAP(void, setEffectEnable)(JNIEnv *env, jclass cls, jboolean enable)
{
	pthread_mutex_lock(&gLock);
	gEffectEnable = enable;
	memset(&gReverb, 0, sizeof(gReverb));
	pthread_mutex_unlock(&gLock);
}

RAP(void, setEffectRate)(JNIEnv *env, jclass cls, jfloat rate)
{
	pthread_mutex_lock(&gLock);
	gEffectRate = rate;
	pthread_mutex_unlock(&gLock);
}

/* Both levels cover the mix since the previous call, so a meter polled by a timer sees every frame. */
RAP(jfloat, getAverageAmp)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&gLock);
	float average = gSumCount > 0 ? (float) sqrt(gSumSquares / gSumCount) : 0.0f;
	gSumSquares = 0.0;
	gSumCount = 0;
	pthread_mutex_unlock(&gLock);
	return average;
}

RAP(jfloat, getPeakAmp)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&gLock);
	float peak = gPeak;
	gPeak = 0.0f;
	pthread_mutex_unlock(&gLock);
	return peak;
}

/* Blocks as a mic read would until size bytes of the record mix are there, for at most a second;
 * while the engine is off, or past that, the rest is silence. */
RAP(void, readForRecord)(JNIEnv *env, jclass cls, jint size, jbyteArray outBuffer)
{
	int frames = size / (int) (sizeof(short) * CHANNELS);
	short *pcm = calloc((size_t) size + sizeof(short) * CHANNELS, 1);
	struct timespec deadline;
	clock_gettime(CLOCK_REALTIME, &deadline);
	deadline.tv_sec += 1;
	pthread_mutex_lock(&gLock);
	while (gRunning && gRecord.count < frames && pthread_cond_timedwait(&gChanged, &gLock, &deadline) != ETIMEDOUT)
		;
	RingGet(&gRecord, pcm, frames);
	pthread_mutex_unlock(&gLock);
	(*env)->SetByteArrayRegion(env, outBuffer, 0, size, (const jbyte *) pcm);
	free(pcm);
}
