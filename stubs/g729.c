/*
 * Stand-in for libg729, the G.729 voice codec that the dialer loads beside its SIP stack.
 * The real codec is not part of this project and can't be had. No Java code calls into it:
 * it exists so that mTelDialerPlusActivity's static initializer finds the library. Audio in
 * the stand-in stack (CoreStack.c) stays as raw PCM.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
