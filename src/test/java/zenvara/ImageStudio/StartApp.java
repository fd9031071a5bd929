package zenvara.ImageStudio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * Starts the app under Robolectric as a person would: Load, the gallery answers with the picture
 * named by -Dpicture, and the edit screen opens. Writes a screenshot of it (-Dscreenshot, default
 * target/edit-screen.png). Not part of the test run: mvn test -Dtest=StartApp -Dpicture=photo.jpg
 */
public class StartApp extends ScreenCase {

	@Test
	public void start() throws Exception {
		// Needs -Dpicture: without it getProperty gives null and new File(null) throws
		// NullPointerException.
		EffectImage edit = open(new File(System.getProperty("picture")));
		View window = edit.getWindow().getDecorView();
		// Takes the decor view's size as laid out by setup().
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		File shot = new File(System.getProperty("screenshot", "target/edit-screen.png")).getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(shot);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + shot);
		// The path of the app's own copy of the picture.
		System.out.println("history slot 0: " + ImageStudioActivity.filepath[0]);
	}
}
