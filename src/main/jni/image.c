/*
 * The native library "image" behind NativeLib: the pixel buffers handed between Java and C, the
 * getters that report the size of the last result, and the blur that several effects share.
 */
#include <stdlib.h>
#include <string.h>
#include "image.h"

int OutputRowSize = 0;
int OutputColSize = 0;

jint *Pixels(JNIEnv *env, jintArray in, int height, int width)
{
	jint *px = malloc(sizeof(jint) * height * width);
	(*env)->GetIntArrayRegion(env, in, 0, height * width, px);
	return px;
}

jintArray Result(JNIEnv *env, jint *px, int height, int width)
{
	jintArray out = (*env)->NewIntArray(env, height * width);
	(*env)->SetIntArrayRegion(env, out, 0, height * width, px);
	free(px);
	OutputRowSize = height;
	OutputColSize = width;
	return out;
}

/* one row or column: len pixels stride apart, averaged over a window of 2*radius+1 */
static void BlurLine(jint *p, int stride, int len, int radius, jint *line)
{
	int i, r = 0, g = 0, b = 0, n = 2 * radius + 1;
	for (i = 0; i < len; i++)
		line[i] = p[i * stride];
	for (i = -radius; i <= radius; i++) {
		jint q = line[Clamp(i, 0, len - 1)];
		r += RED(q); g += GREEN(q); b += BLUE(q);
	}
	for (i = 0; i < len; i++) {
		jint out = line[Clamp(i - radius, 0, len - 1)], in = line[Clamp(i + radius + 1, 0, len - 1)];
		p[i * stride] = Pack(r / n, g / n, b / n);
		r += RED(in) - RED(out); g += GREEN(in) - GREEN(out); b += BLUE(in) - BLUE(out);
	}
}

void BoxBlur(jint *px, int height, int width, int radius)
{
	int i;
	jint *line;
	if (radius <= 0)
		return;
	line = malloc(sizeof(jint) * (height > width ? height : width));
	for (i = 0; i < height; i++)
		BlurLine(px + i * width, 1, width, radius, line);
	for (i = 0; i < width; i++)
		BlurLine(px + i, width, height, radius, line);
	free(line);
}

JNIEXPORT jint JNICALL Java_zenvara_ImageStudio_NativeLib_GetOutputRowSize(JNIEnv *env, jobject obj)
{
	return OutputRowSize;
}

JNIEXPORT jint JNICALL Java_zenvara_ImageStudio_NativeLib_GetOutputColSize(JNIEnv *env, jobject obj)
{
	return OutputColSize;
}
