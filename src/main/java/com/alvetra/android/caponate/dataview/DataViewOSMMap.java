/*
 * Presents the section's items on a map that runs in its own Activity. loadView registers this
 * view in SectionManager, then starts that Activity with the body height and top bars height as
 * extras and request code 1. Once the Activity has registered itself in SectionManager, selection,
 * location, resource and refresh calls are forwarded to it; before that they do nothing. onLayout
 * works out the body height left over after the bars and the search box.
 */
package com.alvetra.android.caponate.dataview;

import android.content.Intent;
import android.location.Location;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.dataview.osm.OSMMapsforgeActivity;
import com.alvetra.android.caponate.tools.BarManager;
import com.alvetra.android.elements.ElementBar;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class DataViewOSMMap extends DataView {

	public String field_location_id;
	public String pinField;
	
	public int bodyheight;
	
	public DataViewOSMMap(DataViewSection p) {
		super(p);
		type = DataView.VIEW_OSMMAP;
	}

	/**
	 * After the base fields it reads two strings (location field id, then pin field) and then the
	 * template body; the stream must hold them in this order.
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

		// Registration lets the started map Activity and other code reach this view through
		// SectionManager.
		SectionManager.instance.osmMapDataView = this;
		
		Intent i = new Intent(SectionManager.instance.activity, OSMMapsforgeActivity.class);
		i.putExtra("body_height", parent.body_view.getHeight());
		i.putExtra("topBarsAndHeaderHeight", parent.topBarsAndHeaderHeight);
		// Only starts the map Activity; no view is added to the given layout.
		SectionManager.instance.activity.startActivityForResult(i, 1);
		
	}

	public void unloadView(RelativeLayout layout) {
		super.unloadView(layout);
		
		System.out.println("########### DataviewOSMMap unload");

		
		// Both references are cleared only when the map Activity has registered itself.
		if (SectionManager.instance.osmMapActivity != null) {
			SectionManager.instance.osmMapActivity.unloadView();
			SectionManager.instance.osmMapActivity = null;
			SectionManager.instance.osmMapDataView = null;
		}
		
	}

	public void selectItem(int item_id) {
		if (SectionManager.instance.osmMapActivity != null) SectionManager.instance.osmMapActivity.selectItem(item_id);
	}
	
	public void gotLocation(Location location) {
		if (SectionManager.instance.osmMapActivity != null) SectionManager.instance.osmMapActivity.gotLocation(location);		
	}

	public void mylocation() {
		if (SectionManager.instance.osmMapActivity != null) SectionManager.instance.osmMapActivity.mylocation();
	}
		
	public void refreshResource() {
		if (SectionManager.instance.osmMapActivity != null) SectionManager.instance.osmMapActivity.refreshResource();		
	}
	
	public void refreshView() {
		super.refreshView();
		if (SectionManager.instance.osmMapActivity != null) SectionManager.instance.osmMapActivity.refreshDialog();		
	}	
	
	/**
	 * Adds bar heights by position: 0 counts as top, 1 as bottom, and any other position is
	 * ignored. For example, with a body of 800, one 60 top bar, one 50 bottom bar and a 40 search
	 * box, tb_h is 100, bt_h is 50 and bodyheight is 650.
	 */
	public void onLayout (boolean changed, int left, int top, int right, int bottom) {
		
		int tb_h = 0;
		int bt_h = 0;
		
		// Bars
		if (barNames.length > 0) {
			for (int i = 0 ;i < barNames.length; i ++) {
				// A bar name equal to the one just before it is counted once.
				if (i > 0 && barNames[i].equals(barNames[i-1])) continue;
				ElementBar bar = BarManager.getBar(barNames[i]);
				if (barPositions[i]==0) {
					// Top bars also raise the section's running top height, on top of whatever
					// value it already holds.
					parent.topBarsAndHeaderHeight += bar.view.getHeight();	
					tb_h += bar.view.getHeight();
				} else if (barPositions[i]==1) {
					bt_h += bar.view.getHeight();	
				}
			}
		}	

		
		if (showSearch && searchContainer != null) {
			tb_h += searchContainer.getHeight();
		}

		bodyheight = parent.body_view.getHeight() - (bt_h + tb_h);

	}

	
}
