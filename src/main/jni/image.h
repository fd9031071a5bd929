#ifndef IMAGE_H
#define IMAGE_H

#include <jni.h>

/* rows and columns of the last result */
extern int OutputRowSize;
extern int OutputColSize;

#define RED(p) (((p) >> 16) & 0xFF)
#define GREEN(p) (((p) >> 8) & 0xFF)
#define BLUE(p) ((p) & 0xFF)

static inline int Clamp(int v, int lo, int hi)
{
	return v < lo ? lo : v > hi ? hi : v;
}

/* an opaque pixel from channels clamped to 0..255 */
static inline jint Pack(int r, int g, int b)
{
	return (jint) (0xFF000000u | Clamp(r, 0, 255) << 16 | Clamp(g, 0, 255) << 8 | Clamp(b, 0, 255));
}

static inline int Luminance(jint p)
{
	return (299 * RED(p) + 587 * GREEN(p) + 114 * BLUE(p)) / 1000;
}

/* an effect's JNI entry: packed ARGB pixels in, height rows of width, then its own arguments */
#define EFFECT(name, ...) JNIEXPORT jintArray JNICALL Java_zenvara_ImageStudio_NativeLib_##name(JNIEnv *env, jobject obj, jintArray in, jint height, jint width, ##__VA_ARGS__)

/* a copy of the Java pixels, to be handed to Result */
jint *Pixels(JNIEnv *env, jintArray in, int height, int width);
/* hands px (height rows of width) back to Java as the result, sets the output size, frees px */
jintArray Result(JNIEnv *env, jint *px, int height, int width);
/* box blur of the given radius in place, rows then columns, edges clamped */
void BoxBlur(jint *px, int height, int width, int radius);

#endif
