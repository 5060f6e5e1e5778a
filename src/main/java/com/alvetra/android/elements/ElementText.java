/*
 * Shows a text element whose settings come either from a binary stream or from a constructor. On
 * load it builds a styled string and pushes it into an inner TextView subclass, which can draw a
 * shaded background and a dashed focus frame. The text is either the literal txt or a text
 * resource. A resource name written as "{param}" is resolved through the active section's
 * parameters. setSpan removes "<b>…</b>" markup and colours the enclosed range. touch and untouch
 * either toggle the element's own focus frame or pass the event on to the container.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.Shading;
import com.alvetra.android.caponate.resource.ResourceText;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.Vector;

public class ElementText extends Element {

public String txt;
public String resource_name;
public String resource_file;
byte field_index;
protected String field_id;
short font_size;
public byte f;

public int font_color;
public int font_bold_color;
int color_font;


ResourceText resource;
SpannableString text;

/**
 * The activity reference is always dropped. When keepContent is false, the resource, both text
 * forms and the view's text are also cleared, so the next load must rebuild the text from the
 * resource or the literal.
 */
@Override public void unload(boolean keepContent) {
    super.unload(keepContent);

    this.activity = null;

    if (!keepContent) {
	if (resource!=null)
	    resource.unload();

	txt  = null;
	text = null;
	if (view!=null) {
	    ((TextView)view).setText(null);
	    ((FocusableTextView)view).unload();
	}
    }
}
public ElementText(Activity act) {
    super(act);

    view     = new FocusableTextView(SectionManager.instance.activity, this);
    type     = 2;
    allowChildren = true;
}
/**
 * Reads these fields after the base fields, in a fixed order: resource name, field id, per_x,
 * font, font colour index and bold colour index. A name starting with "{" is a parameter reference
 * and is resolved only at load time, so resource_file stays unset for it.
 */
@Override public void decode(DataInputStream dis) throws Exception {
    super.decode(dis);

    this.resource_name = Util.getString(dis);
    if (this.resource_name!=null && !this.resource_name.startsWith("{"))
	this.resource_file = resource_name;


    this.field_index = -1;
    this.field_id    = Util.getString(dis);

    per_x = dis.readByte();
    if (per_x<0)
	per_x = 0;

    f = dis.readByte();
    if (f<0)
	f = Section.default_style_font;

    // Both colours are read as signed bytes and later index SectionManager shadings.
    font_color      = dis.readByte();
    font_bold_color = dis.readByte();
}
/**
 * Here txt is the resource name, not literal text, so the txt field stays null and load reads the
 * resource. Width, alignment and shading are set directly instead of being decoded.
 */
public ElementText(String txt, String field, int per_x, int per_w, int halign, int bg, int f, int font_color, int font_bold_color, Activity act) {
    super(act);

    this.resource_name = txt;
    view = new FocusableTextView(SectionManager.instance.activity, this);

    if (txt!=null && !txt.startsWith("{"))
	this.resource_file = resource_name;

    this.field_index = -1;
    this.field_id = field;
    this.per_x = (byte)per_x;
    this.per_w = (byte)per_w;

    this.halign_child = (byte)halign;
    this.shading = (byte)(bg & 0xFF);
    this.f = (byte)(f<0 ? Section.default_style_font : f);
    this.font_color = font_color;
    this.font_bold_color = font_bold_color;
    this.halign_child = (byte)halign;
    this.type = 2;
}
/**
 * copyFrom copies the base fields. The literal txt, the loaded resource, the span text and
 * color_font are not copied, so the copy rebuilds its text from resource_name when loaded.
 */
@Override public ElementText copy() {
    ElementText newtext = new ElementText(this.activity);
    newtext.copyFrom(this);

    newtext.field_index = field_index;
    newtext.field_id    = field_id;
    newtext.resource_name     = resource_name;
    newtext.resource_file     = resource_file;
    newtext.f           = f;
    newtext.font_color  = font_color;
    newtext.font_bold_color = font_bold_color;

    return newtext;
}
/**
 * Hidden elements get height 0 and GONE visibility and skip all further setup.
 */
