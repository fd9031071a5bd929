/*
 * Shows a screen where the user picks one of four variants of the effect chosen earlier, which is
 * Lomography, Emboss or a 3D anaglyph depending on EffectImage.Code, and previews the result. Each
 * choice reloads the image at the current history index, copies its pixels into an int array and
 * hands them to NativeLib on an AsyncTask. The returned array is then rebuilt into the preview
 * bitmap. editBitmap is the state shared by the click handlers, the tasks and the Done save, which
 * writes it as a new step in ImageStudioActivity's history. The activity finishes with result 3 on
 * Done or Cancel, and with 444 after a caught out-of-memory error.
 */
package zenvara.ImageStudio;

import android.app.Activity;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

public class Multichoice extends Activity {
	
	/**
	 * These effect codes are compared with EffectImage.Code. They must be compile-time constants
	 * because UpdateImage uses them as switch case labels.
	 */
	final int Lomography = 10;
	final int Emboss = 13;
	final int Sketch = 14;
	
	/**
	 * Message shown in ProcessTask's dialog. It stays empty in 3D mode, where ThreeD shows its own
	 * text.
	 */
	String process = "";

	LinearLayout progresslayout, lastblock;
	TimerTask mTimerTask, mTimerTask2;	
	Bitmap []paint;
	
	final Handler handler = new Handler();
	Timer t = new Timer();
	
	ImageView choice1, choice2, choice3, choice4, targetimage, lastdivider;
	Button CancelButton;
	Button DoneButton;
	TextView title;
	ProgressBar progressbar;
	
	/**
	 * Variant index from 0 to 3, set by the four choice handlers and passed unchanged to the
	 * native filter. choice1 sets 0 and choice4 sets 3.
	 */
	int ColorMode = 0;
	int current_state = 0;
	
	Bitmap bitmap1, bitmap2 = null;
	/**
	 * Holds the decoded history image first and then the filtered preview. DoneTask saves whatever
	 * it holds when Done is pressed.
	 */
	Bitmap editBitmap = null;
	Bitmap scalethumb_bitmap = null;
	
	/**
	 * These two are not final, so ThreeDMode can only be tested with if, not used as a switch
	 * label.
	 */
	int Painter = 15;
	int ThreeDMode = 16;
	
	int resultArray[] = null;
	int intArray[] = null;
	
	/**
	 * Shared by ProcessTask and DoneTask. Each one replaces it in onPreExecute and dismisses it in
	 * onPostExecute.
	 */
	ProgressDialog dialog;
	
	NativeLib nativeLib;	
	
