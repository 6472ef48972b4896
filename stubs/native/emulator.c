/*
 * Plain stand-in for the game's native engine, libEmulator: every native method that the Java side
 * declares. Each one only reports its name and arguments through android.util.Log (tag "Emulator"),
 * so that a run or a test can see what the engine received.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *format, ...)
{
	char message[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof message, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Emulator"), (*env)->NewStringUTF(env, message));
}

static void reportString(JNIEnv *env, const char *name, jstring value)
{
	const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	report(env, "%s(%s)", name, chars ? chars : "null");
	if (chars)
		(*env)->ReleaseStringUTFChars(env, value, chars);
}

#define MAIN(name) Java_com_evsavex_game_base_activities_DEMainActivity_##name
#define VIEW(name) Java_com_evsavex_game_base_views_DEGLSurfaceView_##name
#define MP(name) Java_com_evsavex_game_multiplayer_MultiplayerAndroid_##name

/* DEMainActivity */

JNIEXPORT void JNICALL MAIN(nativeCreate)(JNIEnv *env, jobject self, jobject activity)
{
	jmethodID getName = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Class"), "getName", "()Ljava/lang/String;");
	reportString(env, "nativeCreate", (jstring)(*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, activity), getName));
}

JNIEXPORT void JNICALL MAIN(nativeSetAssetDir)(JNIEnv *env, jobject self, jstring dir)
{
	reportString(env, "nativeSetAssetDir", dir);
}

JNIEXPORT void JNICALL MAIN(nativeSetWriteDir)(JNIEnv *env, jobject self, jstring dir)
{
	reportString(env, "nativeSetWriteDir", dir);
}

JNIEXPORT void JNICALL MAIN(nativeSetDeviceID)(JNIEnv *env, jobject self, jstring deviceID)
{
	reportString(env, "nativeSetDeviceID", deviceID);
}

JNIEXPORT void JNICALL MAIN(nativeSetScreenCategory)(JNIEnv *env, jclass type, jint screenCategory)
{
	report(env, "nativeSetScreenCategory(%d)", screenCategory);
}

JNIEXPORT void JNICALL MAIN(nativeSaveReplay)(JNIEnv *env, jobject self)
{
	report(env, "nativeSaveReplay()");
}

JNIEXPORT void JNICALL MAIN(nativeSetSignIn)(JNIEnv *env, jclass type, jboolean yes)
{
	report(env, "nativeSetSignIn(%s)", yes ? "true" : "false");
}

JNIEXPORT void JNICALL MAIN(nativePauseGame)(JNIEnv *env, jclass type)
{
	report(env, "nativePauseGame()");
}

JNIEXPORT void JNICALL MAIN(closePayment)(JNIEnv *env, jobject self, jint step)
{
	report(env, "closePayment(%d)", step);
}

/* DEGLSurfaceView */

JNIEXPORT jboolean JNICALL VIEW(nativeOnKeyDown)(JNIEnv *env, jclass type, jint deviceID, jint key, jint padNum)
{
	report(env, "nativeOnKeyDown(%d, %d, %d)", deviceID, key, padNum);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL VIEW(nativeOnKeyUp)(JNIEnv *env, jclass type, jint deviceID, jint key, jint padNum)
{
	report(env, "nativeOnKeyUp(%d, %d, %d)", deviceID, key, padNum);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL VIEW(nativeProcessMotion)(JNIEnv *env, jclass type, jint deviceID, jint motion, jfloat x, jfloat y, jint padNum)
{
	report(env, "nativeProcessMotion(%d, %d, %g, %g, %d)", deviceID, motion, x, y, padNum);
	return JNI_TRUE;
}

/* MultiplayerAndroid */

JNIEXPORT void JNICALL MP(mpFailure)(JNIEnv *env, jobject self)
{
	report(env, "mpFailure()");
}

JNIEXPORT void JNICALL MP(mpExit)(JNIEnv *env, jobject self)
{
	report(env, "mpExit()");
}

JNIEXPORT void JNICALL MP(mpDisconnected)(JNIEnv *env, jobject self)
{
	report(env, "mpDisconnected()");
}

JNIEXPORT void JNICALL MP(mpHideDisconnectDialog)(JNIEnv *env, jobject self)
{
	report(env, "mpHideDisconnectDialog()");
}

JNIEXPORT void JNICALL MP(mpIdle)(JNIEnv *env, jclass type)
{
	report(env, "mpIdle()");
}

JNIEXPORT void JNICALL MP(mpConnectedToPeer)(JNIEnv *env, jobject self, jstring name, jint remotePeerID, jint localPeerID)
{
	const char *chars = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
	report(env, "mpConnectedToPeer(%s, %d, %d)", chars ? chars : "null", remotePeerID, localPeerID);
	if (chars)
		(*env)->ReleaseStringUTFChars(env, name, chars);
}

/* The bytes as hex, then the length. */
JNIEXPORT void JNICALL MP(mpReceiveMiscData)(JNIEnv *env, jobject self, jbyteArray bytes, jint length)
{
	char hex[2 * 256 + 1] = "";
	jsize count = (*env)->GetArrayLength(env, bytes);
	jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
	for (jsize i = 0; i < count && i < 256; i++)
		sprintf(hex + 2 * i, "%02x", (unsigned char)data[i]);
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
	report(env, "mpReceiveMiscData(%s, %d)", hex, length);
}

/* DisconnectedAlert */

JNIEXPORT void JNICALL Java_com_evsavex_game_multiplayer_activities_DisconnectedAlert_mpExit(JNIEnv *env, jobject self)
{
	report(env, "mpExit()");
}

/* OuyaManager */

JNIEXPORT void JNICALL Java_com_evsavex_game_ouya_OuyaManager_finishPayment(JNIEnv *env, jobject self, jint passcode)
{
	report(env, "finishPayment(%d)", passcode);
}

/* SDCardHandler */

JNIEXPORT void JNICALL Java_com_evsavex_utils_SDCardHandler_nativeMount(JNIEnv *env, jclass type)
{
	report(env, "nativeMount()");
}

JNIEXPORT void JNICALL Java_com_evsavex_utils_SDCardHandler_nativeUnmount(JNIEnv *env, jclass type)
{
	report(env, "nativeUnmount()");
}
