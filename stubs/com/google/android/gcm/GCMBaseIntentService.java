// Stand-in for the GCM client library (com.google.android.gcm): the app's intent service base;
// it turns the GCM intents into the four callbacks and keeps the registration id.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	/**
	 * Sender ids are ignored here, unlike the GCM library, which keeps them.
	 */
	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action))
		{
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			if (registrationId != null)
			{
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			}
			else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null)
			{
				String oldRegistrationId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldRegistrationId);
			}
			else
			{
				// Errors go straight to onError, unlike the library, which retries
				// SERVICE_NOT_AVAILABLE first.
				onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
			}
		}
		else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action))
		{
			onMessage(context, intent);
		}
	}
}
