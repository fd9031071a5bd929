/*
 * Lets the user stamp one of three greeting overlays onto the image at
 * ImageStudioActivity.filepath[CurrentState] and then keep or drop the result. Each choice tap
 * decodes that file again, draws the scaled overlay onto a copy through addMark, previews the copy
 * and leaves it in editBitmap. Done runs DoneTask, which writes editBitmap into the shared static
 * history (filepath, CurrentState, filepathSize) before finishing with result 3. Cancel, and Done
 * with no choice made, finish with result 3 and leave the history alone. Running out of memory
 * while composing finishes with result 444.
 */
package zenvara.ImageStudio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;

public class Frame extends Activity 
{
	ImageView targetimage;
	/**
	 * Composed image waiting to be saved; null means no choice has been applied, and Done treats
	 * that as nothing to save.
	 */
	Bitmap editBitmap;
	
	ImageView choice1;
	ImageView choice2;
	ImageView choice3;
	
	/**
	 * Created in DoneTask.onPreExecute and dismissed at the end of its onPostExecute.
	 */
	ProgressDialog dialog;
	
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	    setContentView(R.layout.frame);
	    
	    final View layout = findViewById(R.id.relativeLayout1);
		// A semi-transparent (0xBB alpha) gradient from black at the top to white at the bottom,
		// used as the panel background.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xBB000000,0xBBFFFFFF});
		gd.setCornerRadius(0f);
		layout.setBackgroundDrawable(gd);
	    
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	    
		targetimage = (ImageView) findViewById(R.id.targetimage);
		System.gc();
		// Shows the unedited current history entry until a choice is tapped.
		targetimage.setImageURI(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState])));
		
		 TextView choicename1 = (TextView) findViewById(R.id.choicename1);
		 TextView choicename2 = (TextView) findViewById(R.id.choicename2);
		 TextView choicename3 = (TextView) findViewById(R.id.choicename3);
		 
		 choicename1.setText("Merry Christmas");
		 choicename2.setText("Happy New Year");
		 choicename3.setText("Happy Birthday");
		 
		 choice1 = (ImageView) findViewById(R.id.choice1);
		 choice2 = (ImageView) findViewById(R.id.choice2);
		 choice3 = (ImageView) findViewById(R.id.choice3);
		 
		 
		 System.gc();
		  
		 
		  Button CancelButton = (Button) findViewById(R.id.cancelButton);
	        CancelButton.setOnClickListener(
	    	new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	            	editBitmap = null;
	            	Intent myIntent = new Intent();
	                // Done also returns result 3, so the caller can tell the two buttons apart
	                // only by the history state.
	                setResult(3, myIntent);
	                   System.gc();
	                   finish();
	            }
	        }
	    );
	        
	        Button DoneButton = (Button) findViewById(R.id.doneButton);
	        DoneButton.setOnClickListener(
	    	new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	            	if (editBitmap != null)
	            	{
	            		// DoneTask saves, then sets the result and finishes in onPostExecute.
	            		new DoneTask().execute();
	            		return;
	            	}
	            	// No overlay was picked, so the activity finishes without changing the
	            	// history.
	            	System.gc();
	            	Intent myIntent = new Intent();
	                setResult(3, myIntent);
	                   finish();
	            }
	        }
	    );
	    
	    choice1.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				
				try 
				{
					 // Decodes the original file each time instead of reusing editBitmap, so
					 // switching choices replaces the overlay rather than stacking a second one.
					 editBitmap = addMark(BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState])))), 1);
					 targetimage.setImageBitmap(editBitmap);
				} 
				catch (FileNotFoundException e) 
				{
					// A missing file is only logged; editBitmap keeps whatever an earlier choice
					// produced.
					e.printStackTrace();
				} 
				catch (OutOfMemoryError oom)
				{
		        	editBitmap = null;  //marked for garbage collection
		        	System.gc();
		        	Intent myIntent = new Intent();
		        	// Result 444 tells the caller the edit failed for lack of memory; nothing is
		        	// saved.
		        	setResult(444, myIntent);
		        	finish();
				}
				
				System.gc();
				 
			}
		});
	    
	    choice2.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				
				try 
				{
					 // Same flow as choice1, with overlay code 2.
					 editBitmap = addMark(BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState])))), 2);
					 targetimage.setImageBitmap(editBitmap);
				} 
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
				}
				catch (OutOfMemoryError oom)
				{
		        	editBitmap = null;  //marked for garbage collection
		        	System.gc();
		        	Intent myIntent = new Intent();
		        	setResult(444, myIntent);
		        	finish();
				}
				
				System.gc();
				 
			}
		});
	    
	    choice3.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				
				try 
				{
					 // Same flow as choice1, with overlay code 3.
					 editBitmap = addMark(BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState])))), 3);
					 targetimage.setImageBitmap(editBitmap);
				} 
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
				} 
				catch (OutOfMemoryError oom)
				{
		        	editBitmap = null;  //marked for garbage collection
		        	System.gc();
		        	Intent myIntent = new Intent();
		        	setResult(444, myIntent);
		        	finish();
				}
				
				System.gc();
				 
			}
		});	    
	}
	
	/**
	 * Returns a new bitmap the size of src with the overlay for code 1, 2 or 3 drawn over it; temp
	 * is decoded only for those codes. src is drawn first so that the overlay lands on top of it.
	 */
	public Bitmap addMark(Bitmap src, int code) 
	{	   
	        Bitmap bmOverlay = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
	        Canvas canvas = new Canvas(bmOverlay);
	        canvas.drawBitmap(src, 0, 0, null);
	        Bitmap temp = null;
	        
	        if (code == 1) {
	            temp = BitmapFactory.decodeResource(getResources(), R.drawable.merrychristmas);
	        } else if (code == 2) {
	            temp = BitmapFactory.decodeResource(getResources(), R.drawable.happynewyear);
	        } else if (code == 3) {
	            temp = BitmapFactory.decodeResource(getResources(), R.drawable.happybirthday);
	        }
	        
	        // resize watermark bitmap
	        float scale = downsamplerate(src.getHeight(), src.getWidth());
	        // The overlay gets the same factor on both axes, so its aspect ratio holds; a 1200x800
	        // source gives 400/512 = 0.78125.
	        Matrix scaleMatrix = new Matrix();
	        scaleMatrix.setScale(scale, scale);
	        Bitmap scale_bitmap = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(),
	                temp.getHeight(), scaleMatrix, true);
	        // The x offset centres the overlay horizontally and y = 0 pins it to the top edge; an
	        // overlay wider than src gets a negative x and is clipped equally on both sides.
	        canvas.drawBitmap(scale_bitmap, (src.getWidth() - scale_bitmap.getWidth())/2, 0, null);
	        // Both buffers have already been drawn into bmOverlay, so they can be released before
	        // it is returned.
	        temp.recycle();
		    scale_bitmap.recycle();
		    System.gc();
	        return bmOverlay;
	    }
	
    /**
     * Shrinks so that the longer side becomes 100 px and never enlarges: 400x300 gives 100/400 =
     * 0.25, while 80x60 keeps 1.
     */
    public float downsamplerateThumb(int width, int height){
    	float downsamplerate = 1;
    	int longside = Math.max(height, width);
    	int shortside = Math.min(height, width);
    	if (longside > 100 || shortside > 100){
    		downsamplerate = 100 / (float)longside;
    	}
    	return downsamplerate;
    	
    }
    
    /**
     * Takes half the shorter side divided by 512, so a shorter side of 1024 px gives 1.0 and one
     * of 600 px gives about 0.586; argument order does not matter because only the minimum is
     * used.
     */
    public float downsamplerate(int height, int width)
    {
    	float downsamplerate;
    	int shortside = Math.min(width, height);
    	downsamplerate = ((shortside / 2f) / 512f);
    	return downsamplerate;
    }
    
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		System.gc();
	}
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		editBitmap = null;
		
		// Clears background callbacks and child views under the root layout, so the view tree
		// stops referring to this activity's drawables.
		unbindDrawables(findViewById(R.id.frame));
		System.gc();
	}
	
	/**
	 * Works depth first: every child is unbound before its parent group empties itself with
	 * removeAllViews.
	 */
	private void unbindDrawables(View view) 
	{
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) 
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }	
	
	class DoneTask extends AsyncTask<Void, Void, Void> 
	{
		
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(Frame.this);
            dialog.setMessage("Saving...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
	        // The dialog cannot be cancelled, so the user cannot leave while the history is being
	        // rewritten.
	        dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
	    		// At state 4 or above, the oldest entry's file is deleted and the entries shift
	    		// down one slot before the new path goes into slot CurrentState. For example, with
	    		// size 5 and state 4, slots 0 to 3 take the paths from 1 to 4 and slot 4 gets the
	    		// new path.
	    		if (ImageStudioActivity.CurrentState >= 4)
	    		{
	    			try{
	    				new File(ImageStudioActivity.filepath[0]).delete();
	    			} catch(IllegalArgumentException e)
	    			{
	    				e.printStackTrace();
	    			}
	    			
	        		for (int i = 0; i < ImageStudioActivity.filepathSize - 1; ++i)
	        		{
	        			ImageStudioActivity.filepath[i] = ImageStudioActivity.filepath[i + 1];
	        		}
	        		ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
	    		}
	    		else if (ImageStudioActivity.CurrentState + 1 != ImageStudioActivity.filepathSize)
	    		{
	    			// The current entry is not the last, so the entries after it are deleted and
	    			// nulled, the new image goes into the next slot and the size is cut to end
	    			// there. For example, size 4 and state 1 give state 2, clear slots 2 and 3,
	    			// and leave size 3.
	    			++ImageStudioActivity.CurrentState;
	    			for (int i = ImageStudioActivity.CurrentState; i <= ImageStudioActivity.filepathSize - 1; ++i)
	    			{
	    				try
	    				{
	    					new File(ImageStudioActivity.filepath[i]).delete();
	    				}catch(IllegalArgumentException e)
	    				{
	    					e.printStackTrace();
	    				}
	    				
	    				ImageStudioActivity.filepath[i] = null; //marked for garbage collection
	    				System.gc();
	    			}
	    			ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
	    			ImageStudioActivity.filepathSize = ImageStudioActivity.CurrentState + 1;
	    		}
	    		else
	    		{
	    			// The current entry is the last one, so the new image is appended; size 2 and
	    			// state 1 become state 2 and size 3.
	    			++ImageStudioActivity.CurrentState;
	    			ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
	    			ImageStudioActivity.filepathSize++;
	    		}
	    		System.gc();
	    		Log.d("test2", Integer.toString(ImageStudioActivity.CurrentState));

	    		editBitmap = null; //marked for garbage collection
	    		System.gc();

		       Intent myIntent = new Intent();
		       setResult(3, myIntent);
		       // finish only schedules the end of the activity, so the dialog is still attached
		       // when it is dismissed below.
		       finish();
		       System.gc();
		       
		       dialog.dismiss();
		}
	}
}
