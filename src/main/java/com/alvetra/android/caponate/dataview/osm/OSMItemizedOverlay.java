/*
 * Keeps a list of map markers and displays them through the mapsforge ItemizedOverlay base class,
 * which reads them back via size() and createItem(). Each add or clear calls populate() so the
 * base class rebuilds its markers. The selected item is set either by a tap or by selectItem(),
 * and getItemCoordinates() reads it. Taps are also forwarded to the optional Handler as MSG_ONTAP
 * messages.
 */
package com.alvetra.android.caponate.dataview.osm;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.ItemizedOverlay;
import org.mapsforge.android.maps.OverlayItem;

public class OSMItemizedOverlay extends ItemizedOverlay<OverlayItem>  {

	OverlayItem selectedItem;
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	
	Handler handler;
	
    public final static byte MSG_ONTAP = 1;
    public final static byte MSG_ONTOUCH = 2;
    public final static byte MSG_ONDRAW = 3;
    public final static byte MSG_ONCLICK = 4;
    public final static byte MSG_ONMOVE = 5;

    
	public OSMItemizedOverlay(Drawable defaultMarker, Handler h) {
		super(boundCenterBottom(defaultMarker));
		handler = h;
	}

	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	public int size() {
		return mOverlays.size();
	}

	/**
	 * The bounds check uses index as a position, but the lookup matches it against numeric item
	 * titles instead.
	 */
	public void selectItem(int index) {

		if(index >= 0 && index < this.size()) {
			selectedItem = this.getItem(index);
		}

	}

	// Busca el item cuyo titulo es el indice; si no lo encuentra devuelve el primero
	private OverlayItem getItem(int i)
	{
		for(int n = 0; n < mOverlays.size(); n++) {
			// A title that is not an integer throws NumberFormatException here.
			if(Integer.parseInt(mOverlays.get(n).getTitle()) == i)
				return mOverlays.get(n);
		}
		// From selectItem this is reached only when size() > 0, so an element exists.
		return mOverlays.get(0);
	}

	public GeoPoint getItemCoordinates()
	{
		// Stays null until a tap or selectItem() sets an item.
		return selectedItem == null ? null : selectedItem.getPoint();
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// The base overlay only picks up list changes after populate().
		populate();
	}
	
	public void addOverlay(OverlayItem overlay, Drawable customMarker) {
		overlay.setMarker(customMarker);
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected boolean onTap(int i) {

		boolean result = false;
		try {
			selectedItem = mOverlays.get(i);

			if(handler != null)
			{
				Message msg = new Message();
				msg.what = MSG_ONTAP;
				// The item must be an OSMOverlayItem. Otherwise the cast throws, the catch returns
				// false, and selectedItem stays set.
				msg.arg1 = ((OSMOverlayItem) selectedItem).id;
				msg.obj = selectedItem;
				handler.sendMessage(msg);
			}

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * remove all overlays
	 */
	public void clear() {
		mOverlays.clear();
		populate();
	}

}
