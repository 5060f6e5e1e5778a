// Stand-in for the Google Maps Android API v1 (com.google.android.maps): sets a MapView's centre and zoom.
package com.google.android.maps;

import android.util.DisplayMetrics;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	// no animation: moves straight there
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(zoomLevel, 21));
		mapView.invalidate();
		return mapView.zoom;
	}

	// the largest zoom at which the span fits the view (the display before the first layout),
	// at the latitude of the current centre
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		DisplayMetrics dm = mapView.getResources().getDisplayMetrics();
		int w = mapView.getWidth() > 0 ? mapView.getWidth() : dm.widthPixels;
		int h = mapView.getHeight() > 0 ? mapView.getHeight() : dm.heightPixels;
		double lat = Math.toRadians(mapView.center.getLatitudeE6() / 1E6);
		double world = Math.min(w * 360 / (lonSpanE6 / 1E6), h * 360 * Math.cos(lat) / (latSpanE6 / 1E6));
		setZoom((int) Math.floor(Math.log(world / 256) / Math.log(2)));
	}
}
