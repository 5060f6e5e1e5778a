/*
 * Map overlay that keeps its own list of OverlayItems and tracks one selected item. It reports
 * taps, clicks, drags and redraws to a Handler as Message codes. Items are found either by the
 * integer in their title or by identity. Each add or clear calls populate, so ItemizedOverlay
 * re-reads size and createItem. onTouchEvent tells a click from a drag by a 15-pixel threshold
 * from the press point, then always passes the event on to the base class.
 */
package com.alvetra.android.caponate.section;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	
	/**
	 * Codes sent in Message.what to the handler.
	 */
	public final static byte MSG_ONTAP = 1;
	public final static byte MSG_ONTOUCH = 2;
	public final static byte MSG_ONDRAW = 3;
	public final static byte MSG_ONCLICK = 4;
	public final static byte MSG_ONMOVE = 5;
	
	/**
	 * Stays null until selectItem or onTap sets it; draw and getItemCoordinates skip work while it
	 * is null.
	 */
	OverlayItem selectedItem;
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	Handler handler;
	
	float press_x;
	float press_y;
	boolean drag;
	
	public CustomItemizedOverlay(Drawable defaultMarker, Handler h) {
	      // boundCenterBottom anchors each marker's bottom centre on its map point.
	      super(boundCenterBottom(defaultMarker));	     
	      handler = h;
	}
    
    @Override
    protected OverlayItem createItem(int i) {
      return mOverlays.get(i);
    }

    @Override
    public int size() {
      return mOverlays.size();
    }
    
    public void selectItem(int index)
    {
    	// An out-of-range index is ignored and leaves the selection unchanged.
    	if(index>=0 && index < size())
    	{
    		selectedItem = getItemWithoutBug(index);
    	}
    }    
    
    //Finds the item whose title holds the given index
    public OverlayItem getItemWithoutBug(int index)
    {
    	// Every title checked must parse as an integer, or parseInt throws. When nothing matches,
    	// the first item is returned, which throws on an empty list.
    	for(int i=0;i<mOverlays.size();i++)
    	{
	    	if(Integer.parseInt(mOverlays.get(i).getTitle())==index)
	    			return mOverlays.get(i);
    	}
    	//Invalid item return first
    	return mOverlays.get(0);
    }
    
   //Get item position without bug
    public int getItemPositionWithoutBug(OverlayItem item)
    {
    	// Compares by identity, not equals, and returns -1 when the item is absent.
    	for(int i=0;i<mOverlays.size();i++)
    	{
	    	if(mOverlays.get(i)==item)
	    			return i;
    	}
    	//Item not found
    	return -1;
    }    
    

    public GeoPoint getItemCoordinates()
    {
    	return selectedItem==null?null:selectedItem.getPoint();
    }
    
    public void addOverlay(OverlayItem overlay) {
      mOverlays.add(overlay);
      // populate must follow each change to the list so the base class sees the new size.
      populate();
    }
    
    public void addOverlay(OverlayItem overlay,Drawable customMarker) {
    	overlay.setMarker(customMarker);
        mOverlays.add(overlay);
        populate();
      }

    @Override
    public void draw(Canvas canvas, MapView map, boolean shadow)
    {
    	super.draw(canvas, map, shadow);
    	
    	// The message is sent on every draw call, including the shadow pass, with the selected
    	// point as its object.
    	if(handler!=null && selectedItem!=null)//Don't do when it has no position
    	{    		
    		Message msg = new Message();
			msg.what = MSG_ONDRAW;
			msg.obj = selectedItem.getPoint();// pass the location more easily
			handler.sendMessage(msg);
    	}
    }
    
    //Taps the currently selected item
    protected boolean onTap() 
    { 
        // Taps the currently selected item by finding its position through getItem; this returns
        // false when nothing is selected or the item is not found.
        boolean ret = false;
        
        for(int i=size()-1;i>=0;i--)
        {
	        if(selectedItem == getItem(i))
	        {
	        	ret = onTap(i);
	        	break;
	        }
        }
        
        return ret; 
    }
    
    protected boolean onTap(int index) 
    {
    	boolean ret = true;
    	try
    	{
    		selectedItem = mOverlays.get(index);
    		//Notify handler
    		if(handler!=null)
        	{
	    	    	Message msg = new Message();
					msg.what = MSG_ONTAP;
					// Every tapped item must be a CustomOverlayItem. A failed cast is caught and
					// returns false, with selectedItem already changed to the tapped item.
					msg.arg1=((CustomOverlayItem)selectedItem).id;
					msg.obj = selectedItem;
					handler.sendMessage(msg);
        	}
    	}catch(Exception e){ret = false;e.printStackTrace();}
        return ret;
      }
    
    public boolean onTouchEvent(MotionEvent event, MapView mapView) 
    {
    	boolean ret = false;
    	try
    	{
    		float x = event.getX();
	        float y = event.getY();
	        switch(event.getAction())
	        {
	        
	        	case MotionEvent.ACTION_DOWN:
	        		press_x = event.getX();
	        		press_y = event.getY();
	        		drag = false;
	        		break;
	        	
	        	case MotionEvent.ACTION_UP:
	        		// A click is sent on release only if no move since the press went past the
	        		// threshold.
	        		if(!drag)
		        		if(handler!=null)
		            	{
			    	    	Message msg = new Message();
							msg.what = MSG_ONCLICK;
							handler.sendMessage(msg);
		            	}
	        		break;
	        	
	        	case MotionEvent.ACTION_MOVE:

	        		final float dx = (x - press_x);
	        		final float dy = (y - press_y);
	        		//Eliminar eventos que sejam pequenos
	        		if(dx<-15.0F || dx>15.0F || dy<-15.0F || dy>15f)
	        		{
	        			drag = true;
	        			
		        		if(handler!=null)
		            	{
			    	    	Message msg = new Message();
							msg.what = MSG_ONMOVE;
							handler.sendMessage(msg);
		            	}
	        		}
	        		break;
	        }
	        
			// The base class receives every event, and its result is what gets returned.
			ret = super.onTouchEvent(event, mapView);
    	}catch(Exception e){e.printStackTrace();}
        return ret;
      }
    
    public void clear()
    {
    	// populate must follow the clear so the base class drops its items too.
    	mOverlays.clear();
    	populate();

    }
  }
