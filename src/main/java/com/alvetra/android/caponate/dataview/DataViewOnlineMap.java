/*
 * Shows the section's items as pins on a Google MapView, with a dialog that renders the selected
 * item using a copy of the template body. The MapView is kept in SectionManager and reused across
 * loads, so loadView clears its overlays before adding a my-location overlay and the pin overlay.
 * Taps, drawing and map moves arrive as messages from the pin overlay and drive selection, dialog
 * placement and whether the map follows the GPS. While gps_on is set, each received location
 * starts a thread that asks for the next fix three seconds later.
 */
package com.alvetra.android.caponate.dataview;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.MapDialogView;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.section.CustomItemizedOverlay;
import com.alvetra.android.caponate.section.CustomOverlayItem;
import com.alvetra.android.caponate.section.MyLocationOverlay;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.List;

public class DataViewOnlineMap extends DataView {

	/**
	 * Initial zoom level applied to the controller on every load.
	 */
	byte zoom = 14;

	String field_location_id;
	String pinField;

	RelativeLayout mapLayout;
	MapController control;
	MapView map;
	List<Overlay> mapOverlays;
	CustomItemizedOverlay itemizedOverlay;
	
	MapDialogView dialogView; 
	MyLocationOverlay mylocationOverlay;

	boolean gps_on;
	/**
	 * When set, each new location fix recentres the map; moving the map or redrawing a pin clears
	 * it.
	 */
	boolean gps_anchor;

	/**
	 * Height in pixels of the scaled selection marker, used to offset the dialog above a pin.
	 */
	int htarget;
	Thread threadLocation;

	public DataViewOnlineMap(DataViewSection p) {
		super(p);
		type = DataView.VIEW_ONLINEMAP;
	}

