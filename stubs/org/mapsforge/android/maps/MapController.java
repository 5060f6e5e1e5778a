// Stand-in for mapsforge 0.2.x (org.mapsforge.android.maps): sets a MapView's centre and zoom.
package org.mapsforge.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint geoPoint) {
		mapView.center = geoPoint;
		mapView.invalidate();
	}

	public void setZoom(int zoomLevel) {
		mapView.zoomLevel = (byte) Math.max(0, Math.min(zoomLevel, 22));
		mapView.invalidate();
	}
}
