/*
 * The adjustment and enhancement effects of EditImage: packed ARGB in, height rows of width,
 * an opaque result of the same size out.
 */
#include <math.h>
#include <stdlib.h>
#include "image.h"

/* the Red, Green and Blue sliders, -100..100: each channel moves by value*255/100 */
EFFECT(RGBMixer, jint red, jint green, jint blue)
{
	int i, n = height * width;
	jint *px = Pixels(env, in, height, width);
	for (i = 0; i < n; i++)
		px[i] = Pack(RED(px[i]) + red * 255 / 100, GREEN(px[i]) + green * 255 / 100, BLUE(px[i]) + blue * 255 / 100);
	return Result(env, px, height, width);
}

/* hue -100..100 turns the hue by hue*180/100 degrees; saturation scales it by (100+saturation)/100 */
EFFECT(HueSaturation, jint hue, jint saturation)
{
	int i, n = height * width;
	jint *px = Pixels(env, in, height, width);
	for (i = 0; i < n; i++) {
		float r = RED(px[i]) / 255.f, g = GREEN(px[i]) / 255.f, b = BLUE(px[i]) / 255.f;
		float max = fmaxf(r, fmaxf(g, b)), min = fminf(r, fminf(g, b)), d = max - min, h = 0, s, f, p, q, t;
		if (d > 0)
			h = max == r ? fmodf((g - b) / d + 6, 6) : max == g ? (b - r) / d + 2 : (r - g) / d + 4;
		h = fmodf(h + hue * 3 / 100.f + 6, 6);
		s = max > 0 ? d / max * (100 + saturation) / 100.f : 0;
		s = s > 1 ? 1 : s;
		f = h - floorf(h);
		p = max * (1 - s); q = max * (1 - s * f); t = max * (1 - s * (1 - f));
		switch ((int) h % 6) {
		case 0: r = max; g = t; b = p; break;
		case 1: r = q; g = max; b = p; break;
		case 2: r = p; g = max; b = t; break;
		case 3: r = p; g = q; b = max; break;
		case 4: r = t; g = p; b = max; break;
		default: r = max; g = p; b = q; break;
		}
		px[i] = Pack(lrintf(r * 255), lrintf(g * 255), lrintf(b * 255));
	}
	return Result(env, px, height, width);
}

/* contrast scales each channel's distance from 128 by (100+contrast)/100, then brightness adds brightness*255/100 */
EFFECT(BrightnessContrast, jint brightness, jint contrast)
{
	int i, n = height * width, add = brightness * 255 / 100;
	jint *px = Pixels(env, in, height, width);
	for (i = 0; i < n; i++)
		px[i] = Pack((RED(px[i]) - 128) * (100 + contrast) / 100 + 128 + add,
				(GREEN(px[i]) - 128) * (100 + contrast) / 100 + 128 + add,
				(BLUE(px[i]) - 128) * (100 + contrast) / 100 + 128 + add);
	return Result(env, px, height, width);
}

/* white where the luminance is at least level, black elsewhere */
EFFECT(Threshold, jint level)
{
	int i, n = height * width;
	jint *px = Pixels(env, in, height, width);
	for (i = 0; i < n; i++)
		px[i] = Luminance(px[i]) >= level ? (jint) 0xFFFFFFFF : (jint) 0xFF000000;
	return Result(env, px, height, width);
}

/* detail enhancement: the picture plus its difference from a wide blur, stronger as magnitude grows */
EFFECT(HDR, jint magnitude)
{
	int i, n = height * width;
	float strength = (magnitude + 100) * 1.5f / 100;
	jint *px = Pixels(env, in, height, width);
	jint *blur = Pixels(env, in, height, width);
	BoxBlur(blur, height, width, (height > width ? height : width) / 16 + 1);
	for (i = 0; i < n; i++)
		px[i] = Pack(RED(px[i]) + lrintf((RED(px[i]) - RED(blur[i])) * strength),
				GREEN(px[i]) + lrintf((GREEN(px[i]) - GREEN(blur[i])) * strength),
				BLUE(px[i]) + lrintf((BLUE(px[i]) - BLUE(blur[i])) * strength));
	free(blur);
	return Result(env, px, height, width);
}

/* the 3x3 sharpen kernel: five times the centre less its four neighbours, edges clamped */
EFFECT(Sharpen)
{
	int x, y;
	jint *src = Pixels(env, in, height, width);
	jint *px = Pixels(env, in, height, width);
	for (y = 0; y < height; y++)
		for (x = 0; x < width; x++) {
			jint c = src[y * width + x];
			jint u = src[Clamp(y - 1, 0, height - 1) * width + x], d = src[Clamp(y + 1, 0, height - 1) * width + x];
			jint l = src[y * width + Clamp(x - 1, 0, width - 1)], r = src[y * width + Clamp(x + 1, 0, width - 1)];
			px[y * width + x] = Pack(5 * RED(c) - RED(u) - RED(d) - RED(l) - RED(r),
					5 * GREEN(c) - GREEN(u) - GREEN(d) - GREEN(l) - GREEN(r),
					5 * BLUE(c) - BLUE(u) - BLUE(d) - BLUE(l) - BLUE(r));
		}
	free(src);
	return Result(env, px, height, width);
}

/* grain: each pixel moves by a random amount of up to amount% of 255 */
EFFECT(AddNoise, jint amount)
{
	int i, n = height * width, most = amount * 255 / 100;
	jint *px = Pixels(env, in, height, width);
	for (i = 0; i < n; i++) {
		int noise = most > 0 ? rand() % (2 * most + 1) - most : 0;
		px[i] = Pack(RED(px[i]) + noise, GREEN(px[i]) + noise, BLUE(px[i]) + noise);
	}
	return Result(env, px, height, width);
}

EFFECT(Blur, jint radius)
{
	jint *px = Pixels(env, in, height, width);
	BoxBlur(px, height, width, radius);
	return Result(env, px, height, width);
}

/* blurs the disc at x% of the width and y% of the height, radius% of the shorter side */
EFFECT(LocalBlur, jint x, jint y, jint radius)
{
	int i, j, shorter = height < width ? height : width;
	long cx = (long) x * width / 100, cy = (long) y * height / 100, rr = (long) radius * shorter / 100;
	jint *px = Pixels(env, in, height, width);
	jint *blur = Pixels(env, in, height, width);
	BoxBlur(blur, height, width, shorter / 40 + 1);
	for (i = 0; i < height; i++)
		for (j = 0; j < width; j++)
			if ((j - cx) * (j - cx) + (i - cy) * (i - cy) < rr * rr)
				px[i * width + j] = blur[i * width + j];
	free(blur);
	return Result(env, px, height, width);
}

/* pencil sketch: the grey picture colour-dodged with its blurred inverse */
EFFECT(Sketch, jint radius)
{
	int i, n = height * width;
	jint *px = Pixels(env, in, height, width);
	jint *inverse = malloc(sizeof(jint) * n);
	for (i = 0; i < n; i++) {
		int grey = Luminance(px[i]);
		px[i] = grey;
		inverse[i] = Pack(255 - grey, 255 - grey, 255 - grey);
	}
	BoxBlur(inverse, height, width, radius);
	for (i = 0; i < n; i++) {
		int b = BLUE(inverse[i]), v = b >= 255 ? 255 : px[i] * 255 / (255 - b);
		px[i] = Pack(v, v, v);
	}
	free(inverse);
	return Result(env, px, height, width);
}
