package com.alvetra.android.elements;

import android.app.Activity;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.CollectionFilter;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

/**
 * Search form body. filters holds the decoded templates; activeFilters holds working copies whose
 * operators are taken from the template when an input turns them on, or set to -1 when it turns
 * them off.
 */
public class ElementSearchContainer extends ElementBody {
	InputMethodManager imm;
	String id;
	CollectionFilter [] filters;
	CollectionFilter [] activeFilters;
	boolean closingSection=true;
	
	public ElementSearchContainer (Activity activity) {
		super (activity);
		type = 17; 
	}

	public void decode (DataInputStream dis) throws Exception {
		super.decode (dis);
		id = Util.getString (dis);
		// readByte is signed, so a count byte above 127 gives a negative size and the array
		// allocation throws.
		int nFilters = dis.readByte ();
		filters = new CollectionFilter [nFilters];
		for (int i=0 ; i<nFilters ; i++) {
			filters [i] = new CollectionFilter (dis.readByte ());
			filters [i].decode (dis);
		}
		//copia de los filtros, todos desactivados al inicio
		activeFilters = new CollectionFilter[nFilters];
		for (int i=0 ; i<nFilters ; i++) {
			activeFilters[i] = filters[i].copyFilter();
		}
		// Every operator starts at -1, so no filter condition is active until an input switches it
		// on.
		for (int i=0 ; i<nFilters ; i++) {
			for (int j=0 ; j<activeFilters[i].operator.length ; j++){
				activeFilters[i].operator[j] = -1;
			}
		}
	}
	
	public void setContent(ResourceCollection collection,int item) {
		super.setContent(collection, item);
	}
	
