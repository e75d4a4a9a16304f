// Stand-in for the Google Mobile Ads SDK's InterstitialAd (not served by any registry):
// no network; show() only logs and closes the ad at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	private String adUnitId;
	private AdListener adListener = new AdListener();
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		// Set at once with no request; the SDK loads asynchronously and can fail.
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		Log.i("InterstitialAd", "Stand-in shows no interstitial ad " + adUnitId);
		loaded = false;
		adListener.onAdClosed();
	}
}
