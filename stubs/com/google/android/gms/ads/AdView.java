/*
 * Stand-in for the ad library's banner view (ad services are not rebuilt here). It shows a plain
 * placeholder banner in the extras' colours and, on loadAd, reports the ad loaded to the listener
 * set by then.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public class AdView extends TextView {
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setText("Ad");
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
	}

	public void setAdSize(AdSize adSize) {
		float density = getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (adSize.getWidth() * density));
		setMinimumHeight((int) (adSize.getHeight() * density));
	}

	/** No ad network answers here, so the unit id is not used. */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		for (AdMobExtras extras : adRequest.getNetworkExtras()) {
			String bg = extras.getExtras().getString("color_bg");
			String text = extras.getExtras().getString("color_text");
			if (bg != null) setBackgroundColor(Color.parseColor("#" + bg));
			if (text != null) setTextColor(Color.parseColor("#" + text));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adListener != null) adListener.onAdLoaded();
			}
		});
	}
}
