/*
 * Receives the GCM callbacks for the app. A new registration id goes, together with the app id
 * from SectionManager, to GCMManager.registerDevice. An unregistration clears the
 * registered-on-server flag, and errors are only logged. Each message shows a notification with
 * the app's icon and label and the message extra as its text, and touching it opens the app's App
 * activity.
 */
package com.alvetra.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.tools.GCMManager;

public class GCMIntentService extends GCMBaseIntentService
{
	static final String CHANNEL_ID = "notifications";
	
	public GCMIntentService()
	{
		// The sender id is read from GCMManager's singleton each time the service object is
		// created.
		super(GCMManager.getInstance().getProjectID());
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		Log.i("GCMIntentService", "Device registered: " + registrationId);
		GCMManager.registerDevice(context, SectionManager.instance.app_id, registrationId, null, null);
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		Log.i("GCMIntentService", "Device unregistered: " + registrationId);
		GCMRegistrar.setRegisteredOnServer(context, false);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		String message = intent.getStringExtra("message");
		Log.i("GCMIntentService", "Received message: " + message);
		
		//Open the app when the notification is touched
		Intent notificationIntent = new Intent(context, com.dravero.android.sc_WYU12.app_72997.App.class);
		// CLEAR_TOP together with SINGLE_TOP brings an App activity that is already open to the
		// front and hands it the intent, instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android 8.0 a notification needs a channel; creating an existing channel id again
		// keeps the user's settings for it, so doing this for each message does no harm.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, 
					context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(context.getApplicationInfo().icon)
			.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
			.setContentText(message)
			.setContentIntent(pendingIntent)
			.setAutoCancel(true);
		// Every message uses id 0, so a new message replaces the notification still showing
		// instead of adding another.
		notificationManager.notify(0, builder.build());
	}
	
	@Override
	protected void onError(Context context, String errorId)
	{
		Log.e("GCMIntentService", "Received error: " + errorId);
	}
}
