/* Stand-in for the ad library's AdRequest (ad services are not rebuilt here): holds the network extras. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
	private final List<AdMobExtras> extras;

	private AdRequest(List<AdMobExtras> extras) {
		this.extras = extras;
	}

	public List<AdMobExtras> getNetworkExtras() {
		return extras;
	}

	public static final class Builder {
		private final List<AdMobExtras> extras = new ArrayList<AdMobExtras>();

		public Builder addNetworkExtras(AdMobExtras networkExtras) {
			extras.add(networkExtras);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new ArrayList<AdMobExtras>(extras));
		}
	}
}
