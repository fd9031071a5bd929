/*
 * Groups a title, an icon and an Intent into one plain record with public fields.
 */
package zenvara.ImageStudio;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
