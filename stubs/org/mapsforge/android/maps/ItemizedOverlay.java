// Stand-in for mapsforge 0.2.x (org.mapsforge.android.maps): an overlay of marked items.
// populate() reads the items through createItem/size; their markers are drawn at the items' points,
// and a tap on a marker (see MapView) calls onTap(index).
package org.mapsforge.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	// bounds the marker so that its bottom centre is on the point
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		d.setBounds(-w / 2, -d.getIntrinsicHeight(), w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable marker(Item item) {
		return item.marker != null ? item.marker : defaultMarker;
	}

	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
		Point p = new Point();
		for (Item item : items) {
			projection.toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker(item).draw(canvas);
			canvas.restore();
		}
	}

	// a press at (x0,y0) and release at (x1,y1): onTap if both are on the same marker
	boolean tap(float x0, float y0, float x1, float y1, MapView mapView) {
		int index = hit(x0, y0, mapView);
		return index >= 0 && hit(x1, y1, mapView) == index && onTap(index);
	}

	// the topmost (last drawn) item whose marker is under (x,y), or -1
	private int hit(float x, float y, MapView mapView) {
		Point p = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(items.get(i).getPoint(), p);
			if (marker(items.get(i)).getBounds().contains((int) x - p.x, (int) y - p.y))
				return i;
		}
		return -1;
	}
}
