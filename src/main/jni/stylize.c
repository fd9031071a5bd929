/*
 * The effects of Multichoice and Wigglegram: Emboss, Lomography and the 3D views made from one
 * picture. Packed ARGB in, height rows of width; the result has the size of the input.
 */
#include <stdlib.h>
#include "image.h"

/* light from the top left (0), top (1), top right (2) or bottom (3) */
static const int LightX[] = { -1, 0, 1, 0 };
static const int LightY[] = { -1, -1, -1, 1 };

/* mid-grey plus the difference between each pixel and its neighbour towards the light */
EFFECT(Emboss, jint mode)
{
	int x, y, m = Clamp(mode, 0, 3);
	jint *src = Pixels(env, in, height, width);
	jint *px = Pixels(env, in, height, width);
	for (y = 0; y < height; y++)
		for (x = 0; x < width; x++) {
			jint n = src[Clamp(y + LightY[m], 0, height - 1) * width + Clamp(x + LightX[m], 0, width - 1)];
			int v = 128 + Luminance(src[y * width + x]) - Luminance(n);
			px[y * width + x] = Pack(v, v, v);
		}
	free(src);
	return Result(env, px, height, width);
}

/* the tints of Warm Glow, Sunset and Dark Pink; Negative (0) inverts instead */
static const int Tint[][3] = { { 0, 0, 0 }, { 255, 190, 110 }, { 250, 120, 60 }, { 190, 40, 120 } };

/* the mode's colours with raised contrast and corners darkened towards black */
EFFECT(Lomography, jint mode)
{
	int x, y, c, m = Clamp(mode, 0, 3);
	float cx = width / 2.f, cy = height / 2.f, far = cx * cx + cy * cy;
	jint *px = Pixels(env, in, height, width);
	for (y = 0; y < height; y++)
		for (x = 0; x < width; x++) {
			jint p = px[y * width + x];
			int v[3] = { RED(p), GREEN(p), BLUE(p) };
			float dark = 1 - 0.7f * ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / far;
			for (c = 0; c < 3; c++) {
				v[c] = m == 0 ? 255 - v[c] : (v[c] + Tint[m][c]) / 2;
				v[c] = (int) (((v[c] - 128) * 13 / 10 + 128) * dark);
			}
			px[y * width + x] = Pack(v[0], v[1], v[2]);
		}
	return Result(env, px, height, width);
}

/* the picture shifted sideways by shift * row / height pixels, edges clamped */
static jint Shifted(const jint *src, int height, int width, int x, int y, float shift)
{
	int from = x - (int) (shift * y / height + (shift < 0 ? -0.5f : 0.5f));
	return src[y * width + Clamp(from, 0, width - 1)];
}

/* an anaglyph: one channel (red, green or blue for mode 0, 1, 2) from the picture, the others from a second view */
EFFECT(OneViewtoTwoView, jint separation, jint mode)
{
	int x, y;
	unsigned int first = 0xFF0000u >> (8 * Clamp(mode, 0, 2));
	jint *src = Pixels(env, in, height, width);
	jint *px = Pixels(env, in, height, width);
	for (y = 0; y < height; y++)
		for (x = 0; x < width; x++)
			px[y * width + x] = (jint) (0xFF000000u | ((unsigned int) src[y * width + x] & first)
					| ((unsigned int) Shifted(src, height, width, x, y, separation) & ~first & 0xFFFFFFu));
	free(src);
	return Result(env, px, height, width);
}

/* view i of eight, shifted sideways by (i - 3.5) / 7 * separation pixels at the bottom row */
EFFECT(OneViewtoEightView, jint separation, jint i)
{
	int x, y;
	float shift = (i - 3.5f) / 7 * separation;
	jint *src = Pixels(env, in, height, width);
	jint *px = Pixels(env, in, height, width);
	for (y = 0; y < height; y++)
		for (x = 0; x < width; x++)
			px[y * width + x] = Shifted(src, height, width, x, y, shift) | (jint) 0xFF000000;
	free(src);
	return Result(env, px, height, width);
}