	/** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		 
        System.gc();
        
        setContentView(R.layout.multichoice);
        
        //Prevent screen re-orienting
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        
        View layout2 = findViewById(R.id.relativeLayout1);  
        
        // Bottom-to-top gradient from translucent white to translucent black, both with alpha
        // 0xBB, drawn behind relativeLayout1.
        GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[] { 0xBBFFFFFF, 0xBB000000 });
        gd2.setCornerRadius(0f);
  
        layout2.setBackgroundDrawable(gd2);
        
        try {
			// Loads the image at the current history index. If the file is missing, the exception
			// is printed and editBitmap stays null, which later makes Done close without saving.
			editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]))));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        System.gc();
        
        targetimage = (ImageView)findViewById(R.id.targetimage);
        progressbar = (ProgressBar)findViewById(R.id.progressBar);
        progresslayout = (LinearLayout)findViewById(R.id.progresslinearLayout);
        progresslayout.setVisibility(View.GONE);
        
        targetimage.setImageBitmap(editBitmap);
        
        choice1 = (ImageView)findViewById(R.id.choice1);
        choice2 = (ImageView)findViewById(R.id.choice2);
        choice3 = (ImageView)findViewById(R.id.choice3);
        choice4 = (ImageView)findViewById(R.id.choice4);
        
        lastdivider = (ImageView)findViewById(R.id.lastdivider);
        lastblock = (LinearLayout)findViewById(R.id.lastblock);
               
        title = (TextView)findViewById(R.id.title);
        TextView choicename1 = (TextView)findViewById(R.id.choicename1);
        TextView choicename2 = (TextView)findViewById(R.id.choicename2);
        TextView choicename3 = (TextView)findViewById(R.id.choicename3);
        TextView choicename4 = (TextView)findViewById(R.id.choicename4);
        
        System.gc();
        nativeLib = new NativeLib();
         
        
        // Labels, thumbnails and dialog text depend on the effect picked before this screen. For
        // any other code the layout's defaults are kept and process stays empty.
        if (EffectImage.Code == ThreeDMode)
        {
        	title.setText("3D Mode");
        	choicename1.setText("Red Cyan");
        	choicename2.setText("Green Magenta");
        	choicename3.setText("Blue Yellow");
        	choicename4.setText("Full Color");
        	
        	// In 3D mode only three thumbnails are set here, and choice4 gets none.
        	lastblock.setVisibility(View.GONE);
        	lastdivider.setVisibility(View.GONE);
        	
        	choice1.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.redcyan));
        	choice2.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.greenmagenta));
        	choice3.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.blueyellow));
        	
        	System.gc();
        }
        else if (EffectImage.Code == Lomography)
        {
        	title.setText("Lomography");
        	process = "Applying Lomo Effect";
        	choicename1.setText("Negative");
        	choicename2.setText("Warm Glow");
        	choicename3.setText("Sunset");
        	choicename4.setText("Dark Pink");
        	
        	choice1.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.negative));
        	choice2.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.warmglow));
        	choice3.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sunset));
        	choice4.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.darkpink));
        }
        else if (EffectImage.Code == Emboss)
        {
        	title.setText("Emboss");
        	process = "Embossing";
        	choicename1.setText("Top Left");
        	choicename2.setText("Top");
        	choicename3.setText("Top Right");
        	choicename4.setText("Bottom");
        	
        	choice1.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.topleft));
        	choice2.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.top));
        	choice3.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.topright));
        	choice4.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bottom));
        }
        
        // Each choice decodes the history image afresh, so a variant is always applied to the
        // saved image and not to the previous preview. For example, picking Negative and then
        // Sunset gives Sunset applied to the original.
        choice1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
        		ColorMode = 0;
        		
        		editBitmap = null;
        		System.gc();
        		
        		try {
        			editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]))));
        		} catch (FileNotFoundException e) {
        			e.printStackTrace();
        		}
        		
        		if (EffectImage.Code == ThreeDMode)
        		{
        			// If starting the 3D task throws, the working image is dropped and the
        			// activity closes with result 444.
        			try{
            			new ThreeD().execute();
            		}catch(OutOfMemoryError e)
            		{	
            			editBitmap = null;
            			System.gc();
            			
            			Intent intent = new Intent();
        				setResult(444, intent);
        				Multichoice.this.finish();
            		}catch(Exception e)
            		{
            			editBitmap = null;
            			System.gc();
            			
            			Intent intent = new Intent();
        				setResult(444, intent);
        				Multichoice.this.finish();
            		}
        		}
        		else
        		{
        			// ProcessTask decodes the image again inside UpdateImage, so the decode above
        			// only feeds the 3D path.
        			new ProcessTask().execute();
        		}
			}
		});
        
        choice2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
        		// Same flow as choice1 but with variant 1. Only OutOfMemoryError is caught around
        		// the 3D task here.
        		ColorMode = 1;
        		
        		editBitmap = null;
        		System.gc();
        		
        		try {
        			editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]))));
        		} catch (FileNotFoundException e) {
        			e.printStackTrace();
        		}
        		
        		if (EffectImage.Code == ThreeDMode)
        		{
        			try{
            			new ThreeD().execute();
            		}catch(OutOfMemoryError e)
            		{	
            			editBitmap = null;
            			System.gc();
            			
            			Intent intent = new Intent();
        				setResult(444, intent);
        				Multichoice.this.finish();
            		}
        		}
        		else
        		{
        			new ProcessTask().execute();
        		}
			}
		});
        
        choice3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
        		// Variant 2; otherwise identical to choice2.
        		ColorMode = 2;
        		
        		editBitmap = null;
        		System.gc();
        		
        		try {
        			editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]))));
        		} catch (FileNotFoundException e) {
        			e.printStackTrace();
        		}
        		
        		if (EffectImage.Code == ThreeDMode)
        		{
        			try{
            			new ThreeD().execute();
            		}catch(OutOfMemoryError e)
            		{	
            			editBitmap = null;
            			System.gc();
            			
            			Intent intent = new Intent();
        				setResult(444, intent);
        				Multichoice.this.finish();
            		}
        		}
        		else
        		{
        			new ProcessTask().execute();
        		}
			}
		});
        
        choice4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
        		// Variant 3. In 3D mode getThreeD skips the native call for this value, so the
        		// preview is the unmodified image.
        		ColorMode = 3;
        		
        		editBitmap = null;
        		System.gc();
        		
        		try {
        			editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]))));
        		} catch (FileNotFoundException e) {
        			e.printStackTrace();
        		}
        		
        		if (EffectImage.Code == ThreeDMode)
        		{
        			try{
            			new ThreeD().execute();
            		}catch(OutOfMemoryError e)
            		{	
            			editBitmap = null;
            			System.gc();
            			
            			Intent intent = new Intent();
        				setResult(444, intent);
        				Multichoice.this.finish();
            		}
        		}
        		else
        		{
        			new ProcessTask().execute();
        		}
			}
		});
        
        CancelButton = (Button)findViewById(R.id.cancelButton);
        CancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Cancel leaves the history untouched and returns result 3, the same code Done
				// uses.
				editBitmap = null;
				Intent intent = new Intent();
				setResult(3, intent);
				System.gc();
				Multichoice.this.finish();
			}
		});
        
        DoneButton = (Button)findViewById(R.id.doneButton);
        DoneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// editBitmap is non-null even when no choice was made, because onCreate decodes
				// the current image, so Done then saves an unchanged copy as a new step. It is
				// null when a decode failed or when UpdateImage got no native result.
				if (editBitmap != null)
				{
					new DoneTask().execute();
				}
				else
				{
					System.gc();
					Intent intent = new Intent();
					setResult(3, intent);
					Multichoice.this.finish();
				}
				
			}
		});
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
    	// Sets current_state to 2, then cancels the timer's thread and unbinds the view tree so
    	// that its drawables and bitmaps can be reclaimed.
    	current_state = 2;
    	super.onDestroy();
    	t.cancel();
    	
    	editBitmap = null;
    	unbindDrawables(findViewById(R.id.multichoice));
    	
    	System.gc();
    }
    
    /**
     * Walks the view tree depth first and detaches each background drawable's callback so it no
     * longer points at its view. It then removes all children of every ViewGroup, after they have
     * been visited by the loop.
     */
    private void unbindDrawables(View view)
	{
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup)
		{
			for (int i=0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
    
    /**
     * Runs on ThreeD's worker thread. It reads the bitmap as row-major ARGB ints (rowSize is the
     * height, colSize the width) and asks the native code for a two-view anaglyph with separation
     * 50 in the chosen colour pairing. The result is wrapped using the output size the library
     * reports, which may differ from the input size.
     */
    public void getThreeD(int ColorMode)
    {
    	// nothing to show when the choice could not decode the current history image
    	if (editBitmap == null)
    		return;
    	nativeLib = new NativeLib();
    	
        int rowSize = editBitmap.getHeight();
        int colSize = editBitmap.getWidth();
        int InArray[] = new int[rowSize*colSize];
        
        editBitmap.getPixels(InArray,0,colSize,0,0,colSize,rowSize);
        
        System.gc();
        
        if (ColorMode != 3)
        {
	        // This local resultArray shadows the field of the same name.
	        int resultArray[] = nativeLib.OneViewtoTwoView(InArray, rowSize, colSize, 50, ColorMode);
	                    
	        editBitmap = null;
	        System.gc();
	        
	        // createBitmap takes width before height, so the column count is passed first.
	        editBitmap = Bitmap.createBitmap(resultArray, nativeLib.GetOutputColSize(), nativeLib.GetOutputRowSize(), Bitmap.Config.ARGB_8888);
	        System.gc();
        }
    }
    
    /**
     * Runs on ProcessTask's worker thread. It reloads the current history image and copies its
     * pixels, then releases the bitmap before the native call to lower peak memory. It applies
     * Lomography or Emboss with ColorMode and rebuilds editBitmap at the size the native library
     * reports.
     */
    public void UpdateImage()
    {
     	editBitmap = null;
    	System.gc();
    	
    	try {
			editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]))));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.gc();
		// a failed decode leaves editBitmap null: no preview, and Done just closes
		if (editBitmap == null)
			return;
		
        nativeLib = new NativeLib();        
        System.gc();
    	
    	resultArray = null;
    	// One int per pixel. For example, a 1000x750 image needs 750000 ints, about 3 MB, on top
    	// of the bitmap until that is released below.
    	intArray = new int[editBitmap.getWidth()*editBitmap.getHeight()];
    	
    	if (editBitmap != null)
        {
        	editBitmap.getPixels(intArray, 0, editBitmap.getWidth(), 0, 0, editBitmap.getWidth(), editBitmap.getHeight());
        }
    	
        int Height = editBitmap.getHeight();
        int Width = editBitmap.getWidth();
        
        editBitmap = null;
        System.gc();
        
        // Any code other than Lomography or Emboss leaves resultArray null. editBitmap then stays
        // null and the preview is cleared.
        switch (EffectImage.Code)
    	{
    		case Lomography:
    			resultArray = nativeLib.Lomography(intArray, Height, Width, ColorMode);
    			break;
    		case Emboss:
    			resultArray = nativeLib.Emboss(intArray, Height, Width, ColorMode);
    			break;
    	}
        
        intArray = null;
        
        if (resultArray != null)
        {
        	editBitmap = Bitmap.createBitmap(resultArray, nativeLib.GetOutputColSize(), nativeLib.GetOutputRowSize(), Bitmap.Config.ARGB_8888);
        }
        
        nativeLib = null;
        resultArray = null;
        System.gc();
    }
    
    /**
     * Disables the four choices and both buttons; Clickable below turns them all back on.
     */
    public void nothingClickable()
    {
    	choice1.setClickable(false);
    	choice2.setClickable(false);
    	choice3.setClickable(false);
    	choice4.setClickable(false);
    	DoneButton.setClickable(false);
    	CancelButton.setClickable(false);
    }
     
    public void Clickable()
    {
       	choice1.setClickable(true);
    	choice2.setClickable(true);
    	choice3.setClickable(true);
    	choice4.setClickable(true);
    	DoneButton.setClickable(true);
    	CancelButton.setClickable(true);
    }
    
    /**
     * Runs UpdateImage off the UI thread behind a non-cancellable dialog showing the effect's
     * process text. The result is then shown on the UI thread in onPostExecute.
     */
    class ProcessTask extends AsyncTask<Void, Void, Void>
    {

		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(Multichoice.this);
		    dialog.setMessage(process);
		    dialog.setIndeterminate(true);
		    dialog.setCancelable(false);
		    dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				
				UpdateImage();
    		}catch(OutOfMemoryError e)
    		{
    			editBitmap = null;
    			System.gc();
    			
    			Intent intent = new Intent();
				setResult(444, intent);
				Multichoice.this.finish();
    		}
			
			return null;
		}
		
		protected void onPostExecute(Void unused)
		{
			dialog.dismiss();
            targetimage.setImageBitmap(editBitmap);
            System.gc();
		}
    	
    }
    
    /**
     * 3D counterpart of ProcessTask with its own dialog. It uses the bitmap the click handler
     * already decoded instead of reloading it.
     */
    class ThreeD extends AsyncTask<Void, Void, Void> {
    	 ProgressDialog dialog;
		
		@Override
		protected void onPreExecute()
		{
			 dialog = new ProgressDialog(Multichoice.this);
			 dialog.setMessage("Processing...");
			 dialog.setIndeterminate(true);
			 dialog.setCancelable(false);
			 dialog.show();
		}

    	@Override
		protected Void doInBackground(Void... params) {
    		getThreeD(ColorMode);
    		dialog.dismiss();
    		return null;
    	}

    	protected void onPostExecute(Void unused)
       	{
    		targetimage.setImageBitmap(editBitmap);
            // Checked because the dialog may already have been dismissed at the end of
            // doInBackground.
            if (dialog.isShowing())
            {
            	dialog.dismiss();
            }
            System.gc();
       	}
    }
    
    /**
     * Saves editBitmap as a new history step, then finishes with result 3.
     */
    class DoneTask extends AsyncTask<Void, Void, Void>
    {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Multichoice.this);
		    dialog.setMessage("Saving...");
		    dialog.setIndeterminate(true);
		    dialog.setCancelable(false);
		    dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Once the index reaches 4, the oldest file is deleted and the entries shift left by
			// one, so the new image reuses the current slot. For example, with CurrentState 4 and
			// filepathSize 5, filepath[1..4] move to [0..3] and the new file goes to [4]; both
			// counters stay unchanged.
			if(ImageStudioActivity.CurrentState >= 4)
        	{
        		try{
            		new File(ImageStudioActivity.filepath[0]).delete();
            	}catch (IllegalArgumentException e)
            	{
            		e.printStackTrace();
            	}
            	System.gc();
        	
            	for (int i=0;i<ImageStudioActivity.filepathSize-1;i++)
            	{
            		ImageStudioActivity.filepath[i] = ImageStudioActivity.filepath[i+1];
            	}
            	
            	ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0",editBitmap);
        	}
        	else
        	{	
        		// Steps that were undone are discarded before saving. For example, CurrentState 1
        		// with filepathSize 4 becomes CurrentState 2: files 2 and 3 are deleted and
        		// nulled, the new file goes to 2, and filepathSize becomes 3.
        		if (ImageStudioActivity.CurrentState+1 != ImageStudioActivity.filepathSize)
            	{
        			ImageStudioActivity.CurrentState++;
            		for (int i=ImageStudioActivity.CurrentState; i<=ImageStudioActivity.filepathSize-1; i++)
            		{
            			try{
            				new File(ImageStudioActivity.filepath[i]).delete();
            			}catch (IllegalArgumentException e)
                     	{
                     		e.printStackTrace();
                     	}
                     	ImageStudioActivity.filepath[i] = null;
                     	System.gc();
            		}
            		ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0",editBitmap);
        			ImageStudioActivity.filepathSize = ImageStudioActivity.CurrentState+1;
            	}
            	else
            	{
            		// At the newest step the image is appended. For example, CurrentState 2 with
            		// filepathSize 3 becomes 3 and 4.
            		ImageStudioActivity.CurrentState++;
            		ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0",editBitmap);
            		ImageStudioActivity.filepathSize++;
            	}
        	}
        	Log.d("test",Integer.toString(ImageStudioActivity.CurrentState));
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused)
		{	
			dialog.dismiss();
        
			System.gc();
			Log.d("test2",Integer.toString(ImageStudioActivity.CurrentState));
			// Released after the save, so the finishing activity holds no bitmap.
			editBitmap = null;
			
			System.gc();
			Intent intent = new Intent();
			setResult(3, intent);
			Multichoice.this.finish();
			System.gc();
		}
		
    }
      
}
