/*
 * Drives the Artistic Effect screen (Painter), opened from the edit screen, using ScreenCase's
 * open, next, back and settle helpers. A style is chosen and confirmed, the painting thread runs
 * while the main looper handles what it posts, and then the result goes back to the edit screen.
 * CurrentState and filepathSize show whether a history step was saved. The last test drives
 * NativeLib's batch painting loop directly, without any screen.
 */
package zenvara.ImageStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PainterTest extends ScreenCase {

	/**
	 * Opens the cat3 menu on the edit screen and picks Artistic Effect, returning the Painter
	 * screen that this starts.
	 */
	static Painter painter(EffectImage edit) {
		tap(edit, R.id.cat3);
		tapMenuItem("Artistic Effect");
		return next(edit, Painter.class);
	}

	/** taps a style, then OK in its confirm dialog: the painting starts */
	static void paint(Painter painter, int style) {
		tap(painter, style);
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
	}

	/** runs what the painting thread posts until it finishes the screen */
	static int paintingEnds(Painter painter) throws InterruptedException {
		// Polls for up to 6000 turns of 10 ms, about a minute, and runs the main looper on each
		// turn so that the thread's posts take effect.
		for (int i = 0; i < 6000 && !painter.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(painter.isFinishing());
		// One more idle runs anything posted after the screen finished, so the progress bar is
		// read at its final value.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ProgressBar) painter.findViewById(R.id.progressBar)).getProgress();
	}

	@Test
	public void aStyleIsPaintedToTheEndAndSaved() throws Exception {
		EffectImage edit = open(photo(200, 100));
		Painter painter = painter(edit);
		paint(painter, R.id.choice2);
		assertEquals(100, paintingEnds(painter));
		back(painter, edit);
		assertEquals(1, ImageStudioActivity.CurrentState);
		Bitmap painted = shown(edit.targetImage);
		// In the 200 x 100 photo, (40, 80) lies in the red lower left, (160, 50) in the blue right
		// half, and (40, 20) in the white top-left quarter. The tolerance of 40 allows for paint
		// strokes and lossy history files.
		assertTrue(near(Color.RED, painted.getPixel(40, 80), 40));
		assertTrue(near(Color.BLUE, painted.getPixel(160, 50), 40));
		assertTrue(near(Color.WHITE, painted.getPixel(40, 20), 40));
	}

	@Test
	public void doneStopsThePaintingAndSavesWhatIsPainted() throws Exception {
		// A large picture keeps the painting running long enough for Done to land before it ends.
		EffectImage edit = open(photo(1600, 1200));
		Painter painter = painter(edit);
		paint(painter, R.id.choice1);
		press(painter.findViewById(R.id.doneButton));
		// Progress below 100 shows the painting stopped early, and a width of 1600 shows that the
		// saved result keeps the full size.
		assertTrue(paintingEnds(painter) < 100);
		back(painter, edit);
		assertEquals(1, ImageStudioActivity.CurrentState);
		assertEquals(1600, shown(edit.targetImage).getWidth());
	}

	/** a real touch, which a button that is not clickable ignores */
	static void press(View button) {
		// Down and up at the same point, with the same time, form one tap that goes through the
		// view's own touch handling.
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cancellingThePaintingSavesNothing() throws Exception {
		EffectImage edit = open(photo(1600, 1200));
		Painter painter = painter(edit);
		paint(painter, R.id.choice1);
		press(painter.findViewById(R.id.cancelButton));
		assertTrue(painter.isFinishing());
		// Waits up to 60 s for the painting thread to stop before the result is handed back; a
		// filepathSize of 1 means only the loaded picture is in the history.
		painter.processingThread.join(60000);
		back(painter, edit);
		assertEquals(1, ImageStudioActivity.filepathSize);
	}

	@Test
	public void cancelSavesNothing() throws Exception {
		EffectImage edit = open(photo(200, 100));
		Painter painter = painter(edit);
		// Cancel is tapped before any style is chosen.
		tap(painter, R.id.cancelButton);
		back(painter, edit);
		assertEquals(1, ImageStudioActivity.filepathSize);
	}

	@Test
	public void thePaintingTakesTensOfBatchesInThePicturesColours() {
		NativeLib lib = new NativeLib();
		// 10 rows of 20 columns, so i % 20 is the column: the left ten columns are red and the
		// right ten are blue.
		int[] picture = new int[20 * 10];
		for (int i = 0; i < picture.length; i++)
			picture[i] = i % 20 < 10 ? 0xFFFF0000 : 0xFF0000FF;
		lib.PainterPreProcessing(picture, 10, 20, 1, 50, 50, 100, 75, 50);
		int batches = 0, progress = 0;
		// Each PainterProcessing call paints one batch, and a paint state of 2 ends the loop;
		// progress may never go down between batches.
		while (lib.GetPaintState() != 2) {
			lib.PainterProcessing();
			assertTrue(lib.GetProgress() >= progress);
			progress = lib.GetProgress();
			batches++;
		}
		assertEquals(100, progress);
		assertTrue(batches >= 10 && batches < 100);
		// Every painted pixel is exactly one of the two source colours, so strokes take their
		// colour from the picture without blending.
		for (int p : lib.GetPaintArray())
			assertTrue(p == 0xFFFF0000 || p == 0xFF0000FF);
		lib.PainterPostProcessing();
	}
}
