/*
 * Stand-in for the native video engine that CeneLib loads (libcommon, then libcene or
 * libcene_neon). The real engine decodes clips into a Surface and encodes the composited frames;
 * it cannot be had here. This one decodes, draws and encodes nothing: it opens the clip file that
 * playVideo is given, creates and closes the recording's output file, and reports no frames and
 * no duration. Built once with -DCENE_COMMON into libcommon (isNeon alone) and once without it
 * into each engine library (every other native).
 */
#include <jni.h>
#include <stdio.h>

#define CENE_FN(name) Java_com_rensazo_cene_CeneLib_##name

#ifdef CENE_COMMON

JNIEXPORT jboolean JNICALL CENE_FN(isNeon)(JNIEnv *env, jclass cls)
{
#if defined(__ARM_NEON) || defined(__aarch64__)
	return JNI_TRUE;
#else
	return JNI_FALSE;
#endif
}

#else

static FILE *clip;
static FILE *recording;

static FILE *open_path(JNIEnv *env, jstring path, const char *mode)
{
	FILE *f;
	const char *p;

	if (path == NULL)
		return NULL;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	f = fopen(p, mode);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return f;
}

/* Nothing runs that could be profiled. */
JNIEXPORT void JNICALL CENE_FN(toggleProf)(JNIEnv *env, jclass cls, jboolean enabled)
{
}

JNIEXPORT void JNICALL CENE_FN(stopVideo)(JNIEnv *env, jclass cls)
{
	if (clip != NULL)
		fclose(clip);
	clip = NULL;
}

JNIEXPORT jboolean JNICALL CENE_FN(playVideo)(JNIEnv *env, jclass cls, jobject surface,
		jint width, jint height, jstring path)
{
	CENE_FN(stopVideo)(env, cls);
	clip = open_path(env, path, "rb");
	return clip != NULL;
}

JNIEXPORT jfloat JNICALL CENE_FN(getVideoDuration)(JNIEnv *env, jclass cls)
{
	return 0.0f;
}

JNIEXPORT jfloat JNICALL CENE_FN(getVideoPosition)(JNIEnv *env, jclass cls)
{
	return 0.0f;
}

/* Nothing is decoded, so a clip is finished as soon as none is open. */
JNIEXPORT jboolean JNICALL CENE_FN(isVideoFinished)(JNIEnv *env, jclass cls)
{
	return clip == NULL;
}

JNIEXPORT jboolean JNICALL CENE_FN(requestVideoFrame)(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}

JNIEXPORT void JNICALL CENE_FN(stopRecording)(JNIEnv *env, jclass cls)
{
	if (recording != NULL)
		fclose(recording);
	recording = NULL;
}

JNIEXPORT jboolean JNICALL CENE_FN(startRecording)(JNIEnv *env, jclass cls, jstring path,
		jint width, jint height)
{
	CENE_FN(stopRecording)(env, cls);
	recording = open_path(env, path, "wb");
	return recording != NULL;
}

JNIEXPORT void JNICALL CENE_FN(recordTexFrame)(JNIEnv *env, jclass cls, jlong frameTs, jint tex)
{
}

JNIEXPORT void JNICALL CENE_FN(surfaceTextureFrameAvailable)(JNIEnv *env, jclass cls, jlong listener)
{
}

#endif
