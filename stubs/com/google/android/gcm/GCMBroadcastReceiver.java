// Stand-in for the GCM client library (com.google.android.gcm): the app's receiver of GCM
// broadcasts; it hands each one to the intent service getGCMIntentServiceClassName names.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Intent service = new Intent(intent);
		service.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(service);
	}

	protected String getGCMIntentServiceClassName(Context context)
	{
		return context.getPackageName() + ".GCMIntentService";
	}
}
