package zenvara.ImageStudio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that shows its bitmap fitted to the view. A double tap zooms in around the tapped
 * point and the next one goes back to fit, the scale eased with Cubic.easeOut. A single tap shows
 * the edit screen's bars again once its timer has hidden them.
 */
public class ImageViewTouch extends ImageView implements IDisposable {

	static final float ZOOM = 2f;
	static final float DURATION = 300f;

	/**
	 * mBaseMatrix fits the bitmap to the view; mSuppMatrix holds only the zoom, so getScale reads
	 * 1 at fit.
	 */
	Matrix mBaseMatrix = new Matrix();
	Matrix mSuppMatrix = new Matrix();
	Bitmap mBitmap;
	GestureDetector mGestureDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true here is what lets the detector go on to report the taps.
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom above fit goes back to 1; otherwise it zooms to ZOOM.
				zoomTo(getScale() > 1f ? 1f : ZOOM, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (EffectImage.isHidden) {
					EffectImage.Toplayout.setVisibility(View.VISIBLE);
					EffectImage.Bottomlayout.setVisibility(View.VISIBLE);
					EffectImage.isHidden = false;
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Shows the bitmap fitted to the view; reset discards any zoom.
	 */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		mBitmap = bitmap;
		setImageBitmap(bitmap);
		if (reset)
			mSuppMatrix.reset();
		fit();
	}

	public void clear() {
		mBitmap = null;
		setImageBitmap(null);
		mSuppMatrix.reset();
	}

	public void dispose() {
		clear();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The view has no size before layout, so the fit is redone on every layout.
		fit();
	}

	public float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	void fit() {
		mBaseMatrix.reset();
		// Before layout or without a bitmap the base stays identity.
		if (mBitmap != null && getWidth() > 0 && getHeight() > 0)
			mBaseMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		update();
	}

	void update() {
		Matrix m = new Matrix(mBaseMatrix);
		m.postConcat(mSuppMatrix);
		setImageMatrix(m);
	}

	/**
	 * Animates the scale to target, keeping the point (centerX, centerY) of the view in place.
	 */
	void zoomTo(final float target, final float centerX, final float centerY) {
		final float start = getScale();
		final long startTime = SystemClock.uptimeMillis();
		post(new Runnable() {
			public void run() {
				// Clamped so the last frame lands exactly on the target scale.
				float time = Math.min(DURATION, SystemClock.uptimeMillis() - startTime);
				float scale = Cubic.easeOut(time, start, target - start, DURATION);
				// Scales by the ratio to the current scale rather than setting it, so the tapped
				// point stays put; e.g. from 1.5 to 1.8 the step is 1.2.
				float step = scale / getScale();
				mSuppMatrix.postScale(step, step, centerX, centerY);
				if (time < DURATION)
					postDelayed(this, 16);
				else if (target == 1f)
					mSuppMatrix.reset();
				update();
			}
		});
	}
}
