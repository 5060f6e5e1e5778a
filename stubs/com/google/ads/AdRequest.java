// Stand-in for the AdMob legacy SDK (com.google.ads): a request for one ad.
package com.google.ads;

public class AdRequest
{
	public enum ErrorCode
	{
		INVALID_REQUEST
	}

	public AdRequest()
	{
	}
}
