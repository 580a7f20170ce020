/*
 * Stand-in for the game's native engine (libmain, libxpromo, libndk1, libgnustl_shared,
 * libfmodex, libfreetype2 are all built from this one file). It implements every native method
 * of KDNativeContext, KDNativeWindow, KDNativeWebWindow, KDNativeVideoWindow and
 * KissEngineRenderer, logs each call with its arguments through android.util.Log (tag "engine")
 * and answers plainly. It renders, plays and decides nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/stat.h>

static int s_Closed;
static int s_Events;

static void logcall(JNIEnv *env, const char *format, ...)
{
	char buffer[4096];
	va_list args;
	va_start(args, format);
	vsnprintf(buffer, sizeof buffer, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL)
		return;
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "engine");
	jstring text = (*env)->NewStringUTF(env, buffer);
	(*env)->CallStaticIntMethod(env, log, i, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* A Java string as UTF-8 in buffer, "null" for null. */
static const char *str(JNIEnv *env, jstring s, char *buffer, size_t size)
{
	if (s == NULL)
		return "null";
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buffer, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buffer;
}

#define CTX(name) Java_com_g5e_KDNativeContext_##name
#define WND(name) Java_com_g5e_KDNativeWindow_##name
#define WEB(name) Java_com_g5e_KDNativeWebWindow_##name
#define RND(name) Java_com_gardeza_engine_KissEngineRenderer_##name

/* KDNativeContext */

JNIEXPORT void JNICALL CTX(kdInitNative)(JNIEnv *env, jobject self, jint width, jint height, jint density, jstring deviceId)
{
	char b[256];
	s_Closed = 0;
	logcall(env, "kdInitNative(%d, %d, %d, %s)", width, height, density, str(env, deviceId, b, sizeof b));
}

