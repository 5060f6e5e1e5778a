// Stand-in for the PayPal Mobile Express Checkout Library (com.paypal.android.MECL): billing,
// so it answers unpaid. No device reference token is ever given (the listener hears
// couldNotFetchDeviceReferenceToken), and the library never pays anything.
package com.paypal.android.MECL;

import android.content.Context;

public class PayPal
{
	private static PayPal instance;
	private boolean libraryInitialized;

	public static PayPal getInstance()
	{
		if (instance == null)
			instance = new PayPal();
		return instance;
	}

	public static PayPal fetchDeviceReferenceTokenWithAppID(Context context, String appID, int server, PayPalListener listener)
	{
		PayPal payPal = getInstance();
		payPal.libraryInitialized = true;
		listener.couldNotFetchDeviceReferenceToken();
		return payPal;
	}

	public boolean isLibraryInitialized()
	{
		return libraryInitialized;
	}

	public void setLanguage(String language)
	{
	}

	public CheckoutButton getCheckoutButton(Context context, int style, int textType)
	{
		return new CheckoutButton(context);
	}
}
