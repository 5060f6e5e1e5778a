/*
 * Builds a table element from a stream: decode reads a width value, a row count and then each
 * row's own encoding, making one ElementRow per row. The other methods pass each call on to the
 * rows, so decode or copy must come first to fill the row array. load places each row's view into
 * the TableLayout, and unload empties it again.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.widget.TableLayout;

import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.section.Section;

import java.io.DataInputStream;

public class ElementTable extends Element {
	

	byte nRows;

	ElementRow [] rows; 
	
	public ElementTable (Activity activity) {
		super (activity);
		
		view = new TableLayout(activity);
		type = 10; 
	}

	public void decode (DataInputStream dis) throws Exception {
		per_w = dis.readShort();

		// The count is a signed byte, so a stored value above 127 reads as negative and the array
		// allocation below throws.
		nRows = dis.readByte();

		rows = new ElementRow[nRows];
		for (int i=0 ; i<nRows ; i++) {
			rows[i] = new ElementRow (activity);
			rows[i].decode (dis);
		}
	}

	public void setContent (ResourceCollection collection, int item) {
		for (int i=nRows-1 ; i>=0 ; i--) {
			rows[i].setContent(collection, item);
		}
	}

	public void load (Section container, int width_container) {
		for (int i=0 ; i<nRows ; i++) {
			// The row is loaded before its view is attached, so the table receives the row's
			// prepared view.
			rows[i].load(container, width_container);
			((TableLayout)view).addView(rows[i].view);
		}
	}
	public void unload (boolean keep_elements) {
		((TableLayout)view).removeAllViews();
		for (int i=0 ; i<nRows ; i++) {
			rows[i].unload(keep_elements);
		}
	}
	public ElementTable copy () {
		         
		ElementTable newtable = new ElementTable (activity);
		newtable.per_w = per_w;
		newtable.nRows = nRows;
		  
		newtable.rows = new ElementRow[nRows];
		for (int i=0 ; i<nRows ; i++) {
		  // Each row is copied by its own copy method rather than shared, so the new table has its
		  // own rows.
		  newtable.rows[i] = rows[i].copy();
		}
		return newtable;
	}
	
	public void refresh () {
		// The height is reset first because the loop adds to it, giving the sum of the refreshed
		// row heights.
		height = 0;
		for (int i=0 ; i<nRows ; i++) {
			rows[i].refresh ();
			height += rows[i].height;
		}
	}
}
