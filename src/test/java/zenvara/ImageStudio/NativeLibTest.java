/*
 * Checks NativeLib's pixel filters on small arrays of ARGB ints, passing the row count, then the
 * column count, then each filter's settings, and comparing the array that comes back. The tests
 * cover four things: settings of zero leave pixels unchanged, where the threshold boundary falls,
 * that the output size getters follow the most recent call, and one worked case each for
 * saturation and contrast.
 */
package zenvara.ImageStudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NativeLibTest extends ScreenCase {

	/**
	 * Six opaque pixels, read as 2 rows of 3 columns, or 3 rows of 2 in the Sketch call.
	 */
	static final int[] PIXELS = { 0xFF102030, 0xFF808080, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF };

	@Test
	public void zeroLeavesThePictureAsItIs() {
		NativeLib lib = new NativeLib();
		assertArrayEquals(PIXELS, lib.RGBMixer(PIXELS, 2, 3, 0, 0, 0));
		assertArrayEquals(PIXELS, lib.BrightnessContrast(PIXELS, 2, 3, 0, 0));
		assertArrayEquals(PIXELS, lib.AddNoise(PIXELS, 2, 3, 0));
		assertArrayEquals(PIXELS, lib.Blur(PIXELS, 2, 3, 0));
		assertArrayEquals(PIXELS, lib.LocalBlur(PIXELS, 2, 3, 50, 50, 0));
	}

	@Test
	public void thresholdTurnsWhiteFromTheLevelOn() {
		NativeLib lib = new NativeLib();
		int[] grey = { 0xFF808080 };
		// The grey channel is 0x80, which is 128, so a level of 128 makes it white and a level of
		// 129 makes it black: a pixel at or above the level turns white.
		assertEquals(0xFFFFFFFF, lib.Threshold(grey, 1, 1, 128)[0]);
		assertEquals(0xFF000000, lib.Threshold(grey, 1, 1, 129)[0]);
	}

	@Test
	public void theGettersReportTheLastResultsSize() {
		NativeLib lib = new NativeLib();
		lib.Sharpen(PIXELS, 2, 3);
		assertEquals(2, lib.GetOutputRowSize());
		assertEquals(3, lib.GetOutputColSize());
		lib.Sketch(PIXELS, 3, 2, 1);
		assertEquals(3, lib.GetOutputRowSize());
		assertEquals(2, lib.GetOutputColSize());
	}

	@Test
	public void saturationMinusHundredGivesGreyAndContrastScalesFrom128() {
		NativeLib lib = new NativeLib();
		// For 0xC04020 the expected grey is 0xC0C0C0, which is the largest channel and not an
		// average of the three.
		int[] grey = lib.HueSaturation(new int[] { 0xFFC04020 }, 1, 1, 0, -100);
		assertEquals(0xFFC0C0C0, grey[0]);
		// Contrast 100 doubles the distance from 128: 0xA0 is 160, which is 32 above 128; doubled
		// that is 64, and 128 + 64 = 192, which is 0xC0.
		assertEquals(0xFFC0C0C0, lib.BrightnessContrast(new int[] { 0xFFA0A0A0 }, 1, 1, 0, 100)[0]);
	}
}
