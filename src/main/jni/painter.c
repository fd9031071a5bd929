/*
 * The staged painter behind Painter: PainterPreProcessing keeps the picture and starts a white
 * canvas, each PainterProcessing paints one batch of brush strokes coloured from the picture,
 * GetPaintArray hands the canvas so far back. One lock guards the state, since PainterTerminate
 * comes from another thread than the painting loop.
 */
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include "image.h"

static pthread_mutex_t Lock = PTHREAD_MUTEX_INITIALIZER;
static jint *Source, *Canvas;
static int *Cells;
static int Rows, Cols, CellRows, CellCols, CellCount, CellsDone;
static int Brush, Opacity, Curvature, Length, Batch, Batches, Progress, State;
static unsigned int Seed;

/* brush radius of each style (Impressionist, Oil Paint, Pointillist, Water Color) for a 300 px short side */
static const float StyleBrush[] = { 4, 6, 2, 8 };

static float Lum(int x, int y)
{
	return (float) Luminance(Source[Clamp(y, 0, Rows - 1) * Cols + Clamp(x, 0, Cols - 1)]);
}

/* a disc of the brush's size in colour, Opacity% over the canvas */
static void Dab(int cx, int cy, jint colour)
{
	int x, y;
	for (y = cy - Brush; y <= cy + Brush; y++)
		for (x = cx - Brush; x <= cx + Brush; x++)
			if (x >= 0 && y >= 0 && x < Cols && y < Rows && (x - cx) * (x - cx) + (y - cy) * (y - cy) <= Brush * Brush) {
				jint p = Canvas[y * Cols + x];
				Canvas[y * Cols + x] = Pack((RED(colour) * Opacity + RED(p) * (100 - Opacity)) / 100,
						(GREEN(colour) * Opacity + GREEN(p) * (100 - Opacity)) / 100,
						(BLUE(colour) * Opacity + BLUE(p) * (100 - Opacity)) / 100);
			}
}

/* one stroke in the picture's colour at (x, y), bending by Curvature% along its edges */
static void Stroke(int x, int y)
{
	jint colour = Source[y * Cols + x];
	float px = x, py = y, step = Brush > 1 ? Brush / 2.f : 1, angle = rand_r(&Seed) % 628 / 100.f;
	float dx = cosf(angle), dy = sinf(angle);
	int i, steps = Length * 12 * Brush / 100 / (int) step;
	Dab(x, y, colour);
	for (i = 0; i < steps; i++) {
		float gx = Lum((int) px + 1, (int) py) - Lum((int) px - 1, (int) py);
		float gy = Lum((int) px, (int) py + 1) - Lum((int) px, (int) py - 1);
		float g = sqrtf(gx * gx + gy * gy), tx = -gy / (g > 0 ? g : 1), ty = gx / (g > 0 ? g : 1), n;
		if (tx * dx + ty * dy < 0) {
			tx = -tx;
			ty = -ty;
		}
		if (g > 0) {
			dx = dx * (100 - Curvature) / 100 + tx * Curvature / 100;
			dy = dy * (100 - Curvature) / 100 + ty * Curvature / 100;
		}
		n = sqrtf(dx * dx + dy * dy);
		if (n == 0)
			break;
		dx /= n;
		dy /= n;
		px += dx * step;
		py += dy * step;
		if (px < 0 || py < 0 || px >= Cols || py >= Rows)
			break;
		Dab((int) px, (int) py, colour);
	}
}

static void Free(void)
{
	free(Source);
	free(Canvas);
	free(Cells);
	Source = Canvas = NULL;
	Cells = NULL;
}

