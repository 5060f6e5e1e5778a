// Stand-in for the Google Maps Android API v1 (com.google.android.maps): a marked place of an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	Drawable marker; // null: the overlay's default marker

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	// the marker must have its bounds set around (0,0), the item's point
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
