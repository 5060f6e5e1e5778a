/*
 * Body element tagged type 14 that also decodes a name string.
 */
package com.alvetra.android.elements;

import android.app.Activity;

import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class ElementPopUp extends ElementBody {
	
	public String name;

	public ElementPopUp(Activity activity) {
		super(activity);
		type = 14;
	}
	
	@Override
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		// The name follows the parent's fields in the stream, so it must be read after
		// super.decode.
		name = Util.getString(dis);
	}

}
