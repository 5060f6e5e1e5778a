// Stand-in for the PayPal Mobile Express Checkout Library (com.paypal.android.MECL): billing,
// so it answers unpaid. No device reference token is ever given (the listener hears
// couldNotFetchDeviceReferenceToken) unless a test hands one out with setDeviceReferenceToken;
// the library itself never pays anything.
package com.paypal.android.MECL;

import android.content.Context;

public class PayPal
{
	private static PayPal instance;
	private static String deviceReferenceToken;
	private boolean libraryInitialized;
	private String language;

	public static PayPal getInstance()
	{
		if (instance == null)
			instance = new PayPal();
		return instance;
	}

	// for tests only: the token the next fetch hands out
	public static void setDeviceReferenceToken(String token)
	{
		deviceReferenceToken = token;
	}

	public static PayPal fetchDeviceReferenceTokenWithAppID(Context context, String appID, int server, PayPalListener listener)
	{
		PayPal payPal = getInstance();
		payPal.libraryInitialized = true;
		if (deviceReferenceToken == null)
			listener.couldNotFetchDeviceReferenceToken();
		else
			listener.receivedDeviceReferenceToken(deviceReferenceToken);
		return payPal;
	}

	public boolean isLibraryInitialized()
	{
		return libraryInitialized;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public CheckoutButton getCheckoutButton(Context context, int style, int textType)
	{
		return new CheckoutButton(context);
	}
}
