// Stand-in for the GCM client library (com.google.android.gcm): plays both the library and the
// GCM service. The registration id and the "registered on server" flag live in the app's
// SharedPreferences; register/unregister answer with the REGISTRATION broadcast GCM would send,
// which the app's GCMBroadcastReceiver turns into a call of its intent service.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar
{
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar()
	{
	}

	public static void checkDevice(Context context)
	{
		// the stand-in is the GCM service, so every device has it
	}

	public static void checkManifest(Context context)
	{
		// nothing to check: the stand-in delivers to the app's own receiver
	}

	public static String getRegistrationId(Context context)
	{
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds)
	{
		// GCM hands out a new registration id
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, "APA91b" + UUID.randomUUID().toString().replace("-", ""));
		context.sendBroadcast(intent);
	}

	public static void unregister(Context context)
	{
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static boolean isRegisteredOnServer(Context context)
	{
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag)
	{
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	public static void onDestroy(Context context)
	{
		// the stand-in keeps no receiver registered
	}

	static void setRegistrationId(Context context, String regId)
	{
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
