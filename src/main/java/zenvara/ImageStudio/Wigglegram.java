/*
 * Loads the image at the shared path selected by the current state, scales it down on a background
 * task and asks the native library for eight views, each stored as a bitmap under the keys "0" to
 * "7". A progress dialog covers the work, then the original file is shown. Each tap on the image
 * starts or stops a timer that swaps the displayed view every 33 ms, moving back and forth through
 * the eight. Cancel returns result code 3, and onDestroy cancels the timer, clears the views and
 * detaches background callbacks through the view tree.
 */
package zenvara.ImageStudio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Wigglegram extends Activity {
	
	NativeLib nativeLib = new NativeLib();
	
	ImageView targetimage;
	TimerTask mTimerTask;

	boolean wiggle = false;
	
	final Handler handler = new Handler();
	Timer t = new Timer();
	
	/**
	 * Filled by GetWigglegram on the background thread and read by the timer's posted runnable on
	 * the main thread.
	 */
	Map<String, Bitmap> WigglegramArray = new HashMap<String, Bitmap>();
	
	Bitmap editBitmap;
	
	/**
	 * BitmapNum is the frame index and BitmapIncrement is +1 or -1, so frames run 1 to 7, back to
	 * 0, then up again.
	 */
	int BitmapNum = 0;
	int BitmapIncrement = 1;
	
	ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.wigglegram);
		
		targetimage = (ImageView) findViewById(R.id.targetimage);
		View layout2 = findViewById(R.id.relativeLayout1);	
		GradientDrawable gd2 = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] {0xbbffffff, 0xbb000000});
		gd2.setCornerRadius(0f);
		layout2.setBackgroundDrawable(gd2);
		
		new AddTask().execute();
		
		Button CancelButton = (Button) findViewById(R.id.cancelButton);
		CancelButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				System.gc();
				Intent intent = new Intent();
				setResult(3, intent);
				finish();
			}
        });  
		
        targetimage.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Each tap either schedules a fresh TimerTask on the shared timer or cancels the
				// current one.
				if(wiggle == false){
		    		doTimerTask();
		    		wiggle = true;
		    	}else if(wiggle == true){
		    		stopTask();
		    		wiggle = false;
		    	}
			}
        });
	}
	
	public void doTimerTask(){  
        mTimerTask = new TimerTask(){
            public void run(){
                // Timer callbacks run off the main thread, so the view update is posted through
                // the handler, which is created on the main thread with the activity.
                handler.post(new Runnable(){
                    public void run(){
                    	// step back and forth through the eight views
                    	BitmapNum = BitmapNum + BitmapIncrement;
                    	targetimage.setImageBitmap(WigglegramArray.get(Integer.toString(BitmapNum)));
                    	// The flip comes after the frame is shown: at 7 the increment becomes -1
                    	// so the next frame is 6, and at 0 it becomes +1.
                    	if(BitmapNum <= 0 || BitmapNum >= 7){
                    		BitmapIncrement = BitmapIncrement * -1;
                    	}
                    }
                });
            }
        };  
        // No delay and a 33 ms period, about 30 frames per second.
        t.schedule(mTimerTask,0,33);
    }
	
	public void stopTask(){
		if(mTimerTask != null){  
			mTimerTask.cancel();  
		}  
	}
	
	public void GetWigglegram(){
		System.gc();
		
		try {
			editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]))));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// a failed decode leaves no views to play
		if(editBitmap == null){
			return;
		}
		
		float scale = downsamplerateWigglegram(editBitmap.getHeight(), editBitmap.getWidth());
		
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scale, scale);
        // Filtering is on, so the downscaled copy is smoothed rather than sampled pixel by pixel.
        editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, editBitmap.getWidth(), editBitmap.getHeight(), scaleMatrix, true);
        
        int rowSize = editBitmap.getHeight();
		int colSize = editBitmap.getWidth();

		int[] intArray = new int[rowSize*colSize];

		editBitmap.getPixels(intArray, 0, editBitmap.getWidth(), 0, 0, editBitmap.getWidth(), editBitmap.getHeight());
		
		// The pixels are already copied, so the bitmap is dropped to lower peak memory before the
		// eight native calls.
		editBitmap = null;
		System.gc();
		
		for(int i=0; i<8; i++){
		int[] resultArray = nativeLib.OneViewtoEightView(intArray, rowSize, colSize, 50, i);
		// The output size is read back from the library after each call; the column count is the
		// width argument and the row count the height.
		WigglegramArray.put(Integer.toString(i), Bitmap.createBitmap(resultArray, nativeLib.GetOutputColSize(), nativeLib.GetOutputRowSize(), Bitmap.Config.ARGB_8888));
		resultArray = null;
		System.gc();
		}
	}
	
	/**
	 * Returns 1.0 unless the long side exceeds 320 or the short side exceeds 240. A 1600x1200
	 * image (ratio 1.33) gets 400/1600 = 0.25, giving 400x300; a 1920x1080 image (ratio 1.78) gets
	 * 320/1920, giving 320x180. The middle and last branches give the same value.
	 */
	public float downsamplerateWigglegram(int height, int width){
		int longside = Math.max(height, width);
		int shortside = Math.min(height, width);
		float aspectratio = (float)longside/(float)shortside;
		float downsamplerate = 1.0f;
		
		if(longside > 320 || shortside > 240){
			if(aspectratio <= 1.36f && aspectratio >= 13.0f/10.0f){
				downsamplerate = 400.0f/longside;
			}else if(aspectratio <= 1.8f && aspectratio >= 14.0f/8.0f){
				downsamplerate = 320.0f/longside;
			}else{
				downsamplerate = 320.0f/longside;
			}
		}
		return downsamplerate;
	}
	
	public void onDestroy() {
        super.onDestroy();
        t.cancel();
        WigglegramArray.clear();
        editBitmap = null;
        System.gc();

        unbindDrawables(findViewById(R.id.wigglegram));
        System.gc();
    }
	
	/**
	 * Recurses depth first, clearing each background's callback before removing a group's
	 * children.
	 */
	private void unbindDrawables(View view) {
        if (view.getBackground() != null){
          view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
        	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++){
        		unbindDrawables(((ViewGroup) view).getChildAt(i));
        	}
        	((ViewGroup) view).removeAllViews();
        }
    }
	
	 class AddTask extends AsyncTask<Void, Void, Void> {		    	
	    	@Override
	    	   protected void onPreExecute() {
	    	      dialog = new ProgressDialog(Wigglegram.this);
	    	      dialog.setMessage("Processing...");
	    	      dialog.setIndeterminate(true);
	    	      dialog.setCancelable(false);
	    	      dialog.show();
	    	      
	    	   }
	        @Override
	        protected Void doInBackground(Void... unused) {
	      	  GetWigglegram();
	      	  return (null);
	        }
	        
	        @Override
	        protected void onPostExecute(Void unused) {
	      	  // Shows the unprocessed file until the first tap starts the animation.
	      	  targetimage.setImageURI(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState])));
	      	  Toast.makeText(Wigglegram.this,"Tap to start Wigglegram!", Toast.LENGTH_SHORT).show();
	      	  dialog.dismiss();
	        }
	    }
}
