// Stand-in for the AdMob legacy SDK (com.google.ads): banner sizes.
package com.google.ads;

public class AdSize
{
	// full width banner, height from the screen
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize()
	{
	}
}
