// Stand-in for mapsforge 0.2.x (org.mapsforge.android.maps): GeoPoint to view pixels.
package org.mapsforge.android.maps;

import android.graphics.Point;

public interface Projection {

	// fills out with the point's place on the view and returns it
	Point toPixels(GeoPoint in, Point out);
}
