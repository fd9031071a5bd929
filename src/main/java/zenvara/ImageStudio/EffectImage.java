/*
 * Drives the photo editing screen. It shows the picture of the current history step, opens menus
 * that lead to separate effect screens, and keeps the shared undo history in ImageStudioActivity
 * in step with what those screens return. The history lives in static fields of
 * ImageStudioActivity: filepath holds image file paths, CurrentState indexes the one on show, and
 * filepathSize counts the valid entries. Undo, redo, the crop step and DoneTask each change these
 * fields together. A menu choice is passed on through the static Code field before
 * startActivityForResult, and onActivityResult reloads the picture from filepath[CurrentState]
 * when a screen returns. A timer hides the top and bottom bars after a pause unless a menu is
 * open, and onDestroy deletes the history files and resets the counters.
 */
package zenvara.ImageStudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EffectImage extends Activity {

	/**
	 * The bars are static so the timer runnable and menu listeners can reach them. onCreate
	 * assigns them before doTimerTask is scheduled, and the timer's first run comes 3 seconds
	 * later.
	 */
	static View Bottomlayout;
	static View Toplayout;
	/**
	 * Static, so it outlives this instance. Each menu choice writes one of the codes below into it
	 * just before starting another screen, and this class never reads it back.
	 */
	static int Code = 0;
	/**
	 * Turns true once the timer hides the bars. This class never sets it back to false.
	 */
	static boolean isHidden = false;
	/**
	 * True while one of the quick-action menus is open. Each menu's dismiss listener clears it,
	 * and the timer does not hide the bars while it is set.
	 */
	static boolean isShowing = false;
	/**
	 * Effect codes stored in Code. The values 1 to 19 are distinct, and the Emboss value 13 also
	 * serves as the request code for the effect menu's screens.
	 */
	int RGBMixer = 1;
	int HueSaturation = 2;
	int BrightnessContrast = 3;
	int Threshold = 4;
	int HDR = 5;
	int Sharpen = 6;
	int AddNoise = 7;
	int Blur = 8;
	int LocalBlur = 9;
	int Lomography = 10;
	int OneVtoTwoV = 11;
	int OneVtoEightV = 12;
	int Emboss = 13;
	int Sketch = 14;
	int Painter = 15;
	int ThreeDMode = 16;
	int Wigglegram = 17;
	int Flipping = 18;
	int Rotating =19;
	/**
	 * Source URI handed to the crop app. doCrop sets it, and cancelling the crop chooser clears
	 * it.
	 */
	Uri mImageCaptureUri;
	ImageView Cat1;
	ImageView Cat2;
	ImageView Cat3;
	ImageView BackButton;
	ImageView SaveButton;
	ImageView UndoButton;
	ImageView RedoButton;
	ImageView EmailButton;
	/**
	 * Zoomable view of the current step. Every reload clears it before calling
	 * setImageBitmapReset.
	 */
	ImageViewTouch targetImage;
	Uri mtargetUri;
	NativeLib nativeLib ;
	/**
	 * Bitmap that DoneTask writes into the history. It must be set before DoneTask runs, and
	 * DoneTask's onPostExecute drops the reference.
	 */
	Bitmap editBitmap;
	/**
	 * Progress dialog shared by all four tasks. Each onPreExecute replaces it with a new dialog,
	 * and each onPostExecute dismisses whichever dialog the field holds at that moment.
	 */
	ProgressDialog dialog;
	AdView adView2;
	/**
	 * Timer thread that drives the bar hiding. onDestroy cancels it.
	 */
	Timer t = new Timer();
	TimerTask mTimerTask ;
	/**
	 * Created along with the activity on the UI thread, so runnables posted from the timer thread
	 * run where views may be changed.
	 */
	final Handler handler = new Handler();
	/** The crop's history step, run when the crop app hands its picture back. */
	Runnable cropStep;
	
	/**
	 * Recomputes the button positions, since the display width and with it every margin may differ
	 * after a configuration change. Each icon is centred at 15%, 40%, 60% or 85% of the width,
	 * using a left margin equal to that fraction minus half the icon width. For a 480 px display
	 * and a 64 px icon the margins are 40, 160, 256 and 376. Here the second row gets a top margin
	 * of 10, except Cat2 at 8.
	 */
	@Override
	public void onConfigurationChanged(Configuration conf) {
	    super.onConfigurationChanged(conf);
	    Display display = getWindowManager().getDefaultDisplay(); 
	    int width = display.getWidth();
		// Cat1's intrinsic width is used for all eight buttons. iconwidth / 2 is integer division,
		// so an odd width rounds down before the subtraction.
		int iconwidth = Cat1.getDrawable().getIntrinsicWidth();
		RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params0.setMargins((int) ((width * 0.15) - iconwidth / 2), 0, 0, 0);
		BackButton.setLayoutParams(params0); 
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins((int) ((width * 0.4) - iconwidth / 2), 0, 0,0);
		UndoButton.setLayoutParams(params1); 
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.setMargins((int) ((width * 0.6) - iconwidth / 2), 0,0, 0);
		RedoButton.setLayoutParams(params2);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params3.setMargins((int) ((width * 0.85) - iconwidth / 2), 0,0, 0);
		SaveButton.setLayoutParams(params3); 
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params4.setMargins((int) ((width * 0.15) - iconwidth / 2),10,0, 0);
		EmailButton.setLayoutParams(params4); 
		RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params5.setMargins((int) ((width * 0.4) - iconwidth / 2), 10,0,0);
		Cat1.setLayoutParams(params5); 
		RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params6.setMargins((int) ((width * 0.6) - iconwidth / 2), 8,0,0);
		Cat2.setLayoutParams(params6);
		RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params7.setMargins((int) ((width * 0.85) - iconwidth / 2), 10,0,0);
		Cat3.setLayoutParams(params7);
		System.gc();
	}
	
	/**
	 * Runs after setContentView and fetches the image view again, so the field refers to the view
	 * of the layout now in place.
	 */
	@Override
	public void onContentChanged() {
	    super.onContentChanged();
	    targetImage = (ImageViewTouch) findViewById(R.id.targetimage);
	}
	
	/**
	 * Sets up the full-screen editor. It loads the current step, builds the four quick-action
	 * menus, places the buttons, and wires each click to a menu, task or screen. Last, it starts
	 * the bar-hiding timer.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, otherwise the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.effect);
		// The second request replaces the first. With NOSENSOR the orientation no longer follows
		// the device sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		targetImage = (ImageViewTouch) findViewById(R.id.targetimage);
		adView2 = (AdView) findViewById(R.id.adView2); 
		// The ad is requested here and again each time a started screen returns.
		adView2.loadAd(new AdRequest());
		// If the current history file is missing or cannot be decoded, the error is ignored and
		// the view stays empty. onResume then tries the load again.
		try {
			targetImage.setImageBitmapReset(BitmapFactory.decodeStream(this
					.getContentResolver().openInputStream(
							Uri.fromFile(new File(
									ImageStudioActivity.filepath[ImageStudioActivity.CurrentState])))), true);
		} catch (Exception e) {
		}
		System.gc();
		// The menu listeners below branch on these ids, not on list positions. Changing an id here
		// requires the same change in the matching listener.
		ActionItem CroppingItem = new ActionItem(1, "Crop");
		ActionItem RotateItem = new ActionItem(2, "Rotate");
		ActionItem FlipItem = new ActionItem(3, "Flip");
		// Crop, rotate and flip menu, opened from BackButton.
		final QuickAction CropQuickAction = new QuickAction(this, LinearLayout.VERTICAL);
		CropQuickAction.addActionItem(CroppingItem);
		CropQuickAction.addActionItem(RotateItem);
		CropQuickAction.addActionItem(FlipItem);
		// Colour menu, opened from Cat1. Every choice goes to EditImage.
		ActionItem RGBItem = new ActionItem(1, "Red/Green/Blue");
		ActionItem HSItem = new ActionItem(2, "Hue/Saturation");
		ActionItem BCItem = new ActionItem(3, "Brightness/Contrast");
		ActionItem ThresholdItem = new ActionItem(4, "Black/White");
		final QuickAction MixerQuickAction = new QuickAction(this, LinearLayout.VERTICAL);
		MixerQuickAction.addActionItem(RGBItem);
		MixerQuickAction.addActionItem(HSItem);
		MixerQuickAction.addActionItem(BCItem);
		MixerQuickAction.addActionItem(ThresholdItem);
		// Enhancement menu, opened from Cat2. Id 6 opens the frame screen instead of EditImage and
		// leaves Code unchanged.
		ActionItem HDRItem = new ActionItem(1, "HDR");
		ActionItem BlurItem = new ActionItem(2, "Blurring");
		ActionItem NoiseItem = new ActionItem(3, "Adding Texture");
		ActionItem SharpenItem = new ActionItem(4, "Sharpening");
		ActionItem LocalBlurItem = new ActionItem(5, "Local Blur");
		ActionItem FrameItem = new ActionItem(6, "Greeting");
		final QuickAction EnhancementQuickAction = new QuickAction(this, LinearLayout.VERTICAL);
		EnhancementQuickAction.addActionItem(HDRItem);
		EnhancementQuickAction.addActionItem(BlurItem);
		EnhancementQuickAction.addActionItem(NoiseItem);
		EnhancementQuickAction.addActionItem(SharpenItem);
		EnhancementQuickAction.addActionItem(LocalBlurItem);
		EnhancementQuickAction.addActionItem(FrameItem);
		// Effect menu, opened from Cat3. Ids 1, 3, 4, 5 and 6 each lead to a dedicated screen, and
		// any other id falls through to EditImage.
		ActionItem EmbossItem = new ActionItem(1, "Embossing");
		ActionItem SketchItem = new ActionItem(2, "Sketching");
		ActionItem LomographyItem = new ActionItem(3, "Lomography");
		ActionItem PainterItem = new ActionItem(4, "Artistic Effect");
		ActionItem OneViewtoTwoViewitem = new ActionItem(5, "3D Effect");
		ActionItem WigglegramItem = new ActionItem(6, "Wigglegram");
		final QuickAction EffectQuickAction = new QuickAction(this, LinearLayout.VERTICAL);
		EffectQuickAction.addActionItem(EmbossItem);
		EffectQuickAction.addActionItem(SketchItem);
		EffectQuickAction.addActionItem(LomographyItem);
		EffectQuickAction.addActionItem(PainterItem);
		EffectQuickAction.addActionItem(OneViewtoTwoViewitem);
		EffectQuickAction.addActionItem(WigglegramItem);
		Bottomlayout = findViewById(R.id.linearLayout2);
		View BottomBarlayout = findViewById(R.id.BottomrelativeLayout);
		Toplayout = findViewById(R.id.linearLayout3);
		// Both bars get a grey-to-black gradient with alpha 0xC0, about 75% opaque. The top bar
		// runs from grey at its top to black at its bottom, and the bottom bar the reverse, so
		// each bar is darkest at the edge nearest the picture.
		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						0xC0808080, 0xC0000000 });
		GradientDrawable gd2 = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
						0xC0808080, 0xC0000000 });
		gd.setCornerRadius(0f);
		gd2.setCornerRadius(0f);
		BottomBarlayout.setBackgroundDrawable(gd2);
		Toplayout.setBackgroundDrawable(gd);
		Cat1 = (ImageView) findViewById(R.id.cat1);
		Cat2 = (ImageView) findViewById(R.id.cat2);
		Cat3 = (ImageView) findViewById(R.id.cat3);
		BackButton = (ImageView) findViewById(R.id.backButton);
		SaveButton = (ImageView) findViewById(R.id.saveButton);
		UndoButton = (ImageView) findViewById(R.id.undoButton);
		RedoButton = (ImageView) findViewById(R.id.redoButton);
		EmailButton = (ImageView) findViewById(R.id.emailButton);
		// Same margin scheme as onConfigurationChanged, here with a top margin of 8 on every
		// second-row button.
		int width = getWindowManager().getDefaultDisplay()
		.getWidth();
		int iconwidth = Cat1.getDrawable().getIntrinsicWidth();
		RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params0.setMargins((int) ((width * 0.15) - iconwidth / 2), 0, 0, 0);
		BackButton.setLayoutParams(params0);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins((int) ((width * 0.4) - iconwidth / 2), 0, 0,0);
		UndoButton.setLayoutParams(params1); 
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.setMargins((int) ((width * 0.6) - iconwidth / 2), 0,0, 0);
		RedoButton.setLayoutParams(params2);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params3.setMargins((int) ((width * 0.85) - iconwidth / 2), 0,0, 0);
		SaveButton.setLayoutParams(params3); 
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params4.setMargins((int) ((width * 0.15) - iconwidth / 2),8,0, 0);
		EmailButton.setLayoutParams(params4); 
		RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params5.setMargins((int) ((width * 0.4) - iconwidth / 2), 8,0,0);
		Cat1.setLayoutParams(params5); 
		RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params6.setMargins((int) ((width * 0.6) - iconwidth / 2), 8,0,0);
		Cat2.setLayoutParams(params6);
		RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params7.setMargins((int) ((width * 0.85) - iconwidth / 2), 8,0,0);
		Cat3.setLayoutParams(params7);
		// Shares the current step. It decodes the step, stamps the watermark, saves the result to
		// the gallery, and offers the saved file to any app that accepts an image/jpeg send. Only
		// the decoded source bitmap is recycled here.
		EmailButton.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View view) 
					{
						Bitmap temp = null;
						try {
						temp = BitmapFactory.decodeStream(EffectImage.this.getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]))));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						// nothing to share when the state file could not be opened or decoded
						if (temp == null)
							return;
						// The saved file's path is needed because the share intent carries the
						// picture as a file URI built from it.
						String path = SubmissionStorage.saveImageToGallery("ImageStudio0000", WaterMark(temp));
						temp.recycle();
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("image/jpeg");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Photo");
						sendIntent.putExtra(Intent.EXTRA_TITLE, "Sent By ImageStudio");
						Uri uri = Uri.fromFile(new File(path));
						sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
						sendIntent.putExtra(Intent.EXTRA_TEXT, "Power by ImageStudio \n https://market.android.com/details?id=zenvara.ImageStudio&feature=search_result#?t=W251bGwsMSwxLDEsInNzcXVhcmVzeXN0ZW0uSW1hZ2VTdHVkaW8iXQ");
						startActivity(Intent.createChooser(sendIntent, "Share With:"));
						System.gc();
					}
				});
		// The crop menu is shown, dismissed and shown again. Setting isShowing keeps the bars
		// visible while the menu is open.
		BackButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						CropQuickAction.show2(view);
						CropQuickAction.dismiss();
						CropQuickAction.show2(view);
						isShowing = true;
					}
				});

		// Saving itself runs in SaveImage. These catch blocks see only errors thrown while
		// starting the task, and they respond by ending the screen with result code 1.
		SaveButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) 
					{
						try {
							new SaveImage().execute();
							System.gc();
						} catch (OutOfMemoryError e) {
							Toast.makeText(EffectImage.this,
									"Your device is out of memory",
									Toast.LENGTH_SHORT).show();
							System.gc();
							Intent intent = new Intent();
							EffectImage.this.setResult(1, intent);
							EffectImage.this.finish();
						} catch (Exception e) {
							Toast.makeText(EffectImage.this,
									"Your device is out of memory",
									Toast.LENGTH_SHORT).show();
							System.gc();
							Intent intent = new Intent();
							EffectImage.this.setResult(1, intent);
							EffectImage.this.finish();
						}
					}
				});
		UndoButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) 
					{ 
						// Undo is refused at the oldest step. CheckButtons also makes the button
						// unclickable there.
						if (ImageStudioActivity.CurrentState > 0) {
							try {
								new UndoImage().execute();
								System.gc();
							} catch (OutOfMemoryError e) {
								Toast.makeText(EffectImage.this,
										"Your device is out of memory",
										Toast.LENGTH_SHORT).show();
								System.gc();
								Intent intent = new Intent();
								EffectImage.this.setResult(1, intent);
								EffectImage.this.finish();
							} catch (Exception e) {
								Toast.makeText(EffectImage.this,
										"Your device is out of memory",
										Toast.LENGTH_SHORT).show();
								System.gc();
								Intent intent = new Intent();
								EffectImage.this.setResult(1, intent);
								EffectImage.this.finish();
							}
						}
					}
				});
		RedoButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Redo needs a later step. With CurrentState 1 and filepathSize 3, step 2
						// exists; with CurrentState 2, no later step exists.
						if (ImageStudioActivity.CurrentState + 1 < ImageStudioActivity.filepathSize) {
							new RedoImage().execute();
							System.gc();
						}
					}
				});

		Cat1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						MixerQuickAction.show(view);
						isShowing = true;
						
					}
				});
		Cat2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						EnhancementQuickAction.show(view);
						isShowing = true;

					}
				});
		Cat3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						EffectQuickAction.show(view);
						isShowing = true;
					}
				});
		// Crop runs doCrop. Rotate and flip both open the Rotate screen, and only the value left
		// in Code tells them apart.
		CropQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {

						if (actionId == 1) {						
							Log.d("sdk version",Integer.toString(Build.VERSION.SDK_INT));
							doCrop();
						}
						if (actionId == 2) 
						{
						  	  Code = Rotating;
							  View view = findViewById(R.id.effect);
							  Intent myIntent = new Intent(view.getContext(),
									  Rotate.class);
							  startActivityForResult(myIntent, 2);
						}
						if (actionId == 3) {
						  	  Code = Flipping;
							  View view = findViewById(R.id.effect);
							  Intent myIntent = new Intent(view.getContext(),
							  Rotate.class); startActivityForResult(myIntent,
							  2); 
						}
					}
				});
		// Every choice opens EditImage with request code 2. An id outside 1 to 4 leaves Code at
		// its previous value.
		MixerQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {

						if (actionId == 1) {
							Code = RGBMixer;
						}
						if (actionId == 2) {
							Code = HueSaturation;
						}
						if (actionId == 3) {
							Code = BrightnessContrast;
						}
						if (actionId == 4) {
							Code = Threshold;
						}
						System.gc();
						View view = findViewById(R.id.effect);
						Intent myIntent = new Intent(view.getContext(),
								EditImage.class);
						startActivityForResult(myIntent, 2);
					}
				});
		EnhancementQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						if (actionId == 6) {
							System.gc();
							View view = findViewById(R.id.effect);
							Intent myIntent = new Intent(view.getContext(),
									Frame.class);
							startActivityForResult(myIntent, 2);
						} else {
							if (actionId == 1) {
								Code = HDR;
							}
							if (actionId == 2) {
								Code = Blur;
							}
							if (actionId == 3) {
								Code = AddNoise;
							}
							if (actionId == 4) {
								Code = Sharpen;
							}
							if (actionId == 5) {
								Code = LocalBlur;
							}
							System.gc();
							View view = findViewById(R.id.effect);
							Intent myIntent = new Intent(view.getContext(),
									EditImage.class);
							startActivityForResult(myIntent, 2);
						}
					}
				});
		// These screens are started with the Emboss value 13 as request code. onActivityResult
		// reloads the picture for it just as it does for 2.
		EffectQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						if (actionId == 5) {
							Code = ThreeDMode;
							System.gc();
							 
							View view = findViewById(R.id.effect);
							Intent myIntent = new Intent(view.getContext(),
									Multichoice.class);
							startActivityForResult(myIntent, Emboss);
						} else if (actionId == 4) {
							Code = Painter;
							System.gc();
							View view = findViewById(R.id.effect);
							Intent myIntent = new Intent(view.getContext(),
									Painter.class);
							startActivityForResult(myIntent, Emboss);
						} else if (actionId == 3) {
							Code = Lomography;
							System.gc();
							View view = findViewById(R.id.effect);
							Intent myIntent = new Intent(view.getContext(),
									Multichoice.class);
							startActivityForResult(myIntent, Emboss);
						} else if (actionId == 1) {
							Code = Emboss;
							System.gc();
							View view = findViewById(R.id.effect);
							Intent myIntent = new Intent(view.getContext(),
									Multichoice.class);
							startActivityForResult(myIntent, Emboss);
						} else if (actionId == 6) {
							Code = Wigglegram;
							View view = findViewById(R.id.effect);
							Intent myIntent = new Intent(view.getContext(),
									Wigglegram.class);
							startActivityForResult(myIntent, Emboss);
						} else 
						{
							if (actionId == 2) {
								Code = Sketch;
							}
							System.gc();
							View view = findViewById(R.id.effect);
							Intent myIntent = new Intent(view.getContext(),
									EditImage.class);
							startActivityForResult(myIntent, Emboss);
						}
					}
				});
		// Each menu clears isShowing when it closes, which lets the timer hide the bars again.
		EffectQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				isShowing = false;
			}
		});
		MixerQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				isShowing = false;
			}
		});
		CropQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				isShowing = false;
			}
		});
		EnhancementQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				isShowing = false;
			}
		});
		// Started last, after Toplayout and Bottomlayout are set, because the timer's runnable
		// uses both.
		doTimerTask();
	}

	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}

	/**
	 * Reloads the current step each time the screen comes to the front, so a picture changed by
	 * another screen is shown. A NullPointerException on this path ends the screen with result
	 * 444, the out-of-memory code that onActivityResult also handles.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The old bitmap is cleared before the new one is decoded.
		targetImage.clear();

		try {
			targetImage
					.setImageBitmapReset(
							BitmapFactory
									.decodeStream(
											this.getContentResolver().openInputStream(
											Uri.fromFile(new File(
													ImageStudioActivity.filepath[ImageStudioActivity.CurrentState])))), true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			System.gc();
			Intent intent = new Intent();
			EffectImage.this.setResult(444, intent);
			EffectImage.this.finish();
			e.printStackTrace();
		}

		// The buttons follow the history on every resume.
		CheckButtons();
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("ResultCode", Integer.toString(resultCode));
		Log.d("RequestCode", Integer.toString(requestCode));
		// Result code 444 means the screen ran out of memory. Both request code branches perform
		// the same reload.
		if (resultCode == RESULT_OK || resultCode == 444) {
			if (resultCode == 444) {
				Toast.makeText(EffectImage.this,
						"Your device is out of memory",
						Toast.LENGTH_SHORT).show();
				System.gc();
				Intent intent = new Intent();
				EffectImage.this.setResult(1, intent);
				EffectImage.this.finish();
			} else {
				// only the crop app answers RESULT_OK: its picture is written, so the history moves on
				if (cropStep != null) {
					// cropStep is cleared after one run, so a later RESULT_OK from another screen
					// cannot add the same crop a second time.
					cropStep.run();
					cropStep = null;
				}
				if (requestCode != 2) {
					try {
						targetImage.clear();
						targetImage
								.setImageBitmapReset(
										BitmapFactory
												.decodeStream(
														this.getContentResolver().openInputStream(
														Uri.fromFile(new File(
																ImageStudioActivity.filepath[ImageStudioActivity.CurrentState])))), true);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					targetImage.clear();
					try 
					{
					  targetImage.setImageBitmapReset(
							BitmapFactory.decodeStream(
									this.getContentResolver().openInputStream(
									Uri.fromFile(new File(
											ImageStudioActivity.filepath[ImageStudioActivity.CurrentState])))), true);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			System.gc();
		} else if (resultCode == 3) {
			try {
				targetImage.clear();
				targetImage
						.setImageBitmapReset(
								BitmapFactory
										.decodeStream(
												this.getContentResolver().openInputStream(
												Uri.fromFile(new File(
														ImageStudioActivity.filepath[ImageStudioActivity.CurrentState])))), true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		CheckButtons();
		adView2.loadAd(new AdRequest());
		System.gc();
	}

	/**
	 * A disabled button is dimmed to alpha 100 of 255 and made unclickable. Undo is off at step 0.
	 * Redo is on only while a later step exists, for example CurrentState 1 with filepathSize 3.
	 */
	void CheckButtons() {
		if (ImageStudioActivity.CurrentState == 0) {
			UndoButton.setClickable(false);
			UndoButton.setAlpha(100);
		} else {
			UndoButton.setClickable(true);
			UndoButton.setAlpha(255);
		}
		if (ImageStudioActivity.CurrentState + 1 < ImageStudioActivity.filepathSize) {
			RedoButton.setClickable(true);
			RedoButton.setAlpha(255);
		} else {
			RedoButton.setClickable(false);
			RedoButton.setAlpha(100);
		}
	}

	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	    System.gc();
	}

	/**
	 * Stops the timer, deletes the history files, resets the history to its starting values and
	 * unbinds the view tree. The loop covers indices 0 to 4, so filepath needs at least five
	 * slots; null slots are skipped.
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    stopTask();
	    t.cancel();
	    for (int i = 0 ; i <= 4;i++)
		{
			if(ImageStudioActivity.filepath[i]!=null)
			{
				new File(ImageStudioActivity.filepath[i]).delete();
				ImageStudioActivity.filepath[i]=null;
				System.gc();
		    }
		}
	    // Afterwards CurrentState is 0 and filepathSize is 1, the starting values the undo and
	    // redo checks work from.
	    ImageStudioActivity.CurrentState=0;
	    ImageStudioActivity.filepathSize = 1;
	    // The walk starts at the root layout and covers the whole view tree.
	    unbindDrawables(findViewById(R.id.effect));
	    System.gc();
	}
	
	/**
	 * Works depth first. It clears each background's callback and recurses into the children of a
	 * group, and only then removes those children, so each child is visited before it is detached.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	      view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	        unbindDrawables(((ViewGroup) view).getChildAt(i));
	      }
	      ((ViewGroup) view).removeAllViews();
	    }
	  }
	
	/**
	 * Returns a new bitmap of the same size and config. The source is drawn at the origin, then
	 * the watermark, scaled by downsamplerateWaterMark, is drawn flush with the bottom-right
	 * corner. For a 1024 px tall picture the scale is 0.2, so a 300 x 100 watermark becomes 60 x
	 * 20 and its top-left corner lands at (width - 60, height - 20). The source is left for the
	 * caller to recycle.
	 */
	public Bitmap WaterMark(Bitmap bitmap)
	{
		Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bitmap, 0, 0, null);
        Bitmap temp = BitmapFactory.decodeResource(getResources(),R.drawable.poweredbyimage);
        float scale = downsamplerateWaterMark(bitmap.getHeight(), bitmap.getWidth());
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scale,scale);
        // The scaled copy replaces temp, and that copy is what gets recycled once it is drawn.
        temp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), scaleMatrix, true);
        canvas.drawBitmap(temp, bitmap.getWidth()-temp.getWidth(), bitmap.getHeight()-temp.getHeight(), null);
        temp.recycle();
        System.gc();
	    return bmOverlay;
	}
	
	/**
	 * Scales the watermark to 10% of the picture's height relative to a 512 px base; for example,
	 * 2048 gives 2048*0.1/512 = 0.4. Both branches compute the same value.
	 */
	public float downsamplerateWaterMark(int height, int width) 
	{
		float scale = 1;
		if(height >= 2560)
		{
			scale = (float) ((height*0.1)/512);
		}
		else if(height < 2560)
		{
			scale = (float) ((height*0.1)/512);
		}
		return scale;
	}
	
	/**
	 * Every 10 seconds, after a first delay of 3 seconds, the timer thread posts to the UI
	 * handler. The handler hides both bars if they are not hidden yet and no menu is open. Timer
	 * tasks run on the timer's own thread, so the view changes have to be posted.
	 */
	public void doTimerTask() {
		mTimerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						if (!isHidden && !isShowing) {
							Toplayout.setVisibility(View.GONE);
							Bottomlayout.setVisibility(View.GONE);
							isHidden = true;
						}
					}
				});
			}
		};
		// A TimerTask can be scheduled only once. stopTask cancels it and drops the reference.
		t.schedule(mTimerTask, 3000, 10000);
	}

	/**
	 * Cancelling the task leaves the Timer itself running. onDestroy cancels both.
	 */
	public void stopTask() {
		// Cancel the task
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	
	/**
	 * Sends the current step to an external crop activity and asks it to write its result to a new
	 * file under ImageStudio/temp on external storage. The history is not updated here. Instead
	 * the update is packed into cropStep, which onActivityResult runs on RESULT_OK. With one crop
	 * app the crop starts directly; with several, the user picks one in a dialog.
	 */
	private void doCrop() 
	{
		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

		this.mImageCaptureUri =  Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]));
		
		// The action string is matched against installed activities. No match means no crop can
		// run, and nothing changes.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0 );

		int size = list.size();

	    if (size == 0) {

	            Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();

		        return;
		    } else {
		            intent.setData(mImageCaptureUri);

		            intent.putExtra("noFaceDetection", true);
		            // With return-data false and an output extra, the crop app is asked to write
		            // its picture to that file instead of returning the bitmap in the result.
		            intent.putExtra("return-data", false);

		            // pick the first free temp file name
		            String filename = "temp0000";
		            int count = 0;
		            String s = "";
		            
		            File path = new File( Environment.getExternalStorageDirectory()+"/ImageStudio/temp");
		            path.mkdirs();

		            File file = new File(path, filename + ".jpg");
		            // The first pass tests temp0000 again, then temp0001, temp0002 and so on,
		            // zero-padded to four digits. With temp0000 and temp0001 taken, the loop ends
		            // at temp0002.jpg. From count 1000 on the number is not padded, as in
		            // temp1234.
		            while (file.exists())
		            {
		                if(count < 10) 
		                {
		                	s = "000";
		                } 
		                else if(count >= 10 && count < 100) 
		                {
		                	s = "00";
		                } 
		                else if(count >= 100 && count < 1000)
		                {
		                	s = "0";
		                } 
		                else 
		                {
		                	s = "";
		                }
		                filename = "temp" + s + Integer.toString(count);
		                file = new File(path, filename + ".jpg");
		                count ++;
		            }
		            
		            intent.putExtra("output", Uri.fromFile(file));
		            // A final copy, so the runnable below can capture the output path.
		            final String output = file.getAbsolutePath();
		            // Where the index stands decides which of three cases applies. At CurrentState
		            // 4 the oldest file is deleted, the entries move down one slot, and the crop
		            // lands in slot 4 with the index unchanged. If redo steps exist, for example
		            // CurrentState 1 with filepathSize 4, the index moves to 2, slots 2 and 3 are
		            // deleted, the crop takes slot 2 and filepathSize becomes 3. Otherwise the
		            // crop is appended: CurrentState 2 and filepathSize 3 become 3 and 4.
		            cropStep = new Runnable() { public void run() {
		            // history is full: drop the oldest state and shift the rest down
		            if(ImageStudioActivity.CurrentState >= 4)
					{
						new File(ImageStudioActivity.filepath[0]).delete();
						System.gc();
						for(int i = 0 ; i< ImageStudioActivity.filepathSize-1;i++)
						{
							ImageStudioActivity.filepath[i] = ImageStudioActivity.filepath[i+1];
						}
						ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = output;
					}
					else if(ImageStudioActivity.CurrentState+1 != ImageStudioActivity.filepathSize)
					{
						ImageStudioActivity.CurrentState++;
						for(int i = ImageStudioActivity.CurrentState ; i<= ImageStudioActivity.filepathSize -1;i++)
						{
							new File(ImageStudioActivity.filepath[i]).delete();
							ImageStudioActivity.filepath[i]=null;
							System.gc();
						}
						ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = output;
						ImageStudioActivity.filepathSize = ImageStudioActivity.CurrentState+1;
					}
					else
					{
						ImageStudioActivity.CurrentState++;
						ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = output;
						ImageStudioActivity.filepathSize++;
					}
		            }};
		            // A single crop app is started directly with its component set, so no chooser
		            // appears.
		            if (size == 1) {
		                    Intent i      = new Intent(intent);
		                    ResolveInfo res     = list.get(0);

		                    i.setComponent( new ComponentName( res.activityInfo.packageName, res.activityInfo.name));

		                    startActivityForResult(i, 2);
		            }
		            else {
		                    // One option per crop app, each holding its label, its icon and a copy
		                    // of the intent bound to that app.
		                    for (ResolveInfo res : list) {
		                            final CropOption co = new CropOption();

		                            co.title      = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
		                            co.icon       = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
		                            co.appIntent  = new Intent(intent);
		                            co.appIntent.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
		                            cropOptions.add(co);
		                    }

		                    CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);

		                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		                    builder.setTitle("Choose Crop App");
		                    // The chosen app's intent is started with request code 2, the same as
		                    // on the direct path.
		                    builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
		                            public void onClick( DialogInterface dialog, int item ) {
		                            	
		                                    startActivityForResult( cropOptions.get(item).appIntent, 2);

		                            }
		                    });

		                    builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
		                            public void onCancel( DialogInterface dialog ) {

		                                    // On cancel, no crop runs: the history keeps its step
		                                    // and the source image; the URI is cleared.
		                                    if (mImageCaptureUri != null ) {
		                                            cropStep = null;
		                                            mImageCaptureUri = null;
		                                    }
		                            }
		                    } );

		                    AlertDialog alert = builder.create();

		                    alert.show();
		            }
		    }
	}
	
	/**
	 * Steps back one entry in the history. The background step does nothing, so the whole change
	 * runs in onPostExecute on the UI thread while the progress dialog from onPreExecute is on
	 * screen.
	 */
	class UndoImage extends AsyncTask<Void, Void, Void> 
	{ 
		@Override
		protected void onPreExecute() 
		{
			dialog = new ProgressDialog(EffectImage.this);
			dialog.setMessage("Loading...");
			dialog.setIndeterminate(true);
		    dialog.setCancelable(false);
		    dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
			// Repeats the click handler's CurrentState > 0 test at the moment the step is actually
			// taken.
			if (ImageStudioActivity.CurrentState > 0 && new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState - 1]).canRead()) 
			{
				// The index moves only to a state whose file can be read.
				ImageStudioActivity.CurrentState--;
				try {
				try {
					
					targetImage.clear();
					targetImage
							.setImageBitmapReset(
									BitmapFactory
											.decodeStream(
													EffectImage.this.getContentResolver().openInputStream(
													Uri.fromFile(new File(
															ImageStudioActivity.filepath[ImageStudioActivity.CurrentState])))), true);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				} catch (OutOfMemoryError e) {
					Toast.makeText(EffectImage.this,
							"Your device is out of memory", Toast.LENGTH_SHORT)
							.show();
				}
			}
			Log.d("Test Undo", Integer.toString(ImageStudioActivity.CurrentState));
			System.gc();
			// The buttons are refreshed and the dialog closed whether or not a step was taken.
			CheckButtons();
			dialog.dismiss();
		}
	}
	
	/**
	 * Steps forward one entry, mirroring UndoImage. There is no background work; everything
	 * happens in onPostExecute.
	 */
	class RedoImage extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() 
		{
			dialog = new ProgressDialog(EffectImage.this);
			dialog.setMessage("Loading...");
			dialog.setIndeterminate(true);
		    dialog.setCancelable(false);
		    dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
			try
			{
			// Needs a later entry whose file can be read. For example, CurrentState 1 with
			// filepathSize 3 and a readable filepath[2] moves to step 2.
			if(ImageStudioActivity.CurrentState+1 < ImageStudioActivity.filepathSize && new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState+1]).canRead())
			{
				ImageStudioActivity.CurrentState++;
				try {
					
					targetImage.clear();
					targetImage
							.setImageBitmapReset(
									BitmapFactory
											.decodeStream(
													EffectImage.this.getContentResolver().openInputStream(
													Uri.fromFile(new File(
															ImageStudioActivity.filepath[ImageStudioActivity.CurrentState])))), true);
				} catch (OutOfMemoryError e) {
					Toast.makeText(EffectImage.this,
							"Your device is out of memory",
							Toast.LENGTH_SHORT).show();
				}
				System.gc();
			}
			Log.d("Test Redo", Integer.toString(ImageStudioActivity.CurrentState));
			} 
			catch (Exception e) 
			{
			}
			CheckButtons();
			dialog.dismiss();
		}
	}
	
	/**
	 * Saves a watermarked copy of the current step to the gallery off the UI thread. The failed
	 * flag is written in doInBackground and read in onPostExecute, which AsyncTask runs after the
	 * background step has finished.
	 */
	class SaveImage extends AsyncTask<Void, Void, Void>
	{
		boolean failed;
		@Override
		protected void onPreExecute() 
		{
			dialog = new ProgressDialog(EffectImage.this);
			dialog.setMessage("Saving...");
			dialog.setIndeterminate(true);
		    dialog.setCancelable(false);
		    dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			Bitmap temp = null;
			try {
			// A failed open leaves temp null; WaterMark then throws, the save is told as failed,
			// and nothing is recycled.
			temp = BitmapFactory.decodeStream(EffectImage.this.getContentResolver().openInputStream(Uri.fromFile(new File(ImageStudioActivity.filepath[ImageStudioActivity.CurrentState]))));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			try
			{
				// On success temp refers to the watermarked copy, and the recycle below applies to
				// that copy after saving. If WaterMark throws, temp still holds the decoded
				// source, and that bitmap is recycled instead.
				temp = WaterMark(temp);	
			    SubmissionStorage.saveImageToGallery("ImageStudio0000", temp);
			}
			catch(OutOfMemoryError e)
			{ failed = true; }
			catch(Exception o)
			{ failed = true; }
			if(temp != null)
				temp.recycle();
			System.gc();
			return null;
		}
		
		protected void onPostExecute(Void result)
		{	
			dialog.dismiss();
			if (failed)
				Toast.makeText(EffectImage.this, "The picture could not be saved", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Adds editBitmap to the history as a new step, using the same three cases as the crop step in
	 * doCrop. Unlike the crop step, it writes the file itself through saveTempImageToGallery under
	 * the name temp0. It runs in the background behind a progress dialog, so CurrentState and
	 * filepathSize change off the UI thread.
	 */
	class DoneTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute() 
		{
			dialog = new ProgressDialog(EffectImage.this);
			dialog.setMessage("Saving...");
			dialog.setIndeterminate(true);
		    dialog.setCancelable(false);
		    dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// history is full: drop the oldest state and shift the rest down
			if(ImageStudioActivity.CurrentState >= 4)
			{
				try{
				new File(ImageStudioActivity.filepath[0]).delete();
				} catch (IllegalArgumentException e) {
					        e.printStackTrace();
				}
				System.gc();
				for(int i = 0 ; i< ImageStudioActivity.filepathSize-1;i++)
				{
					ImageStudioActivity.filepath[i] = ImageStudioActivity.filepath[i+1];
				}
				// In the full case the index stays at 4, and the new file takes the freed last
				// slot.
				ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);		
			}
			else if(ImageStudioActivity.CurrentState+1 != ImageStudioActivity.filepathSize)
			{
				ImageStudioActivity.CurrentState++;
				for(int i = ImageStudioActivity.CurrentState ; i<= ImageStudioActivity.filepathSize -1;i++)
				{
					try{
						new File(ImageStudioActivity.filepath[i]).delete();
					} catch (IllegalArgumentException e) {
					        e.printStackTrace();
					}
					ImageStudioActivity.filepath[i]=null;
					System.gc();
				}
				ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
				// filepathSize becomes CurrentState + 1, so the redo steps just deleted can no
				// longer be reached.
				ImageStudioActivity.filepathSize = ImageStudioActivity.CurrentState+1;
			}
			else
			{
				ImageStudioActivity.CurrentState++;
				ImageStudioActivity.filepath[ImageStudioActivity.CurrentState] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
				// Appending moves the index and grows the count by one, which keeps CurrentState
				// equal to filepathSize - 1.
				ImageStudioActivity.filepathSize++;
			}
			Log.d("test",Integer.toString(ImageStudioActivity.CurrentState));
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
			// editBitmap is cleared once the file is written, dropping this class's reference to
			// the bitmap.
			dialog.dismiss();
			editBitmap = null;
			System.gc();
		}
	}
}
