/*
 * Map overlay that draws a bitmap over the last location given to setLocation. The constructor
 * loads the image and takes half its width as the offset that centres it. draw converts the stored
 * GeoPoint to screen pixels through the map's projection and draws nothing until a non-null
 * location has arrived.
 */
package com.alvetra.android.caponate.section;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.alvetra.android.util.Util;

public class MyLocationOverlay extends Overlay {
	Bitmap pointer;
	int radius;
	GeoPoint location;
	boolean valid_location;
	
	public MyLocationOverlay() {
		pointer = Util.loadImage("/target_location");
		// Half the width is used as both the x and y offset when drawing.
		radius = pointer.getWidth()/2;
		
		valid_location = false;
	}
	
	
	public void setLocation(Location point) {
		if (point != null) {
			// GeoPoint takes microdegrees, so degrees are scaled by 1e6, e.g. latitude 40.5
			// becomes 40500000.
			location = new GeoPoint((int)(point.getLatitude()*1e6),(int)(point.getLongitude()*1e6));
			valid_location = true;
		}
	}
	
	 @Override
     public boolean draw(Canvas canvas, MapView mapView, 
             boolean shadow, long when) {
		 
		 if (valid_location) {
			 Point screenPts = new Point();
			 mapView.getProjection().toPixels(location, screenPts);
			 canvas.drawBitmap(pointer, screenPts.x - radius, screenPts.y - radius, null);
		 }
		 return false;
	 }
	
}
