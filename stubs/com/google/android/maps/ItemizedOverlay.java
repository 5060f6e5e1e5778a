// Stand-in for the Google Maps Android API v1 (com.google.android.maps): an overlay of marked items.
// populate() reads the items through createItem/size; their markers are drawn at the items' points,
// and a press and release on the same marker calls onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();
	private int pressed = -1;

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

	public final Item getItem(int i) {
		return items.get(i);
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable marker(Item item) {
		return item.marker != null ? item.marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker(item).draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressed = hit(event, mapView);
			break;
		case MotionEvent.ACTION_UP:
			int index = pressed;
			pressed = -1;
			if (index >= 0 && hit(event, mapView) == index)
				return onTap(index);
			break;
		}
		return false;
	}

	// the topmost (last drawn) item whose marker is under the event, or -1
	private int hit(MotionEvent event, MapView mapView) {
		Point p = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(items.get(i).getPoint(), p);
			if (marker(items.get(i)).getBounds().contains((int) event.getX() - p.x, (int) event.getY() - p.y))
				return i;
		}
		return -1;
	}
}
