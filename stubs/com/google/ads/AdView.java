// Stand-in for the AdMob legacy SDK (com.google.ads): a banner view that asks for no real ad.
// loadAd answers later on the main thread, as the network would: a "Test Ad" label and
// onReceiveAd, or onFailedToReceiveAd(INVALID_REQUEST) when there is no ad unit id.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout implements Ad
{
	private final String adUnitId;
	private AdListener adListener;

	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest adRequest)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (adListener == null)
					return;
				if (adUnitId == null)
				{
					adListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.INVALID_REQUEST);
					return;
				}
				TextView label = new TextView(getContext());
				label.setText("Test Ad");
				label.setTextColor(Color.WHITE);
				label.setGravity(Gravity.CENTER);
				addView(label, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				adListener.onReceiveAd(AdView.this);
			}
		});
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}
}
