// Stand-in for Google Mobile Ads' AdView (not served by any registry here): a plain, visible
// banner placeholder. Nothing is loaded or sent.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context) {
		super(context);
		setText("Ad banner");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdSize(AdSize size) {
		setHeight((int) (size.height * getResources().getDisplayMetrics().density));
	}

	public void setAdUnitId(String id) {
	}

	public void loadAd(AdRequest request) {
	}
}
