/*
 * Full-screen activity that reads the AR camera settings from its launch intent's extras and
 * builds an ARCameraView. When an image is given, the view shows an overlay image taken from
 * SectionManager's resource table. Only the buttons those settings allow are turned on. onCreate
 * must read the extras before building the view, because the image index decides which constructor
 * is used. The back key is handed to SectionManager.back() when a manager instance exists.
 */
package com.alvetra.android.caponate.section;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alvetra.android.ar.ARCameraView;
import com.alvetra.android.ar.ARSurfaceView;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.resource.ResourceImage;

public class ARCameraActivity extends Activity {
	
	/**
	 * Starting values until onCreate copies the extras; an id_image below zero means the camera
	 * runs without an overlay image.
	 */
	boolean allow_photos = false;
	boolean allow_rotation = false;
	boolean allow_zooming = false;
	boolean allow_movement = false;
	short id_image = -1;
	byte horizontal = -1;
	byte vertical = -1;
	short width = -1;
	
	private ARSurfaceView mySurfaceView;
	private ImageView plus, minus, movement, reset, photo, rotateR, rotateL;
	 private Bundle bundle;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The keys must match those put by ARCameraSection.loadView; a missing key gives the
        // type's default (false or 0), not the -1 set on the field.
        bundle = getIntent().getExtras();
        allow_photos = bundle.getBoolean("allow_photos");
        allow_rotation = bundle.getBoolean("allow_rotation");
        allow_zooming = bundle.getBoolean("allow_zooming");
        allow_movement = bundle.getBoolean("allow_movement");
        id_image = bundle.getShort("id_image");
        horizontal = bundle.getByte("horizontal");
        vertical = bundle.getByte("vertical");
        width = bundle.getShort("width");
        
        ARCameraView cv;
        // A non-negative id indexes SectionManager.instance.resources, and that slot must hold a
        // ResourceImage for the cast to succeed; width and the two position bytes are passed
        // through as read.
        if(id_image>=0)
        {
        	cv = new ARCameraView(this,(ResourceImage)SectionManager.instance.resources[id_image],width,horizontal,vertical);
        	cv.setButtonVisibility(ARCameraView.BUTTON_MOVE_INACTIVE, true);
        }
        else
        	cv = new ARCameraView(this);
        
        // Zoom and rotation each turn on the reset button, so reset shows if either one is
        // allowed.
        if(allow_zooming)
        {
        	cv.setButtonVisibility(ARCameraView.BUTTON_MINUS, true);
        	cv.setButtonVisibility(ARCameraView.BUTTON_PLUS, true);
        	cv.setButtonVisibility(ARCameraView.BUTTON_RESET, true);
        	
        }
        // Rotation also shows the inactive move button, the same one shown whenever an image is
        // present.
        if(allow_rotation)
        {

        	cv.setButtonVisibility(ARCameraView.BUTTON_ROTATE_LEFT, true);
        	cv.setButtonVisibility(ARCameraView.BUTTON_ROTATE_RIGHT, true);
        	cv.setButtonVisibility(ARCameraView.BUTTON_RESET, true);
        	cv.setButtonVisibility(ARCameraView.BUTTON_MOVE_INACTIVE, true);
        	
        }
        if(allow_photos)
        {

        	cv.setButtonVisibility(ARCameraView.BUTTON_PHOTO, true);
        	
        	
        }
        // load runs last, after every button visibility is set, and receives the full display size
        // in pixels.
        cv.load(getWindowManager().getDefaultDisplay().getWidth(),getWindowManager().getDefaultDisplay().getHeight());
        
    }
	
	 @Override
	    protected void onResume() {
	        super.onResume(); 
	    }

	    @Override
	    protected void onPause() {
	        super.onPause(); 
	    }
	    
	    
	    private boolean movement_mode = false;
	    private String action = "";
	     
	    /**
	     * Maps hardware keys to actions
	     */
	    public boolean onKeyDown(int keyCode, KeyEvent event) 
	    {
	        //Allow "super" detect keys
	        super.onKeyDown(keyCode, event);
	        
	        // Only the back key is reported as consumed; every other key returns false whatever
	        // super.onKeyDown did with it.
	        boolean consumed = false;
	        
	        if (keyCode ==  KeyEvent.KEYCODE_BACK)
	        {                    	
	        	// The guard skips navigation when no SectionManager exists, but the key still
	        	// counts as consumed.
	        	if(SectionManager.instance!=null)
	        		SectionManager.instance.back();
	        	consumed = true;
	        }
	        
	        return consumed;
	
	 }	
	
}
