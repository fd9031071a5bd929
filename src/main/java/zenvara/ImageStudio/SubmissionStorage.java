package zenvara.ImageStudio;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes pictures as JPEG files: history states into ImageStudio/temp and saved or shared
 * pictures into ImageStudio, both on external storage. An existing file is never overwritten: the
 * name's trailing number counts up to the first free name (temp0, temp1, ...).
 */
public class SubmissionStorage {

	public static String saveTempImageToGallery(String name, Bitmap bitmap) {
		return save(new File(Environment.getExternalStorageDirectory(), "ImageStudio/temp"), name, bitmap);
	}

	public static String saveImageToGallery(String name, Bitmap bitmap) {
		return save(new File(Environment.getExternalStorageDirectory(), "ImageStudio"), name, bitmap);
	}

	static String save(File folder, String name, Bitmap bitmap) {
		// The result is ignored; an existing folder is fine.
		folder.mkdirs();
		// Splits off the trailing digits: temp0 gives prefix temp, width 1, count 0;
		// ImageStudio0000 taken gives ImageStudio0001.
		int digits = name.length();
		while (digits > 0 && Character.isDigit(name.charAt(digits - 1)))
			digits--;
		String prefix = name.substring(0, digits);
		// Keeps the zero padding; a name without digits gets one digit, counting from 1.
		int width = Math.max(1, name.length() - digits);
		int count = digits < name.length() ? Integer.parseInt(name.substring(digits)) : 0;
		File file = new File(folder, name + ".jpg");
		while (file.exists())
			file = new File(folder, prefix + String.format("%0" + width + "d", ++count) + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The path comes back even when writing failed.
		return file.getAbsolutePath();
	}
}
