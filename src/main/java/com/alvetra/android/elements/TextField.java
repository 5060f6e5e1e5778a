/*
 * A single-line EditText element configured from a stream or a constructor. load applies a length
 * limit, the stored initial text and colours taken from shading indexes. getText reads what is
 * currently typed. A reference starting with "*" marks the field as mandatory, and getReference
 * returns it without the star.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class TextField extends Element {

public String text;
String title;

public String reference;
short maxLength;
short text_length;
public int format;

public byte w;
byte background;

byte border_color;
public byte f;
public byte font_color;

short text_width;
byte label_ok;
byte label_cancel;

	public TextField(Activity act) {
		super(act);
		this.view = new EditText(act);
		this.view.setVisibility(View.VISIBLE);
		this.view.setEnabled(true);
		((EditText)view).setCursorVisible(true);
		((EditText)view).setSingleLine(true);
		
		allowChildren = true;
		type = 4;
		text = "";
	}
	@Override 
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
			this.title = Util.getString(dis);
			this.reference = Util.getString(dis);
			
			this.maxLength = 256;
			this.w = (byte)(per_w==0 ? 100 : per_w);
			this.border_color = dis.readByte();
			this.f = dis.readByte();
			this.font_color = dis.readByte();
			this.format = dis.readByte();
			if (format < 0)		// negative format is treated as 0
				format = 0;
			
			label_ok     = dis.readByte();
			label_cancel = dis.readByte();

		isFocusable = true;
		isClickable = true;
System.out.println("title:"+title+"  ref:"+reference);

	}
	/**
	 * A maxLength of 0 or less becomes 256, a width of 0 becomes 100, a negative halign becomes 0
	 * and a null text becomes "".
	 */
	public TextField(String title, String reference, int maxLength, String text, int width, int halign, int background, int border_color,
		int font, int font_color, int format, int label_ok, int label_cancel, Activity act) {

		super(act);
		this.view = new EditText(act);
		if(format<0)format=0;
		this.maxLength = (short)maxLength;
		if (this.maxLength<=0)
			this.maxLength = 256;

		this.title = title;
		this.label_ok = (byte)label_ok;
		this.label_cancel = (byte)label_cancel;
		this.reference = reference;

		this.w = (byte)(width==0 ? 100 : width);
		this.halign_parent = (byte)(halign>0 ? halign : 0);

		this.background = (byte)background;
		this.border_color = (byte)border_color;
		this.f = (byte)font;
		this.font_color = (byte)font_color;
		this.format = format;
		this.text = text==null ? "" : text;
		this.isFocusable = true;
		this.isClickable = true;
		this.type = 4;
	
	}
@Override public TextField copy() {
    TextField newtextfield = new TextField(this.activity);
    newtextfield.copyFrom(this);
    newtextfield.title  = this.title;
    newtextfield.reference = this.reference ;
    newtextfield.maxLength = this.maxLength;
    newtextfield.w = this.w;
    newtextfield.f = this.f;
    newtextfield.format = this.format;
    newtextfield.text = this.text;
    newtextfield.border_color = this.border_color;
    newtextfield.font_color = this.font_color;
    newtextfield.label_ok = this.label_ok;
    newtextfield.label_cancel = this.label_cancel;

    return newtextfield;
}

public void load(int width) {
	view.setVisibility(View.VISIBLE);
	((EditText)view).setSingleLine(true);
	// w is a percentage: 40 of 500 gives 200 pixels.
	this.width = this.w * width / 100;
	InputFilter[] filterArray = new InputFilter[1];
	// Input longer than maxLength characters is cut by the filter.
	filterArray[0] = new InputFilter.LengthFilter(maxLength);
	((EditText)view).setFilters(filterArray);
	((EditText)view).setText(text.toCharArray(), 0, text.length());
	// A negative font colour keeps the default text colour. A border colour index of 0 or less
	// leaves the selection highlight colour unchanged.
	if (font_color>=0)
		((EditText)view).setTextColor(SectionManager.instance.shadings[font_color].color1);
	if (border_color>0)
		((EditText)view).setHighlightColor(SectionManager.instance.shadings[border_color].color1);
	
	this.width = this.w * width / 100;

}
@Override
public void setBounds(int x0, int y0, int x1, int y1) {
	// bounds are ignored
}
/**
 * Reads the live edit contents, which can differ from text after user input.
 */
public String getText() {
	return ((EditText)view).getText().toString();
}
/**
 * Updates both the stored value and the displayed text. A null txt throws at toCharArray.
 */
public void setText(String txt) {
	 text = txt;
	((EditText)view).setText(text.toCharArray(), 0, text.length());
}
/**
 * Requires a non-null reference.
 */
public boolean isMandatory() {
	return reference.startsWith("*");
}
/**
 * For example "*email" becomes "email".
 */
public String getReference() {
	return isMandatory() ? reference.substring(1) : reference;
}
}
