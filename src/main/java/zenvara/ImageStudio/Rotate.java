/*
 * Lets the user flip or rotate the image at the current history slot of ImageStudioActivity, with
 * EffectImage.Code choosing the mode (18 flip, 19 rotate). onCreate decodes the file at
 * filepath[CurrentState] into editBitmap, shows only the two buttons for that mode, and each
 * button click replaces editBitmap with a transformed copy and displays it. Done runs DoneTask,
 * which saves editBitmap as a history entry in the static filepath array shared with
 * ImageStudioActivity and updates CurrentState and filepathSize before finishing. Cancel finishes
 * without saving, and both paths return result code 3.
 */
package zenvara.ImageStudio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;

public class Rotate extends Activity {
	/**
	 * LeftButton and RightButton are bound in onCreate to either the flip pair or the rotate pair,
	 * so their meaning depends on the mode.
	 */
	ImageView LeftButton, RightButton, targetimage;
	Bitmap editBitmap;
	/**
	 * Written as 270 or 90 just before a rotation; each click rotates the current bitmap by that
	 * fixed amount.
	 */
	float degree=0;
	TextView title;
	ProgressDialog dialog;
	
/**
 * Repeats the button placement from onCreate so the buttons stay at the same screen proportions
 * after a configuration change; it relies on onCreate having already bound both buttons.
 */
public void onConfigurationChanged (Configuration conf) {
		
		//Getting Width of Screen
				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth();

		//Getting Width of Drawables
				int iconwidth=RightButton.getDrawable().getIntrinsicWidth();
				super.onConfigurationChanged(conf);
		
		//Setting Layout Parameters Dynamically
				RelativeLayout.LayoutParams tempImage1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Centers the left button at 30% of the screen width, e.g. width 480 and icon 64
				// gives 144 - 32 = 112 pixels of left margin; iconwidth/2 is integer division.
				tempImage1.setMargins((int)(width*0.3 - iconwidth/2), 0, 0, 0);
				LeftButton.setLayoutParams(tempImage1);

				RelativeLayout.LayoutParams tempImage2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Same centering at 70%, e.g. 336 - 32 = 304 for the same sizes.
				tempImage2.setMargins((int)(width*0.7 - iconwidth/2), 0, 0, 0);
				RightButton.setLayoutParams(tempImage2);
				
				System.gc();
}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		//Removing the Title Bar and Setting Full Screen Mode
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		setContentView(R.layout.rotate);
		
		//Getting Top and Bottom Layouts to Apply Gradients
        final View layout = findViewById(R.id.BottomrelativeLayout);
        final View layout2 = findViewById(R.id.ToprelativeLayout);
        
        //Applying Gradients on Bottom and Top Layout
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        		new int [] {0xBBFFFFFF,0xBB000000});
        GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
        		new int [] {0xBBFFFFFF,0xBB000000});
        
        gd.setCornerRadius(0f);
        gd2.setCornerRadius(0f);
        layout.setBackgroundDrawable(gd);
        layout2.setBackgroundDrawable(gd2);

        title=(TextView)findViewById(R.id.title);
        
        // The second call replaces this request, so the orientation finally requested is NOSENSOR.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    
       	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);   	
       
        targetimage=(ImageView)findViewById(R.id.targetimage);
        System.gc(); 
        
        //Loading Image
        targetimage.setImageURI(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState])));
        
        //Creating Edit Bitmap
		try {
			// If the file cannot be opened the exception is only logged and editBitmap stays null,
			// which makes the transform buttons do nothing and Done close without saving.
			editBitmap=BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]))));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		
			//Flip mode
			if(EffectImage.Code==18){
				title.setText("Flip");
				
				//Setting ImageButtons
				LeftButton=(ImageView)findViewById(R.id.flipverticalButton);
				RightButton=(ImageView)findViewById(R.id.fliphoriztonalButton);
				
				LeftButton.setVisibility(View.VISIBLE);
				RightButton.setVisibility(View.VISIBLE);
				ImageView TempButton=(ImageView)findViewById(R.id.anticlockButton);
				ImageView TempButton2=(ImageView)findViewById(R.id.clockButton);
				TempButton.setVisibility(View.GONE);
				TempButton2.setVisibility(View.GONE);
				System.gc();  
			}
			//Rotate mode
			else if(EffectImage.Code==19){
				title.setText("Rotate");
				
				//Setting ImageButtons
				LeftButton=(ImageView)findViewById(R.id.anticlockButton);
				RightButton=(ImageView)findViewById(R.id.clockButton);
				
				LeftButton.setVisibility(View.VISIBLE);
				RightButton.setVisibility(View.VISIBLE);
				ImageView TempButton=(ImageView)findViewById(R.id.flipverticalButton);
				ImageView TempButton2=(ImageView)findViewById(R.id.fliphoriztonalButton);
				TempButton.setVisibility(View.GONE);
				TempButton2.setVisibility(View.GONE);
				System.gc();  
			}
			
			
		//Getting Width of Screen
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		//Getting Width of Drawables
		int iconwidth=RightButton.getDrawable().getIntrinsicWidth();
		
		//Setting Layout Parameters Dynamically
		RelativeLayout.LayoutParams tempImage1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		tempImage1.setMargins((int)(width*0.3 - iconwidth/2), 0, 0, 0);
		LeftButton.setLayoutParams(tempImage1);

		RelativeLayout.LayoutParams tempImage2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		tempImage2.setMargins((int)(width*0.7 - iconwidth/2), 0, 0, 0);
		RightButton.setLayoutParams(tempImage2);

		Button CancelButton =(Button)findViewById(R.id.cancelButton);
		CancelButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				editBitmap = null;

 
				Intent returnIntent = new Intent();

				// Cancel and a completed save both return 3, so the caller cannot tell them apart
				// by result code alone.
				setResult(3, returnIntent);
				
				System.gc();
				finish();
	
			}
		});
		
		Button DoneButton =(Button)findViewById(R.id.doneButton);
		DoneButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {

				
				// Saving only happens when there is a decoded bitmap; otherwise the activity
				// closes as if cancelled.
				if(editBitmap!=null){
				
					new DoneTask().execute();
			}
				
				else{
					System.gc();
					
					Intent returnIntent = new Intent();

					setResult(3, returnIntent);

					finish();
				}
			}
		});
		
		LeftButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// nothing to turn when the image did not decode; Done then closes
				if(editBitmap==null){
					return;
				}
				if(EffectImage.Code==18){
					Matrix m = new Matrix();
				      float mirrorY = -1;  
				      // Scaling y by -1 mirrors the image top to bottom; createBitmap builds a new
				      // bitmap and the old one is dropped by reassigning the field.
				      m.preScale(1, mirrorY);
				      editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, editBitmap.getWidth(), editBitmap.getHeight(), m, true);
				      targetimage.setImageBitmap(editBitmap);
				      System.gc();
				}

				else{

					 degree=270;
					 Matrix matrix = new Matrix();
					 // A 270 degree turn is a quarter turn counterclockwise; createBitmap swaps
					 // the dimensions, e.g. 800x600 becomes 600x800.
					 matrix.postRotate(degree);
					 editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, editBitmap.getWidth(), editBitmap.getHeight(), matrix, true);
					 targetimage.setImageBitmap(editBitmap);
					 System.gc();
				}
			}
		});
		
		RightButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				if(editBitmap==null){
					return;
				}
				if(EffectImage.Code==18){
					Matrix m = new Matrix();
				      float mirrorX = -1;  
				      // Scaling x by -1 mirrors the image left to right.
				      m.preScale(mirrorX, 1);
				      editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, editBitmap.getWidth(), editBitmap.getHeight(), m, true);
				      targetimage.setImageBitmap(editBitmap);
				      System.gc();
				}

				else{

					 degree=90;
					 Matrix matrix = new Matrix();
					 // A 90 degree turn is a quarter turn clockwise.
					 matrix.postRotate(degree);
					 editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, editBitmap.getWidth(), editBitmap.getHeight(), matrix, true);
					 targetimage.setImageBitmap(editBitmap);
					 System.gc();
				}
			}
		});
		
		
	}
	
