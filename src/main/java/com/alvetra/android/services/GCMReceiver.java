/*
 * Broadcast receiver for GCM messages that names the intent service class the library should
 * start.
 */
package com.alvetra.android.services;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

	  @Override
	  protected String getGCMIntentServiceClassName(Context context) {
	    return "com.alvetra.android.services.GCMIntentService";
	  }

}
