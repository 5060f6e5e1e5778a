// Stand-in for the Google Maps Android API v1 (com.google.android.maps): something drawn over a MapView.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	// called by the MapView; true would ask for an immediate redraw (the stand-in ignores it)
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	// true if the overlay took the event
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