	public void load (Section container,int width_container) {
		super.load(container,width_container);
		closingSection = true;
		SectionManager.itemPressed = false;
		//Entrando en el searchContainer ponemos los filtros apagados
		for (int i=0 ; i<this.filters.length ; i++){
			for (int j=0 ; j<activeFilters[i].operator.length ; j++){
				activeFilters[i].operator[j] = -1;
			}
		}
		
		imm = (InputMethodManager)SectionManager.instance.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	}
	
	
	public ElementSearchContainer copy ( ) {
		ElementSearchContainer newbody = new ElementSearchContainer (activity);
		newbody.copyFrom (this);
		newbody.id = id;
		// Templates are shared with the copy and only the active copies are duplicated, because
		// mountFilter writes activeFilters and only reads filters.
		newbody.filters = filters;
		newbody.activeFilters = new CollectionFilter [filters.length];
		for (int i=0 ; i<filters.length ; i++) {
			newbody.activeFilters[i] = activeFilters[i].copyFilter();
		}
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
	 * Order matters: clear the collection filter, read every input into activeFilters, apply each,
	 * drop the fixed first condition if present, set the absolute-filter flag, then send message 4
	 * so the loader refreshes.
	 */
	public void filter (String parameter){
		((DataViewSection)(sectionContainer)).collection.clearFilter();
		for (int i=0 ; i<this.filters.length ; i++){
			for (int j=0 ; j<this.filters[i].required.length ; j++){
				searchInputsInBody(this,this.filters[i].required[j]);
			}
		}
		for (int i=0 ; i<this.filters.length ; i++){
			
			((DataViewSection) sectionContainer).collection.applyFilter(activeFilters[i], false, false);
		}
		//se quita la condicion que deja el filtro de tipo cuando esta vacio
		try {
			// Only the first condition is compared; on an empty list get(0) throws, which is
			// caught and logged, and the conditions stay as they are.
			if ((((DataViewSection) sectionContainer).collection.whereConditions.get(0)).equals("(lower(tipo) = ')(=')")){
				((DataViewSection) sectionContainer).collection.whereConditions.remove(0);
			}
		} catch (Exception e) {
			Log.e("SearchContainer", "Error en el parche para el filtro vacio de cazallas");
		}
		
		// With no condition left the section applies its absolute filter on load instead.
		if (((DataViewSection)sectionContainer).collection.whereConditions.size()==0){
			((DataViewSection) sectionContainer).applyAbsoluteFilterOnLoad = true;
		}else{
			((DataViewSection) sectionContainer).applyAbsoluteFilterOnLoad = false;
		}

		//volvemos al loader para que refresque
		SectionManager.instance.loader_handler.sendEmptyMessage (4);
		// Marks that a search ran, so the first reset in unload is skipped.
		closingSection = false;
	}
	
	/**
	 * Descends into bodies (9) and row bodies (11); text fields (4) and switches (16) whose
	 * reference equals required update the active filters.
	 */
	public void searchInputsInBody (ElementBody body, String required) {
		for (int i=0 ; i<body.elements.size() ; i++) {
			Element element = body.elements.elementAt (i);
			switch (element.type) {
			//en todos los contenedores llamar de nuevo a esta funcion para que informe
			case 4: // en este caso buscamos si ha activado algun filtro
				TextField tf = (TextField)element;
				if (tf.reference.equals(required)){
					String value = ((EditText)tf.view).getText().toString();
					if (value.length()>0){
						mountFilter (tf.reference,value,true);
					}
					else{
						//cuidado con este tipo de vacios, puede ser que alguien quiera la busqueda "vacia"
						mountFilter (tf.reference, value, false);
					}
				}
				// The keyboard is hidden for every text field visited, whether it matched or not.
				imm.hideSoftInputFromWindow(tf.view.getWindowToken(), 0);
				break;
			case 11:
				ElementRow row = (ElementRow)element;
				//cogemos cada bodies y elemnto aqui para afuera
				for (int j=0 ; j<row.bodies.length ; j++) {
					ElementBody body2 = row.bodies[j];
					searchInputsInBody (body2,required);
				}
			break;
			case 9:
				ElementBody eb = (ElementBody)element;
				searchInputsInBody (eb,required);
			break;
			case 16 : 
				ElementSwitch es = (ElementSwitch)element; 
				if (es.reference.equals(required)){ 			//si es el switch de alguno de los filtros
					if(es.value==1){
						mountFilter (es.reference,null,true);
					}
					else{
						mountFilter (es.reference,null,false);
					}
				}
				break;
			}
		}
	}
	/**
	 * Updates every required slot named reference in all active filters. A null value keeps the
	 * stored value and changes only the operator. The return value is always null.
	 */
	public CollectionFilter mountFilter(String reference, String value, boolean activate) {
		for (int i=0;i<this.activeFilters.length;i++){
			for (int j=0;j<this.activeFilters[i].required.length;j++){
				if (activeFilters[i].required[j].equals(reference)){
					if (value!=null){
						activeFilters[i].value[j] = value;
						if (activate){
							activeFilters[i].operator[j]=filters[i].operator[j];
						}
						else{
							activeFilters[i].operator[j]= -1;
						}
					}
					else{
						if (activate){
							activeFilters[i].operator[j]=filters[i].operator[j];
						}
						else{
							activeFilters[i].operator[j]= -1;
						}
					}
				}	
			}
		}
		return null;
	}
	/**
	 * Switches are reset when leaving without a search, and for data views of type 7 or 3 in any
	 * case, unless an item was pressed. An empty where list then marks the filter as empty.
	 */
	public void unload () {
		super.unload(true);
		//Desactivar todos los switches aqui
		if (closingSection && !SectionManager.itemPressed){
			disableSwitches(this);
		}
		if(sectionContainer.sectionType==Section.TYPE_DATAVIEW && !SectionManager.itemPressed && (((DataViewSection)sectionContainer).currentDataView.type==7 || ((DataViewSection)sectionContainer).currentDataView.type ==3)){
			disableSwitches(this);
		}
		//sin condiciones en el where se marca el filtro como vacio
		if(((DataViewSection) sectionContainer).collection.whereConditions.size()==0){
			((DataViewSection) sectionContainer).emptyFilter = true;
		}
	}
	public void disableSwitches (ElementBody body){
		for (int i=0 ; i<body.elements.size() ; i++) {
			Element element = body.elements.elementAt (i);
			switch (element.type) {
			//en todos los contenedores llamar de nuevo a esta funcion para que informe
			case 9:
				ElementBody eb = (ElementBody)element;
				disableSwitches (eb);
			break;
			case 11:
				ElementRow row = (ElementRow)element;
				//cogemos cada bodies y elemnto aqui para afuera
				for (int j=0 ; j<row.bodies.length ; j++) {
					ElementBody body2 = row.bodies[j];
					disableSwitches (body2);
				}
			break;
			case 16 : 
				ElementSwitch es = (ElementSwitch)element; 
				es.value = 0;
				break;
			}
		}
	}
	
	public void set (String parameter) {
		//mirar valor y comparar para poderle dar el valor tanto al switch como al campo de texto
		for (int i=0 ; i<elements.size() ; i++) {
			Element element = elements.get (i);
			element.set (parameter);		
		}	
	}
	
	/**
	 * Sum of the current view heights, so it is zero before the views are laid out.
	 */
	public int getHeight () {
		int height = 0;
		for (int i=0 ; i<elements.size() ; i++) {
			Element element = elements.get (i);
			height += element.view.getHeight();		
		}
		return height;
	}
}
