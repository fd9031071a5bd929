package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view, which can't be had here: a plain View that a layout can
 * hold. loadAd shows no ad.
 */
public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Requests no ad, unlike the SDK.
	 */
	public void loadAd(AdRequest request) {
	}
}
