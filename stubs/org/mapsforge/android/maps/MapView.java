// Stand-in for mapsforge 0.2.x (org.mapsforge.android.maps): a map view that renders no map file.
// It keeps the centre and zoom its MapController sets, paints a plain background, draws its overlays
// over it through a Web-Mercator projection (a 256-pixel world at zoom 0), and a tap (press and
// release on the same marker) goes to the topmost ItemizedOverlay with a marker there.
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	byte zoomLevel;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private float downX, downY;

	// the point's world position minus the centre's, scaled by the zoom, from the middle of the view
	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			double world = 256 * Math.pow(2, zoomLevel);
			out.x = (int) Math.round((x(in) - x(center)) * world + getWidth() / 2);
			out.y = (int) Math.round((y(in) - y(center)) * world + getHeight() / 2);
			return out;
		}
	};

	public MapView(Context context) {
		super(context);
	}

	// Web Mercator, as a fraction 0..1 of the world
	private static double x(GeoPoint p) {
		return (p.longitudeE6 / 1E6 + 180) / 360;
	}

	private static double y(GeoPoint p) {
		double s = Math.sin(Math.toRadians(p.latitudeE6 / 1E6));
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

	public byte getZoomLevel() {
		return zoomLevel;
	}

	// no tiles are read from it: tells only whether the file is there
	public boolean setMapFile(String mapFile) {
		return new File(mapFile).isFile();
	}

	// no labels are drawn
	public void setTextScale(float textScale) {
	}

	// no zoom buttons are drawn
	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(0xffe9e5dc);
		for (Overlay overlay : overlays)
			overlay.drawOverlayBitmap(canvas, new Point(0, 0), projection, zoomLevel);
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = overlays.size() - 1; i >= 0; i--)
				if (overlays.get(i) instanceof ItemizedOverlay
						&& ((ItemizedOverlay<?>) overlays.get(i)).tap(downX, downY, event.getX(), event.getY(), this))
					break;
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// no child views
	}
}
