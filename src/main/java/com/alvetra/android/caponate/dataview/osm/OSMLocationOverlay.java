/*
 * Draws a pointer bitmap centred on the most recent position passed to setLocation(). Nothing is
 * drawn before that first call. The public mapView field must be assigned before a draw with a
 * valid location, because its projection converts the point to pixels.
 */
package com.alvetra.android.caponate.dataview.osm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;

import com.alvetra.android.util.Util;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Overlay;
import org.mapsforge.android.maps.Projection;

public class OSMLocationOverlay extends Overlay {

	public MapView mapView;
	Bitmap pointer;
	int radius;
	GeoPoint location;
	boolean valid_location;
	
	public OSMLocationOverlay()
	{
		this.pointer = Util.loadImage("/target_location");
		// Half the width serves as both the horizontal and the vertical offset that centres the
		// image.
		this.radius = pointer.getWidth()/2;
		this.valid_location = false;
	}
	
	public void setLocation(Location point)
	{
		// Degrees are scaled to integer microdegrees, e.g. 40.4168 becomes 40416800. The cast
		// truncates toward zero.
		this.location = new GeoPoint((int)(point.getLatitude() * 1E6), (int)(point.getLongitude() * 1E6));
		this.valid_location = true;
	}
	
	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition,	Projection projection, byte drawZoomLevel) {

		if(valid_location)
		{
			// Pintamos el puntero centrado en la posicion
			Point screenPts = new Point();
			mapView.getProjection().toPixels(location,screenPts);
			
			// Subtracting radius puts the bitmap's centre on the location.
			canvas.drawBitmap(pointer, screenPts.x - radius, screenPts.y - radius, null);
		}
	}

}