JNIEXPORT jint JNICALL Java_zenvara_ImageStudio_NativeLib_PainterPreProcessing(JNIEnv *env, jobject obj, jintArray in,
		jint height, jint width, jint style, jint reality, jint speed, jint transparency, jint curvature, jint length)
{
	int i, shorter = height < width ? height : width;
	pthread_mutex_lock(&Lock);
	Free();
	Rows = height;
	Cols = width;
	Source = Pixels(env, in, height, width);
	Canvas = malloc(sizeof(jint) * height * width);
	for (i = 0; i < height * width; i++)
		Canvas[i] = (jint) 0xFFFFFFFF;
	Brush = (int) (StyleBrush[Clamp(style, 0, 3)] * shorter / 300 * (150 - Clamp(reality, 0, 100)) / 100 + 0.5f);
	Brush = Brush < 1 ? 1 : Brush;
	Opacity = Clamp(transparency, 0, 100);
	Curvature = Clamp(curvature, 0, 100);
	Length = Clamp(length, 0, 100);
	Batches = 70 - Clamp(speed, 0, 100) / 2;
	/* one stroke starts in each Brush-sized cell, in shuffled order, so the canvas is covered by the end */
	CellRows = (height + Brush - 1) / Brush;
	CellCols = (width + Brush - 1) / Brush;
	CellCount = CellRows * CellCols;
	Cells = malloc(sizeof(int) * CellCount);
	Seed = 1;
	for (i = 0; i < CellCount; i++)
		Cells[i] = i;
	for (i = CellCount - 1; i > 0; i--) {
		int j = rand_r(&Seed) % (i + 1), t = Cells[i];
		Cells[i] = Cells[j];
		Cells[j] = t;
	}
	CellsDone = Batch = Progress = State = 0;
	pthread_mutex_unlock(&Lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_zenvara_ImageStudio_NativeLib_PainterProcessing(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&Lock);
	if (State == 0 && Canvas != NULL) {
		int end = (int) ((long) CellCount * (Batch + 1) / Batches);
		for (; CellsDone < end; CellsDone++) {
			int cell = Cells[CellsDone], jitter = Brush / 4 + 1;
			int x = Clamp((cell % CellCols) * Brush + Brush / 2 + rand_r(&Seed) % jitter - jitter / 2, 0, Cols - 1);
			int y = Clamp((cell / CellCols) * Brush + Brush / 2 + rand_r(&Seed) % jitter - jitter / 2, 0, Rows - 1);
			Stroke(x, y);
		}
		Batch++;
		Progress = Batch * 100 / Batches;
		if (Batch >= Batches)
			State = 2;
	}
	pthread_mutex_unlock(&Lock);
	return State;
}

JNIEXPORT jintArray JNICALL Java_zenvara_ImageStudio_NativeLib_GetPaintArray(JNIEnv *env, jobject obj)
{
	jintArray out;
	pthread_mutex_lock(&Lock);
	out = (*env)->NewIntArray(env, Canvas != NULL ? Rows * Cols : 0);
	if (Canvas != NULL) {
		(*env)->SetIntArrayRegion(env, out, 0, Rows * Cols, Canvas);
		OutputRowSize = Rows;
		OutputColSize = Cols;
	}
	pthread_mutex_unlock(&Lock);
	return out;
}

JNIEXPORT jint JNICALL Java_zenvara_ImageStudio_NativeLib_GetProgress(JNIEnv *env, jobject obj)
{
	return Progress;
}

/* 0 while painting, 2 once complete or terminated */
JNIEXPORT jint JNICALL Java_zenvara_ImageStudio_NativeLib_GetPaintState(JNIEnv *env, jobject obj)
{
	int state;
	pthread_mutex_lock(&Lock);
	state = State;
	pthread_mutex_unlock(&Lock);
	return state;
}

JNIEXPORT jint JNICALL Java_zenvara_ImageStudio_NativeLib_PainterTerminate(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&Lock);
	State = 2;
	pthread_mutex_unlock(&Lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_zenvara_ImageStudio_NativeLib_PainterPostProcessing(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&Lock);
	Free();
	pthread_mutex_unlock(&Lock);
	return 0;
}
