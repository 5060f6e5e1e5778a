// Stand-in for Google Analytics for Android v1 (com.google.android.apps.analytics): sends
// nothing; it keeps the session, the page views and the events it is given, for tests to read.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalyticsTracker
{
	private static GoogleAnalyticsTracker instance;

	public String accountId;
	public int dispatchPeriod;
	public boolean sessionStarted;
	public final List<String> pageViews = Collections.synchronizedList(new ArrayList<String>());
	// each event as {category, action, label, value}
	public final List<String[]> events = Collections.synchronizedList(new ArrayList<String[]>());

	public static GoogleAnalyticsTracker getInstance()
	{
		if (instance == null)
			instance = new GoogleAnalyticsTracker();
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context)
	{
		this.accountId = accountId;
		this.dispatchPeriod = dispatchPeriod;
		sessionStarted = true;
	}

	public void stopSession()
	{
		sessionStarted = false;
	}

	public void trackEvent(String category, String action, String label, int value)
	{
		events.add(new String[] { category, action, label, String.valueOf(value) });
	}

	public void trackPageView(String pageUrl)
	{
		pageViews.add(pageUrl);
	}
}
