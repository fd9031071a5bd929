package zenvara.ImageStudio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import java.io.FileNotFoundException;

/**
 * Start screen: Load asks the gallery for a picture, keeps a copy of it as the first history
 * state and opens the edit screen. filepath holds the five history states.
 */
public class ImageStudioActivity extends Activity {

	/**
	 * Shared with the edit screen. CurrentState is the index of the shown step, filepathSize how
	 * many slots hold files, and only 0..filepathSize-1 are in use.
	 */
	static String[] filepath = new String[5];
	static int CurrentState = 0;
	static int filepathSize = 1;
	static final int PICK_IMAGE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		findViewById(R.id.loadimage).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_IMAGE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores other requests and cancelled picks; data can also be null, which would break
		// getData.
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null)
			return;
		Bitmap picked = null;
		try {
			// A stream that cannot be opened, or bytes that do not decode, both leave picked null
			// and end in the toast.
			picked = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (picked == null) {
			Toast.makeText(this, "Can not load this image", Toast.LENGTH_SHORT).show();
			return;
		}
		// A copy, since leaving the edit screen deletes every history file.
		filepath[0] = SubmissionStorage.saveTempImageToGallery("temp0", picked);
		// A new picture starts a fresh history of one state, whatever the last picture left
		// behind.
		CurrentState = 0;
		filepathSize = 1;
		startActivity(new Intent(this, EffectImage.class));
	}
}
