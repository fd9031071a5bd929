/*
 * Lets the user pick one of four painting styles for the image at the current history slot and
 * confirm it in a dialog. The image's pixels then go to NativeLib, and processingThread advances
 * the native painting one step per pass, showing each intermediate bitmap. The native calls follow
 * a fixed order: PainterPreProcessing once, then PainterProcessing, GetPaintArray and
 * GetPaintState each pass, then PainterPostProcessing at the end. A finished painting is saved as
 * a temp image into the static history shared with ImageStudioActivity (filepath, CurrentState,
 * filepathSize), and the activity finishes with result code 3.
 */
package zenvara.ImageStudio;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

public class Painter extends Activity {

	int Painter = 15;
	int ThreeDMode = 16;
	
	// creation of a handler
	final Handler handler = new Handler();
	// creation of timer
	Timer t = new Timer();
	// creation of "mTimerTask"
	TimerTask mTimerTask;
	TimerTask mTimerTask2;
    
	/**
	 * Holds the latest native output; Cancel treats a non-null value as proof that at least one
	 * pass has run and the native side needs releasing.
	 */
	int[] resultArray = null;

	ImageView targetimage,choice1,choice2,choice3,choice4;
	Button DoneButton, CancelButton;
	TextView title;
	NativeLib nativeLib;
	int ColorMode = 0;
	//-1: no processing -- 0:processing -- 1:display -- 2:done / terminate
	int current_state = -1; 
	Bitmap bitmap1;
	Bitmap bitmap2 = null;
	Bitmap editBitmap = null;
	Bitmap[] paint;
	Bitmap scalethumb_bitmap = null;
	ProgressBar progressbar;
	LinearLayout progresslayout;
	/**
	 * Set by createDialog and read only when that dialog's OK is pressed, so they carry the chosen
	 * style's defaults to PainterPreProcessing.
	 */
	int reality,speed;
	/**
	 * Runs on processingThread, not the UI thread: each pass asks the native side for one more
	 * painting step and loops until GetPaintState reports 2 or the thread is interrupted (Cancel,
	 * onDestroy, running out of memory), which saves nothing. Bitmap updates go through
	 * targetimage.post because views may only be touched on the UI thread.
	 */
	Runnable processingTask = new Runnable(){
		public void run(){
			try{
			while(current_state!= 2 && !processingThread.isInterrupted()){
				nativeLib.PainterProcessing();
				resultArray = nativeLib.GetPaintArray();
				// The native output is a packed colour array; GetOutputColSize is passed as the
				// width and GetOutputRowSize as the height.
				editBitmap = Bitmap.createBitmap(resultArray,nativeLib.GetOutputColSize(), nativeLib.GetOutputRowSize(),Bitmap.Config.ARGB_8888);
				System.gc();
				progressbar.setProgress(nativeLib.GetProgress());
				current_state = nativeLib.GetPaintState();
				Log.d("current state",Integer.toString(current_state));
								// update view on the UI thread
				targetimage.post(new Runnable() {
			        public void run() {
			        	targetimage.setImageBitmap(editBitmap);
			        }
			    });
			}
			}catch(OutOfMemoryError e){
				if(processingThread.isAlive()){
					processingThread.interrupt();
				}
				editBitmap = null;
				System.gc();
				Intent intent = new Intent();
				// Result code 444 reports the memory failure to the caller; the interrupt above
				// makes the isInterrupted check below take its early return, so nothing is saved.
				Painter.this.setResult(444,intent);
				Painter.this.finish();
		
			}
			// An interrupted painting only releases the native side; past this point the loop has
			// ended with state 2, and PainterPostProcessing is called exactly once either way.
			if(processingThread.isInterrupted()){
				nativeLib.PainterPostProcessing();
				return;
			}
			processingThread.interrupt();
			nativeLib.PainterPostProcessing();
			Clickable();
			if(processingThread.isAlive()){
			processingThread.interrupt();
			}
			///// process done
			if(ImageStudioActivity.CurrentState>=4){
				try{
				new File(ImageStudioActivity.filepath[0]).delete();
				}catch(IllegalArgumentException e){
					e.printStackTrace();
				}
				System.gc();
				for(int i=0;i<(ImageStudioActivity.filepathSize-1);i++){
					ImageStudioActivity.filepath[i]=ImageStudioActivity.filepath[i+1];
				}
				ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]=SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
			}
			else
			{
			// The current slot is not the last one when earlier steps were undone. Example with
			// CurrentState 1 and filepathSize 4: CurrentState becomes 2, the files in slots 2 and
			// 3 are deleted and nulled, the new image goes into slot 2, and filepathSize becomes
			// 3.
			if(ImageStudioActivity.CurrentState+1!=ImageStudioActivity.filepathSize){
				ImageStudioActivity.CurrentState++;
				for(int i=ImageStudioActivity.CurrentState;i<=ImageStudioActivity.filepathSize-1;i++){
					try{
						new File(ImageStudioActivity.filepath[i]).delete();
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
					ImageStudioActivity.filepath[i]=null;
					System.gc();
				}
				ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]=SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
				ImageStudioActivity.filepathSize = ImageStudioActivity.CurrentState+1;
				}
			else
			{
				// Plain append: with CurrentState 2 and filepathSize 3, the image goes into slot 3
				// and both values grow by one.
				ImageStudioActivity.CurrentState++;
				ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]=SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
				ImageStudioActivity.filepathSize++;
			}
			}
			Log.d("test",Integer.toString(ImageStudioActivity.CurrentState));
			editBitmap = null;
			System.gc();
			Intent intent = new Intent();
			Painter.this.setResult(3,intent);
	        Painter.this.finish();
		}
	};
	/**
	 * Created once per activity; since a Java Thread can be started only once, a second start
	 * would throw IllegalThreadStateException.
	 */
	Thread processingThread = new Thread(processingTask);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		System.gc();
		setContentView(R.layout.painter);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The later request replaces the portrait request made just above.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		View relativeLayout =  findViewById(R.id.relativeLayout1);
		// Create the gradient.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] {0xBBFFFFFF,0xBB000000});
		
		// Sets the gradient shape to be a rectangle.
		gradient.setCornerRadius(0f);
		// Sets the background of the layout to be the gradient.
		relativeLayout.setBackgroundDrawable(gradient);

		try {
			// Loads the current history image only for preview. A null path makes new File throw
			// NullPointerException, which shows the toast and leaves the view empty.
			editBitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]))));
		}
		catch (NullPointerException e1) {
			Toast.makeText(this,"fail to load", Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		System.gc();
		
		targetimage = (ImageView) findViewById(R.id.targetimage);
		progressbar = (ProgressBar) findViewById(R.id.progressBar);
		progresslayout = (LinearLayout) findViewById(R.id.progresslinearLayout);
		progresslayout.setVisibility(View.GONE);
		targetimage.setImageBitmap(editBitmap);
		choice1 = (ImageView) findViewById(R.id.choice1);
		choice2 = (ImageView) findViewById(R.id.choice2);
		choice3 = (ImageView) findViewById(R.id.choice3);
		choice4 = (ImageView) findViewById(R.id.choice4);
		title = (TextView) findViewById(R.id.title);
		TextView choicename1 = (TextView) findViewById(R.id.choicename1);
		TextView choicename2 = (TextView) findViewById(R.id.choicename2);
		TextView choicename3 = (TextView) findViewById(R.id.choicename3);
		TextView choicename4 = (TextView) findViewById(R.id.choicename4);
		
		System.gc();
		// Replaced by a fresh instance each time a style is confirmed.
		nativeLib = new NativeLib();
		choicename1.setText("Impressionist");
		choicename2.setText("Oil Paint");
		choicename3.setText("Pointillist");
		choicename4.setText("Water Color");
		
		choice1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				// ColorMode is the style index later passed to PainterPreProcessing. The five
				// numbers are the reality, speed, transparency, curvature and length defaults, so
				// Pointillist differs by sending zero curvature and length.
				ColorMode = 0;
				editBitmap = null;
				System.gc();
				createDialog("Impressionist",50,50,80,60,50);
			}
		});
		choice2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				ColorMode = 1;
				editBitmap = null;
				System.gc();
				createDialog("Oil Paint",50,50,100,75,50);
			}
		});
		choice3.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				ColorMode = 2;
				editBitmap = null;
				System.gc();
				createDialog("Pointillist",50,50,100,0,0);
			}
		});
		choice4.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				ColorMode = 3;
				editBitmap = null;
				System.gc();
				createDialog("Water Color",50,50,50,50,50);
			}
		});
		
		CancelButton = (Button) findViewById(R.id.cancelButton);
		CancelButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	
	        	// Result code 3 is set before finishing, the same code a completed painting
	        	// returns.
	        	editBitmap = null;
	        	Intent intent = new Intent();
	    		Painter.this.setResult(3,intent);
	    		if(processingThread.isAlive()){
	    			processingThread.interrupt();
	    		}
	    		// The native side is released here only when output exists and the thread has
	    		// already stopped; an interrupted thread still alive releases it itself at the end
	    		// of its run.
	    		if(resultArray!=null && !processingThread.isAlive()){
	    			nativeLib.PainterPostProcessing();
	    		}
	    		System.gc();
	    		Painter.this.finish();
	        }
	    });
		
	    DoneButton = (Button)findViewById(R.id.doneButton);
	    DoneButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// PainterTerminate is only called once a bitmap is loaded or produced; the
	        	// processing loop still ends only when GetPaintState reports 2.
	        	if(editBitmap!=null){
	        		nativeLib.PainterTerminate();
	        	}
	        }
	    });
	}
	 @Override
		public void onLowMemory(){
			super.onLowMemory();
			System.gc();
		}
		/**
		 * Interrupting processingThread makes the processing loop stop after its current pass.
		 */
		@Override
		public void onDestroy() {
			// memory management
			current_state = 2;
			processingThread.interrupt();
			
			super.onDestroy();
			t.cancel();
			editBitmap = null;
			// Releases drawable callbacks across the whole view tree so the destroyed activity's
			// views can be collected.
			unbindDrawables(findViewById(R.id.painter));
			System.gc();
		}

		private void unbindDrawables(View view) {
			// Detaches the background drawable's callback so the drawable no longer points back at
			// this view.
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				// Children are handled before their parent's views are removed, since
				// removeAllViews would empty the list being walked.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
				}
			}
		/**
		 * All five defaults reach the native side; reality and speed through their fields.
		 */
		void createDialog(String name,int realityDefault,int speedDefault,int transparencyDefault,int curvatureDefault,int lengthDefault){
			reality = realityDefault;
			speed = speedDefault;
			// Copied into finals so the OK listener can capture them; reality and speed stay in
			// fields.
			final int defaultTransparency = transparencyDefault;
			final int defaultsCurvature = curvatureDefault;
			final int defaultsLength = lengthDefault;
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialogview2);
			dialog.setTitle(name);
			dialog.setCancelable(true);
			Button okButton = (Button)dialog.findViewById(R.id.okButton);
			Button cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
			TextView text = (TextView)dialog.findViewById(R.id.text);
			text.setText("  Do you wish to proceed with the "+name+" effect?  ");
			
			okButton.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The choices are disabled before starting so that a second choice cannot reach
					// processingThread.start again while the run is in progress; Done and Cancel
					// stay, to end the painting early or to drop it.
					nothingClickable();
					int rowSize;
                    int colSize;
            		// Decodes the image again from the current history slot, because choosing a
            		// style set editBitmap to null.
            		try {
    					editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]))));
    				} catch (FileNotFoundException e) {
    					e.printStackTrace();
    				}
            		// If decoding failed, the choices are enabled again and painting never starts.
            		if(editBitmap==null){
            			Clickable();
            			return;
            		}
                    nativeLib = new NativeLib();
                    rowSize = editBitmap.getHeight();
                    colSize = editBitmap.getWidth();
                    // One int per pixel, row-major with a stride of colSize, the layout getPixels
                    // fills and PainterPreProcessing receives with its row and column counts.
                    int[] inputPixels = new int[rowSize*colSize];
                    editBitmap.getPixels(inputPixels, 0, colSize, 0, 0,
                    		colSize, rowSize);
                    
                    Log.d("reality",Integer.toString(reality));
                    Log.d("speed",Integer.toString(speed));
                    nativeLib.PainterPreProcessing(inputPixels, rowSize, colSize, ColorMode,reality,speed,defaultTransparency,defaultsCurvature,defaultsLength);
                    
                    progresslayout.setVisibility(View.VISIBLE);
                    Toast.makeText(Painter.this,"Painting is very time consuming, please be patient", Toast.LENGTH_LONG).show();
                    // State 0 must be set before start so the loop's condition holds on its first
                    // check; it also blocks the back key from here on.
                    current_state = 0;
                    inputPixels = null;
                    System.gc();
                    processingThread.start();
					
				}
			});
			cancelButton.setOnClickListener(new OnClickListener(){
			
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
				});
			dialog.show();
		}

			//// disable back key at processing state ////
			@Override
		    public boolean onKeyDown(int keyCode, KeyEvent event) {
		    	
		    	if (keyCode == KeyEvent.KEYCODE_BACK) {
		    		
		    		// current_state is never set back to -1 in this class, so after the first OK
		    		// press the back key is swallowed for the rest of the activity.
		    		if(current_state>-1){
		    			Log.d("no","no");
		    			return false;
		    		}
		    		return super.onKeyDown(keyCode, event);
		    	}
		    	return super.onKeyDown(keyCode, event);
		    }

		public void nothingClickable(){
			choice1.setClickable(false);
			choice2.setClickable(false);
			choice3.setClickable(false);
			choice4.setClickable(false);
		}
		/**
		 * Also enables Done and Cancel, which nothingClickable leaves untouched. processingTask
		 * calls this method from processingThread after painting completes.
		 */
		public void Clickable(){
			choice1.setClickable(true);
			choice2.setClickable(true);
			choice3.setClickable(true);
			choice4.setClickable(true);
			DoneButton.setClickable(true);
			CancelButton.setClickable(true);
		}
	/**
	 * Shows a non-cancelable saving dialog and then runs the same history update as the end of
	 * processingTask. doInBackground does nothing, so the file work happens in onPostExecute on
	 * the UI thread.
	 */
	class DoneTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;
		protected void onPreExecute() {
		
			dialog = new ProgressDialog(Painter.this);
			dialog.setMessage("Saving...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}
		
		protected void onPostExecute(Void res) {
			
			// Same rule as in processingTask: at CurrentState 4 or above, the oldest file is
			// deleted and the rest shift down one slot before the new path is stored.
			if(ImageStudioActivity.CurrentState>=4){
				try{
				new File(ImageStudioActivity.filepath[0]).delete();
				}catch(IllegalArgumentException e){
					e.printStackTrace();
				}
				System.gc();
				for(int i=0;i<(ImageStudioActivity.filepathSize-1);i++){
					ImageStudioActivity.filepath[i]=ImageStudioActivity.filepath[i+1];
				}
				ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]=SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
			}
			else
			{
			// Behind the newest entry, later entries are deleted and the history is truncated to
			// end at the new image. At the end, the new image is appended instead.
			if(ImageStudioActivity.CurrentState+1!=ImageStudioActivity.filepathSize){
				ImageStudioActivity.CurrentState++;
				for(int i=ImageStudioActivity.CurrentState;i<=ImageStudioActivity.filepathSize-1;i++){
					
					try{
						new File(ImageStudioActivity.filepath[i]).delete();
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
					ImageStudioActivity.filepath[i]=null;
					System.gc();
				}
				ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]=SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
				ImageStudioActivity.filepathSize = ImageStudioActivity.CurrentState+1;
				}
			else
			{
				ImageStudioActivity.CurrentState++;
				ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]=SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
				ImageStudioActivity.filepathSize++;
			}
			}
			System.gc();
			Log.d("test2",Integer.toString(ImageStudioActivity.CurrentState));
			editBitmap = null;
			System.gc();
			Intent intent = new Intent();
			Painter.this.setResult(3,intent);
	        Painter.this.finish();
			System.gc();
	        // The progress dialog is dismissed only after finish has been requested, so it stays
	        // up until the result is set.
	        dialog.dismiss();
		}
	}
}
