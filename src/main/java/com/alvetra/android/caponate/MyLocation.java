/*
 * Gets the device's position from the system location service. It can return a cached fix at once,
 * or register this listener for updates on every enabled provider except the passive one. Each new
 * fix is stored and passed to SectionManager.gotLocation. Status messages go to the loader handler
 * as SHOW_TOAST messages.
 */
package com.alvetra.android.caponate;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.alvetra.android.caponate.tools.MessageManager;

import java.util.List;

public class MyLocation implements LocationListener {

	LocationManager locationManager;
	Location location;	// last fix received
	
	public MyLocation(Activity activity) {
		locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
	}
	
	// best last known fix: GPS, then network
	public Location getLastKnownLocation() {
		// Returns null when neither GPS nor network has a cached fix.
		Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(last == null) last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return last;
	}
	
	// starts (or refreshes) the updates of the enabled providers
	public void getLocation() {
		// Passing true lists only the providers that are currently enabled.
		List<String> providers = locationManager.getProviders(true);
		boolean enabled = false;
		for(String provider : providers) {
			// the passive provider gives no fixes of its own
			if(provider.equals(LocationManager.PASSIVE_PROVIDER)) continue;
			// on the main looper: the load thread never loops
			locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			enabled = true;
		}
		if(!enabled) showMessage(MessageManager.getInstance().getGPSDisabled());
		else if(location == null) showMessage(MessageManager.getInstance().getWaitingLocationMessage());
	}
	
	void showMessage(String text) {
		Message msg = new Message();
		msg.what = SectionManager.SHOW_TOAST;
		Bundle bundle = new Bundle();
		bundle.putString("message", text);
		msg.setData(bundle);
		// Posted as a Message so the handler shows the text, whichever thread calls this.
		SectionManager.instance.loader_handler.sendMessage(msg);
	}
	
	public void onLocationChanged(Location location) {
		// Runs on the main looper given at registration and keeps the newest fix from any
		// provider.
		this.location = location;
		SectionManager.instance.gotLocation(location);
	}
	
	public void onProviderDisabled(String provider) {
	}
	
	public void onProviderEnabled(String provider) {
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
