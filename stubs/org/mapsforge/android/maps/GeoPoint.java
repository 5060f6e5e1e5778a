// Stand-in for mapsforge 0.2.x (org.mapsforge.android.maps): a point in microdegrees.
package org.mapsforge.android.maps;

public class GeoPoint {
	final int latitudeE6;
	final int longitudeE6;

	public GeoPoint(double latitude, double longitude) {
		this((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
