// Stand-in for the Google Maps Android API v1 (com.google.android.maps): GeoPoint to view pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	// fills out with the point's place on the view and returns it
	Point toPixels(GeoPoint in, Point out);
}
