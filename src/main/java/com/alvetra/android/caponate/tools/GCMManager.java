package com.alvetra.android.caponate.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GCMManager
{
	static GCMManager gcmManager;
	public static final int MAX_ATTEMPTS = 5;
	static String serverURL;
	InputStream is;
	String projectID = null;
	public AsyncTask<Void, Void, Void> mRegisterTask;
	
	public static GCMManager getInstance()
	{
		if( gcmManager == null ){
			gcmManager = new GCMManager();
		}
		return gcmManager;
	}
	
	public boolean hasNotifications(DataInputStream dis)
	{
		serverURL = Util.getString(dis);
		
		if(serverURL != null)
			projectID = Util.getString(dis);
		
		if(projectID != null)
			return true;
		else
			return false;
	}
	
	
	public static HttpResponse registerDevice(Context context, String app_id, 
		    String regId, String username, String password)
	{
		//Register the registration id on the server
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = null;
		
		if(username != null && password != null)
			((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(
	            new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
	            new UsernamePasswordCredentials(username, password));
		
		HttpPost postMethod = new HttpPost("http://" + serverURL + "/api/registrations");
		
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			
			//Prepare params as json in string
			String dataString = "{idApp:" + app_id + ",token:\"" + regId + "\",platform:\"android\"}";
			nameValuePairs.add(new BasicNameValuePair("op", "add"));
			nameValuePairs.add(new BasicNameValuePair("data", dataString));
			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			 // Once GCM returns a registration id, we need to register on our server
			 // As the server might be down, we will retry it a couple
			 // times.
	        for (int i = 1; i <= MAX_ATTEMPTS; i++)
	        {
	            Log.d("GCMManager", "Attempt #" + i + " to register");
	            
	            try
	            {
		            //Execute request
		            response = httpClient.execute(postMethod);
		            String statusCode = String.valueOf(response.getStatusLine().getStatusCode());
		            Log.i("LOG", "STATUS CODE: " + statusCode);
		            
		            //If we were able to register our registration_id on our server
		            //save the result in GCMRegistrar, so the next time we don't need to do this all
		            //again
		            if ( statusCode.equals("200") ) 
		            {
		                GCMRegistrar.setRegisteredOnServer(context, true);		                
		                Log.d("GCMManager", "Succesfully registered on server");
		                return response;
		            }
	            }
	            catch(Exception e)
	            {
	            	e.printStackTrace();
	            }
	        }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return response;
	}
	
	public String getProjectID()
	{
		return projectID;
	}
	
	/**
	 * Initialize GCM component
	 */
	public void initGCM()
	{
		//Make sure the device supports GCM and the manifest has the
		//REGISTRATION permission
		GCMRegistrar.checkDevice(SectionManager.instance.activity);
		GCMRegistrar.checkManifest(SectionManager.instance.activity);
		
		//If we already have a valid registration id, get it
		final String regId = GCMRegistrar.getRegistrationId(SectionManager.instance.activity);
		
		//If the registration id is empty => not registered.
		//Register it
		if(regId.equals(""))
		{
			GCMRegistrar.register(SectionManager.instance.activity, projectID);
		}
		else 
		{
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(SectionManager.instance.activity)) 
			{
				// Skips registration.
				Log.w("GCMManager", "Device is already registered.");
			} 
			else 
			{
				// Try to register again, but not in the UI thread.
				final Context context = SectionManager.instance.activity;
				mRegisterTask = new AsyncTask<Void, Void, Void>() 
				{
					@Override
					protected Void doInBackground(Void... params) 
					{
						HttpResponse response = registerDevice(context, SectionManager.instance.app_id,
								regId, null, null);
						
						//If the server did not accept the registration, unregister
						if (response == null
								|| !String.valueOf(response.getStatusLine().getStatusCode()).equals("200")) 
						{
							GCMRegistrar.unregister(context);
						}
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) 
					{
						mRegisterTask = null;
					}
				};
				
				//Execute in the background
				mRegisterTask.execute(null, null, null);
			}
		}
	}
}
