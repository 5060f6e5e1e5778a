// Stand-in for the Google Maps Android API v1 (com.google.android.maps): a map view without tiles.
// It keeps the centre and zoom its MapController sets, paints a plain background, draws its overlays
// over it through a Web-Mercator projection (a 256-pixel world at zoom 0) and hands touches to them.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	// the point's world position minus the centre's, scaled by the zoom, from the middle of the view
	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			double world = 256 * Math.pow(2, zoom);
			out.x = (int) Math.round((x(in) - x(center)) * world + getWidth() / 2);
			out.y = (int) Math.round((y(in) - y(center)) * world + getHeight() / 2);
			return out;
		}
	};

	public MapView(Context context, String apiKey) {
		super(context);
	}

	// Web Mercator, as a fraction 0..1 of the world
	private static double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double y(GeoPoint p) {
		double s = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	// no zoom buttons are drawn
	public void setBuiltInZoomControls(boolean on) {
	}

	// only changes the background colour
	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	// one pass, no shadows
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xff3e4b3a : 0xffe9e5dc);
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false, getDrawingTime());
		super.dispatchDraw(canvas);
	}

	// the topmost overlay first, until one takes the event
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTouchEvent(event, this))
				break;
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// no child views
	}
}
