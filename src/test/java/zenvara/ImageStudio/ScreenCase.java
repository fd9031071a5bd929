package zenvara.ImageStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives the app's screens as a person would: the start screen, taps, menus, and the results that
 * each screen hands back. AsyncTasks run on a real background thread; settle() waits for them and
 * runs what they post to the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenCase {

	/**
	 * One worker thread, so AsyncTasks run one at a time and settle() can compare completed and
	 * submitted counts.
	 */
	static ThreadPoolExecutor background;

	@Before
	public void resetApp() {
		// A new executor for each test, so its task counts start at zero.
		background = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		ShadowPausedAsyncTask.overrideExecutor(background);
		// These statics outlive an activity and would carry one test's history into the next.
		Arrays.fill(ImageStudioActivity.filepath, null);
		ImageStudioActivity.CurrentState = 0;
		ImageStudioActivity.filepathSize = 1;
		EffectImage.isShowing = false;
		EffectImage.isHidden = false;
		controllers.clear();
	}

	/** The edit screens' bar timers would otherwise go on into the next test. */
	@After
	public void stopTimers() {
		// Only EffectImage screens run the bar timer.
		for (Activity screen : controllers.keySet())
			if (screen instanceof EffectImage)
				((EffectImage) screen).stopTask();
	}

	/** A w x h PNG: red left half, blue right half, with a white top-left quarter. */
	static File photo(int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		c.drawColor(Color.RED);
		p.setColor(Color.BLUE);
		// For 200 x 100, blue covers x 100 to 200 and white covers x 0 to 100, y 0 to 50.
		c.drawRect(w / 2, 0, w, h, p);
		p.setColor(Color.WHITE);
		c.drawRect(0, 0, w / 2, h / 2, p);
		return save(b);
	}

	/** b as a PNG file, as the gallery would hand it over */
	static File save(Bitmap b) throws Exception {
		File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Start screen, Load, the gallery answers with the picture: the edit screen that opens. */
	static EffectImage open(File picture) {
		ImageStudioActivity start = Robolectric.buildActivity(ImageStudioActivity.class).setup().get();
		start.findViewById(R.id.loadimage).performClick();
		Intent pick = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The gallery's answer: a file Uri for the picture.
		shadowOf(start).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		return next(start, EffectImage.class);
	}

	/** The screen that from started last, created and shown. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		// Fails if the started screen is not the expected class.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// Kept so that stopTimers() can reach every screen opened in this test.
		controllers.put(controller.get(), controller);
		settle();
		return controller.get();
	}

	static Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	/** child's result goes back to parent as soon as child finishes, as the system hands it on. */
	static void back(Activity child, Activity parent) {
		// Lets pending background work run, since that may be what finishes the child.
		if (!child.isFinishing())
			settle();
		assertTrue(child.isFinishing());
		// Hands the parent the child's result code and data, as onActivityResult would get them.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle();
	}

	/** Waits for background tasks and runs what is posted to the main thread, until both are idle. */
	static void settle() {
		// Gives up after 6000 x 10 ms = 60 s.
		for (int i = 0; i < 6000; i++) {
			// Idles first, so what finished tasks posted runs before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (background.getCompletedTaskCount() == background.getTaskCount() && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("background work did not end");
	}

	/** Taps the view with that id. */
	static void tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	/** Back menu, Rotate, one turn (clockButton or anticlockButton), Done: a new history step. */
	static void rotateStep(EffectImage edit, int turn) {
		tap(edit, R.id.backButton);
		tapMenuItem("Rotate");
		Rotate rotate = next(edit, Rotate.class);
		tap(rotate, turn);
		tap(rotate, R.id.doneButton);
		back(rotate, edit);
	}

	/** Taps the item that shows title in an open popup menu. */
	static void tapMenuItem(String title) {
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			TextView item = find(root, title);
			// Only popup panels count, so a view with the same text on the screen itself is never
			// tapped.
			boolean popup = ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
			if (popup && item != null && item.isShown()) {
				item.performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	static TextView find(View view, String text) {
		// Depth-first, so the first match wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static Bitmap shown(ImageView view) {
		// Throws ClassCastException if the drawable is not a BitmapDrawable.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Whether colour a is within tol of b in each channel (JPEG history files are lossy). */
	static boolean near(int a, int b, int tol) {
		// Alpha is not compared.
		return Math.abs(Color.red(a) - Color.red(b)) <= tol && Math.abs(Color.green(a) - Color.green(b)) <= tol
				&& Math.abs(Color.blue(a) - Color.blue(b)) <= tol;
	}
}
