/*
 * Drives the edit screen's history through the static fields of ImageStudioActivity: filepath
 * holds up to five state files, CurrentState is the index shown and filepathSize how many entries
 * are live. The tests undo and redo, overflow the five slots, branch after an undo, save and share
 * a marked copy, hand the picture to crop apps registered with the shadow package manager, rotate,
 * flip, stamp a greeting and destroy the screen. After each action they check the three fields,
 * the files on disk and the pixels shown.
 */
package zenvara.ImageStudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class EditScreenTest extends ScreenCase {

	/**
	 * Opaque ARGB colour the saved and shared copies must show at (397, 797), three pixels in from
	 * the bottom-right corner of a 400 x 800 picture.
	 */
	static final int AMBER = 0xFFFFC107;

	@Test
	public void undoAndRedoMoveThroughTheHistory() throws Exception {
		EffectImage edit = open(photo(200, 100));
		rotateStep(edit, R.id.clockButton);
		rotateStep(edit, R.id.clockButton);
		assertEquals(2, ImageStudioActivity.CurrentState);
		assertEquals(3, ImageStudioActivity.filepathSize);
		ImageView undo = (ImageView) edit.findViewById(R.id.undoButton);
		ImageView redo = (ImageView) edit.findViewById(R.id.redoButton);
		// An alpha of 100 marks a button with nothing to do (redo at the newest state, undo at
		// state 0) and 255 an active one.
		assertEquals(100, redo.getImageAlpha());

		tap(edit, R.id.undoButton);
		assertEquals(1, ImageStudioActivity.CurrentState);
		Bitmap shown = shown(edit.targetImage);
		// One undo leaves the state rotated once, so the 200 x 100 original now shows 100 wide.
		assertEquals(100, shown.getWidth());
		assertTrue(near(Color.WHITE, shown.getPixel(90, 10), 16));
		assertEquals(255, redo.getImageAlpha());

		tap(edit, R.id.undoButton);
		assertEquals(0, ImageStudioActivity.CurrentState);
		assertEquals(100, undo.getImageAlpha());

		tap(edit, R.id.redoButton);
		tap(edit, R.id.redoButton);
		assertEquals(2, ImageStudioActivity.CurrentState);
		shown = shown(edit.targetImage);
		// Two clockwise quarter turns make a half turn: back to 200 wide, with the white corner
		// that started top left now at the bottom right.
		assertEquals(200, shown.getWidth());
		assertTrue(near(Color.WHITE, shown.getPixel(190, 90), 16));
		assertEquals(100, redo.getImageAlpha());
		assertEquals(255, undo.getImageAlpha());
	}

	@Test
	public void historyKeepsFiveStepsAndSavingAfterUndoCutsTheRest() throws Exception {
		EffectImage edit = open(photo(40, 20));
		// Four steps fill all five slots, states 0 to 4.
		for (int i = 0; i < 4; i++)
			rotateStep(edit, R.id.clockButton);
		String[] full = ImageStudioActivity.filepath.clone();
		// A sixth state does not fit: the oldest is dropped, the rest shift down by one and the
		// new state takes slot 4, so CurrentState stays 4 and the size stays 5.
		rotateStep(edit, R.id.clockButton);
		assertEquals(4, ImageStudioActivity.CurrentState);
		assertEquals(5, ImageStudioActivity.filepathSize);
		// the oldest file is deleted; its name may be taken again by the new step
		assertTrue(!new File(full[0]).exists() || full[0].equals(ImageStudioActivity.filepath[4]));
		for (int i = 0; i < 4; i++)
			assertEquals(full[i + 1], ImageStudioActivity.filepath[i]);
		assertTrue(new File(ImageStudioActivity.filepath[4]).exists());

		// Two undos go back to state 2; a new step there replaces both redo states, so it lands in
		// slot 3, slot 4 is cleared and the size becomes 4.
		tap(edit, R.id.undoButton);
		tap(edit, R.id.undoButton);
		String[] before = ImageStudioActivity.filepath.clone();
		rotateStep(edit, R.id.anticlockButton);
		assertEquals(3, ImageStudioActivity.CurrentState);
		assertEquals(4, ImageStudioActivity.filepathSize);
		// The discarded files of old slots 3 and 4 must be gone unless their name was taken again
		// by the new step, since SubmissionStorage.save picks the first free name.
		assertTrue(!new File(before[4]).exists() || before[4].equals(ImageStudioActivity.filepath[3]));
		assertFalse(new File(before[3]).exists() && !before[3].equals(ImageStudioActivity.filepath[3]));
		assertNull(ImageStudioActivity.filepath[4]);
		assertEquals(before[2], ImageStudioActivity.filepath[2]);
		assertEquals(100, ((ImageView) edit.findViewById(R.id.redoButton)).getImageAlpha());
	}

	@Test
	public void saveWritesAMarkedCopyToTheGallery() throws Exception {
		EffectImage edit = open(photo(400, 800));
		tap(edit, R.id.saveButton);
		// History files sit in ImageStudio/temp, so two parents up is the ImageStudio folder, and
		// ImageStudio0000.jpg is the first free name written there.
		File saved = new File(ImageStudioActivity.filepath[0]).getParentFile().getParentFile();
		Bitmap copy = BitmapFactory.decodeFile(new File(saved, "ImageStudio0000.jpg").getPath());
		assertTrue(near(AMBER, copy.getPixel(397, 797), 24));
		assertTrue(near(Color.BLUE, copy.getPixel(397, 700), 24));
		// Saving writes only the gallery copy; the history keeps its single state.
		assertEquals(0, ImageStudioActivity.CurrentState);
		assertEquals(1, ImageStudioActivity.filepathSize);
	}

	@Test
	public void shareSendsTheMarkedCopy() throws Exception {
		EffectImage edit = open(photo(400, 800));
		tap(edit, R.id.emailButton);
		// The share goes through a chooser, and the actual ACTION_SEND intent travels in the
		// chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Sharing writes the same marked copy into the ImageStudio folder and sends that file's
		// URI.
		assertTrue(stream.getPath().endsWith("/ImageStudio/ImageStudio0000.jpg"));
		assertTrue(near(AMBER, BitmapFactory.decodeFile(stream.getPath()).getPixel(397, 797), 24));
	}

	@Test
	public void cropWithoutACropAppSaysSo() throws Exception {
		EffectImage edit = open(photo(200, 100));
		tap(edit, R.id.backButton);
		tapMenuItem("Crop");
		// With no activity registered for the crop action, the menu item only shows a toast and
		// leaves the history as it was.
		assertEquals("Can not find image crop app", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ImageStudioActivity.CurrentState);
		assertEquals(1, ImageStudioActivity.filepathSize);
	}

	@Test
	public void cropAppsResultBecomesTheNextStep() throws Exception {
		EffectImage edit = open(photo(200, 100));
		// With a single crop app registered, that app is started directly, without a chooser
		// dialog.
		cropApp(edit, "one");
		String source = ImageStudioActivity.filepath[0];
		tap(edit, R.id.backButton);
		tapMenuItem("Crop");
		Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("one", crop.getComponent().getPackageName());
		playCropApp(edit, crop, source);
	}

	@Test
	public void severalCropAppsAreOfferedInADialog() throws Exception {
		EffectImage edit = open(photo(200, 100));
		cropApp(edit, "one");
		cropApp(edit, "two");
		String source = ImageStudioActivity.filepath[0];
		tap(edit, R.id.backButton);
		tapMenuItem("Crop");
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Two crop apps bring up a list dialog with one row per app; clicking row 1 picks the
		// second one registered.
		assertEquals(2, choose.getListView().getAdapter().getCount());
		shadowOf(choose).clickOnItem(1);
		Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("two", crop.getComponent().getPackageName());
		playCropApp(edit, crop, source);
	}

	@Test
	public void aCancelledCropKeepsTheHistory() throws Exception {
		EffectImage edit = open(photo(200, 100));
		rotateStep(edit, R.id.clockButton);
		tap(edit, R.id.undoButton);
		// Snapshot taken while a redo state is pending (CurrentState 0, size 2), so a crop that
		// cut off the history would show up.
		String[] history = ImageStudioActivity.filepath.clone();
		cropApp(edit, "one");
		tap(edit, R.id.backButton);
		tapMenuItem("Crop");
		// The first crop app cancels; a RESULT_CANCELED with no data must not add a step.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		settle();
		// A second app makes the next Crop open the chooser, which is then cancelled without a
		// pick.
		cropApp(edit, "two");
		tap(edit, R.id.backButton);
		tapMenuItem("Crop");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		settle();
		assertEquals(0, ImageStudioActivity.CurrentState);
		assertEquals(2, ImageStudioActivity.filepathSize);
		assertArrayEquals(history, ImageStudioActivity.filepath);
		assertTrue(new File(history[0]).exists());
		assertTrue(new File(history[1]).exists());
	}

	/**
	 * Registers a fake activity whose filter answers the crop action for image types, so the edit
	 * screen's package query finds it; each call with another name adds one more app.
	 */
	static void cropApp(Activity screen, String name) {
		ComponentName app = new ComponentName(name, name + ".Crop");
		ShadowPackageManager packages = shadowOf(screen.getPackageManager());
		packages.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		try {
			filter.addDataType("image/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException(e);
		}
		packages.addIntentFilterForActivity(app, filter);
	}

	/** The crop app keeps the left half of the picture and writes it to "output". */
	static void playCropApp(EffectImage edit, Intent crop, String source) throws Exception {
		// The crop app gets the current state's file as its data and a separate output path, so
		// the source state stays intact.
		assertEquals(Uri.fromFile(new File(source)), crop.getData());
		Uri output = crop.getParcelableExtra("output");
		assertNotEquals(source, output.getPath());
		Bitmap picture = BitmapFactory.decodeFile(crop.getData().getPath());
		FileOutputStream out = new FileOutputStream(output.getPath());
		// Keeps the left 100 x 100 of the 200 x 100 picture, so a shown width of 100 afterwards
		// proves the crop result is what is displayed.
		Bitmap.createBitmap(picture, 0, 0, 100, 100).compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent());
		settle();
		assertEquals(1, ImageStudioActivity.CurrentState);
		// The output file itself becomes history slot 1, with no further copy made.
		assertEquals(output.getPath(), ImageStudioActivity.filepath[1]);
		assertEquals(100, shown(edit.targetImage).getWidth());
	}

	@Test
	public void rotateTurnsAQuarterEachTapAndCancelKeepsTheHistory() throws Exception {
		EffectImage edit = open(photo(200, 100));
		tap(edit, R.id.backButton);
		tapMenuItem("Rotate");
		Rotate rotate = next(edit, Rotate.class);
		// Cancel on the rotate screen returns without a step.
		tap(rotate, R.id.cancelButton);
		back(rotate, edit);
		assertEquals(1, ImageStudioActivity.filepathSize);

		rotateStep(edit, R.id.anticlockButton);
		assertEquals(1, ImageStudioActivity.CurrentState);
		Bitmap shown = shown(edit.targetImage);
		assertEquals(100, shown.getWidth());
		// One quarter turn swaps the sides: 200 x 100 becomes 100 x 200.
		assertEquals(200, shown.getHeight());
		// anticlockwise: the white top-left quarter goes to the bottom left
		assertTrue(near(Color.WHITE, shown.getPixel(10, 190), 16));
		rotateStep(edit, R.id.clockButton);
		assertTrue(near(Color.WHITE, shown(edit.targetImage).getPixel(10, 10), 16));
	}

	@Test
	public void turningAPictureThatIsGoneSavesNothing() throws Exception {
		EffectImage edit = open(photo(200, 100));
		// With the current state's file deleted, Done on the rotate screen must not add a history
		// entry.
		new File(ImageStudioActivity.filepath[0]).delete();
		tap(edit, R.id.backButton);
		tapMenuItem("Rotate");
		Rotate rotate = next(edit, Rotate.class);
		tap(rotate, R.id.clockButton);
		tap(rotate, R.id.anticlockButton);
		tap(rotate, R.id.doneButton);
		back(rotate, edit);
		assertEquals(1, ImageStudioActivity.filepathSize);
	}

	@Test
	public void flipMirrorsVerticallyAndHorizontally() throws Exception {
		EffectImage edit = open(photo(200, 100));
		tap(edit, R.id.backButton);
		tapMenuItem("Flip");
		Rotate flip = next(edit, Rotate.class);
		tap(flip, R.id.flipverticalButton);
		// The vertical flip moves the white corner from top to bottom; checked on the rotate
		// screen's own preview before Done.
		assertTrue(near(Color.WHITE, shown((ImageView) flip.findViewById(R.id.targetimage)).getPixel(10, 90), 16));
		tap(flip, R.id.fliphoriztonalButton);
		tap(flip, R.id.doneButton);
		back(flip, edit);
		assertEquals(1, ImageStudioActivity.CurrentState);
		Bitmap shown = shown(edit.targetImage);
		// After both flips the white corner is at the bottom right and the blue at the top left,
		// and the two flips together are saved as one step.
		assertTrue(near(Color.WHITE, shown.getPixel(190, 90), 16));
		assertTrue(near(Color.BLUE, shown.getPixel(10, 10), 16));
	}

	@Test
	public void greetingStampsItsOverlayAsANewStep() throws Exception {
		EffectImage edit = open(photo(400, 200));
		Frame frame = greetings(edit);
		tap(frame, R.id.doneButton);
		back(frame, edit);
		// Done on the greeting screen without a choice adds no step.
		assertEquals(1, ImageStudioActivity.filepathSize);

		rotateStep(edit, R.id.clockButton);
		// Undo first, so the greeting step must replace a pending redo state, ending with size 2
		// and CurrentState 1.
		tap(edit, R.id.undoButton);
		frame = greetings(edit);
		tap(frame, R.id.choice2);
		tap(frame, R.id.choice1);
		// no waiting: the result goes back as soon as the screen finishes, so it must not finish before its save
		frame.findViewById(R.id.doneButton).performClick();
		back(frame, edit);
		assertEquals(1, ImageStudioActivity.CurrentState);
		assertEquals(2, ImageStudioActivity.filepathSize);
		Bitmap shown = shown(edit.targetImage);
		assertTrue(near(0xFFD32F2F, shown.getPixel(200, 5), 24));
		assertTrue(near(Color.BLUE, shown.getPixel(300, 5), 24));

		// Undo then redo reloads the greeting step from its file, so the overlay must be in the
		// saved picture and not only drawn on screen.
		tap(edit, R.id.undoButton);
		tap(edit, R.id.redoButton);
		assertEquals(1, ImageStudioActivity.CurrentState);
		assertTrue(near(0xFFD32F2F, shown(edit.targetImage).getPixel(200, 5), 24));
	}

	static Frame greetings(EffectImage edit) {
		// Greeting sits in the cat2 menu; the Frame screen it opens is returned.
		tap(edit, R.id.cat2);
		tapMenuItem("Greeting");
		return next(edit, Frame.class);
	}

	@Test
	public void leavingTheEditScreenDeletesTheHistory() throws Exception {
		EffectImage edit = open(photo(40, 20));
		rotateStep(edit, R.id.clockButton);
		String[] history = ImageStudioActivity.filepath.clone();
		// Running the lifecycle through destroy deletes every history file and returns the fields
		// to their start values: slot 1 cleared, state 0, size 1.
		controllers.get(edit).pause().stop().destroy();
		assertFalse(new File(history[0]).exists());
		assertFalse(new File(history[1]).exists());
		assertNull(ImageStudioActivity.filepath[1]);
		assertEquals(0, ImageStudioActivity.CurrentState);
		assertEquals(1, ImageStudioActivity.filepathSize);
	}
}