	/**
	 * Reads the base fields, the location field id, the pin field name and then the template body,
	 * in this order.
	 */
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);

		field_location_id = Util.getString(dis);
		pinField = Util.getString(dis);

		baseBody = new ElementBody(SectionManager.instance.activity);
		baseBody.decode(dis);
	}

	public void loadView(RelativeLayout layout) {
		super.loadView(layout);

		mapLayout = new RelativeLayout(layout.getContext());
		mapLayout.setFocusable(true);
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		if (lastTopBarId!=-1 ) rlp.addRule(RelativeLayout.BELOW, lastTopBarId);
		if (lastBottomBarId!=-1 ) rlp.addRule(RelativeLayout.ABOVE, lastBottomBarId);
		
		layout.addView(mapLayout, rlp);

		
		// A key read from the bundled config file replaces the default, and debug mode replaces
		// both.
		String google_maps_key = "YOUR_GOOGLE_MAPS_API_KEY";
		String downloadedKey = Util.loadLine(Util.getResourceAsStream("/gmapkey.cfg"));
		if (downloadedKey != null) google_maps_key = downloadedKey;
		if (SectionManager.instance.debug) google_maps_key = "YOUR_DEBUG_GOOGLE_MAPS_API_KEY"; //dev key
		
		// Created once and then shared, so overlays and settings from an earlier load are still on
		// it.
		if (SectionManager.map == null) SectionManager.map = new MapView(App.app,google_maps_key);
		map = SectionManager.map;
		

		map.setBuiltInZoomControls(true);
		map.setClickable(true);
		control = map.getController();
		control.setZoom(zoom);
		mapLayout.addView(map);

		// Overlay
		mapOverlays = map.getOverlays();
		// Removes overlays left from an earlier load of the shared map before adding this load's
		// overlays.
		mapOverlays.clear();
		mylocationOverlay = new MyLocationOverlay();
		mapOverlays.add(mylocationOverlay);

		final DataViewOnlineMap dataView = this;
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case CustomItemizedOverlay.MSG_ONTAP: {
						dataView.selectItem(msg.arg1);
						break;
					}
					case CustomItemizedOverlay.MSG_ONDRAW: {
						// The overlay reports the selected pin's position on each draw, keeping
						// the dialog attached to it.
						dataView.moveDialog((GeoPoint) msg.obj);
						gps_anchor = false;
						break;
					}
					case CustomItemizedOverlay.MSG_ONCLICK: {
						// A click away from the pins hides the dialog and clears the selection.
						dataView.dialogView.setVisibility(View.INVISIBLE);
						parent.selected_item = -1;
						break;
					}
					case CustomItemizedOverlay.MSG_ONMOVE: {
						dataView.gps_anchor = false;
						break;
					}
				}
			}
		};
		Bitmap aux = Util.loadImage("/target_area");
		// Scales the marker to 13% of the display width keeping its aspect ratio; for a 480 wide
		// display new_w is 62, and a 40x60 image gives htarget 60*62/40 = 93.
		int new_w = (int) (SectionManager.instance.getDisplayWidth() * 0.13f);
		itemizedOverlay = new CustomItemizedOverlay(new BitmapDrawable(Util.scaleBitmap(aux, new_w)), mHandler);
		// Computed before recycle, while the source dimensions can still be read.
		htarget = aux.getHeight() * new_w / aux.getWidth();
		aux.recycle();

		//Dialog
		dialogView = new MapDialogView(SectionManager.instance.activity);
		dialogView.setWidth((int) (SectionManager.instance.getDisplayWidth()*0.8f));
		// The dialog sits 65% of the marker height above the pin, 60 pixels for htarget 93.
		dialogView.setOffset((int) (htarget * 0.65f));
		
		mapLayout.addView(dialogView);

		
		// Items without a location get no pin; the pin title is the item index.
		for (int i = parent.collection.size() - 1; i >= 0; i--) {
			GeoPoint geoPoint = parent.collection.getLocation(i);
			if (geoPoint != null){

				CustomOverlayItem overlayitem = new CustomOverlayItem(geoPoint, "" + i, "dsgdg dfg df", i);
				
				if (pinField != null){
					try{
						// The pin image comes from the pin field of the item and is loaded at size
						// 64 if not loaded yet.
						ResourceImage ri = (ResourceImage)parent.collection.getResource(i, parent.collection.getFieldIndex(pinField), -1);
						if(ri.image == null) {
							ri.load(64);
						}
						Drawable d = new BitmapDrawable(SectionManager.instance.activity.getResources(), ri.image);
						// Bounds put the image's bottom centre on the point; a 32x48 image gets
						// (-16, -48, 16, 0).
						d.setBounds(0 - d.getIntrinsicWidth() / 2, 0 - d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
						itemizedOverlay.addOverlay(overlayitem, d);	
					} catch (Exception e){
						// Any failure getting the image, such as a missing resource, falls back to
						// the default marker.
						Log.w("Overlay Drawable", "Overlay drawable not valid, loading default marker.");
						itemizedOverlay.addOverlay(overlayitem);
					}
				}else{
				
					itemizedOverlay.addOverlay(overlayitem);
				}	
			}

		}
		mapOverlays.add(itemizedOverlay);

		// Without a selection, the section's current item is reused, so returning to the map keeps
		// the item in focus.
		if (parent.selected_item == -1 && parent.current_selected != -1) parent.selected_item = parent.current_selected;
		if (parent.selected_item >= 0){
			GeoPoint geoPoint = parent.collection.getLocation(parent.selected_item);
			if (geoPoint != null) control.setCenter(geoPoint);
		}else{
			// A single item is centred even when nothing is selected.
			if(parent.collection.size() == 1)
			{
				GeoPoint geoPoint = parent.collection.getLocation(0);
				if (geoPoint != null) control.setCenter(geoPoint);
			}
		}
		mapLayout.invalidate();
		
		if (parent.selected_item >= 0){
			itemizedOverlay.selectItem(parent.selected_item);
			selectItem(parent.selected_item);
		}else{
			// With no selection the map is fitted to all points of interest instead.
			Util.showAllPois(parent.collection, control);
		}
	}
 	
	/**
	 * Setting gps_on to false stops the next location thread from being scheduled.
	 */
	public void unloadView(RelativeLayout layout) {
		System.out.println("########### DataviewOnlineMap unload");
		mapLayout.removeAllViews();
		layout.removeView(mapLayout);
		gps_on = false;
	}
	
	public void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		mapLayout.layout(left,top,right,bottom);
		// The map is placed at the top of mapLayout, since its coordinates are relative to that
		// layout.
		map.layout(left, 0, right, bottom-top);

		if (dialogView != null) dialogView.refresh();

	}	

	/**
	 * Each selection replaces the dialog body with a fresh copy of the template, filled with the
	 * item's content.
	 */
	public void selectItem(int item_id) {
		dialogView.unloadBody();
		dialogView.setVisibility(View.VISIBLE);
		dialogView.setBody(baseBody.copy());
		parent.selected_item = (short) item_id;
		dialogView.setContent(parent.collection, item_id);
		dialogView.load(parent);
		dialogView.refresh();
		
		// Converts the selected pin's coordinates to screen pixels so the dialog can point at it;
		// with no coordinates the previous position stays.
		GeoPoint p = itemizedOverlay.getItemCoordinates();

		if (p != null) {

			Point sc_p = new Point();
			map.getProjection().toPixels(p, sc_p);

			dialogView.item_x = sc_p.x;
			dialogView.item_y = sc_p.y;
		}
	}

	public void moveDialog(GeoPoint p) {
		// Runs only while an item is selected, so draws with no selection do not move a hidden
		// dialog.
		if (dialogView != null && parent.selected_item != -1) {
			Point sc_p = new Point();
			map.getProjection().toPixels(p, sc_p);
			dialogView.setLocation(sc_p.x, sc_p.y);
		}
	}

	public void gotLocation(Location location) {
		if (location != null && mylocationOverlay != null) {

			mylocationOverlay.setLocation(location);
			if (gps_anchor) {
				// GeoPoint takes microdegrees, so latitude 45.5 becomes 45500000.
				control.setCenter(new GeoPoint((int) (location.getLatitude() * 1E6),(int) (location.getLongitude() * 1E6)));
			}

			// While tracking, request the next location fix after a short delay
			if (gps_on) {
				threadLocation = new Thread() {
					public void run() { 
						try {
							// The three second sleep sets the polling interval; an interrupt only
							// cuts the wait short.
							sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						SectionManager.instance.myLocation.getLocation();
					}
				};
				threadLocation.start();

			}

		}
	}

	public void mylocation() {
		gps_anchor = true;
		// Starts the GPS lazily on the first request, then asks for a fix that arrives through
		// gotLocation.
		if (SectionManager.instance.myLocation == null) SectionManager.instance.startGPS();
		SectionManager.instance.myLocation.getLocation();
	}
	
	/**
	 * Rebuilds every pin the same way loadView does, then hides the dialog and clears the
	 * selection, since the selected pin is gone.
	 */
	public void refreshResource() {
		itemizedOverlay.clear();
		for (int i = parent.collection.size() - 1; i >= 0; i--) {
			if (parent.collection.getLocation(i) == null) continue; // no location, no pin
			CustomOverlayItem overlayitem = new CustomOverlayItem(parent.collection.getLocation(i), "" + i, "dsgdg dfg df", i);
			if (pinField != null){
				try{
					ResourceImage ri = (ResourceImage)parent.collection.getResource(i, parent.collection.getFieldIndex(pinField), -1);
					if(ri.image == null) {
						ri.load(64);
					}
					Drawable d = new BitmapDrawable(SectionManager.instance.activity.getResources(), ri.image);
					d.setBounds(0 - d.getIntrinsicWidth() / 2, 0 - d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
					itemizedOverlay.addOverlay(overlayitem, d);	
				} catch (Exception e){
					Log.w("Overlay Drawable", "Overlay drawable not valid, loading default marker.");
					itemizedOverlay.addOverlay(overlayitem);
				}
			}else{
			
				itemizedOverlay.addOverlay(overlayitem);
			}			
		}
		mapLayout.invalidate();
		dialogView.setVisibility(View.INVISIBLE);
		parent.selected_item = -1;
	}



	
}
