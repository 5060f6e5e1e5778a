/*
 * Body element of type 15 whose record in the layout stream ends with a name string, read after
 * everything ElementBody.decode reads.
 */
package com.alvetra.android.elements;

import android.app.Activity;

import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class ElementBar extends ElementBody {
	
	public String name;

	public ElementBar(Activity activity) {
		super(activity);
		type = 15;
	}
	
	@Override
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		name = Util.getString(dis);
	}

}
