/*
 * A map-capable activity that hands its lifecycle and input to a caponate App instance, which
 * onCreate creates and keeps in a static field. Key, touch and route queries return false while
 * that field is null. Menu preparation goes to the current SectionManager command, and regaining
 * window focus clears the current section's endingSection flag. onDestroy cancels any pending GCM
 * registration task before calling GCMRegistrar.onDestroy.
 */
package com.dravero.android.sc_WYU12.app_72997;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.maps.MapActivity;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.tools.GCMManager;

public class App extends MapActivity {

	public static com.alvetra.android.caponate.App caponate;
	public static Activity app;
	    
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
    	
    	// The instance is built around this activity and must exist before key, touch and route
    	// calls can reach it.
    	caponate = com.alvetra.android.caponate.App.createInstance(this);
    	caponate.onCreate(savedInstanceState);
	}

    public boolean onCreateOptionsMenu(Menu menu){
    	super.onCreateOptionsMenu(menu);
    	return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu){
    	
    	super.onPrepareOptionsMenu(menu);

    	if(SectionManager.instance != null && SectionManager.instance.cmd != null)
        	return SectionManager.instance.cmd.prepareMenu(menu);
    	
    	// Returning false keeps the options menu from showing when no section command is active.
    	return false;
    }
   
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	
    	if(caponate == null) return false;

    	// Default framework handling runs only when caponate does not consume the key.
    	if(caponate.onKeyDown(keyCode, event) == true){
    		return true;
    	}else{
    		return super.onKeyDown(keyCode, event);
    	}

    }
    
    public boolean onTouchEvent(MotionEvent event){
    	
    	// The framework result is discarded, so caponate alone decides whether the touch is
    	// consumed.
    	super.onTouchEvent(event);
    	
    	if(caponate == null) return false;
    	
    	return caponate.onTouchEvent(event);
    }
    
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    }
    
    public void onWindowFocusChanged(boolean hasFocus){

    	if(hasFocus == true){
    		if(SectionManager.instance != null && SectionManager.instance.section != null){
    			SectionManager.instance.section.endingSection = false;
    		}
    	}
    	
    	super.onWindowFocusChanged(hasFocus);
    }
    
    protected boolean isRouteDisplayed(){
    	if(caponate == null) return false;
    	return caponate.isRouteDisplayed();
    }

    @Override
    protected void onDestroy() {
    	
    	// cancel(true) may interrupt a registration that is still running.
    	if(GCMManager.getInstance().mRegisterTask != null)
   			GCMManager.getInstance().mRegisterTask.cancel(true);
   	 	GCMRegistrar.onDestroy(this);
    	super.onDestroy();
    }
}
