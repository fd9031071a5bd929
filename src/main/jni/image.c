/*
 * The native library "image" behind NativeLib: shared state and the getters that report the
 * size of the last result.
 */
#include "image.h"

int OutputRowSize = 0;
int OutputColSize = 0;

JNIEXPORT jint JNICALL Java_zenvara_ImageStudio_NativeLib_GetOutputRowSize(JNIEnv *env, jobject obj)
{
	return OutputRowSize;
}

JNIEXPORT jint JNICALL Java_zenvara_ImageStudio_NativeLib_GetOutputColSize(JNIEnv *env, jobject obj)
{
	return OutputColSize;
}
