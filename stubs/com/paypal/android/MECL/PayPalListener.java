// Stand-in for the PayPal Mobile Express Checkout Library (com.paypal.android.MECL):
// the answer to a device reference token request.
package com.paypal.android.MECL;

public interface PayPalListener
{
	void couldNotFetchDeviceReferenceToken();

	void receivedDeviceReferenceToken(String token);
}
