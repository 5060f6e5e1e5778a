/*
 * Holds one element body with a width and padding read from a stream, then loads that body at a
 * width scaled from its container's width; the body must be created by decode or addElement before
 * other calls.
 */
package com.alvetra.android.elements;

import android.app.Activity;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.section.Section;

import java.io.DataInputStream;

public class ElementCell {
	public ElementBody body;
	public short width;
	public byte padding;
	Activity activity;

	public ElementCell(Activity activity) {
		this.activity=activity;
	}
	
	/**
	 * Reads width as a short, then padding as a byte, then the body, so the stream must follow
	 * that order.
	 */
	public void decode(DataInputStream dis) throws Exception {
		width = dis.readShort();
		padding = dis.readByte();
		body = new ElementBody(SectionManager.instance.activity);
		body.decode(dis);
	}

	public void setContent(ResourceCollection collection, int item) {
		body.setContent(collection,item);
	}

	public void load(Section container, int width_container) {
		// Width acts as a percentage: 50 in an 800-wide container gives 400, with integer division
		// truncating.
		body.load(container,width*width_container/100);
	}
	
	public void unload(){
		body.unload();
	}

	public void addElement(Element e) {
		// Creates the body on first use; a null element leaves only that empty body.
		if(body==null) body = new ElementBody(activity);
		if(e!=null){
			body.addElement(e,false);
		}
	}
	
	public ElementCell copy(){
		ElementCell newcell = new ElementCell(activity);
		newcell.padding=padding;
		newcell.width=width;
		newcell.body = body.copy();
		return newcell;
	}
}
