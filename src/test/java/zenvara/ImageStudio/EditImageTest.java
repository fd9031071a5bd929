/*
 * Runs each slider-based effect end to end: open a picture in the edit screen, pick the effect
 * from a category menu, move the EditImage sliders, press Done, and check pixels of what the edit
 * screen then shows. effect() drives that path and leaves the EditImage screen in last, so a test
 * can still read its labels afterwards. greys() supplies a two-tone picture whose sharp middle
 * edge makes blur, sharpening, HDR and noise measurable as grey levels.
 */
package zenvara.ImageStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

public class EditImageTest extends ScreenCase {

	/**
	 * progress[i] goes to SLIDERS[i], so effect() takes at most three slider values, filled in
	 * this order.
	 */
	static final int[] SLIDERS = { R.id.seekBar1, R.id.seekBar2, R.id.seekBar3 };

	/** Menu, item, each slider moved to its progress and released, Done: the step the edit screen shows. */
	static Bitmap effect(File picture, int menu, String item, int... progress) {
		EffectImage edit = open(picture);
		tap(edit, menu);
		tapMenuItem(item);
		EditImage screen = next(edit, EditImage.class);
		for (int i = 0; i < progress.length; i++) {
			SeekBar bar = (SeekBar) screen.findViewById(SLIDERS[i]);
			bar.setProgress(progress[i]);
			// setProgress alone does not call onStopTrackingTouch, so the release callback is
			// invoked directly to act as the user letting go of the slider.
			shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
			settle();
		}
		// Stored before Done, so a test can still read this screen's labels after it has finished.
		last = screen;
		tap(screen, R.id.doneButton);
		back(screen, edit);
		// Done on a freshly opened picture adds exactly one history step, moving from state 0 to
		// state 1.
		assertEquals(1, ImageStudioActivity.CurrentState);
		return shown(edit.targetImage);
	}

	/**
	 * The EditImage screen of the latest effect() call; static, so each call overwrites it.
	 */
	static EditImage last;

	/** 200 x 100: grey 100 on the left half, grey 160 on the right. */
	static File greys() throws Exception {
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(100, 100, 100));
		Paint p = new Paint();
		p.setColor(Color.rgb(160, 160, 160));
		// The edge between the halves sits at x = 100: x 97 and 99 lie in the darker half, x 100
		// and 103 in the lighter one.
		new Canvas(b).drawRect(100, 0, 200, 100, p);
		return save(b);
	}

	static int grey(Bitmap b, int x, int y) {
		// Only the green channel is read; on a picture that stays grey every channel is equal, so
		// it serves as the grey level.
		return Color.green(b.getPixel(x, y));
	}

	@Test
	public void redGreenBlueMixesAChannel() throws Exception {
		Bitmap out = effect(photo(200, 100), R.id.cat1, "Red/Green/Blue", 100, 150, 100);
		assertTrue(near(Color.rgb(255, 127, 0), out.getPixel(50, 80), 16));
	}

	@Test
	public void hueTurnsRedToGreen() throws Exception {
		Bitmap out = effect(photo(200, 100), R.id.cat1, "Hue/Saturation", 167);
		assertTrue(near(Color.GREEN, out.getPixel(50, 80), 24));
	}

	@Test
	public void brightnessSliderChangesBrightness() throws Exception {
		Bitmap out = effect(photo(200, 100), R.id.cat1, "Brightness/Contrast", 100, 50);
		assertEquals("Brightness", ((TextView) last.findViewById(R.id.ParaName2)).getText().toString());
		assertTrue(near(Color.rgb(128, 128, 128), out.getPixel(50, 20), 16));
	}

	@Test
	public void blackAndWhiteOpensWithItsPreview() throws Exception {
		Bitmap out = effect(photo(200, 100), R.id.cat1, "Black/White");
		assertTrue(near(Color.WHITE, out.getPixel(50, 20), 16));
		assertTrue(near(Color.BLACK, out.getPixel(50, 80), 16));
		assertTrue(near(Color.BLACK, out.getPixel(150, 80), 16));
	}

	@Test
	public void hdrEnhancesDetailAtItsOpeningLevel() throws Exception {
		Bitmap out = effect(greys(), R.id.cat2, "HDR");
		// Both sides of the edge move away from each other (100 to under 90, 160 to over 170)
		// while x = 10, far from the edge, keeps its level, which tells detail enhancement apart
		// from a plain contrast change.
		assertTrue(grey(out, 97, 50) < 90);
		assertTrue(grey(out, 103, 50) > 170);
		assertEquals(100, grey(out, 10, 50), 4);
	}

	@Test
	public void sharpeningStressesEdges() throws Exception {
		Bitmap out = effect(greys(), R.id.cat2, "Sharpening");
		assertTrue(grey(out, 99, 50) < 80);
		assertTrue(grey(out, 100, 50) > 180);
	}

	@Test
	public void textureAddsNoise() throws Exception {
		Bitmap out = effect(greys(), R.id.cat2, "Adding Texture", 50);
		// Counts pixels of the flat dark half (x 0 to 89, clear of the edge) that stray more than
		// 20 from 100; the noise must move more than 20 of these 90.
		int far = 0;
		for (int x = 0; x < 90; x++)
			if (Math.abs(grey(out, x, 50) - 100) > 20)
				far++;
		assertTrue(far > 20);
	}

	@Test
	public void blurringSoftensTheEdge() throws Exception {
		Bitmap out = effect(greys(), R.id.cat2, "Blurring", 10);
		// 130 is the mean of 100 and 160, the value a symmetric blur gives right on the edge,
		// while x = 10 is too far from it to change.
		assertEquals(130, grey(out, 100, 50), 8);
		assertEquals(100, grey(out, 10, 50), 4);
	}

	@Test
	public void localBlurSoftensOnlyTheDisc() throws Exception {
		Bitmap out = effect(greys(), R.id.cat2, "Local Blur", 50, 50, 20);
		// The sliders 50, 50, 20 are expected to place the blurred disc over (100, 50) but not
		// over (100, 5), which keeps the light half's 160.
		assertEquals(130, grey(out, 100, 50), 12);
		assertEquals(160, grey(out, 100, 5), 4);
	}

	@Test
	public void sketchDrawsEdgesOnWhite() throws Exception {
		Bitmap out = effect(greys(), R.id.cat3, "Sketching", 9);
		// A slider progress of 9 is shown as 10, so the displayed value is one more than the
		// progress.
		assertEquals("10", ((TextView) last.findViewById(R.id.ParaValue1)).getText().toString());
		assertEquals(255, grey(out, 10, 50), 4);
		assertTrue(grey(out, 99, 50) < 220);
	}
}
