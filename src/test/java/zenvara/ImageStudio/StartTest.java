/*
 * Tests the start and edit screens through ScreenCase's helpers. Loading copies the picture into
 * history slot 0 and shows it. A pick that does not decode shows a toast and opens the gallery
 * again. Saving picks the next free number instead of overwriting. The remaining tests cover the
 * mixer menu, double-tap zoom on ImageViewTouch, and the timer that hides the bars.
 */
package zenvara.ImageStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends ScreenCase {

	@Test
	public void loadShowsTheCopiedPictureOnTheEditScreen() throws Exception {
		File picture = photo(200, 100);
		EffectImage edit = open(picture);
		String slot0 = ImageStudioActivity.filepath[0];
		// Slot 0 holds a copy of the picture, not the picked file's own path, and that copy
		// exists.
		assertNotEquals(picture.getAbsolutePath(), slot0);
		assertTrue(new File(slot0).exists());
		Bitmap shown = shown(edit.targetImage);
		assertEquals(200, shown.getWidth());
		assertEquals(100, shown.getHeight());
		// (20, 20) lies in the white top-left quarter and (180, 80) in the blue right half.
		assertTrue(near(Color.WHITE, shown.getPixel(20, 20), 16));
		assertTrue(near(Color.BLUE, shown.getPixel(180, 80), 16));
		// State 0 with a history size of 1 means only the loaded picture is in the history.
		assertEquals(0, ImageStudioActivity.CurrentState);
		assertEquals(1, ImageStudioActivity.filepathSize);
	}

	@Test
	public void aPickThatDoesNotDecodeStaysOnTheStartScreen() throws Exception {
		File notAPicture = File.createTempFile("note", ".txt");
		FileWriter w = new FileWriter(notAPicture);
		w.write("not a picture");
		w.close();
		ImageStudioActivity start = Robolectric.buildActivity(ImageStudioActivity.class).setup().get();
		start.findViewById(R.id.loadimage).performClick();
		// Taking the first gallery intent here means the one read on the next lines must be a
		// second pick, started after the failure, and nothing after it.
		Intent pick = shadowOf(start).getNextStartedActivityForResult().intent;
		shadowOf(start).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAPicture)));
		assertEquals("Can not load this image", ShadowToast.getTextOfLatestToast());
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(start).getNextStartedActivity().getAction());
		assertNull(shadowOf(start).getNextStartedActivity());
		assertNull(ImageStudioActivity.filepath[0]);
	}

	@Test
	public void savingNeverOverwritesAFile() {
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		Bitmap blue = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		// The same name is saved twice; the second file gets 0001 and each file keeps its own
		// colour. The temp folder follows the same rule, so a second temp0 becomes temp1.
		String first = SubmissionStorage.saveImageToGallery("ImageStudio0000", red);
		String second = SubmissionStorage.saveImageToGallery("ImageStudio0000", blue);
		assertTrue(first.endsWith("/ImageStudio/ImageStudio0000.jpg"));
		assertTrue(second.endsWith("/ImageStudio/ImageStudio0001.jpg"));
		assertTrue(near(Color.RED, BitmapFactory.decodeFile(first).getPixel(1, 1), 16));
		assertTrue(near(Color.BLUE, BitmapFactory.decodeFile(second).getPixel(1, 1), 16));
		SubmissionStorage.saveTempImageToGallery("temp0", red);
		assertTrue(SubmissionStorage.saveTempImageToGallery("temp0", red).endsWith("/ImageStudio/temp/temp1.jpg"));
	}

	@Test
	public void mixerMenuOpensHueSaturation() throws Exception {
		EffectImage edit = open(photo(60, 40));
		edit.findViewById(R.id.cat1).performClick();
		// isShowing is true while the menu is open and false once an item is chosen, after which
		// Code is 2 and EditImage starts.
		assertTrue(EffectImage.isShowing);
		tapMenuItem("Hue/Saturation");
		assertFalse(EffectImage.isShowing);
		assertEquals(2, EffectImage.Code);
		assertEquals(EditImage.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void doubleTapZoomsAroundThePointAndBack() throws Exception {
		EffectImage edit = open(photo(200, 100));
		ImageViewTouch view = edit.targetImage;
		// The inverse matrix turns the screen point a quarter across and halfway down into bitmap
		// coordinates. After the double tap, the new matrix must map that bitmap point back to (x,
		// y) within half a pixel, so the zoom is anchored at the tap.
		float x = view.getWidth() / 4f, y = view.getHeight() / 2f;
		float[] before = { x, y };
		Matrix inverse = new Matrix();
		view.getImageMatrix().invert(inverse);
		inverse.mapPoints(before);

		touch(view, x, y, 2);
		assertEquals(2f, view.getScale(), 0.001f);
		float[] after = before.clone();
		view.getImageMatrix().mapPoints(after);
		assertEquals(x, after[0], 0.5f);
		assertEquals(y, after[1], 0.5f);

		// With false the scale of 2 stays; with true it goes back to 1.
		view.setImageBitmapReset(shown(view), false);
		assertEquals(2f, view.getScale(), 0.001f);
		view.setImageBitmapReset(shown(view), true);
		assertEquals(1f, view.getScale(), 0.001f);

		// Starting from scale 1, the first double tap zooms to 2 and the second returns to 1.
		touch(view, x, y, 2);
		touch(view, x, y, 2);
		assertEquals(1f, view.getScale(), 0.001f);
	}

	@Test
	public void barsHideAfterTheFirstDelayAndATapOnThePictureShowsThem() throws Exception {
		EffectImage edit = open(photo(200, 100));
		View top = edit.findViewById(R.id.linearLayout3), bottom = edit.findViewById(R.id.linearLayout2);
		afterFirstDelay();
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.GONE, bottom.getVisibility());

		touch(edit.targetImage, 50, 50, 1);
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.VISIBLE, bottom.getVisibility());

		// With the cat1 menu open, a restarted timer leaves both bars visible after the same
		// delay.
		tap(edit, R.id.cat1);
		edit.stopTask();
		edit.doTimerTask();
		afterFirstDelay();
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.VISIBLE, bottom.getVisibility());
	}

	static void afterFirstDelay() throws InterruptedException {
		// The bar timer runs in real time, so the test sleeps past its first delay and then settle
		// runs what the timer posts.
		Thread.sleep(3500);
		settle();
	}

	/** Taps (x, y) that many times, 150 ms apart, then lets the gesture timeouts pass. */
	static void touch(ImageViewTouch view, float x, float y, int taps) {
		// Each tap is a down at t and an up 50 ms later, with the next tap 150 ms on, so two taps
		// count as a double tap. idleFor then moves the main looper's clock 500 ms so the gesture
		// timeouts fire.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < taps; i++, t += 150) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
