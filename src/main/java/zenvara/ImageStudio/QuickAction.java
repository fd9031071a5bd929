package zenvara.ImageStudio;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup list of ActionItems shown beside a button: show() puts it above the anchor, show2()
 * below it. Tapping an item reports its position and id and closes the popup unless the item is
 * sticky; every close is reported to the OnDismissListener.
 */
public class QuickAction implements PopupWindow.OnDismissListener {

	PopupWindow mWindow;
	View mRootView;
	LinearLayout mTrack;
	OnActionItemClickListener mItemClickListener;
	OnDismissListener mDismissListener;

	/**
	 * orientation is LinearLayout's: LinearLayout.VERTICAL lists the items one under another.
	 */
	public QuickAction(Context context, int orientation) {
		mRootView = LayoutInflater.from(context).inflate(R.layout.popup_vertical, null);
		mTrack = (LinearLayout) mRootView.findViewById(R.id.tracks);
		mTrack.setOrientation(orientation);
		// The last argument makes the window focusable, so it takes key presses such as Back.
		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// PopupWindow needs a background to close on outside touches; a transparent one keeps the
		// look.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setOutsideTouchable(true);
		// Every close, by item, outside touch or Back, passes through onDismiss.
		mWindow.setOnDismissListener(this);
	}

	public void addActionItem(final ActionItem action) {
		TextView item = (TextView) LayoutInflater.from(mRootView.getContext()).inflate(R.layout.action_item_vertical, mTrack, false);
		item.setText(action.title);
		// The index is fixed when the item is added, so items must only ever be appended.
		final int pos = mTrack.getChildCount();
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener runs before the dismiss, while the popup is still showing.
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(QuickAction.this, pos, action.actionId);
				if (!action.isSticky())
					dismiss();
			}
		});
		mTrack.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	/** Shows the list above the anchor. */
	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// The window has no size yet, so the content is measured to place its bottom edge on the
		// anchor's top.
		mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1] - mRootView.getMeasuredHeight());
	}

	/** Shows the list below the anchor. */
	public void show2(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	@Override
	public void onDismiss() {
		if (mDismissListener != null)
			mDismissListener.onDismiss();
	}

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}
}
