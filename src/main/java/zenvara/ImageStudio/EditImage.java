/*
 * Lets the user apply one image effect to the current history image and save the result as a new
 * history step. onCreate decodes ImageStudioActivity.filepath[CurrentState], sets up to three
 * sliders for the effect code copied from EffectImage.Code, and for some effects starts a
 * ProcessTask at once; each slider release starts another. ProcessTask runs UpdateImage off the UI
 * thread, which decodes the same file again and passes its pixels and Value1–Value3 to NativeLib,
 * so results never build up across runs. Done runs DoneTask, which writes editBitmap into the
 * shared filepath history and finishes with result 3; Cancel finishes with 3 without saving, and
 * running out of memory finishes with 444.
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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;

public class EditImage extends Activity
{

	/**
	 * Bitmap on screen: first the decoded source, then each effect output from UpdateImage.
	 * DoneTask saves whatever it holds, and when it is null Done finishes without saving.
	 */
	Bitmap editBitmap;

	/**
	 * Replaced by a fresh instance on each UpdateImage run and set to null when that run ends.
	 */
	NativeLib nativeLib = new NativeLib();
	ImageView targetimage;
	/**
	 * Pixels returned by the native effect; they become editBitmap and are dropped right after.
	 */
	int[] resultArray;

	
	/**
	 * Shared by both tasks; each onPreExecute replaces it and the matching onPostExecute dismisses
	 * it.
	 */
	ProgressDialog dialog;
	/**
	 * Progress-dialog message for ProcessTask, set per effect in onCreate; effects that set none
	 * show an empty message.
	 */
	String process = "";
	/**
	 * Source pixels as colour ints in row order, width times height long.
	 */
	int[] intArray;
	
	/**
	 * Effect codes compared against Code; they must match the values EffectImage.Code is set to.
	 */
	final int RGBMixer = 1;
	final int HueSaturation = 2;
	final int BrightnessContrast = 3;
	final int Threshold = 4;
	final int HDR = 5;
	final int Sharpen = 6;
	final int AddNoise = 7;
	final int Blur = 8;
	final int LocalBlur = 9;
	final int Lomography = 10;
	final int OneVtoTwoV = 11;
	final int OneVtoEightV = 12;
	final int Emboss = 13;
	final int Sketch = 14;
	final int Painter = 15;
	final int ThreeDMode = 16;
	final int Wigglegram = 17;
	final int Test = 20;
	
	/**
	 * Effect parameters taken from the sliders; they start at 0, which matches a centred slider
	 * (progress 100) for effects that subtract 100.
	 */
	int Value1 = 0;
	int Value2 = 0;
	int Value3 = 0;
	
	String channel = "";
	/**
	 * Read once when the activity instance is built, so later changes to EffectImage.Code do not
	 * affect this screen.
	 */
	int Code = EffectImage.Code;
	
	TextView Title;
	TextView Value;
    String text = "";
    
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features cannot be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.edit);

		System.gc();
		
		// The second call replaces the first, leaving the orientation as NOSENSOR.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		targetimage = (ImageView) findViewById(R.id.targetimage);
		Title = (TextView) findViewById(R.id.title);

    	View layout2 = findViewById(R.id.relativeLayout1);
        // Vertical bar background: semi-transparent white at the bottom fading to semi-transparent
        // black at the top.
        GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {0xbbffffff,0xbb000000});
    	gd2.setCornerRadius(0f);
    	layout2.setBackgroundDrawable(gd2);

		try {
			// If the file is missing, the exception is only logged and editBitmap stays null, so
			// the view is left empty and Done finishes without saving.
			editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState])))); 
			targetimage.setImageBitmap(editBitmap);		
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} 

		System.gc();

		LinearLayout barlinearLayout = (LinearLayout) findViewById(R.id.barlinearLayout);
		
		RelativeLayout Para1relativeLayout = (RelativeLayout) findViewById(R.id.Para1relativeLayout);
		RelativeLayout Para2relativeLayout = (RelativeLayout) findViewById(R.id.Para2relativeLayout);
		RelativeLayout Para3relativeLayout = (RelativeLayout) findViewById(R.id.Para3relativeLayout);
		
		final SeekBar seekbar1 = (SeekBar) findViewById(R.id.seekBar1);
		final SeekBar seekbar2 = (SeekBar) findViewById(R.id.seekBar2);
		final SeekBar seekbar3 = (SeekBar) findViewById(R.id.seekBar3);
		
		final TextView ParaName1 = (TextView) findViewById(R.id.ParaName1);
		final TextView ParaName2 = (TextView) findViewById(R.id.ParaName2);
		final TextView ParaName3 = (TextView) findViewById(R.id.ParaName3);
		
		final TextView ParaVal1 = (TextView) findViewById(R.id.ParaValue1);
		final TextView ParaVal2 = (TextView) findViewById(R.id.ParaValue2);
		final TextView ParaVal3 = (TextView) findViewById(R.id.ParaValue3);
		
		System.gc();
		
		// Listeners are attached only after this switch, so these setProgress calls do not fire
		// onProgressChanged; each case sets Value1 itself where its start value is not 0. Codes
		// with no case, and Painter, leave the panels as laid out.
		switch(Code) {
		case RGBMixer:
			Title.setText("Mixer");
			process = "Mixing...";
			barlinearLayout.setVisibility(View.VISIBLE);
			Para1relativeLayout.setVisibility(View.VISIBLE);
			Para2relativeLayout.setVisibility(View.VISIBLE);
			Para3relativeLayout.setVisibility(View.VISIBLE);

			// A range of 0..200 starting at 100 maps through the listener's progress-100 to
			// -100..100, starting at 0.
			seekbar1.setMax(200);
			seekbar2.setMax(200);
			seekbar3.setMax(200);
			
			seekbar1.setProgress(100);
			seekbar2.setProgress(100);
			seekbar3.setProgress(100);
			
			ParaVal1.setText(Integer.toString(Value1));
			ParaVal2.setText(Integer.toString(Value2));
			ParaVal3.setText(Integer.toString(Value3));
			
			ParaName1.setText("Red");
			ParaName2.setText("Green");
			ParaName3.setText("Blue");
			
			break;
		
		case HueSaturation:
			Title.setText("Hue & Saturation");
			process = "Tuning...";
			barlinearLayout.setVisibility(View.VISIBLE);
			Para1relativeLayout.setVisibility(View.VISIBLE);
			Para2relativeLayout.setVisibility(View.VISIBLE);
			// The third slider is hidden but still set up; UpdateImage passes only Value1 and
			// Value2 for this effect.
			Para3relativeLayout.setVisibility(View.GONE);

			seekbar1.setMax(200);
			seekbar2.setMax(200);
			seekbar3.setMax(200);
			
			seekbar1.setProgress(100);
			seekbar2.setProgress(100);
			seekbar3.setProgress(100);
			
			ParaVal1.setText(Integer.toString(Value1));
			ParaVal2.setText(Integer.toString(Value2));
			ParaVal3.setText(Integer.toString(Value3));
			
			ParaName1.setText("Hue");
			ParaName2.setText("Saturation");
			
			break;
			
		case BrightnessContrast:
			Title.setText("Brightness & Contrast");
			process = "Tuning...";
			barlinearLayout.setVisibility(View.VISIBLE);
			Para1relativeLayout.setVisibility(View.VISIBLE);
			Para2relativeLayout.setVisibility(View.VISIBLE);
			Para3relativeLayout.setVisibility(View.GONE);

			seekbar1.setMax(200);
			seekbar2.setMax(200);
			seekbar3.setMax(200);
			
			seekbar1.setProgress(100);
			seekbar2.setProgress(100);
			seekbar3.setProgress(100);
			
			ParaVal1.setText(Integer.toString(Value1));
			ParaVal2.setText(Integer.toString(Value2));
			ParaVal3.setText(Integer.toString(Value3));
			
			// Slider 1 is labelled contrast and slider 2 brightness; UpdateImage passes them to
			// the native call in the order Value2, Value1.
			ParaName1.setText("Contrast");
			ParaName2.setText("Brightness");
			
			break;
			
		case Threshold:
			Title.setText("Black & White");
			process = "Tuning...";
			barlinearLayout.setVisibility(View.VISIBLE);
			Para1relativeLayout.setVisibility(View.VISIBLE);
			Para2relativeLayout.setVisibility(View.GONE);
			Para3relativeLayout.setVisibility(View.GONE);
			
			// Raw progress 0..255 is the value passed on; Value1 is set to 128 directly because
			// the listener is not attached yet, and the task below runs the effect with it before
			// any slider moves.
			seekbar1.setMax(255);
			seekbar1.setProgress(128);
			Value1 = 128;
			ParaVal1.setText("Black");
			ParaName1.setText("White");

			// call Async Task
			new ProcessTask().execute();
			
			break;
			
		case HDR:
			Title.setText("HDR");
			process = "Tuning...";
			barlinearLayout.setVisibility(View.VISIBLE);
			Para1relativeLayout.setVisibility(View.VISIBLE);
			Para2relativeLayout.setVisibility(View.GONE);
			Para3relativeLayout.setVisibility(View.GONE);

			seekbar1.setMax(200);
			// Value1 stays 0, the value that progress 100 maps to, for the run started below.
			seekbar1.setProgress(100);
			ParaVal1.setText(Integer.toString(Value1));
			ParaName1.setText("Level");
			
			// call Async Task
			new ProcessTask().execute();
			
			break;
			
		case Sharpen:
			Title.setText("Sharpening");
			process = "Sharpening...";
			// No parameters: all sliders are hidden and the effect runs once right away.
			barlinearLayout.setVisibility(View.VISIBLE);
			Para1relativeLayout.setVisibility(View.GONE);
			Para2relativeLayout.setVisibility(View.GONE);
			Para3relativeLayout.setVisibility(View.GONE);
			
			// call Async Task
			new ProcessTask().execute();
			
			break;
		case AddNoise:
			Title.setText("Adding Texture");
			process = "Adding Texture...";
			barlinearLayout.setVisibility(View.VISIBLE);
			Para1relativeLayout.setVisibility(View.VISIBLE);
			Para2relativeLayout.setVisibility(View.GONE);
			Para3relativeLayout.setVisibility(View.GONE);

			// Raw progress 0..100 with no run at start, so the original stays on screen until the
			// slider is first released.
			seekbar1.setMax(100);
			seekbar1.setProgress(0);
			Value1 = 0;
			ParaVal1.setText("0");
			ParaName1.setText("Amount");
			break;
		case Blur:
			Title.setText("Blurring");
			process = "Blurring...";
			barlinearLayout.setVisibility(View.VISIBLE);
			Para1relativeLayout.setVisibility(View.VISIBLE);
			Para2relativeLayout.setVisibility(View.GONE);
			Para3relativeLayout.setVisibility(View.GONE);

			// Same as AddNoise: raw 0..100, and nothing runs until the slider is released.
			seekbar1.setMax(100);
			seekbar1.setProgress(0);
			Value1 = 0;
			ParaVal1.setText("0");
			ParaName1.setText("Amount");
			break;
		case LocalBlur:
			// No Title or process is set here, so the dialog message is empty. There is no setMax
			// either, so the sliders keep the layout's maximum, and all three pass raw progress
			// labelled X, Y and Radius.
			barlinearLayout.setVisibility(View.VISIBLE);
			Para1relativeLayout.setVisibility(View.VISIBLE);
			Para2relativeLayout.setVisibility(View.VISIBLE);
			Para3relativeLayout.setVisibility(View.VISIBLE);

			seekbar1.setProgress(0);
			seekbar2.setProgress(0);
			seekbar3.setProgress(0);

			ParaVal1.setText(Integer.toString(Value1));
			ParaVal2.setText(Integer.toString(Value2));
			ParaVal3.setText(Integer.toString(Value3));
			
			ParaName1.setText("X");
			ParaName2.setText("Y");
			ParaName3.setText("Radius");
			break;
		case Lomography:
			Title.setText("Lomography");
			process = "Applying Lomo Effect...";
			barlinearLayout.setVisibility(View.VISIBLE);
			Para1relativeLayout.setVisibility(View.GONE);
			Para2relativeLayout.setVisibility(View.GONE);
			Para3relativeLayout.setVisibility(View.GONE);

			// call Async Task
			new ProcessTask().execute();
			break;
		// This case and the next only show the bar; UpdateImage has no branch for these codes, so
		// no effect is applied.
		case OneVtoTwoV:
			barlinearLayout.setVisibility(View.VISIBLE);
			break;
		case OneVtoEightV:
			barlinearLayout.setVisibility(View.VISIBLE);
			break;
			
		case Emboss:
			Title.setText("Emboss");
			process = "Embossing...";
			barlinearLayout.setVisibility(View.VISIBLE);
			Para1relativeLayout.setVisibility(View.GONE);
			Para2relativeLayout.setVisibility(View.GONE);
			Para3relativeLayout.setVisibility(View.GONE);

			// call Async Task
			new ProcessTask().execute();
			break;
			
			
		case Sketch:
			Title.setText("Sketch");
			process = "Sketching...";
			barlinearLayout.setVisibility(View.VISIBLE);
			Para1relativeLayout.setVisibility(View.VISIBLE);
			Para2relativeLayout.setVisibility(View.GONE);
			Para3relativeLayout.setVisibility(View.GONE);

			// Max 49 plus the listener's +1 gives a radius of 1..50; progress 0 corresponds to the
			// Value1 of 1 set here.
			seekbar1.setMax(49);
			seekbar1.setProgress(0);
			Value1 = 1;
			ParaVal1.setText("1");
			ParaName1.setText("Radius");

			// call Async Task
			new ProcessTask().execute();
			
			break;
			
			
		case Painter:
			break;
		case ThreeDMode:
			// The task starts, but UpdateImage has no branch for this code, so editBitmap ends
			// null and the view keeps the source image.
			barlinearLayout.setVisibility(View.GONE);

			// call Async Task
			new ProcessTask().execute();
			break;
		}
		System.gc();
		
		seekbar1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
		     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Maps progress to the value passed to the effect: most codes use progress-100
					// (0..200 gives -100..100), while Threshold, AddNoise, Blur and LocalBlur use raw
					// progress and Sketch uses progress+1; later checks override earlier ones.
					if(Code != Threshold)
						Value1 = seekbar1.getProgress() - 100;
					else
						Value1 = seekbar1.getProgress();
					if(Code == AddNoise || Code == LocalBlur || Code == Blur)
						Value1 = seekbar1.getProgress();
					if(Code == Sketch)
						Value1 = seekbar1.getProgress() + 1;
					// Example: for Sketch, progress 49 gives 50; for Blur, progress 30 gives 30;
					// for HDR, progress 30 gives -70.
					ParaVal1.setText(Integer.toString(Value1));
					// Threshold shows a fixed label instead of the number.
					if(Code == Threshold)
						ParaVal1.setText("Black");
		     }

			public void onStartTrackingTouch(SeekBar arg0) {}
		    // Each release reprocesses the saved file with the current values, so only the latest
		    // setting shows.
		    public void onStopTrackingTouch(SeekBar arg0) {
				// call Async Task
				new ProcessTask().execute();
		    }
		});
		
		seekbar2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
		     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// LocalBlur takes raw progress as a position; other effects centre the slider
					// on 0.
					if(Code == LocalBlur)
						Value2 = seekbar2.getProgress();
					else
						Value2 = seekbar2.getProgress() - 100;
					ParaVal2.setText(Integer.toString(Value2));
		     }

			public void onStartTrackingTouch(SeekBar arg0) {}
		    public void onStopTrackingTouch(SeekBar arg0) 
		    {		
				// call Async Task
				new ProcessTask().execute();
		    }
		});
		
		seekbar3.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
		     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Same mapping as seekbar2: raw for LocalBlur, otherwise centred on 0.
					if(Code == LocalBlur)
						Value3 = seekbar3.getProgress();
					else
						Value3 = seekbar3.getProgress() - 100;
					ParaVal3.setText(Integer.toString(Value3));
		     }

			public void onStartTrackingTouch(SeekBar arg0) {}
		    public void onStopTrackingTouch(SeekBar arg0) 
		    {
				// call Async Task
				new ProcessTask().execute();
		    }
		});
		//Cancel button
		Button CancelButton = (Button) findViewById(R.id.cancelButton);
		CancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				System.gc();
				Intent resultIntent = new Intent();
				// Same result code as a successful save; the history arrays are left untouched.
				setResult(3, resultIntent);
				finish();
            }
        });
		
		//Done Button
        Button DoneButton = (Button) findViewById(R.id.doneButton);
		DoneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				// Saves whatever editBitmap holds, so pressing Done before any effect has run
				// stores an unchanged copy of the source as a new history step.
				if(editBitmap != null)
				{
					new DoneTask().execute();
				}
				else
				{
					// editBitmap is null here because decoding failed or the effect produced
					// nothing, so nothing is saved.
					Log.d("test2", Integer.toString(ImageStudioActivity.CurrentState));
					editBitmap = null;
		        	
		        	System.gc();
		         	
		        	Intent resultIntent = new Intent();
					setResult(3, resultIntent);
					finish();
					System.gc();
				}
            }
        });
		
	} // End onCreate

	public void onLowMemory(){
		super.onLowMemory();
		 System.gc();
	}
	
	public void onDestroy(){
		super.onDestroy();
		editBitmap = null;
		// Clears background callbacks and removes every child view under this view, so the views
		// and drawables stop referencing this activity.
		unbindDrawables(findViewById(R.id.edit));
		System.gc();
	}

	public void onPause(){
		super.onPause();
		System.gc();
	}

	public void onResume(){
		super.onResume();
		// Re-attaches the latest bitmap when the activity returns to the foreground.
		if(editBitmap != null)
			targetimage.setImageBitmap(editBitmap);
		System.gc();
	}
	
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	      view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	      // Recurses into the children before removeAllViews, because removing first would make
	      // getChildCount return 0 and skip them.
	      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	    	  unbindDrawables(((ViewGroup) view).getChildAt(i));
	      }
	      ((ViewGroup) view).removeAllViews();
	    }
	  }
	
	public void UpdateImage()
	{
		// Reload the current image and run the selected effect on its pixels
	
		editBitmap = null;

		System.gc();

		// Each run starts from the saved file, not from the previous result, so the effect is
		// never applied twice.
		try {
			editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]))));		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.gc();
		
		nativeLib = new NativeLib();

		System.gc();
		
		
		resultArray = null;

		// When decoding failed, editBitmap is null and getWidth throws NullPointerException here;
		// ProcessTask catches it silently, leaving editBitmap null.
		intArray = new int[editBitmap.getWidth() * editBitmap.getHeight()];
		
		if(editBitmap != null)
			editBitmap.getPixels(intArray, 0, editBitmap.getWidth(), 0, 0, editBitmap.getWidth(), editBitmap.getHeight());
		
		// The dimensions are kept so the decoded bitmap can be released before the native call.
		int Height = editBitmap.getHeight();
		int Width = editBitmap.getWidth();
		
		editBitmap = null;
		
		System.gc();
		
		if(intArray != null)
		{  
				// Codes without a branch here leave resultArray null. BrightnessContrast passes
				// Value2 before Value1, and Lomography and Emboss take fixed arguments 2 and 1
				// instead of slider values.
				switch(Code) {
				case RGBMixer:
					resultArray = nativeLib.RGBMixer(intArray,Height, Width, Value1, Value2, Value3);
					break;
				case HueSaturation:
					resultArray = nativeLib.HueSaturation(intArray,Height, Width, Value1, Value2);
					break;
				case BrightnessContrast:
					resultArray = nativeLib.BrightnessContrast(intArray,Height, Width, Value2, Value1);
					break;
				case Threshold:
					resultArray = nativeLib.Threshold(intArray,Height, Width, Value1);	
					break;
				case HDR:
					resultArray = nativeLib.HDR(intArray,Height, Width, Value1);	
					break;
				case Sharpen:
					resultArray = nativeLib.Sharpen(intArray, Height, Width);
					break;
				case AddNoise:
					resultArray = nativeLib.AddNoise(intArray, Height, Width, Value1);
					break;
				case Blur:
					resultArray = nativeLib.Blur(intArray, Height, Width, Value1);
					break;
				case LocalBlur:
					resultArray = nativeLib.LocalBlur(intArray, Height, Width, Value1, Value2, Value3);
					break;
				case Lomography:
					resultArray = nativeLib.Lomography(intArray, Height, Width, 2);
					break;
				case Emboss:
					resultArray = nativeLib.Emboss(intArray, Height, Width, 1);
					break;
				case Sketch:
					resultArray = nativeLib.Sketch(intArray, Height, Width, Value1);
					break;
				}
		}
		intArray = null;

		// The size comes from the native library, GetOutputColSize as width and GetOutputRowSize
		// as height, not from the source, so the bitmap takes whatever size the last native call
		// reports.
		if(resultArray != null)
			editBitmap = Bitmap.createBitmap(resultArray, nativeLib.GetOutputColSize(), nativeLib.GetOutputRowSize(), Bitmap.Config.ARGB_8888);

		// Dropped so the native object and the pixel arrays can be collected; the next run creates
		// a new one.
		nativeLib = null;
		resultArray = null;

		System.gc();
	
	}

	
	// Applies the effect in the background
	class ProcessTask extends AsyncTask<Void, Void, Void> {

			@Override
		    protected void onPreExecute() {
					// Runs on the UI thread. The dialog cannot be cancelled, which blocks the
					// sliders and buttons until onPostExecute dismisses it.
					dialog = new ProgressDialog(EditImage.this);
					dialog.setMessage(process);
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
					dialog.show();
			}

		    @Override
		    protected Void doInBackground(Void... unused) 
	        {
		      try{
		    	  // Runs off the UI thread. On OutOfMemoryError the activity finishes with result
		    	  // 444; a NullPointerException from a failed decode is ignored, so onPostExecute
		    	  // still runs.
		    	  UpdateImage();
		      } catch (OutOfMemoryError ome) {
		    	  editBitmap = null;
		    	  System.gc();
		    	  Intent resultIntent = new Intent();
		          setResult(444, resultIntent);
		          finish();
		      } catch (NullPointerException e) {

		      }
		      return(null);
	        }
		       
		    @Override
		    protected void onPostExecute(Void unused) {
					dialog.dismiss();
					// When UpdateImage produced nothing, the view keeps its previous image.
					if(editBitmap != null)
					{
			    		targetimage.setImageBitmap(editBitmap);
					}
					System.gc();
		    }
		}
		
		// DoneTask       
		class DoneTask extends AsyncTask<Void, Void, Void> {

				@Override
			    protected void onPreExecute() {
						dialog = new ProgressDialog(EditImage.this);
						dialog.setMessage("Saving...");
						dialog.setIndeterminate(true);
						dialog.setCancelable(false);
						dialog.show();
				}

				@Override
			    protected Void doInBackground(Void... unused) {

					//History full: drop the oldest image, shift the rest and save at the current position
					if(ImageStudioActivity.CurrentState >= 4 )
					{
						// Example with CurrentState 4 and filepathSize 5: the file at index 0 is
						// deleted, entries 1..4 move to 0..3, and the new image is saved at index
						// 4, so CurrentState and filepathSize stay unchanged.
						try {
							new File(ImageStudioActivity.filepath[0]).delete();
						}
			        	catch (IllegalArgumentException e)
			        	{
			        		e.printStackTrace();
			        	}
						
						System.gc();
						
						for(int i = 0; i < ImageStudioActivity.filepathSize-1; i++)
						{
							ImageStudioActivity.filepath[i] = ImageStudioActivity.filepath[i+1];
						}
						// The returned path string becomes the history entry; index CurrentState
						// now holds the new image, and the previous current image sits one slot
						// earlier.
						ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0",editBitmap);
						
					}
					else if(ImageStudioActivity.CurrentState + 1 != ImageStudioActivity.filepathSize)//Delete all remaining redo pictures and save editBitmap after the current one
					{
						// Entries after the current one are discarded. Example: with CurrentState
						// 1 and filepathSize 4, CurrentState becomes 2, files 2 and 3 are deleted
						// and cleared, the new image goes to index 2 and filepathSize becomes 3.
						ImageStudioActivity.CurrentState += 1;
						
						for(int i = ImageStudioActivity.CurrentState; i <= ImageStudioActivity.filepathSize-1; i++)
						{				        		
			        		try {
								// File.delete returns false instead of throwing when the file is
								// absent, so a missing file is skipped silently.
								new File(ImageStudioActivity.filepath[i]).delete();
							}
				        	catch (IllegalArgumentException e)
				        	{
				        		e.printStackTrace();
				        	}
							// Cleared so the slot no longer points at a deleted file.
							ImageStudioActivity.filepath[i] = null;
							System.gc();
						}
						ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0",editBitmap);
						ImageStudioActivity.filepathSize = ImageStudioActivity.CurrentState + 1;
					}
					else//Append editBitmap at the end
					{
						// The current image is the last one here. Example: CurrentState 2 and
						// filepathSize 3 become CurrentState 3 and filepathSize 4.
						ImageStudioActivity.CurrentState += 1;
						ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0",editBitmap);
						ImageStudioActivity.filepathSize += 1;
					}
					Log.d("test", Integer.toString(ImageStudioActivity.CurrentState));
					return(null);
				}
			       
			    @Override
			    protected void onPostExecute(Void unused) {
						dialog.dismiss();
						System.gc();
						Log.d("test2", Integer.toString(ImageStudioActivity.CurrentState));
						// Runs on the UI thread after saving; the bitmap is released and the
						// activity finishes with the same result code 3 as Cancel.
						editBitmap = null;
			        	
			        	System.gc();
			         	
			        	Intent resultIntent = new Intent();
						setResult(3, resultIntent);
						finish();
						System.gc();
			    }
			}
	
}
