/*
 * Lays out a horizontally scrolling row of type 11 whose cells are ElementBody elements placed
 * side by side in a ShadingRelativeLayout. decode creates the bodies and links each back to this
 * row, and setContent fills them all with one collection item. load and refresh give each body
 * view an id and a RIGHT_OF rule, so the cells chain left to right. Clicks may set the data view's
 * selected item, then run the row's action or bubble to the container.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.ShadingRelativeLayout;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.section.Section;

import java.io.DataInputStream;
import java.util.Vector;

public class ElementRow extends Element {
	
	public ElementRow(Activity activity) {
		super(activity);
		allowChildren = true;

		view = new HorizontalScrollView(activity);
		containerLayout = new ShadingRelativeLayout(activity);
		((HorizontalScrollView) view).addView(containerLayout);
		((HorizontalScrollView) view).setHorizontalScrollBarEnabled(true);
		shading = -1;
		this.activity = activity;
		type = 11;
	}
	
	ElementBody bodies[];
	byte nBodies;
	ShadingRelativeLayout containerLayout;

	@Override
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		// The cell count is a single byte read before the cells themselves.
		nBodies = dis.readByte();
		bodies = new ElementBody[nBodies];
		for (int i=0; i<nBodies; i++) {
			bodies[i] = new ElementBody(activity);
			bodies[i].container = this;
			bodies[i].decode(dis);
		}
	}
	
	public void setContent(ResourceCollection collection, int item) {
		for (int i=nBodies-1; i >= 0; i--) {
			bodies[i].item_index = item;
			bodies[i].body_id = (short) item;
			bodies[i].setContent(collection, item);
		}
	}
	
	public void load(Section container, int width_container) {
		// Example: getPerW 80 in a 500-pixel section gives 400; a body with per_w 25 then gets a
		// 100-pixel column.
		width = (getPerW() * width_container)/100;
		if (shading >= 0) containerLayout.setShading(SectionManager.instance.shadings[shading]);
		setClickListener();
		try {
			for (int i=0; i<nBodies; i++) {
				ElementBody eBody = bodies[i];
				eBody.container = this;
				// Ids start at 1 so body i can be placed right of id i, the previous body; the
				// first body points at id 0, which no cell has.
				eBody.view.setId(i+1);
				RelativeLayout.LayoutParams lp = new  RelativeLayout.LayoutParams(((width * eBody.per_w)/100), RelativeLayout.LayoutParams.FILL_PARENT);
				
				lp.addRule(RelativeLayout.RIGHT_OF, i);
				
				// Body alignment 0, 1 or 2 picks top, centre or bottom; any other value defers to
				// the row's valign_child, which defaults to top.
				switch (eBody.valign_parent) {
				case 0: lp.addRule(RelativeLayout.ALIGN_PARENT_TOP); break;
				case 1: lp.addRule(RelativeLayout.CENTER_VERTICAL); break;
				case 2: lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); break;
				default: 
					switch (valign_child) {
					case 1: lp.addRule(RelativeLayout.CENTER_VERTICAL); break;
					case 2: lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); break;
					default: lp.addRule(RelativeLayout.ALIGN_PARENT_TOP); break;
					}
				}

				eBody.view.setLayoutParams(lp);
				eBody.load(container, width);
				// Removing first keeps a reloaded body from being added to this layout twice.
				containerLayout.removeView(eBody.view);
				containerLayout.addView(eBody.view, lp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void unload(boolean keep_elements) {
		containerLayout.removeAllViews();
		for (int i=0; i<nBodies; i++) {
			bodies[i].unload(keep_elements);
		}
	}
	
	public void unload() {
		containerLayout.removeAllViews();
		for (int i=0; i<nBodies; i++) {
			bodies[i].unload();
		}
	}

	@Override
	public void click() {
		// Inside a data view or shop section, a row held by a type 9 container marks that body's
		// item as selected, except for data view types 7 and 3.
		if ((SectionManager.instance.section.sectionType == Section.TYPE_DATAVIEW ||
				SectionManager.instance.section.sectionType == Section.TYPE_SHOP ) &&
				container != null && container.type == 9) {
			DataViewSection dvs = (DataViewSection) SectionManager.instance.section;
			if (dvs.currentDataView.type != 7 && dvs.currentDataView.type != 3) 
				dvs.selected_item = ((ElementBody) container).body_id;
		}		
		super.click();
		// With a positive action and no command done yet, the row clears focus and signals its
		// handler. Without a handler it selects the body's item when nothing is selected or the
		// data view is of type 2, then runs the command. Otherwise the click passes to the
		// container.
		if (action > 0 && !commandDone) {
			resetFocus();
			if (handler != null) {
				handler.sendEmptyMessage(0);
			} else {
				if ((SectionManager.instance.section.sectionType == Section.TYPE_DATAVIEW || SectionManager.instance.section.sectionType == Section.TYPE_SHOP) && container != null && container.type == 9) {
					DataViewSection dvs = (DataViewSection) SectionManager.instance.section;
					if (dvs.selected_item == -1 || dvs.currentDataView.type == 2) {
						dvs.selected_item = ((ElementBody) container).body_id;
					}
				}
				SectionManager.instance.doCommand(action, parameter);
			}

		} else {
			if (container != null && !container.commandDone) container.click();
		}
		commandDone = false;
	}
	
	public void addCell(ElementBody body) {
		// Cells are rebuilt through a Vector into a new array one longer; the count is kept in a
		// byte, as in decode.
		Vector<ElementBody> v = new Vector<ElementBody>();
		if (bodies != null) {
			int len = bodies.length;
			for (int i=0; i<len; i++) {
				v.addElement(bodies[i]);
			}
		}
		v.addElement(body);
		nBodies = (byte) v.size();
		bodies = new ElementBody[nBodies];
		v.copyInto(bodies);
	}
	
	@Override
	public ElementRow copy() {
		ElementRow newrow = new ElementRow(activity);
		newrow.copyFrom(this);
		newrow.nBodies = nBodies;
		newrow.bodies = new ElementBody[nBodies];
		for (int i=0; i<nBodies; i++) {
			newrow.bodies[i] = bodies[i].copy();
			// Copied bodies are repointed at the new row, so clicks and untouch walk up the copy
			// and not the original.
			newrow.bodies[i].container = newrow;
		}
		return newrow;
	}
	
	@Override
	public void refresh() {
		int left = 0;
		height = 0;
		int i;
		// First pass: after each body refreshes, the row's height becomes the tallest body's
		// content_height.
		for (i=0; i<nBodies; i++) {
			ElementBody body = bodies[i];
			body.refresh();
			if (body.content_height > height) height = body.content_height;
		}
		left = 0;
		containerLayout.removeAllViews();
		for (i=0; i<nBodies; i++) {
			ElementBody body = bodies[i];
			body.view.setId(i+1);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) body.view.getLayoutParams();
			// Params kept from load are reused with their rules; only width and height are reset.
			if (lp == null) lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.width = body.width;
				lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				
				lp.addRule(RelativeLayout.RIGHT_OF, i);
				
				switch (body.valign_parent) {
				case 0: break;
				case 1: lp.addRule(RelativeLayout.CENTER_VERTICAL); break;
				case 2: lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); break;
				default: 
					switch (valign_child) {
					case 1: lp.addRule(RelativeLayout.CENTER_VERTICAL); break;
					case 2: lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); break;
					default: break;
					} break;
				}
				body.view.setLayoutParams(lp);
				body.refresh();
				try {
					containerLayout.addView(body.view);
				} catch (Exception e) {
					((ViewGroup) body.view.getParent()).removeView(body.view);
					containerLayout.removeView(body.view);
					containerLayout.addView(body.view);
				}
			left += body.width;
		}

	}

	@Override
	public void set(String parameter) {
		for (int i=0; i<bodies.length; i++) {
			bodies[i].set(parameter);
		}
	}
	
	@Override
	public void untouch() {
		setLayoutUnpressed(this);
	}
	
	public void setLayoutUnpressed(Element e) {
		// Walks up through type 9 containers that have a layout until one is pressed, clears that
		// flag and stops; any other container ends the walk.
		if (e.container != null && e.container.type == 9 && ((ElementBody) e.container).layout != null) {
			if (((ElementBody) e.container).layout.pressed) {
				((ElementBody) e.container).layout.pressed = false;
			} else {
				if (e.container.container != null) setLayoutUnpressed(e.container.container);
			}
		}		
	}

}
