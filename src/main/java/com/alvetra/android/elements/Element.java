/*
 * Base of the screen elements. decode reads the common header from the layout stream, and view
 * must be set before setClickListener, setBounds or the add methods, which all use it. A click,
 * touch or untouch that an element does not handle goes up the container chain, so a click runs
 * the command of the nearest element that has one, through SectionManager. One focused element is
 * kept in a static field shared by every element, and a body shows that focus through its shading.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class Element {

	public Activity activity;
	public View     view;
	public byte     type;

	public int      width;
	public int      height;
	public int      left;

	public short    per_w         = 100;
	public byte     per_x;
	public byte     halign_parent;
	public byte     valign_parent;
	public byte     halign_child;
	public byte     valign_child;

	/**
	 * -1 means no shading; setFocus changes a body's shading only when shading_focus is 0 or more.
	 */
	public byte     shading       = -1;
	public byte     shading_focus = -1;

	/**
	 * -1 means no command; click runs it only when it is above 0.
	 */
	public byte     action        = -1;
	public String   parameter;
	public Handler  handler;

	public Element  container;
	public int      item_index    = -1;

	public boolean  visible;
	public boolean  invisible;
	public boolean  isFocusable;
	public boolean  isClickable;
	public boolean  canBeHighLighted;
	public boolean  allowChildren;
	public boolean  commandDone;

	/**
	 * setFocus(true) on another element replaces this without calling setFocus(false) on the old
	 * one, so the old shading stays until something resets it.
	 */
	private static Element focused;

	public Element(Activity activity) {
		this.activity = activity;
	}

	// common header of every element
	public void decode(DataInputStream dis) throws Exception {
		// Fixed order: a short percentage, then seven bytes; a subclass calls this first and reads
		// its own fields after, as ElementBar does.
		per_w         = dis.readShort();
		halign_parent = dis.readByte();
		valign_parent = dis.readByte();
		halign_child  = dis.readByte();
		valign_child  = dis.readByte();
		shading       = dis.readByte();
		shading_focus = dis.readByte();
		action        = dis.readByte();
		// A negative action skips the table, so no parameter string follows; an action past the
		// end of has_parameter throws.
		if (action >= 0 && Command.has_parameter[action])
			parameter = Util.getString(dis);
	}

	/**
	 * The copy is a plain Element even when this is a subclass, and it has no view, handler,
	 * container, sizes or item_index.
	 */
	public Element copy() {
		Element e = new Element(activity);
		e.copyFrom(this);
		return e;
	}

	public void copyFrom(Element src) {
		per_w            = src.per_w;
		per_x            = src.per_x;
		halign_parent    = src.halign_parent;
		valign_parent    = src.valign_parent;
		halign_child     = src.halign_child;
		valign_child     = src.valign_child;
		shading          = src.shading;
		shading_focus    = src.shading_focus;
		action           = src.action;
		parameter        = src.parameter;
		isFocusable      = src.isFocusable;
		isClickable      = src.isClickable;
		canBeHighLighted = src.canBeHighLighted;
		allowChildren    = src.allowChildren;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * For a body with a focus shading, the layout switches to shading_focus or back to shading; an
	 * index outside SectionManager's shadings, such as -1, sets no shading. Always returns false.
	 */
	public boolean setFocus(boolean focus) {
		if (focus)
			focused = this;
		else if (focused == this)
			focused = null;
		// a body shows its focus shading (ElementBody.untouch puts the shading back)
		if (shading_focus >= 0 && this instanceof ElementBody) {
			int s = focus ? shading_focus : shading;
			((ElementBody)this).layout.setShading(s >= 0 && s < SectionManager.instance.shadings.length ? SectionManager.instance.shadings[s] : null);
			((ElementBody)this).layout.invalidate();
		}
		return false;
	}

	/**
	 * The field is cleared first, so the check in setFocus(false) finds no match and only the
	 * shading is put back.
	 */
	public static void resetFocus() {
		Element e = focused;
		focused = null;
		if (e != null) e.setFocus(false);
	}

	// EVENT INPUT
	public void touch(boolean actionDone) {
		// Climbs the containers; at the top the base does nothing.
		if (container != null) container.touch(actionDone);
	}

	public void untouch() {
		if (container != null) container.untouch();
	}

	public void doAction(int action, String parameter) {
		SectionManager.instance.doCommand(action, parameter);
		commandDone = true;
	}

	public void selectItem() {
	}

	// The own command runs, else the click goes up to the container.
	// A handler never replaces the command: it is only told the row (ElementBody.selectItem).
	public void click() {
		// For example a row with action -1 inside a body with action 3 passes its click to the
		// body, which runs command 3 with the body's parameter.
		if (action > 0 && action < 255)
			doAction(action, parameter);
		else if (container != null)
			container.click();
	}

	public void setClickListener() {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click();
			}
		});
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// Down calls touch, while up, cancel and outside call untouch; returning false
				// lets the view handle the event itself, so its click listener still fires.
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touch(false);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					untouch();
					break;
				}
				return false;
			}
		});
	}

	public void refresh() {
	}

	public void unload(boolean keepContent) {
	}

	public void set(String parameter) {
	}

	public int getPerW() {
		return per_w;
	}

	/**
	 * top is not kept; for example left 10 and right 110 give width 100.
	 */
	public void setBounds(int left, int top, int right, int bottom) {
		this.left   = left;
		this.width  = right - left;
		this.height = bottom - top;
		view.layout(left, top, right, bottom);
	}

	public void addToView(RelativeLayout parent, int w, int h) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		// Any other value, 0 included, adds no rule, so the view sits at the left and at the top.
		switch (halign_parent) {
		case 1: lp.addRule(RelativeLayout.CENTER_HORIZONTAL); break;
		case 2: lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); break;
		}
		switch (valign_parent) {
		case 1: lp.addRule(RelativeLayout.CENTER_VERTICAL); break;
		case 2: lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); break;
		}
		parent.addView(view, lp);
	}

	// below the last child of parent
	public void addToViewAtEnd(RelativeLayout parent) {
		addToViewAtEnd(parent, 0);
	}

	// below the last child of parent, with extra px above and below the content
	public void addToViewAtEnd(RelativeLayout parent, int extra) {
		// An odd extra loses a pixel: extra 5 gives 2 above and 2 below.
		if (extra > 0) view.setPadding(0, extra/2, 0, extra/2);
		addNextTo(parent, RelativeLayout.BELOW);
	}

	// right of the last child of parent
	public void addToViewAtRight(RelativeLayout parent) {
		addNextTo(parent, RelativeLayout.RIGHT_OF);
	}

	// next to the last child of parent (rule BELOW or RIGHT_OF), with the next id, as wide as loaded
	void addNextTo(RelativeLayout parent, int rule) {
		// With no children the rule points at id 0, otherwise at the last child's id, and the new
		// view takes that id plus one; for example a last child with id 3 gives BELOW 3 and id 4.
		// The width field is 0 until setBounds or other code sets it.
		int childs = parent.getChildCount();
		int id     = 0;
		if (childs > 0) id = parent.getChildAt(childs-1).getId();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(rule, id);
		view.setId(id+1);
		parent.addView(view, lp);
	}
}
