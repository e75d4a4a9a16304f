// Stand-in for the Google Mobile Ads SDK's AdView (not served by any registry):
// a plain grey banner-sized strip that loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFBDBDBD);
		setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	/**
	 * Does nothing here; the SDK requests and shows an ad.
	 */
	public void loadAd(AdRequest adRequest) {
	}
}
