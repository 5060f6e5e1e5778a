/*
 * Holds one static Google Analytics tracker. start opens a session that dispatches every 60
 * seconds; getInstance creates the tracker without starting a session. The tracking methods do
 * nothing until the tracker is set.
 */
package com.alvetra.android.caponate.tools;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.alvetra.android.util.Util;

public class TrackManager {

	public static GoogleAnalyticsTracker tracker;
	
	public static void start(String id, Context context){
		
		System.out.println("GOOGLE ANALYTICS:" + id);
				
		tracker = GoogleAnalyticsTracker.getInstance();
		
		tracker.startNewSession(id, 60, context);
	}
	
	public static GoogleAnalyticsTracker getInstance(){
		
		if(tracker == null){
			tracker = GoogleAnalyticsTracker.getInstance();
		}
		return tracker;
	}
	
	public static void stop(){

		if(tracker != null){
			
			tracker.stopSession();			
		}
	}
	
	public static void trackEvent(String category, String action, String label, int value){
		
		if(tracker != null){

			tracker.trackEvent(category, action, label, value);
		}
	}
	
	/**
	 * Loads titles on a new thread and reports the title at index id, e.g. id 2 with titles Home,
	 * Shop, News gives "/Section/News". An out-of-range id reports nothing; if no titles load, the
	 * numeric id is used.
	 */
	public static void trackSectionView(final int id){
		
		if(tracker != null){
			
			Thread thread = new Thread(){
				public void run(){
					String[] titles = Util.loadLines("section.title");
					
					if(titles != null){
						if(id >= 0 && id < titles.length)tracker.trackPageView("/Section/" + titles[id]);
						for(int i = titles.length - 1; i >= 0; i--)titles[i] = null;
						System.gc();
					}else{
						tracker.trackPageView("/Section/" + id);
					}
				}
			};
			thread.start();			
		}
	}
	
	public static void trackDataViewView(String data_view){
		
		if(tracker != null){
			
			tracker.trackPageView("/DataView/" + data_view);
		}
	}
}