//Save Image Task
	class DoneTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {

	            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it
	            // after the save.
	            dialog = new ProgressDialog(Rotate.this);
				dialog.setMessage("Saving...");
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
	            
	    }
		//Doing in Back i.e. Saving the Image
		protected Void doInBackground(Void... zero) {

			// At slot 4 or higher the oldest entry is dropped instead of advancing: file 0 is
			// deleted, every later path moves down one index, and the new save goes into the same
			// CurrentState slot. With CurrentState 4 and filepathSize 5, old entries 1 to 4 end at
			// indexes 0 to 3 and the new image lands at index 4.
			if(ImageStudioActivity.CurrentState>=4){
			
				int i=0;
				
					try{
					 new File(ImageStudioActivity.filepath[0]).delete();}
					catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					
					
					System.gc();
					
					for(i=0;i<ImageStudioActivity.filepathSize-1;i++){
						ImageStudioActivity.filepath[i]=ImageStudioActivity.filepath[i+1];
					}
					
					ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
				}
				else{
					// When entries exist after the current one, those entries are discarded before
					// saving. With CurrentState 1 and filepathSize 4, CurrentState becomes 2, the
					// files at 2 and 3 are deleted and cleared, the new image is saved at 2 and
					// filepathSize becomes 3.
					if(ImageStudioActivity.CurrentState+1!=ImageStudioActivity.filepathSize){
					ImageStudioActivity.CurrentState++;
					int i=0;
					for(i=ImageStudioActivity.CurrentState;i<=ImageStudioActivity.filepathSize-1;i++)
					{
						try{
							new File(ImageStudioActivity.filepath[i]).delete();}
						catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
						ImageStudioActivity.filepath[i]=null;
						System.gc();
					
					}
					
					ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
			
					// The saved entry becomes the last one in the history.
					ImageStudioActivity.filepathSize=ImageStudioActivity.CurrentState+1;
					


			}
					
				
			
				else{
				// When the current slot is already the last entry, the new image is simply
				// appended: with CurrentState 1 and filepathSize 2 both become 2 and 3.
				ImageStudioActivity.CurrentState++;
				
				ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
				
				ImageStudioActivity.filepathSize++;
			}
			}
			
			
			Log.d("test",Integer.toString(ImageStudioActivity.CurrentState));
			
			return null;
		}

		/**
		 * Runs on the UI thread after the save, so it can dismiss the dialog and finish the
		 * activity.
		 */
		protected void onPostExecute(Void unused) {
		        dialog.dismiss();
		        
		        System.gc();
		        Log.d("test2",Integer.toString(ImageStudioActivity.CurrentState));
		        
				// Clears the field so the edited bitmap is no longer referenced once the activity
				// closes.
				editBitmap = null;

				Intent returnIntent = new Intent();

				setResult(3, returnIntent);

				
				finish();
		        
				System.gc();
		    }

    	    
}
}
