package com.alvetra.android.caponate.section;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

//Map item that remembers the collection item it shows
public class CustomOverlayItem extends OverlayItem {
	
	public int id;
	
	public CustomOverlayItem(GeoPoint point, String title, String snippet, int id) {
		super(point, title, snippet);
		this.id = id;
	}
}
