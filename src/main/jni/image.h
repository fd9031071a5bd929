#ifndef IMAGE_H
#define IMAGE_H

#include <jni.h>

/* rows and columns of the last result */
extern int OutputRowSize;
extern int OutputColSize;

#endif
