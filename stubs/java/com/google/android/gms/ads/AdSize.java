// Stand-in for Google Mobile Ads' AdSize: only the banner height that the placeholder uses.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize(50);
	final int height;

	AdSize(int height) {
		this.height = height;
	}
}
