/*
 * Displays only one of its child elements at a time, picked by using the byte `value` as an index,
 * so it works as a multi-state toggle. On load, a `parameter` starting with '(' makes it read
 * `value` from the `items` table for the current row's `capoID`, or for the saved id. The `set`
 * method reacts to "{reference} n" commands: it stores n, puts it in place of {self} in
 * `parameter`, runs `action` through `SectionManager`, then reloads. `ElementSearchContainer`
 * reads `value` 1 as on and resets switches to 0.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class ElementSwitch extends ElementBody {
	
	/**
	 * Matched against the braced name in `set`, and against filter `required` names by the search
	 * container.
	 */
	public String reference;
	/**
	 * Index into `elements` of the child shown; when there are children it must be within range or
	 * load throws and is caught.
	 */
	public byte value;
	Section section_container;
	int width_container;
	
	public String field;
	/**
	 * When true, load queries with `selectedItemId` instead of the cursor's selected row.
	 */
	public boolean idSaved = false;
	public int selectedItemId = -1;
	
	public ElementSwitch (Activity activity) {
		super (activity);
		type = 16; 
	}

	public void decode (DataInputStream dis) throws Exception {
		super.decode (dis);
		reference = Util.getString (dis);
		//cogemos el field de referencia
		field = Util.getString(dis);
		value = dis.readByte();	
	}

	public void load (Section container,int width_container) {
		//Si el parametro empieza por '(' el valor del switch se lee de la base de datos
		//para el item seleccionado (o el id guardado)
		
		String resto = "";
		// Only the first space-separated word counts; "(flag) x" gives "(flag)", then "flag" after
		// trimming.
		String words [] = parameter.split(" ");
		resto = words[0];
		if (parameter.charAt(0) == '('){//si tiene un parametro (campo)
			try {
				resto = resto.substring(1,resto.length()-1);
				int itemId = -1;
				if (idSaved){
					itemId = selectedItemId;
				}else{
					//Switch en menu abierto desobre una fila
					int col = ((DataViewSection)container).collection.getFieldIndex("capoID");
					try{
						((DataViewSection)container).collection.cursor.moveToPosition(((DataViewSection)container).selected_item);
						itemId = ((DataViewSection)container).collection.cursor.getInt(col);
					}catch (Exception e){
						//sin fila seleccionada seleccionamos el primero.
						((DataViewSection)container).collection.cursor.moveToPosition(0);
						itemId = ((DataViewSection)container).collection.cursor.getInt(col);
					}
				}
				int temp = -1;
				// A decoded `field` wins; otherwise the bracketed word becomes `field` and stays
				// for later loads.
				if (field == null){
					field = resto;
				}	//si field es null y tiene ( entonces el resto es el field.
				((DataViewSection)container).collection.doSQL("SELECT "+this.field+" FROM items WHERE capoID= "+itemId);
				((DataViewSection)container).collection.cursor.moveToFirst();
				temp = ((DataViewSection)container).collection.cursor.getInt(0);
				// A stored -1 keeps the current value instead of replacing it.
				if (temp != -1){ value=(byte)temp; }
			} catch (Exception e) {
				Log.e("Switch", "Error on Switch");
			}
		}
		
		
		this.section_container = container;
		this.width_container = width_container;
		int nElements = elements.size();
		int cy=0;
		init (width_container);
		try {
			// With no children, a 3-pixel placeholder still gives the switch some height.
			if (nElements == 0) {
				View v = new View(SectionManager.instance.activity);
				v.setMinimumWidth(width);
				v.setMinimumHeight(3);
				this.layout.addView(v,width,3);
			}
			else
			{
				Element e = elements.elementAt (value);
				// Width is a percentage of the container: per-w 50 in a 600-pixel container gives
				// 300 pixels.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (e.getPerW() * width_container / 100,ViewGroup.LayoutParams.WRAP_CONTENT);

				e.view.setId (value);

				switch (e.halign_parent) {
					case 0:
						if (e.per_x > 0) {
							lp.setMargins (e.per_x * width_container / 100,0,0,0);
						}
						break;
					case 1: lp.addRule(RelativeLayout.CENTER_HORIZONTAL); break;
					case 2:	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	break;
				}
				e.view.setLayoutParams (lp);

				switch (e.type) {
					case 1: 	{ ElementImage ei = (ElementImage)e;	ei.load (this.width);  ei.refresh ();  lp.height = ei.height; } break;
					case 2: 		{
						ElementText et = (ElementText)e;
						if (et.resource_name != null && et.resource_name.startsWith("{")) {
							et.resource_file = container.getParam(et.resource_name.substring(1, et.resource_name.length()-1));
						}
						if (et.font_color < 0) {
							et.font_color = default_color_font;
						}
						if (et.font_bold_color < 0) {
							et.font_bold_color = default_color_font_bold;
						}
						et.load (this.width);
						} break;
					case 4: { TextField tf = (TextField)e;		tf.load (width);  cy += tf.view.getBottom();  } break;

					case 9: { ElementBody ebody = (ElementBody)e; ebody.load (container, width); } break;
					case 10: { ElementTable etab = (ElementTable)e; etab.load (container,width); } break;
					case 11:  	{ ElementRow erow = (ElementRow)e; erow.load (container,width); } break;
					case 7: { ElementLine el = (ElementLine)e; el.load(width); el.setColor (Section.default_style_font_color); } break;
					case 12: { ElementCalculation ec = (ElementCalculation)e;  if (ec.font_color < 0) ec.font_color = default_color_font; ec.load(this.width); } break;			
					case 16: { ElementSwitch eswitch = (ElementSwitch)e; eswitch.load(container, width); } break;
				}
				if (e.view != null) {
					// The view id is set to `value` again after the type-specific load, which may
					// have replaced `e.view`.
					e.view.setId (this.value);
					layout.addView (e.view, lp);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void set (String parameter) {
		String resto = "";
		String words [] = parameter.split(" ");
		resto = words[0];
		// Expects "{reference} n"; e.g. "{light} 2" sets value 2 only when reference is "light",
		// and the second word must parse as a byte.
		if (resto.charAt(0) == '{') {// si el parametro es porque al click te da un valor damos ese valor al switch y se actualiza
			resto = resto.substring(1,resto.length()-1);
			byte result = Byte.parseByte(parameter.split(" ")[1]);

			if (resto.equals(reference)==true){
				value = result;
				// Views are cleared first because `refresh` calls `load`, which adds the chosen
				// child again.
				this.layout.removeAllViews();
				
				//se sustituye {self} por el valor del switch y se ejecuta la accion
				String param = this.parameter;
				// e.g. parameter "toggle {self}" with value 1 runs the action with "toggle 1".
				param = param.replace("{self}", (value+""));
				
				SectionManager.instance.doCommand (this.action, param);
			
				this.refresh();
				
			}
			
		}
	}

	public void refresh () {
		load(section_container,width_container);
		// The height counts only the one visible child, measured after its refresh.
		content_height = 0;
		Element e = elements.elementAt (value);
		e.refresh ();
		if (e.view != null) {
			content_height += e.view.getHeight();
		}
	}
	
	public void unload (boolean keep_elements) {
		System.out.println ("ElementSwitch Unload");
		super.unload (keep_elements);
	}
	
	public ElementSwitch copy () {
		ElementSwitch newbody = new ElementSwitch(activity);
		newbody.copyFrom (this);
        newbody.reference = reference;       
        newbody.field = field;
        newbody.value = value;
        // recorremos los elementos del container
        int nElements = elements.size ();
		for (int i=0 ; i<nElements ; i++) {
			Element e = elements.elementAt (i);
			Element copy = e.copy ();
			newbody.elements.addElement (copy);
			copy.container = newbody;
		}
		return newbody;
	}
	/**
	 * Left empty, so taps don't change state; only `set` or load from the database does.
	 */
	public void click(){ //vaciamos el click
	}
}
