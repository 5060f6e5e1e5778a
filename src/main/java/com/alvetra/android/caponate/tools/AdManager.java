/*
 * A single shared AdManager decodes ad entries from a stream and keeps only the Android ones. It
 * builds a black container that holds a tappable house banner image, then on each request swaps in
 * a fresh AdMob view whose id is picked at random, weighted by each entry's share. Calls must run
 * in the order decode, initAd, requestAd, because requestAd reads ads and adsLayout. The listener
 * callbacks hide the house banner once an ad arrives, or hide the AdMob view if loading fails.
 */
package com.alvetra.android.caponate.tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdManager implements AdListener
{
	static AdManager adManager;
	public ImageView vADDravero;
	public RelativeLayout adsLayout;
	public short h_ad;
	public AdView vADmob;
	public List<AdCode> ads;
	
	
	/**
	 * Lazily creates the shared instance on first call; there is no locking, so it is meant for
	 * the UI thread.
	 */
	public static AdManager getInstance()
	{
		if( adManager == null )
		{
			adManager = new AdManager();
		}
		return adManager;
	}
	
	//Decode n ad entries and keep the Android ones
	public void decode(DataInputStream dis) throws IOException 
	{	
		//create vector for ads
		ads = new ArrayList<AdCode>();
		AdCode code;
		
		// The entry count is one signed byte.
		byte nCodes = dis.readByte();  
		
		for(int i = 0; i < nCodes; i++)
		{
			// All four fields are read for every entry, even skipped ones, so the stream stays
			// aligned for the next entry.
			byte provider = dis.readByte();
			byte platform = dis.readByte();
			byte share = dis.readByte();
			String id = Util.getString(dis);
			
			if( platform == AdCode.ANDROID ){
				code = new AdCode(provider, platform, share, id);
				ads.add(code);
			}
		}
	}
	
	public void initAd()
	{
			//Calculate height for ad area
			h_ad = (short) ((SectionManager.instance.getDisplayWidth() * 107) / 640);
			
			//Prepare container for ad
			adsLayout = new RelativeLayout(SectionManager.instance.activity);
			adsLayout.setBackgroundColor(Color.BLACK);
			adsLayout.setWillNotDraw(false);
			
			//Own banner ad
			vADDravero = new ImageView( SectionManager.instance.activity);
			vADDravero.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			Bitmap bitmap = Util.loadImage("/admobincube");
			vADDravero.setImageBitmap(bitmap);
			vADDravero.setVisibility( View.VISIBLE );
			adsLayout.addView(vADDravero, new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT ) );
			
			//Open the advertised site on click
			vADDravero.setOnClickListener(new View.OnClickListener()
			{
	            public void onClick(View v)
	            {
	            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.adprovider.example"));
	 				SectionManager.instance.activity.startActivity(browserIntent);
	            }
	        });	
	}
	
	public void requestAd()
	{
		//AdMob Ad
		try{
			vADDravero.setVisibility( View.VISIBLE );
		}catch(Exception ex){
			//nothing
		}
		// Drops the previous AdMob view so repeated requests never stack views in the container.
		if( vADmob != null ){
			adsLayout.removeView(vADmob);
		}
		//No code for Android: our own banner only
		if( ads.isEmpty() ) return;
		String currentAdId = getAdId().id;
		vADmob = new AdView(SectionManager.instance.activity, AdSize.SMART_BANNER, currentAdId);
		adsLayout.addView(vADmob); //Add the AdMob view
		vADmob.loadAd(new AdRequest());
		vADmob.setAdListener(this);
	}
	/**
	 * Builds running totals of the shares and picks the first entry whose total reaches a roll
	 * from 0 to 99. For shares 30, 50, 20 the totals are 30, 80, 100, so a roll of 45 picks index
	 * 1. If the roll exceeds every total, index 0 is used, and an empty list throws.
	 */
	public AdCode getAdId(){
		List<Integer> shareRange = new ArrayList<Integer>();
		int AdSelected = 0;
		int share;
		int div = 0;
		
		for( int i = 0; i < ads.size(); i ++ ){ 
			if( i == 0 ){
				shareRange.add( (int) ads.get( i ).share );
			}else{
				div = shareRange.get(i-1);
				share = div + ads.get( i ).share;  
				shareRange.add( share );
			}
		}
		
		int dice = (int) ( Math.random() * 100 );
		
		for( int i = 0; i < shareRange.size(); i++ )
		{
			if(dice <= shareRange.get(i) ){
				AdSelected = i;
				break;
			}
		}
		
		return ads.get(AdSelected);
	}
	
	@Override
		public void onReceiveAd(Ad ad) {
			//When received, hide our own banner and place the ad at the bottom
			vADDravero.setVisibility( View.INVISIBLE );
			
			vADmob.layout( 0, 0, adsLayout.getWidth(), adsLayout.getHeight() );
	    	// Keeps the container's bottom edge fixed and shrinks it to the ad's height, so the ad
	    	// sits at the bottom.
	    	adsLayout.layout( 0, adsLayout.getBottom()-vADmob.getHeight(), adsLayout.getWidth(), adsLayout.getBottom() );
	    	adsLayout.invalidate();
		}
		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode)
		{
			vADmob.setVisibility( View.INVISIBLE );
		}
		@Override
		public void onDismissScreen(Ad arg0) {
		}
		@Override
		public void onLeaveApplication(Ad arg0) {
		}
		@Override
		public void onPresentScreen(Ad arg0) {
		}
		
		public class AdCode
		{
			public static final byte ANDROID = 0;
			public static final byte IOS = 1;
			public static final byte WINDOWS = 2;
			
			public static final byte ADMOB = 0;
			public static final byte ADCOLONY = 1;
			
			byte provider;
			byte platform;
			/**
			 * Weight in percentage points used by getAdId.
			 */
			byte share;
			String id;
			
			public AdCode(int provider, int platform, int share, String id){
				
				this.provider = (byte)provider;
				this.platform = (byte)platform;
				this.share = (byte)share;
				this.id = id;
			}
		}
}
