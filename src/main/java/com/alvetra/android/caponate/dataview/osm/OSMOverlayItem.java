package com.alvetra.android.caponate.dataview.osm;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.OverlayItem;

// Item del mapa que recuerda el item de la coleccion que muestra
public class OSMOverlayItem extends OverlayItem {

	public int id;

	public OSMOverlayItem(GeoPoint point, String title, String snippet, int id) {
		super(point, title, snippet);
		this.id = id;
	}
}