JNIEXPORT jboolean JNICALL CTX(kdMainNative)(JNIEnv *env, jobject self, jobjectArray args)
{
	char line[1024] = "", b[256];
	jsize n = args == NULL ? 0 : (*env)->GetArrayLength(env, args);
	for (jsize k = 0; k < n; k++) {
		jstring arg = (jstring)(*env)->GetObjectArrayElement(env, args, k);
		strncat(line, k ? " " : "", sizeof line - strlen(line) - 1);
		strncat(line, str(env, arg, b, sizeof b), sizeof line - strlen(line) - 1);
		(*env)->DeleteLocalRef(env, arg);
	}
	if (s_Events > 0)
		s_Events--;
	logcall(env, "kdMainNative(%s) -> %d", line, !s_Closed);
	return s_Closed ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL CTX(kdShutdownNative)(JNIEnv *env, jobject self)
{
	logcall(env, "kdShutdownNative()");
}

JNIEXPORT jint JNICALL CTX(kdEventsPendingNative)(JNIEnv *env, jobject self)
{
	logcall(env, "kdEventsPendingNative() -> %d", s_Events);
	return s_Events;
}

JNIEXPORT jint JNICALL CTX(kdPutenvNative)(JNIEnv *env, jobject self, jstring entry)
{
	char b[1024];
	logcall(env, "kdPutenvNative(%s)", str(env, entry, b, sizeof b));
	return 0;
}

JNIEXPORT jint JNICALL CTX(kdOpenAssetFd)(JNIEnv *env, jobject self, jstring filename, jlongArray result)
{
	char b[1024];
	struct stat st;
	int fd = open(str(env, filename, b, sizeof b), O_RDONLY);
	if (fd != -1 && fstat(fd, &st) == 0) {
		jlong range[2] = { 0, (jlong)st.st_size };
		(*env)->SetLongArrayRegion(env, result, 0, 2, range);
	}
	logcall(env, "kdOpenAssetFd(%s) -> %d", b, fd);
	return fd;
}

JNIEXPORT void JNICALL CTX(kdPauseNative)(JNIEnv *env, jobject self)
{
	/* the pause is an event that the main loop still has to handle */
	s_Events = 1;
	logcall(env, "kdPauseNative()");
}

JNIEXPORT void JNICALL CTX(kdResumeNative)(JNIEnv *env, jobject self)
{
	logcall(env, "kdResumeNative()");
}

JNIEXPORT void JNICALL CTX(kdLowMemNative)(JNIEnv *env, jobject self)
{
	logcall(env, "kdLowMemNative()");
}

JNIEXPORT void JNICALL CTX(kdShowMessageNative)(JNIEnv *env, jobject self, jint result)
{
	logcall(env, "kdShowMessageNative(%d)", result);
}

/* KDNativeWindow */

JNIEXPORT void JNICALL WND(kdHandleSurfaceReadyNative)(JNIEnv *env, jclass cls, jint handle, jobject surface)
{
	logcall(env, "kdHandleSurfaceReadyNative(%d, %s)", handle, surface ? "surface" : "null");
}

JNIEXPORT jboolean JNICALL WND(kdHandlePointerEventNative)(JNIEnv *env, jclass cls, jint handle, jint pointerId, jint action, jfloat x, jfloat y)
{
	logcall(env, "kdHandlePointerEventNative(%d, %d, %d, %.1f, %.1f)", handle, pointerId, action, x, y);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL WND(kdGetSwapCountNative)(JNIEnv *env, jclass cls, jint handle)
{
	logcall(env, "kdGetSwapCountNative(%d) -> 1", handle);
	return 1;
}

JNIEXPORT void JNICALL WND(kdHandleFocusChangeNative)(JNIEnv *env, jclass cls, jint handle, jboolean gainFocus)
{
	logcall(env, "kdHandleFocusChangeNative(%d, %d)", handle, gainFocus);
}

JNIEXPORT void JNICALL WND(kdHandleCloseNative)(JNIEnv *env, jclass cls, jint handle)
{
	s_Closed = 1;
	logcall(env, "kdHandleCloseNative(%d)", handle);
}

JNIEXPORT jboolean JNICALL WND(kdHandleKeyEventNative)(JNIEnv *env, jclass cls, jint handle, jint action, jint keyCode)
{
	logcall(env, "kdHandleKeyEventNative(%d, %d, %d)", handle, action, keyCode);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL WND(kdHandleCharEventNative)(JNIEnv *env, jclass cls, jint handle, jint charCode)
{
	logcall(env, "kdHandleCharEventNative(%d, %d)", handle, charCode);
	return JNI_TRUE;
}

/* KDNativeWebWindow */

JNIEXPORT void JNICALL WEB(kdHandlePageStarted)(JNIEnv *env, jclass cls, jint handle)
{
	logcall(env, "kdHandlePageStarted(%d)", handle);
}

JNIEXPORT void JNICALL WEB(kdHandlePageFinished)(JNIEnv *env, jclass cls, jint handle)
{
	logcall(env, "kdHandlePageFinished(%d)", handle);
}

JNIEXPORT void JNICALL WEB(kdHandleReceivedError)(JNIEnv *env, jclass cls, jint handle)
{
	logcall(env, "kdHandleReceivedError(%d)", handle);
}

JNIEXPORT jboolean JNICALL WEB(kdHandleUrlLoad)(JNIEnv *env, jclass cls, jint handle, jstring url)
{
	char b[1024];
	logcall(env, "kdHandleUrlLoad(%d, %s) -> 0", handle, str(env, url, b, sizeof b));
	return JNI_FALSE;
}

/* KDNativeVideoWindow */

JNIEXPORT void JNICALL Java_com_g5e_KDNativeVideoWindow_kdHandlePlaybackFinished(JNIEnv *env, jclass cls, jint handle)
{
	logcall(env, "kdHandlePlaybackFinished(%d)", handle);
}

/* KissEngineRenderer */

JNIEXPORT void JNICALL RND(nativeInit)(JNIEnv *env, jclass cls, jint width, jint height, jstring zipfile, jstring filesDir, jstring config, jint zipoffset, jstring country, jstring packageName, jboolean fullVersion, jstring xpromoid)
{
	char z[1024], f[1024], c[2048], l[64], p[256], x[256];
	logcall(env, "nativeInit(%d, %d, %s, %s, [%s], %d, %s, %s, %d, %s)", width, height,
		str(env, zipfile, z, sizeof z), str(env, filesDir, f, sizeof f), str(env, config, c, sizeof c), zipoffset,
		str(env, country, l, sizeof l), str(env, packageName, p, sizeof p), fullVersion, str(env, xpromoid, x, sizeof x));
}

JNIEXPORT void JNICALL RND(nativeLog)(JNIEnv *env, jclass cls, jstring text)
{
	char b[2048];
	logcall(env, "nativeLog(%s)", str(env, text, b, sizeof b));
}

JNIEXPORT void JNICALL RND(nativeKey)(JNIEnv *env, jclass cls, jint keyCode, jint pressed)
{
	logcall(env, "nativeKey(%d, %d)", keyCode, pressed);
}

JNIEXPORT void JNICALL RND(nativeVideoEnd)(JNIEnv *env, jclass cls)
{
	logcall(env, "nativeVideoEnd()");
}

JNIEXPORT void JNICALL RND(nativeClickEx)(JNIEnv *env, jclass cls, jint action, jint count, jint x0, jint y0, jint x1, jint y1, jint x2, jint y2, jint x3, jint y3)
{
	logcall(env, "nativeClickEx(%d, %d, %d, %d, %d, %d, %d, %d, %d, %d)", action, count, x0, y0, x1, y1, x2, y2, x3, y3);
}

JNIEXPORT void JNICALL RND(nativeResume)(JNIEnv *env, jclass cls)
{
	logcall(env, "nativeResume()");
}

JNIEXPORT void JNICALL RND(nativePause)(JNIEnv *env, jclass cls)
{
	logcall(env, "nativePause()");
}

JNIEXPORT void JNICALL RND(nativeIAPFinished)(JNIEnv *env, jclass cls, jstring pid, jstring result)
{
	char p[256], r[256];
	logcall(env, "nativeIAPFinished(%s, %s)", str(env, pid, p, sizeof p), str(env, result, r, sizeof r));
}

JNIEXPORT jstring JNICALL RND(nativeTranslate)(JNIEnv *env, jclass cls, jstring text)
{
	char b[2048];
	logcall(env, "nativeTranslate(%s)", str(env, text, b, sizeof b));
	return text;
}

JNIEXPORT void JNICALL RND(nativeResize)(JNIEnv *env, jclass cls, jint width, jint height)
{
	logcall(env, "nativeResize(%d, %d)", width, height);
}

JNIEXPORT void JNICALL RND(nativeRender)(JNIEnv *env, jclass cls)
{
	/* not logged: it is called for every frame */
}
