/*
 * Stand-in for the device maker's native player library "SonixLive", which cannot be had. It plays
 * the Motion-JPEG AVI files that the live view records: decodeinit reads the file's stream header
 * and the places of its video chunks, and stepFrame hands the next frame's JPEG bytes to the static
 * VideoActivity.onReceiveVideoData(byte[]). Times are whole seconds. Calls come from the player's
 * timer thread and its main thread, so each holds one lock.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *file;
static long *offsets;
static unsigned int *sizes;
static int count, next, width, height;
static double rate;

static unsigned int le32(const unsigned char *p) {
	return p[0] | p[1] << 8 | p[2] << 16 | (unsigned int) p[3] << 24;
}

static void closeFile(void) {
	if (file)
		fclose(file);
	free(offsets);
	free(sizes);
	file = NULL;
	offsets = NULL;
	sizes = NULL;
	count = next = width = height = 0;
	rate = 0;
}

/* Walks the chunks from start to end, descending into LIST hdrl, strl and movi. */
static void readChunks(long start, long end) {
	unsigned char h[64];
	long pos = start;
	while (pos + 8 <= end && fseek(file, pos, SEEK_SET) == 0 && fread(h, 1, 12, file) >= 8) {
		unsigned int size = le32(h + 4);
		if (!memcmp(h, "LIST", 4)) {
			readChunks(pos + 12, pos + 8 + size);
		} else if (!memcmp(h, "strh", 4) && fseek(file, pos + 8, SEEK_SET) == 0 && fread(h, 1, 32, file) == 32) {
			if (!memcmp(h, "vids", 4) && le32(h + 20))
				rate = (double) le32(h + 24) / le32(h + 20);
		} else if (!memcmp(h, "strf", 4) && fseek(file, pos + 8, SEEK_SET) == 0 && fread(h, 1, 12, file) == 12) {
			width = le32(h + 4);
			height = le32(h + 8);
		} else if (h[2] == 'd' && (h[3] == 'c' || h[3] == 'b')) {
			offsets = realloc(offsets, (count + 1) * sizeof(long));
			sizes = realloc(sizes, (count + 1) * sizeof(unsigned int));
			offsets[count] = pos + 8;
			sizes[count++] = size;
		}
		pos += 8 + size + (size & 1);
	}
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_decodeinit(JNIEnv *env, jclass cls, jstring path) {
	unsigned char h[12];
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	pthread_mutex_lock(&lock);
	closeFile();
	file = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (file && fread(h, 1, 12, file) == 12 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "AVI ", 4))
		readChunks(12, 8 + (long) le32(h + 4));
	int result = count > 0 && rate > 0 ? 0 : -1;
	if (result)
		closeFile();
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_decodeClose(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	closeFile();
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jdouble JNICALL Java_com_VelreRel_VideoActivity_duration(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	double seconds = rate > 0 ? count / rate : 0;
	pthread_mutex_unlock(&lock);
	return seconds;
}

/* The position after the last frame handed on, so at the end it is the whole duration. */
JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_currentTime(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	int seconds = rate > 0 ? (int) (next / rate) : 0;
	pthread_mutex_unlock(&lock);
	return seconds;
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_stepFrame(JNIEnv *env, jclass cls) {
	jbyteArray frame = NULL;
	pthread_mutex_lock(&lock);
	if (file && next < count) {
		unsigned char *jpeg = malloc(sizes[next]);
		if (jpeg && fseek(file, offsets[next], SEEK_SET) == 0 && fread(jpeg, 1, sizes[next], file) == sizes[next]) {
			frame = (*env)->NewByteArray(env, sizes[next]);
			(*env)->SetByteArrayRegion(env, frame, 0, sizes[next], (jbyte *) jpeg);
		}
		free(jpeg);
		next++;
	}
	pthread_mutex_unlock(&lock);
	if (!frame)
		return 0;
	jmethodID onReceiveVideoData = (*env)->GetStaticMethodID(env, cls, "onReceiveVideoData", "([B)V");
	(*env)->CallStaticVoidMethod(env, cls, onReceiveVideoData, frame);
	(*env)->DeleteLocalRef(env, frame);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_getHeigth(JNIEnv *env, jclass cls) {
	return height;
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_getWidth(JNIEnv *env, jclass cls) {
	return width;
}

JNIEXPORT void JNICALL Java_com_VelreRel_VideoActivity_seekTime(JNIEnv *env, jclass cls, jint pos) {
	pthread_mutex_lock(&lock);
	next = (int) (pos * rate);
	if (next > count)
		next = count;
	pthread_mutex_unlock(&lock);
}
