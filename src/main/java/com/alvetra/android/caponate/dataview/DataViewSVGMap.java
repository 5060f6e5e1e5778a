/*
 * Decodes only the template body from the stream, without reading the base view fields first, and
 * sets the view type to SVG map.
 */
package com.alvetra.android.caponate.dataview;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementBody;

import java.io.DataInputStream;

public class DataViewSVGMap extends DataView {

	public DataViewSVGMap(DataViewSection p) {
		super(p);
		type = DataView.VIEW_SVGMAP;
	}

	public void decode(DataInputStream dis) throws Exception {
		baseBody = new ElementBody(SectionManager.instance.activity);
		baseBody.decode(dis);
	}

}
