/*
 * Covers the effects picked by a button instead of a slider: each opens from the cat3 menu on a
 * Multichoice screen, a choice is tapped, and Done turns it into history step 1. Wigglegram gets
 * its own screen, whose eight views play on a tap, and the test checks that the playing stops with
 * the screen. Other tests delete the picture first to see that no screen saves a step or leaves a
 * dialog up. The last test calls NativeLib directly with tiny pixel arrays whose outputs show what
 * each variant argument changes.
 */
package zenvara.ImageStudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class MultichoiceTest extends ScreenCase {

	/**
	 * Opens the named cat3 item and returns the Multichoice screen it starts.
	 */
	static Multichoice choices(EffectImage edit, String item) {
		tap(edit, R.id.cat3);
		tapMenuItem(item);
		return next(edit, Multichoice.class);
	}

	/**
	 * Done on a picture just opened always lands on state 1; returns the picture then shown.
	 */
	static Bitmap done(Multichoice screen, EffectImage edit) {
		tap(screen, R.id.doneButton);
		back(screen, edit);
		assertEquals(1, ImageStudioActivity.CurrentState);
		return shown(edit.targetImage);
	}

	@Test
	public void embossingLightsFromTheChosenSide() throws Exception {
		EffectImage edit = open(EditImageTest.greys());
		Multichoice emboss = choices(edit, "Embossing");
		tap(emboss, R.id.choice1);
		Bitmap out = done(emboss, edit);
		// A flat area embosses to the middle grey 128 whatever its level, and at the edge the step
		// of 60 from 100 to 160 is added, giving about 188.
		assertEquals(128, EditImageTest.grey(out, 10, 50), 4);
		assertEquals(188, EditImageTest.grey(out, 100, 50), 6);
	}

	@Test
	public void lomographyTintsAndDarkensTheCorners() throws Exception {
		EffectImage edit = open(EditImageTest.greys());
		Multichoice lomo = choices(edit, "Lomography");
		tap(lomo, R.id.choice1);
		// Cancel after a choice must not add a step.
		tap(lomo, R.id.cancelButton);
		back(lomo, edit);
		assertEquals(1, ImageStudioActivity.filepathSize);

		lomo = choices(edit, "Lomography");
		tap(lomo, R.id.choice2);
		Bitmap out = done(lomo, edit);
		int centre = out.getPixel(60, 50);
		// The centre gets a red tint (red more than 50 above blue) and the corner's red drops
		// below half the centre's, so the corners are darkened.
		assertTrue(Color.red(centre) > Color.blue(centre) + 50);
		assertTrue(Color.red(out.getPixel(0, 0)) < Color.red(centre) / 2);
	}

	@Test
	public void threeDOffersThreeAnaglyphs() throws Exception {
		EffectImage edit = open(photo(200, 100));
		Multichoice threeD = choices(edit, "3D Effect");
		assertEquals(View.GONE, threeD.findViewById(R.id.lastblock).getVisibility());
		tap(threeD, R.id.choice1);
		Bitmap out = done(threeD, edit);
		assertTrue(near(Color.CYAN, out.getPixel(110, 40), 24));
		assertTrue(near(Color.BLUE, out.getPixel(150, 2), 24));
	}

	@Test
	public void wigglegramPlaysItsEightViewsOnATap() throws Exception {
		EffectImage edit = open(photo(200, 100));
		tap(edit, R.id.cat3);
		tapMenuItem("Wigglegram");
		Wigglegram wiggle = next(edit, Wigglegram.class);
		assertEquals(8, wiggle.WigglegramArray.size());
		ImageView view = (ImageView) wiggle.findViewById(R.id.targetimage);
		// The first click starts playback; ten timer runs must show at least three different
		// views, each one taken from WigglegramArray.
		view.performClick();
		Set<Bitmap> seen = new HashSet<Bitmap>();
		for (int i = 0; i < 10; i++)
			seen.add(play(view));
		assertTrue(seen.size() >= 3);
		assertTrue(wiggle.WigglegramArray.values().containsAll(seen));
		// A second click stops playback: two looks 50 ms apart return the very same bitmap object.
		view.performClick();
		Bitmap stopped = play(view);
		assertSame(stopped, play(view));
		view.performClick();
		tap(wiggle, R.id.cancelButton);
		back(wiggle, edit);
		assertEquals(1, ImageStudioActivity.filepathSize);
		// leaving the screen while it plays ends the playing
		edit.stopTask();
		controllers.get(wiggle).pause().stop().destroy();
		// After destroy, letting the timer's time pass must leave the main looper idle, so no play
		// runnable keeps reposting itself.
		play(view);
		Thread.sleep(100);
		assertTrue(Shadows.shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void choicesOfAPictureThatIsGoneShowNothingAndSaveNothing() throws Exception {
		EffectImage edit = open(photo(200, 100));
		new File(ImageStudioActivity.filepath[0]).delete();
		for (String item : new String[] { "Embossing", "3D Effect" }) {
			Multichoice screen = choices(edit, item);
			tap(screen, R.id.choice2);
			// With the picture file gone, no dialog is left showing after a choice.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			tap(screen, R.id.doneButton);
			back(screen, edit);
			assertEquals(1, ImageStudioActivity.filepathSize);
		}
		tap(edit, R.id.cat3);
		tapMenuItem("Wigglegram");
		Wigglegram wiggle = next(edit, Wigglegram.class);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// No views are built when there is no picture to build them from.
		assertEquals(0, wiggle.WigglegramArray.size());
	}

	/** lets the play timer run a while, then shows what the picture shows */
	static Bitmap play(ImageView view) throws InterruptedException {
		// The sleep lets real time pass before idle() runs the main looper's pending tasks, so a
		// timed frame change has its chance to run.
		Thread.sleep(50);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return shown(view);
	}

	@Test
	public void variantsDifferAsTheirNamesSay() {
		NativeLib lib = new NativeLib();
		int[] steps = { 0xFF646464, 0xFF969696 };
		// 0x64 is 100 and 0x96 is 150, a step of 50: variant 1 gives 128 and 128 + 50 = 178
		// (0xB2), variant 3 gives 128 - 50 = 78 (0x4E) and 128, so the variant sets the direction
		// of the light.
		assertArrayEquals(new int[] { 0xFF808080, 0xFFB2B2B2 }, lib.Emboss(steps, 2, 1, 1));
		assertArrayEquals(new int[] { 0xFF4E4E4E, 0xFF808080 }, lib.Emboss(steps, 2, 1, 3));

		int[] row = { 0, 0, 0, 0, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF };
		// Same input, two variant numbers: pixel 6 stays pure green with 0 but gains full blue
		// with 2, so the variants mix the channels differently.
		assertEquals(0xFF00FF00, lib.OneViewtoTwoView(row, 2, 4, 2, 0)[6]);
		assertEquals(0xFF00FFFF, lib.OneViewtoTwoView(row, 2, 4, 2, 2)[6]);

		int[] abc = { 0xFF000001, 0xFF000002, 0xFF000003, 0xFF00000A, 0xFF00000B, 0xFF00000C };
		// Read as two rows of three, both views leave the first row unchanged; view 0 fills the
		// second row with its last value 0x0C and view 7 with its first value 0x0A.
		assertArrayEquals(new int[] { 0xFF000001, 0xFF000002, 0xFF000003, 0xFF00000C, 0xFF00000C, 0xFF00000C }, lib.OneViewtoEightView(abc, 2, 3, 14, 0));
		assertArrayEquals(new int[] { 0xFF000001, 0xFF000002, 0xFF000003, 0xFF00000A, 0xFF00000A, 0xFF00000A }, lib.OneViewtoEightView(abc, 2, 3, 14, 7));
	}
}