public void load(int width) {
	
	// on cache l'element, et hauteur = 0
	if (invisible) {
		this.height = 0;
		view.setVisibility(View.GONE);
		return;
	}

    ((FocusableTextView)view).setSingleLine(false);
    view.setVisibility(View.VISIBLE);
    view.setEnabled(true);

    ((TextView)view).setTextSize(SectionManager.instance.getFontSize(f));

    if (txt==null) {
	try {
	    String resource_filename;
	    // Strips the braces and uses the active section's parameter as the file name, e.g. "{doc}"
	    // becomes getParam("doc").
	    if (resource_name.startsWith("{"))
		resource_filename = SectionManager.instance.getActiveSection().getParam(resource_name.substring(1, resource_name.length()-1));
	    else
		resource_filename = resource_name;

	    resource = (ResourceText)SectionManager.instance.getResourceByFileName(resource_filename);
	    resource.load();

	    this.text = setSpan(resource.text);
	} catch (Exception e) {
	    // Any failure is printed, such as a null name, an unknown file or a non-text resource, and
	    // the previous text is kept.
	    e.printStackTrace();
	}
    } else {
	this.text = setSpan(new String(this.txt));
    }

    // per_w is a percentage of the given width: 50 of 800 gives 400 pixels.
    this.width = this.per_w * width / 100;

    ((TextView)view).setMinimumWidth(this.width);
    ((TextView)view).setWidth(this.width);

	// 1 centres the text and 2 right-aligns it. Any other value keeps the view's current gravity.
	if (halign_child == 1)
		((TextView)view).setGravity(Gravity.CENTER_HORIZONTAL);
	else if (halign_child == 2)
		((TextView)view).setGravity(Gravity.RIGHT);

    ((TextView)view).setText(this.text, TextView.BufferType.SPANNABLE);
	((TextView)view).setTextColor(this.color_font!=0 ? this.color_font : SectionManager.instance.shadings[font_color].color1);

    // A negative shading means no background is drawn. A bad index is caught and printed.
    if (this.shading>=0)
	try {
	    ((FocusableTextView)view).setColor(SectionManager.instance.shadings[this.shading]);
	} catch (Exception e) {
	    e.printStackTrace();
	}

    ((TextView)view).setWidth(this.width-this.left);
    ((TextView)view).setMaxWidth(this.width-this.left);

    setClickListener();
}

/**
 * Same setup as load(int), but it renders the given string instead of txt or the resource and also
 * computes left from per_x, e.g. per_x 10 of 600 gives left 60.
 */
public void load(int width, String txt) {
	
	// on cache l'element, et hauteur = 0
	if (invisible) {
		this.height = 0;
		view.setVisibility(View.GONE);
		return;
	}

    ((FocusableTextView)view).setSingleLine(false);
	view.setVisibility(View.VISIBLE);
	view.setEnabled(true);

	((TextView)view).setTextColor(this.color_font!=0 ? this.color_font : SectionManager.instance.shadings[font_color].color1);
    ((TextView)view).setTextSize(SectionManager.instance.getFontSize(f));

    this.text = setSpan(txt);

    this.left  = this.per_x * width / 100;
    this.width = this.per_w * width / 100;

    ((TextView)view).setMinimumWidth(this.width);
    ((TextView)view).setWidth(this.width);
	if (halign_child == 1)
		((TextView)view).setGravity(Gravity.CENTER_HORIZONTAL);
	else if (halign_child == 2)
		((TextView)view).setGravity(Gravity.RIGHT);

    ((FocusableTextView)view).setText(this.text, TextView.BufferType.SPANNABLE);
	((TextView)view).setTextColor(this.color_font!=0 ? this.color_font : SectionManager.instance.shadings[font_color].color1);
	
    if (this.shading>=0 && this.shading<255 /* sinon, c'est fond transparent */) {
    	    ((FocusableTextView)view).setColor(SectionManager.instance.shadings[this.shading]);
    }
    

    setClickListener();
}
/**
 * Makes one pass over the characters. Text outside angle brackets is copied to aux, and the text
 * between '<' and '>' is gathered as a tag. "<b>" marks a start offset in aux, and a later "</b>"
 * records span type 1 over [start, end). Any other tag is dropped, and a stray '>' is kept as
 * text. For example "a<b>bc</b>d" becomes "abcd" with characters 1 to 3 coloured.
 */
