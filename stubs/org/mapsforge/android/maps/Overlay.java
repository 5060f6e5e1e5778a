// Stand-in for mapsforge 0.2.x (org.mapsforge.android.maps): something drawn over a MapView.
package org.mapsforge.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;

public abstract class Overlay {

	// drawn straight on the view: drawPosition is the view's top-left (0,0) and toPixels gives view pixels
	protected abstract void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel);
}
