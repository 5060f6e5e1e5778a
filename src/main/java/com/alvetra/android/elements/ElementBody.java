/*
 * Shows a vertical stack of child elements inside a scrolling container and drives their life
 * cycle. decode builds the children from a byte stream. setContent can bind them to one item of a
 * ResourceCollection. load sizes and positions each child's view under the previous one and adds
 * it to the shaded inner layout; load calls init first, so decode comes before both. touch and
 * untouch pass highlight and action handling up the container chain, and getAsPayload turns the
 * values of text fields, including those in nested bodies and rows, into a URL-encoded form
 * string.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.ShadingRelativeLayout;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.resource.ResourceText;
import com.alvetra.android.caponate.section.RSSReader;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.Vector;

public class ElementBody extends Element {

	
	/**
	 * Sum of the children's view heights, set by refresh and used by refreshAlignment; the +=
	 * there narrows the int sum back to a short.
	 */
	public short     content_height;
	public short     content_width;	
	/**
	 * -1 means no id; otherwise selectItem sends it as the handler message and uses it in place of
	 * item_index as the selected item.
	 */
	public short     body_id = -1;
	/**
	 * Children in stream or insertion order; load relies on this order, because each view's id and
	 * its BELOW rule both come from its index.
	 */
	public Vector<Element> elements = new Vector<Element>();
	public Section   sectionContainer;
	public ShadingRelativeLayout layout;
	
	/**
	 * Applied in load only to text and calculation children whose own colour is negative.
	 */
	int default_color_font;
	int default_color_font_bold;
	
	public ElementBody(Activity activity) {
		super(activity);
	    // Type 9 marks a body: load and getAsPayload recurse into children of this type.
	    this.type            = 9;
		this.per_w           = 100;
		this.shading         = -1;
		this.view            = new ScrollView(activity) {

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return super.onTouchEvent(event);
			}
			
		};
		this.view.setClickable( false );
		this.layout          = new ShadingRelativeLayout(activity);
		((ScrollView)this.view).addView(this.layout);
		this.allowChildren   = true;
	}
	
	public void decode (DataInputStream dis) throws Exception {

		super.decode(dis);
		// The count is a signed byte, so a stored value of 128 or more reads as negative and the
		// loop adds no children.
		int n_elements = dis.readByte();
		if (n_elements == 0) return;
		for (int i = 0; i < n_elements; i++) {
			// A type code not listed below consumes no further bytes and adds no child.
			int element_type = dis.readByte();
			switch (element_type) {
				
			case 1: { // image
				ElementImage ei       = new ElementImage(this.activity);
				ei.decode(dis);
				// Image, text, calculation and html children get their container after decoding,
				// while row and switch get it before decode runs; counter, text field, line and
				// table children are not given one here.
				ei.container          = this;
				this.elements.addElement(ei);
				break;
			}
			case 2: { // text
				ElementText et = new ElementText(this.activity);
				et.decode(dis);
				et.container = this;
				this.elements.addElement(et);
				break;
			}
			case 3: { // counter
				// A counter is a plain ElementText built from a single byte of the stream;
				// setContent leaves it unchanged.
				this.elements.addElement(new ElementText("", null, 0, 100, 0, 0, dis.readByte(), 0, 0, App.app));
				break;
			}
			case 4: { // text field
				TextField eTF = new TextField(this.activity);
				eTF.decode(dis);
				this.elements.add(eTF);
				break;
			}
			case 7: { // line
				ElementLine eLine = new ElementLine(this.activity);
				eLine.decode(dis);
				this.elements.addElement(eLine);
				break;
			}
			case 10: { // table
					ElementTable table = new ElementTable(SectionManager.instance.activity);
					table.decode(dis);
					this.elements.addElement(table);
					break;
			}
			case 11: { // row
				ElementRow row = new ElementRow(SectionManager.instance.activity);
				row.container = this;
				row.decode(dis);
				this.elements.addElement(row);
				break;
			}
			case 12: { // calculation
				// A calculation child starts GPS on the section manager before it is decoded.
				SectionManager.instance.startGPS();
				ElementCalculation calculation = new ElementCalculation(SectionManager.instance.activity);
				calculation.decode(dis);
				calculation.container = this;
				this.elements.addElement(calculation);
				break;
			}
			case 13: { // html
				ElementHtml eh = new ElementHtml(this.activity);
				eh.decode(dis);
				eh.container = this;
				this.elements.addElement(eh);
				break;
			}
			case 16: { // switch
				ElementSwitch sw = new ElementSwitch(SectionManager.instance.activity);
				sw.container = this;
				sw.decode(dis);
				this.elements.addElement(sw);
				break;
			}
			}
		}
	} 
	
	/**
	 * A new view takes the last child's id plus one and is placed below that id. For example, with
	 * children whose ids are 1, 2 and 3, the new view gets id 4 and sits below 3. With no children
	 * it gets id 1 and a rule below id 0.
	 */
	public void addElement (Element e, boolean addView) {
		
		if (e != null) {
			if (addView && (e.view != null)) {			
				int childs = this.layout.getChildCount();
				int id     = 0;
				if (childs > 0) id = this.layout.getChildAt(childs-1).getId();
				RelativeLayout.LayoutParams lp  = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				e.view.setId(id+1);
				lp.addRule(RelativeLayout.BELOW, id);
				this.layout.addView(e.view, lp);
			}
			e.container = this;
			this.elements.addElement(e);
		}
	}

	/**
	 * Clears both the element list and the views, so the two stay in step.
	 */
	public void removeAllElements () {
		this.elements.removeAllElements();
		this.layout.removeAllViews();		
	}
	
	/**
	 * An exception in one child is logged and the loop moves on to the next child, so one bad
	 * field does not stop the others.
	 */
	public void setContent(ResourceCollection collection, int item) {
		
		int n_elements = this.elements.size();
		
		for (int i = 0; i < n_elements; i++) {
			
			try {

				Element e = this.elements.elementAt(i);
				switch (e.type) {
	
				case 3: {
	
					break;
				}
				case 2: {
					e.item_index = item;
					byte   field = ((ElementText)e).field_index;
					String field_id = ((ElementText)e).field_id;
					// A negative index with a non-empty field_id is resolved by name through the
					// collection, and the result is stored back on the element so later items skip
					// the lookup.
					if (((field < 0) || (field == 255)) && (field_id != null) && (field_id.length() > 0)) {
						field = (byte)collection.getFieldIndex(field_id);
						((ElementText)e).field_index = field;
					}
					// A set resource_name only controls visibility (hidden when the field is
					// empty); a field of type 6 supplies a text resource; otherwise the raw cursor
					// value sets the text, or hides the element when it is null.
					if ((field >= 0) && (field < 255)) {
						if (((ElementText)e).resource_name != null) {
							String etxt = collection.getText(item, field);
							if (etxt == null || etxt.length() == 0) {
								e.invisible = true;
							}
						}
						else if (collection.getFieldType(field) == 6)
							((ElementText)e).resource = (ResourceText)collection.getResource(item, field, 2);
						else {
							// The cursor must be on this item's row before getString reads the
							// field.
							collection.cursor.moveToPosition(item);
							if (collection.cursor.getString(field) == null) 
								e.invisible = true;
							else
								((ElementText)e).txt = collection.getText(item, field);
						}
					}
					break;
				}
				case 1: {
					e.item_index = item;
					byte   field = ((ElementImage)e).field_index;
					String field_id = ((ElementImage)e).field_id;
					if (((field < 0) || (field == 255)) && (field_id != null) && (field_id.length() > 0)) {
						field = (byte)collection.getFieldIndex(field_id);
						((ElementImage)e).field_index = field;						
					}
					if ((field >= 0) && (field < 255)) {
						// With a resource already present and no field_id, the field only controls
						// visibility; otherwise the image resource is loaded from the field, and a
						// failed load leaves the resource null.
						if (((ElementImage)e).resource != null && (field_id == null || field_id.length() == 0)) {
							String etxt = null;
							try {
								etxt = collection.getText(item, field);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
							if (etxt == null || etxt.length() == 0) {
								e.invisible = true;
							}
						}
						else {
							try {
								((ElementImage)e).resource = (ResourceImage)collection.getResource(item, field, 3);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
								((ElementImage)e).resource = null;
							}
						} 
					}
					break;
				}
				// Rows and tables bind their own children to the same item; a calculation computes
				// its value from it; a switch only records the item index.
				case 11: {
					e.item_index = item;
					((ElementRow)e).setContent(collection, item);
					break;
				}
				case 12: {
					e.item_index = item;
					((ElementCalculation)e).calculate(collection,item);
					break;
				}
				case 10: {
					e.item_index = item;
					((ElementTable)e).setContent(collection, item);
					break;
				}
				case 16: {
					e.item_index = item;
					break;
				}
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
				continue;
			}		
		}
	}
	
	/**
	 * Width is a percentage of the container: per_w 50 in a 720-wide container gives 360.
	 */
	public void init (int width_container) {		
		
		this.width          = getPerW() * width_container / 100;
		this.view.setMinimumWidth(this.width);
		
		if (this.action >= 0) {
			
			this.layout.setClickable(true);
			// Listeners are added only when action is 0 or more, so a body with a negative action
			// does not respond to clicks.
			this.layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					click();
				}
			});
			
			this.layout.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					
					// ACTION_DOWN moves focus to this body; UP or OUTSIDE clears it. The view is
					// redrawn for every event, and returning false lets the click listener still
					// fire.
					switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Element.resetFocus();
						setFocus(true);
						break;
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_UP:
						setFocus(false);
						break;
					}
					ElementBody.this.view.invalidate();
					return false;
				}
			});
		}

		// The mask keeps the low 12 bits: the default shading -1 becomes 4095, which applies only
		// if the shadings array is longer than that.
		int shad = shading & 0x0FFF;
		if (shad >= 0 && shad < SectionManager.instance.shadings.length) 
			this.layout.setShading(SectionManager.instance.shadings[shad]);		
	}

	/**
	 * Element ids and BELOW rules are set per child here, so this should run once on a body whose
	 * layout holds no earlier child views.
	 */
	public void load(Section container, int width_container) {
		
		sectionContainer = container;
		
		int n_elements      = this.elements.size();
		int cy              = 0;
		
		init(width_container);
			
		try {
			// An empty body still gets a 3-pixel-high view at the body's width, so it keeps a
			// visible footprint.
			if (n_elements == 0) {
				View v = new View(SectionManager.instance.activity);
				v.setMinimumWidth(this.width);
				v.setMinimumHeight(3);
				this.layout.addView(v, this.width, 3);
			}
			for (int i = 0; i < n_elements; i++) try {
				
				Element e = this.elements.elementAt(i);
				// The child's width is its percentage of this body's width. BELOW i pairs with
				// setId(i+1) further down: the third child (i 2) gets id 3 and sits below id 2,
				// and the first sits below id 0.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.width * e.getPerW() / 100, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, i);
				switch(e.halign_parent) {
					case 1:
						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						break;
					case 2:
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						break;
					default:
						lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						if (e.per_x > 0) {
							// The left margin uses the outer container width, not this body's
							// width: per_x 10 with width_container 720 gives 72.
							lp.setMargins( e.per_x * width_container / 100, 0, 0, 0);
						}
						break;
				}
				if (e.view != null)
					e.view.setLayoutParams(lp);
				switch (e.type) {
				case 1:
					ElementImage ei = (ElementImage)e;
					ei.load(this.width);
					ei.refresh();
					// An image uses its own computed height instead of WRAP_CONTENT.
					lp.height = ei.height;
					try {
						// An image with this particular filename is centred on the display: the
						// margin is (display width − image width) / 2. Any exception here, such as
						// a missing resource, is ignored.
						if (ei.resource.filename.equals("dravero_paypalbutton")) {
							short margin = (short)((SectionManager.instance.getDisplayWidth() - ei.width) / 2);
							lp.setMargins(margin, 0, 0, 0);
						}
					} catch (Exception ex) {};
					break;
				case 2:
					ElementText et = (ElementText)e;
					// A name in braces is a section parameter: "{x}" is looked up as "x", and its
					// value becomes the resource file.
					if (et.resource_name != null && et.resource_name.startsWith("{")) {
						et.resource_file = container.getParam(et.resource_name.substring(1, et.resource_name.length() - 1));
					}
					if (et.font_color < 0)
						et.font_color = this.default_color_font;			
					if (et.font_bold_color < 0)
						et.font_bold_color = this.default_color_font_bold;
					et.load (this.width);
					break;
				case 10:
					ElementTable etab = (ElementTable)e;
					etab.load(container, this.width);
					break;
				case 13:
				{
					ElementHtml eh = (ElementHtml)e;
					eh.load(this.width);
					break;
				}
				case 11:
					ElementRow erow = (ElementRow)e;
					erow.load(container, this.width);
					break;
				case 16:
					ElementSwitch eswitch = (ElementSwitch)e;
					eswitch.load(container, this.width);
					break;
				case 7:
					ElementLine el = (ElementLine)e;
					el.load(this.width);
					el.setColor(Section.default_style_font_color);
					break;
				case 4:
					TextField tf = (TextField)e;
					tf.load(this.width);
					cy += tf.view.getBottom();
					break;
				case 12:
					ElementCalculation ec = (ElementCalculation)e;
					if (ec.font_color < 0)
						ec.font_color = this.default_color_font;						
					ec.load(this.width);
					break;
				// A nested body is loaded with this body's width as its container width.
				case 9:
					ElementBody ebody = (ElementBody)e;
					ebody.load(container, this.width);
					break;

				default:
				}			

				if (e.view != null) {
					e.view.setId(i+1);
					// addView throws if the view already has a parent; the view is then detached
					// from that parent and added again.
					try {
						this.layout.addView(e.view, lp);
					} catch(Exception ex) {
						((ViewGroup)e.view.getParent()).removeView(e.view);
						this.layout.addView(e.view, lp);
					}
				}
			} catch (Exception ex) {ex.printStackTrace();}
			
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public void doAction(int action, String parameter) {
		
		super.doAction(action, parameter);
	}

	// EVENT INPUT
	public void touch (boolean actionDone) {
		
		try {
			
			if (this.canBeHighLighted) {
				layout.pressed = true;
				layout.invalidate();
			}
			
			if (actionDone || this.action <= 0 || this.action >= 255) {
				if (container != null) container.touch(actionDone);
			}
			else {			
				if (this.shading_focus >=0) {
					Element.resetFocus();					
					setFocus(true);
				}
				if (container != null) container.touch(true);
			}
		} catch (Exception ex) {ex.printStackTrace();}

	}
	
	/**
	 * An actionable body clears focus and restores its shading, with null when the index is
	 * outside the shadings array. Other bodies pass untouch up to the container.
	 */
	public void untouch() {

		if (this.canBeHighLighted) {
			layout.pressed = false;
			layout.invalidate();
		}
		
		if (this.action > 0 && this.action < 255) {
			setFocus(false);
			layout.setShading(this.shading >= 0 && this.shading < SectionManager.instance.shadings.length ? SectionManager.instance.shadings[this.shading] : null);
		}
		else 
			if (container != null) container.untouch();
	}
	
	/**
	 * Heights come from the views as laid out; a view not yet laid out adds 0.
	 */
	public void refresh () {
		
		int n_elements = this.elements.size();
		
		this.content_height = 0; 
		
		for (int i = 0; i < n_elements; i++) {
			
			Element e = this.elements.elementAt(i);
			e.refresh();
			if (e.view != null) {
				this.content_height += e.view.getHeight();
			}
		}

	}
	
	
	/**
	 * Needs this.view to already have RelativeLayout parameters, and reuses that same object for
	 * the inner layout. When the content is shorter than h_parent, the top margin is valign_parent
	 * × (gap / 2): with h_parent 800 and content 400, valign 1 gives 200 and valign 2 gives 400.
	 */
	public void refreshAlignment(int h_parent) {
	
		((ScrollView)this.view).removeAllViews();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.view.getLayoutParams();
		lp.height = this.content_height;
		if ((lp.height < h_parent)) {
			int top = (valign_parent * (h_parent - lp.height)) / 2;  
			lp.setMargins(0, top, 0, 0);
		}
		((ScrollView)this.view).addView(layout,lp);

	}
	
	/**
	 * Only text fields that are direct children are used: each "{reference}" in the sentence is
	 * replaced by that field's text.
	 */
	public String replaceParameters(String sentence) {
		
		int     n_elements = this.elements.size();
		Element element;
		
		for (int i = 0; i < n_elements; i++) {
			
			element = this.elements.elementAt(i);
			if (element.type == 4) {				
				sentence = Util.replace(sentence, "{" + ((TextField)element).getReference() + "}", ((TextField)element).getText());
			}
		}
		
		return sentence;
	}
	
	/**
	 * Returns null as soon as any mandatory field is empty. Otherwise each field adds
	 * "reference=encodedtext&", visiting children in order and recursing into nested bodies and
	 * every body of a row. A body with no fields returns "".
	 */
	public String getAsPayload() {
		
		int     n_elements = this.elements.size();
		Element element;
		String  payload    = "";
		
		for (int i = 0; i < n_elements; i++) {
			
			element = this.elements.elementAt(i);
			if (element.type == 4) {				
				if (((TextField)element).isMandatory() && ((TextField)element).getText().length() == 0) return null;
				payload += ((TextField)element).getReference() + "=" + Util.urlencode(((TextField)element).getText()) + "&";
			}
			if (element.type == 9) {
				String p = ((ElementBody)element).getAsPayload();
				if (p == null) return null;
				payload += p;
			}
			if (element.type == 11) {
				ElementRow e = ((ElementRow)element);
				for (int j = 0; j < e.bodies.length; j++) {
					String p = e.bodies[j].getAsPayload();
					if (p == null) return null;
					payload += p;
				}
					
			}
		}
		
		return payload;
	}
	
	
	public int size () {
		return (this.elements == null? 0 : this.elements.size());
	}
	
	public void unload () {
		unload(false);
	}
	
	/**
	 * Views are always removed from the layout; the element objects are dropped only when
	 * keep_elements is false.
	 */
	public void unload (boolean keep_elements) {
		
		int n_elements = this.elements.size();

		for (int i = 0; i < n_elements; i++) {
			Element e = this.elements.elementAt(i);
			this.layout.removeView(e.view);
			e.unload(keep_elements);
		}
		if (!keep_elements) 
			this.elements.removeAllElements();
	}
	
	public void setDefaultColorFont(int color) {
		default_color_font = color;
	}

	public void setDefaultColorFontBold(int color) {
		default_color_font_bold = color;		
	}

	/**
	 * The new body gets its own scroll view and layout from the constructor, and each child is
	 * copied and given the new body as container. Its views are not built until load is called.
	 */
	public ElementBody copy() {
		
		ElementBody newbody = new ElementBody(activity);
						
		newbody.copyFrom(this);
		
		int nElements = this.elements.size();
		for (int i = 0; i < nElements; i++) {
			Element e = this.elements.elementAt(i).copy();
			newbody.elements.addElement(e);
			e.container = newbody;
		}
		
		return newbody;
	}
	
	/**
	 * Checks only direct image and text children, from last to first, and returns true at the
	 * first one whose resource is online.
	 */
	public boolean hasOnlineResources() {
		
		int nElements = this.elements.size();
		for (int i = nElements - 1; i >= 0; i--) {
			Element element = this.elements.elementAt(i);
			ResourceText  res;
			switch (element.type) {
				case 1:
					if (((ElementImage)element).resource != null && ((ElementImage)element).resource.isOnline) {
						return true;
					}						
					break;

				case 2:
					res = (ResourceText)SectionManager.instance.getResourceByFileName(((ElementText)element).resource_name);
					if (res != null && res.isOnline) {
						return true;
					}
					break;
			}
		}
		return false;
	}
	
	public void set(String parameter) {
		for (int i = 0; i < elements.size(); i++) {
			elements.get(i).set(parameter);
		}
	}
	
	/**
	 * Returns the index of the first image child with this filename, or -1. Images whose resource
	 * is missing are skipped through the caught exception.
	 */
	public int findElementImageIndex(String name) {
		
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i).type == 1) {
				try {
					ElementImage ei = ((ElementImage)elements.get(i));
					ResourceImage ri = ei.resource;
					if (ri.filename.equals(name)) return i;
				} catch (Exception ex) {};
			}
		}
		return -1;
	}
	
	/**
	 * Returns the index of the first child with this action, or -1.
	 */
	public int findElementByAction (int action) {
		int i;
		
		for (i = 0; i < elements.size(); i++) {
			if (elements.get(i).action == action) return i;
		}
		return -1;
	}
	
	/**
	 * In data-view and shop sections (except view types 3 and 7), item_index becomes the selection
	 * and a set body_id overrides it: item_index 5 with body_id -1 selects 5, and with body_id 2
	 * selects 2. RSS sections use item_index, or body_id when its low 16 bits are -1.
	 */
	@Override
	public void selectItem() {
		if (handler != null)
			handler.sendEmptyMessage(body_id);
		if (SectionManager.instance.section.sectionType == Section.TYPE_DATAVIEW
		 || SectionManager.instance.section.sectionType == Section.TYPE_SHOP) {
			DataViewSection dvs = (DataViewSection)SectionManager.instance.section;
			if (!(dvs.currentDataView.type == 3 || dvs.currentDataView.type == 7)) {
				if  ((short)this.item_index != -1) dvs.selected_item = (short)item_index;
				if  (this.body_id    != -1) dvs.selected_item = this.body_id;
			}
			System.out.println("XXXXXXX SELECTED ITEM: "+dvs.selected_item);
		}
		else
			if (SectionManager.instance.section.sectionType == Section.TYPE_RSS_READER) {
				if ((short)this.item_index == -1) this.item_index = this.body_id;
				((RSSReader)SectionManager.instance.section).opc = this.item_index;
			}
	}
	
	/**
	 * Selection is skipped only when the container's container has type 15; the base click runs in
	 * every case.
	 */
	public void click() {
		// selectar cuerpo
		if (this.container == null || this.container.container == null || this.container.container.type != 15) selectItem();
		super.click();
	}


}