public SpannableString setSpan(String txt) {
    try {
	int len = txt.length();
	// Empty input, and any exception below, yields null. A "<b>" with no closing tag adds no span.
	if (len==0)
	return null;
	
	boolean in_tag = false; // inside a tag?
	StringBuffer aux = new StringBuffer();
	String tag= "";

	int chrs  = -1; // counter
	int start_bold  = -1;

	Vector spans = new Vector();

	for (int i=0; i<len; i++) {
	    char carac = txt.charAt(i);
	    switch (carac) {
		case '<':
		tag      = "";
		in_tag   = true;
		break;
		case '>':
		if (in_tag) {
		    in_tag = false;
		    if (tag.equals("b")) {
			start_bold = aux.length();
			chrs = 0;
		    } else
			if (start_bold>=0 && tag.equals("/b")) {
			    int[] span = {1, start_bold, aux.length()};
			    spans.addElement(span);
			    start_bold = -1;
			}
		} else
		  aux.append(carac);
		tag = "";
		break;
		default:
		if (in_tag) {
		    tag = tag + carac;
		} else {
		    aux.append(carac);
		}
	    }
	    chrs++;
	}

	SpannableString spannable_st = new SpannableString(aux);

	// Span type 1 gets the foreground colour of the bold shading, read from font_bold_color at the
	// time of this call.
	for (int i=spans.size()-1; i>=0; i--) {
	    int[] span = (int[])spans.elementAt(i);

	    switch (span[0]) {
		case 1:
		spannable_st.setSpan(new ForegroundColorSpan(SectionManager.instance.shadings[this.font_bold_color].color1), span[1], span[2], 0);
 		break;
	    }
	}

	return spannable_st;
    } catch (Exception e) {
	e.printStackTrace();
    }
    return null;
}
/**
 * A non-zero colour set here takes precedence over the font_color shading index on the next load.
 * A value of 0 falls back to the shading.
 */
public void setTextColor(int color) {
    this.color_font = color;
}
/**
 * Sets the shading index used by setSpan, so it only affects text styled after this call.
 */
public void setTextColorBold(int color) {
	this.font_bold_color = color;
}
public void setTextSize(int size) {
    font_size = (short)size;
}
/**
 * A non-focusable element calls resetFocus. Otherwise the dashed frame is shown or hidden and the
 * view is redrawn. The method always returns false.
 */
@Override public boolean setFocus(boolean focus) {
    if (!isFocusable)
	resetFocus();
    else
	if (view!=null) {
	    ((FocusableTextView)view).setFocus(focus);
	    view.invalidate();
	}
return false;
}
/**
 * An action in 1..254 shows this view's own focus frame. Other actions only forward touch(false)
 * to the container.
 */
@Override public void touch(boolean focus) {
    if (invisible)
	return;

    if (action>0 && action<255) {
	((FocusableTextView)view).setFocus(true);
	((FocusableTextView)view).invalidate();

	// call touch for container by click, but not a user focus
	if (container!=null)
	    container.touch(true);
    } else
	if (container!=null)
		container.touch(false);
}
/**
 * Mirrors touch: it clears the frame when an action is set, and otherwise forwards untouch to the
 * container.
 */
@Override public void untouch() {
    if (invisible)
	return;

    if (action>0 && action<255) {
	((FocusableTextView)view).setFocus(false);
	((FocusableTextView)view).invalidate();
    } else
	if (container!=null)
		container.untouch();
}
/**
 * Replaces "{self}" in the parameter with the text currently displayed before the base class
 * handles the action. A null parameter stays null.
 */
@Override public void doAction(int action, String param) {
    super.doAction(action, param==null ? null : param.replace("{self}", ((FocusableTextView)view).getText()));
}
/*************************************************************************/
public class FocusableTextView extends TextView {

    /**
     * Set by setFocus. onDraw draws the dashed frame only while this is true.
     */
    boolean showFocus;
    Paint p;
    Shading bg_shading;
    public ElementText parent;
public FocusableTextView(Context context, ElementText parent) {
    super(context);

    this.parent = parent;
    // prepare focus paint
    p = new Paint();
    p.setStrokeWidth(1);
    p.setStyle(Paint.Style.STROKE);
	// Dashes are 8 pixels drawn and 4 skipped, with a phase of 3.
	float[] path = {8,4};
	DashPathEffect pathfx = new DashPathEffect(path, 3);
	p.setPathEffect(pathfx);
}
@Override public boolean onTouchEvent(MotionEvent event) {
	return super.onTouchEvent(event);
}
public void setFocus(boolean focus) {
    this.showFocus = focus;
}
public void setColor(Shading shading) {
    this.bg_shading = shading;
}
/**
 * The background is drawn before super so the text sits above it. The focus frame is drawn after,
 * on top. The -1 keeps the right and bottom edges inside the view.
 */
@Override public void onDraw(Canvas c) {

    if (bg_shading!=null) {
	bg_shading.drawRect(c, 0,0, getWidth()-1, getHeight()-1);
    }
    super.onDraw(c);
    if (showFocus)
	c.drawRect(0,0, this.getWidth()-1, this.getHeight()-1, p);
}
public void unload() {
    p = null;
}
}
/*************************************************************************/
}
