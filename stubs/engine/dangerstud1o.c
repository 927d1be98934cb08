/*
 * Stand-in for the native game engine "dangerstud1o", which can't be had here. It holds only the
 * natives that the Java side calls, and no game: it opens a "game" for any data it is given, ticks
 * at about 60 frames a second, and marks each touch it receives as a white pixel of the frame, so
 * that a run can see where a touch reached the engine.
 */
#include <jni.h>
#include <unistd.h>

static jint openHandle = 0;

static void trace(JNIEnv *env, const char *format, int value)
{
	char text[32];
	snprintf(text, sizeof text, format, value);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	(*env)->CallStaticIntMethod(env, log,
			(*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I"),
			(*env)->NewStringUTF(env, "dangerstud1o"), (*env)->NewStringUTF(env, text));
}

/* Presents the current frame, as the engine does after drawing it. */
static void present(JNIEnv *env, jobject player)
{
	jclass cls = (*env)->GetObjectClass(env, player);
	(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "Update", "()V"));
}

JNIEXPORT jint JNICALL Java_com_drarerix_common_GamePlayer_OpenGame(JNIEnv *env, jobject player,
		jstring dataPath, jstring filePath, jobject buf, jint len, jint width, jint height)
{
	if (buf == NULL || len <= 0)
		return 0;
	trace(env, "open game: handle %d", ++openHandle);
	return openHandle;
}

JNIEXPORT jint JNICALL Java_com_drarerix_common_GamePlayer_GamePlayerControl(JNIEnv *env, jobject player,
		jint cmd, jint arg1, jint arg2)
{
	trace(env, "control %d", cmd);
	if (cmd == 1) {
		/* the per-frame tick: one frame's time, then the frame */
		usleep(16000);
		present(env, player);
	}
	return 1;
}

JNIEXPORT jint JNICALL Java_com_drarerix_common_GamePlayer_HandleTouchEvent(JNIEnv *env, jobject player,
		jint handle, jint x, jint y, jint action)
{
	if (handle == 0 || handle != openHandle)
		return 0;
	jclass cls = (*env)->GetObjectClass(env, player);
	jobject frame = (*env)->CallStaticObjectMethod(env, cls,
			(*env)->GetStaticMethodID(env, cls, "GetSurfaceBitmap", "()Landroid/graphics/Bitmap;"));
	if (frame != NULL) {
		jclass bitmap = (*env)->GetObjectClass(env, frame);
		jint w = (*env)->CallIntMethod(env, frame, (*env)->GetMethodID(env, bitmap, "getWidth", "()I"));
		jint h = (*env)->CallIntMethod(env, frame, (*env)->GetMethodID(env, bitmap, "getHeight", "()I"));
		if (x >= 0 && y >= 0 && x < w && y < h)
			(*env)->CallVoidMethod(env, frame, (*env)->GetMethodID(env, bitmap, "setPixel", "(III)V"),
					x, y, (jint)0xFFFFFFFF);
	}
	present(env, player);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_drarerix_common_GamePlayer_ChangeSurface(JNIEnv *env, jobject player,
		jobject bitmap, jint width, jint height)
{
	return (width > 0 && height > 0) ? 1 : 0;
}

/* One audio buffer was played; the stand-in has no more sound to queue. */
JNIEXPORT void JNICALL Java_com_drarerix_common_GamePlayer_onComplete(JNIEnv *env, jobject player)
{
	trace(env, "buffer played", 0);
}
