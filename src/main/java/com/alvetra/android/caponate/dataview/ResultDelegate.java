/*
 * Stores the PayPal device reference token from PayPalListener callbacks in the static
 * PayPalManager.deviceReferenceToken field, or null when fetching fails.
 */
package com.alvetra.android.caponate.dataview;

import com.alvetra.android.caponate.tools.PayPalManager;
import com.paypal.android.MECL.PayPalListener;

import java.io.Serializable;

public class ResultDelegate implements PayPalListener, Serializable {

	private static final long serialVersionUID = 1L;


	public ResultDelegate() {
	}
	
	@Override
	public void couldNotFetchDeviceReferenceToken() 
	{
		// Failure also discards any token saved by an earlier successful callback.
		PayPalManager.deviceReferenceToken = null;
		
	}

	@Override
	public void receivedDeviceReferenceToken(String token) 
	{
		PayPalManager.deviceReferenceToken = token;
		
	}	
}
